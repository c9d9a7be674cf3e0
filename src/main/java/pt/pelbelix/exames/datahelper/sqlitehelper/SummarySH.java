/*
 * Manages summaries (id, subcategory_id, title, content) and the resources linked to them through
 * the summary_resource table. Summary rows are read by id or by subcategory and mapped through
 * buildSummary. Resource and video lists come from SQL kept in string resources:
 * UtilsDB.replaceInQuery fills the [SUMMARY_ID] placeholder, and ResourceSH.buildArrayList maps
 * the rows. Adding a resource writes the resource row through a separate ResourceSH, opened and
 * closed around that write, and then writes the link row through this instance's own handle, so
 * open() must have been called first.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.models.Summary;
import pt.pelbelix.exames.models.SummaryImage;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilsDB;
import pt.taltero.lib.util.UtilSQLite;

public class SummarySH {

    public static final String TABLE = "summary";
    public static final String ID = "id";
    public static final String SUBCATEGORY_ID = "subcategory_id";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";

    public static final String TABLE_RESOURCE = "resource";
    public static final String TABLE_RESOURCE_ID = "id";
    public static final String TABLE_RESOURCE_TYPE = "type";
    public static final String TABLE_RESOURCE_LOCATION = "location";
    public static final String TABLE_RESOURCE_CONTENT = "content";
    public static final String TABLE_RESOURCE_VIDEO = "video";
    public static final String TABLE_RESOURCE_TITLE = "title";
    public static final String TABLE_RESOURCE_HEIGHT = "height";
    public static final String TABLE_RESOURCE_WIDTH = "width";

    public static final String TABLE_SUMMARY_RESOURCE_ASSOC = "summary_resource";
    public static final String TABLE_SUMMARY_RESOURCE_ASSOC_SUMMARY_ID = "summary_id";
    public static final String TABLE_SUMMARY_RESOURCE_ASSOC_RESOURCE_ID = "resource_id";
    private DatabaseHelper dbHelper;
    /**
     * Needed to load query text from the app resources and to build ResourceSH instances.
     */
    private Context appContext;
    // Database fields
    private SQLiteDatabase mDatabase;
    CrashLog log = CrashLog.build(SummarySH.class.getSimpleName());

    public SummarySH(Context context) {
        this.appContext = context;
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public void open() throws SQLException {
        mDatabase = dbHelper.openDatabase();
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * Returns null when no summary has this id.
     */
    public Summary getSummary(String summaryId) {
        String sqlQuery = " SELECT * FROM " + TABLE +
                " WHERE " + ID + "=?";

        Cursor c = query(sqlQuery, summaryId);

        if (UtilSQLite.isCursorEmpty(c)) {
            return null;
        } else {
            return buildSummary(c);
        }
    }

    public ArrayList<Summary> getSummariesForSubCat(String subCategoryId) {
        String sqlQuery = " SELECT * FROM " + TABLE +
                " WHERE " + SUBCATEGORY_ID + "=?";

        Cursor c = query(sqlQuery, subCategoryId);

        return buidSummariesArray(c);
    }

    /**
     * The query text comes from the app's string resources. The summary id replaces [SUMMARY_ID]
     * in that text as a literal, not as a bound argument.
     */
    public ArrayList<Resource> getResources(String summaryId) {
        Resources resources = appContext.getResources();
        String query = resources.getString(R.string.getSummaryResources);
        String sql = UtilsDB.replaceInQuery(query, "[SUMMARY_ID]", summaryId);
        Cursor c = UtilSQLite.queryDB(mDatabase, sql);
        return ResourceSH.buildArrayList(c);
    }

    /**
     * Filters the result of getResources in memory and keeps its order. The list is empty when
     * every resource is downloaded or the summary has none.
     */
    public ArrayList<Resource> getNotDownloadedResources(String summaryId) {

        ArrayList<Resource> allResources = getResources(summaryId);
        ArrayList<Resource> nDnlResources = new ArrayList<>();

        for (Resource resource : allResources) {
            if (!resource.isDownloaded()) {
                nDnlResources.add(resource);
            }
        }

        return nDnlResources;
    }

    /**
     * Same flow as getResources, using the getSummaryVideos query text.
     */
    public ArrayList<Resource> getVideos(String summaryId) {
        Resources resources = appContext.getResources();
        String query = resources.getString(R.string.getSummaryVideos);
        String sql = UtilsDB.replaceInQuery(query, "[SUMMARY_ID]", summaryId);
        Cursor c = UtilSQLite.queryDB(mDatabase, sql);
        return ResourceSH.buildArrayList(c);
    }

    public void addSummary(Summary sum) {
        ContentValues values = new ContentValues();
        values.put(ID, sum.getId());
        values.put(SUBCATEGORY_ID, sum.getSubCategoryId());
        values.put(TITLE, sum.getTitle());
        values.put(CONTENT, sum.getContent());
        UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);
    }

    /**
     * The resource row is written before the link row. The link takes res.getId(), so the resource
     * must already carry its id.
     */
    public void addSummaryResource(Resource res, String smrId) {

        //add the resource with ResourceSH
        ResourceSH resHelper = new ResourceSH(appContext);
        resHelper.open();
        resHelper.insertOrUpdate(res);
        resHelper.close();

        //add the association to the summary with this instance
        ContentValues values_assoc = new ContentValues();
        values_assoc.put(TABLE_SUMMARY_RESOURCE_ASSOC_SUMMARY_ID, smrId);
        values_assoc.put(TABLE_SUMMARY_RESOURCE_ASSOC_RESOURCE_ID, res.getId());
        UtilSQLite.insertOrUpdate(mDatabase, TABLE_SUMMARY_RESOURCE_ASSOC, values_assoc);

    }

    /**
     * Each image becomes an IMAGE resource marked not downloaded and linked to its summary.
     * HashSet iteration order is not specified, so rows are written in no fixed order.
     */
    public void addSummaryImageResources(HashSet<SummaryImage> imagesToDownload) {
        for (SummaryImage summImage : imagesToDownload) {
            Resource imageRes = createImgResource(summImage);
            addSummaryResource(imageRes, summImage.getSummaryId());
        }
    }

    /**
     * Sets only id, url, type and the downloaded flag; any other field keeps the default of a new
     * Resource.
     */
    private Resource createImgResource(SummaryImage summImage) {
        Resource res = new Resource();
        res.setId(summImage.getResourceId());
        res.setUrl(summImage.getUrl());
        res.setType("IMAGE");
        res.setDownloaded(false);
        return res;
    }

    // ----------------------------------- Private methods

    private ArrayList<Summary> buidSummariesArray(Cursor c) {
        // Rewinds to the first row and builds one Summary per row, returning an empty list when
        // there are no rows. The cursor is closed before returning.
        ArrayList<Summary> summaries = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                Summary summary = buildSummary(c);
                summaries.add(summary);
            } while (c.moveToNext());
        }

        c.close();
        return summaries;
    }

    private Summary buildSummary(Cursor c) {
        String id = UtilSQLite.getString(c, ID);
        String subCategoryId = UtilSQLite.getString(c, SUBCATEGORY_ID);
        String title = UtilSQLite.getString(c, TITLE);
        String content = UtilSQLite.getString(c, CONTENT);
        Summary sum = new Summary();
        sum.setId(id);
        sum.setSubCategoryId(subCategoryId);
        sum.setTitle(title);
        sum.setContent(content);
        return sum;
    }

    private Cursor query(String sql, String... args) {
        // Used by both single-summary and list reads; moveToFirst here lets getSummary read the
        // row without a further move.
        Cursor c = mDatabase.rawQuery(sql, args);
        c.moveToFirst();
        return c;
    }

    private void log(String text) {
        log.i(text);
    }

    private void loge(String text) {
        log.e(text);
    }

}
