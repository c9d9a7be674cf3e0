/*
 * Stores download-tracking rows for question resources and maps them to Resource and SummaryImage
 * objects. buildResource and insertOrUpdate mirror each other over the same columns. The two "to
 * download" queries split undownloaded files by url: IMAGE, AUDIO and PDF rows with no url come
 * back as ids, and IMAGE rows with a url come back as SummaryImage objects.
 * setResourceAsDownloaded and setAllResourcesAsNotDownloaded flip is_downloaded, which QuestionSH
 * also reads to hide questions whose files are missing. open() must run before any query or
 * update, since each of them uses the handle it sets.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.models.SummaryImage;
import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.lib.util.UtilSQLite;

public class ResourceSH
{
	public static final String	TABLE					= "resource";
	// --- columns ---
	public static final String	ID						= "id";
	public static final String	TITLE					= "title";
	public static final String	TYPE					= "type";
	public static final String	LOCATION				= "location";
	public static final String	VIDEO					= "video";
	public static final String	WIDTH					= "width";
	public static final String	HEIGHT					= "height";
	public static final String	CONTENT					= "content";
	public static final String	IS_DOWNLOADED			= "is_downloaded";
	public static final String	LOCAL_PATH				= "local_path";
	public static final String	URL						= "url";
	
	// --- types ---
	public static final String	TYPE_IMAGE				= "IMAGE";
	public static final String	TYPE_AUDIO				= "AUDIO";
	public static final String	TYPE_PDF				= "PDF";
	public static final String	TYPE_TEXT				= "TEXT";
	public static final String	TYPE_STREAM				= "STREAM";
	
	// --- location ---
	public static final String	LCTN_EMBDD				= "embedded";
	public static final String	LCTN_ASSOC				= "associated";
	public static final String	LCTN_RES				= "resolution";
	
	private static final String	TAG						= ResourceSH.class.getSimpleName();
	
	private DatabaseHelper		dbHelper;
	private SQLiteDatabase		mDatabase;
	
	CrashLog							log						= CrashLog.build(TAG);
	
	public ResourceSH(Context appContext)
	{
		super();
		this.dbHelper = DatabaseHelper.getInstance(appContext);
	}
	
	public void open() throws SQLException
	{
		mDatabase = dbHelper.openDatabase();
	}
	
	public void close()
	{
		dbHelper.closeDatabase();
	}
	
	public ArrayList<String> getResourceIdsToDownload()
	{
		ArrayList<String> ids;
		Cursor c;
		
		// An empty url and a NULL url are different values in SQL, so both are tested; a row
		// counts only if it is IMAGE, AUDIO or PDF, still has is_downloaded 0, and has no url in
		// either form.
		String sqlQuery = " SELECT " + ID + " FROM " + TABLE + " WHERE " + TYPE + " IN('" + TYPE_IMAGE + "', '" + TYPE_AUDIO + "', '" + TYPE_PDF + "') AND " + IS_DOWNLOADED + "=0" + " AND (url='' OR url IS NULL)";
		c = UtilSQLite.queryDB(mDatabase, sqlQuery);
		
		if (UtilSQLite.isCursorEmpty(c))
		{
			c.close();
			return new ArrayList<String>();
		}
		else
		{
			ids = new ArrayList<String>();
			
			if (c.moveToFirst())
			{
				do
				{
					String id = UtilSQLite.getString(c, ID);
					ids.add(id);
				}
				while (c.moveToNext());
			}
			
			c.close();
			return ids;
		}
	}
	
	public ArrayList<Resource> getAllResources()
	{
		ArrayList<Resource> list;
		
		String sql = " SELECT *" + " FROM " + TABLE;
		Cursor c = UtilSQLite.queryDB(mDatabase, sql);
		// Returns an empty list when the table has no rows; otherwise buildArrayList reads every
		// row and closes the cursor.
		if (UtilSQLite.isCursorEmpty(c))
		{
			log.i("cursor is empty");
			return new ArrayList<Resource>();
		}
		else
			list = buildArrayList(c);
		
		return list;
	}
	
	/**
	 * The caller hands the cursor over, and it is closed here, including when it is empty.
	 */
	public static ArrayList<Resource> buildArrayList(final Cursor c)
	{
		ArrayList<Resource> resources = new ArrayList<Resource>();
		
		if (c.moveToFirst())
		{
			do
			{
				Resource resource = buildResource(c);
				resources.add(resource);
			}
			while (c.moveToNext());
		}
		
		c.close();
		return resources;
	}
	
	/**
	 * Reads the current row without moving the cursor; its columns mirror insertOrUpdate, so a
	 * column added to one needs adding to the other.
	 */
	public static Resource buildResource(final Cursor c)
	{
		final String id = UtilSQLite.getString(c, ID);
		String title = UtilSQLite.getString(c, TITLE);
		final String type = UtilSQLite.getString(c, TYPE);
		final String location = UtilSQLite.getString(c, LOCATION);
		String video = UtilSQLite.getString(c, VIDEO);
		final int width = UtilSQLite.getInt(c, WIDTH);
		final int height = UtilSQLite.getInt(c, HEIGHT);
		final String content = UtilSQLite.getString(c, CONTENT);
		final boolean isDownloaded = UtilSQLite.getBoolean(c, IS_DOWNLOADED);
		final String localPath = UtilSQLite.getString(c, LOCAL_PATH);
		final String url = UtilSQLite.getString(c, URL);
		
		Resource res = new Resource();
		res.setId(id);
		res.setTitle(title);
		res.setType(type);
		res.setLocation(location);
		res.setVideo(video);
		res.setWidth(width);
		res.setHeight(height);
		res.setContent(content);
		res.setDownloaded(isDownloaded);
		res.setLocalPath(localPath);
		res.setUrl(url);
		
		return res;
	}
	
	public ArrayList<SummaryImage> getResourceSummaryImagesToDownload()
	{
		// Complements getResourceIdsToDownload for images: an undownloaded IMAGE row with a
		// non-empty url is listed here and not there, so each such row appears in exactly one of
		// the two lists.
		String sqlQuery = " SELECT * " + " FROM " + TABLE + " WHERE " + TYPE + "='" + TYPE_IMAGE + "' AND " + IS_DOWNLOADED + "=0 AND " + URL + "!='' AND " + URL + " IS NOT NULL";
		Cursor c = UtilSQLite.queryDB(mDatabase, sqlQuery);
		if (UtilSQLite.isCursorEmpty(c))
			return new ArrayList<SummaryImage>();
		else
			return buildArrayListSummaryImage(c);
	}
	
	public static ArrayList<SummaryImage> buildArrayListSummaryImage(Cursor c)
	{
		ArrayList<SummaryImage> summaryImages = new ArrayList<SummaryImage>();
		
		if (c.moveToFirst())
		{
			do
			{
				SummaryImage summaryImage = buildSummaryImage(c);
				summaryImages.add(summaryImage);
			}
			while (c.moveToNext());
		}
		
		c.close();
		return summaryImages;
	}
	
	private static SummaryImage buildSummaryImage(Cursor c)
	{
		String id = UtilSQLite.getString(c, ID);
		String url = UtilSQLite.getString(c, URL);
		// Only the id and url columns are read from the row.
		return new SummaryImage(id, null, url);
	}
	
	/**	Get path of a Resource  *  */
	public String geteResourcePath(final String resourceId)
	{
		String sqlQuery = " SELECT " + LOCAL_PATH + " FROM " + TABLE + " WHERE " + ID + "='" + String.valueOf(resourceId).replace("'", "''") + "'";
		Cursor c = UtilSQLite.queryDB(mDatabase, sqlQuery);
		if (UtilSQLite.isCursorEmpty(c))
		{
			c.close();
			return "";
		}
		else
		{
			String localPath = "";
			// If several rows shared the id, the loop would keep the last row's path; when no row
			// matches, "" is returned above.
			if (c.moveToFirst())
			{
				do
				{
					localPath = UtilSQLite.getString(c, LOCAL_PATH);
				}
				while (c.moveToNext());
			}
			
			c.close();
			return localPath;
		}
	}
	
	public void setAllResourcesAsNotDownloaded()
	{
		ContentValues values = new ContentValues();
		values.put(IS_DOWNLOADED, 0);
		
		// Android's update adds no WHERE for an empty clause, so every row is reset to not
		// downloaded.
		mDatabase.update(TABLE, values, "", null);
	}
	
	public void setResourceAsDownloaded(final String resourceId)
	{
		ContentValues values = new ContentValues();
		values.put(IS_DOWNLOADED, 1);
		
		// The id is bound as an argument, so it needs no quoting; an unknown id updates no rows.
		mDatabase.update(TABLE, values, ID + "=?", new String[]{resourceId});
	}
	
	public void insertOrUpdate(Resource res)
	{
		ContentValues values = new ContentValues();
		values.put(ID, res.getId());
		values.put(TITLE, res.getTitle());
		values.put(TYPE, res.getType());
		values.put(LOCATION, res.getLocation());
		values.put(VIDEO, res.getVideo());
		values.put(WIDTH, res.getWidth());
		values.put(HEIGHT, res.getHeight());
		values.put(CONTENT, res.getContent());
		// Stored as an integer so that the is_downloaded=0 filters in this class and in QuestionSH
		// match it.
		values.put(IS_DOWNLOADED, UtilSQLite.getIntFromBoolean(res.isDownloaded()));
		values.put(LOCAL_PATH, res.getLocalPath());
		values.put(URL, res.getUrl());
		
		UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);
	}
	
	private void log(String text)
	{
		log.i(text);
	}
	
	private void loge(String text)
	{
		log.e(text);
	}
	
}
