/*
 * Reads and writes exam-pack data in the app's SQLite database. It covers the pack table, the
 * links from packs to users (user_pack) and to projects (project_pack), and per-user progress
 * drawn from the exam, question_answer, exam_progress and summary data. A caller builds it with a
 * Context, calls open() to get the shared database from DatabaseHelper, runs its queries and
 * updates, and then calls close(). Read paths turn cursors into model objects, and some flatten
 * category, sub-category and summary hierarchies into one ordered list with header rows. Each pack
 * keeps a local and a server version for questions, exams and summaries, and several methods open
 * and close other table helpers along the way.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.Pair;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.models.Category;
import pt.pelbelix.exames.models.Exam;
import pt.pelbelix.exames.models.ExamRow;
import pt.pelbelix.exames.models.ExerciseBuildRow;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.models.SubCategory;
import pt.pelbelix.exames.models.SubjectToReviewRow;
import pt.pelbelix.exames.models.SummaryRow;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.utils.UtilsDB;
import pt.taltero.lib.util.UtilSQLite;

/**
 * Every method that touches mDatabase needs open() to have been called first, because the field
 * stays null until then.
 */
public class PackSQLiteHelper {
    private static final String TAG = PackSQLiteHelper.class.getSimpleName();
    /**
     * Logger tagged with the class name. The log() and loge() wrappers below forward to it at info
     * and error level.
     */
    CrashLog log = CrashLog.build(TAG);

    // Table Project
    public static final String TABLE_PROJECT = "project";
    public static final String PROJECT_ID = "id";
    public static final String PROJECT_NAME = "name";

    // Table Pack
    public static final String TABLE = "pack";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String HAS_IMAGES = "has_images";
    public static final String CURRENT_PAGE = "current_page";
    public static final String EVAL_TYPE = "eval_type";
    public static final String TIME_LIMIT = "time_limit";
    public static final String QUESTS_VERSION = "questions_version";
    public static final String EXAMS_VERSION = "exams_version";
    public static final String SUMMS_VERSION = "summaries_version";
    /**
     * The *_SRVR columns hold the version last reported for the pack, and the columns without the
     * suffix hold the local one. The setXLocalVersionEqualToServer methods copy the first into the
     * second.
     */
    public static final String QUESTS_VERSION_SRVR = "questions_version_server";
    public static final String EXAMS_VERSION_SRVR = "exams_version_server";
    public static final String SUMMS_VERSION_SRVR = "summaries_version_server";

    // Table Pack-Project Association
    public static final String TABLE_PROJECT_PACK_ASSOC = "project_pack";
    public static final String TABLE_PROJECT_PACK_ASSOC_PROJECT_ID = "project_id";
    public static final String TABLE_PROJECT_PACK_ASSOC_PACK_ID = "pack_id";

    // Database
    private SQLiteDatabase mDatabase;
    /**
     * Comes from DatabaseHelper.getInstance, so it is shared with the other helpers this class
     * opens. open() and close() go through it rather than opening the database file directly.
     */
    private DatabaseHelper dbHelper;
    Context appContext;

    private void log(String text){
        log.i(text);
    }
    private void loge(String text){
        log.e(text);
    }

    public PackSQLiteHelper(Context appContext) {
        this.appContext = appContext;
        dbHelper = DatabaseHelper.getInstance(appContext);
    }

    public void open() throws SQLException {
        mDatabase = dbHelper.openDatabase();
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * Moves the cursor to its first row before returning it. Callers such as getExamsCount can
     * then read columns at once without their own moveToFirst.
     */
    private Cursor query(String sql, String... args) {
        Cursor c = mDatabase.rawQuery(sql, args);
        c.moveToFirst();
        return c;
    }



    /**
     * Inner join of pack with user_pack, so only packs linked to userId are returned. The cursor
     * is consumed and closed by buildArraylist.
     */
    public ArrayList<Pack> getUserPacks(String userId) {
        String sql = " SELECT * FROM " + TABLE + ",user_pack"
                + " WHERE " + TABLE + "." + ID + "=user_pack.pack_id"
                + " AND user_pack.user_id=?";

        Cursor c = query(sql, userId);
        return buildArraylist(c);
    }

    public Pack getPack(String packId){
        String sql=" SELECT * FROM " + TABLE + " WHERE " + ID + "=?";

        Cursor c = query(sql, packId);

        // Returns null when no pack row has this id. Otherwise the cursor, already on its first
        // row, is mapped by buildPack.
        Pack pack = (UtilSQLite.isCursorEmpty(c))?null:buildPack(c);
        c.close();
        return pack;
    }

    public ArrayList<ExamRow> getExamRows(String packId, String userId) {
        log("getExamsList() - packId: " + packId);

        // The inner query "a" lists the exams of every project linked to the pack through
        // project_pack. The LEFT JOIN to "b" adds this user's exam_progress for the pack, so exams
        // with no progress still appear with null exam_id and score. Rows are sorted by exam type,
        // highest first.
        String sqlQuery = "SELECT a.*, b."
                + "exam_id AS exam_id, b."
                + "score AS score" +
                " FROM (" +
                "        SELECT exam.*, " + TABLE_PROJECT_PACK_ASSOC + "." + TABLE_PROJECT_PACK_ASSOC_PACK_ID +
                "         FROM " + TABLE_PROJECT_PACK_ASSOC + ", exam" +
                "         WHERE " + TABLE_PROJECT_PACK_ASSOC + "." + TABLE_PROJECT_PACK_ASSOC_PACK_ID + "=?" +
                "         AND exam.project_id=" + TABLE_PROJECT_PACK_ASSOC + "." + TABLE_PROJECT_PACK_ASSOC_PROJECT_ID +
                " ) a" +
                " LEFT JOIN (" +
                "        SELECT *" +
                "         FROM exam_progress" +
                "         WHERE exam_progress.user_id=?" +
                "         AND exam_progress.pack_id=?" +
                " ) b" +
                " ON a.id=b.exam_id" +
                " ORDER BY a.type DESC";

        // The bind arguments follow the order of the three placeholders: the pack id in "a", then
        // the user id and pack id in "b".
        Cursor c = query(sqlQuery, packId, userId, packId);

        return ExamSH.buildExamRowArray(c);
    }

    public Pair<Integer, Integer> getCorrectAndTotalAnswersCount(String packId, String userId) {
        int totalCorrectAnswers;
        int totalQuestionAnswered;
        // Sums the correct and answered counts over all question_answer rows for this pack and
        // user. The result is returned as a pair of (correct, answered).
        String sql = " SELECT SUM(correct_answers) AS total_correct_answers" +
                ", SUM(questions_answered) AS total_questions_answered" +
                " FROM question_answer" +
                " WHERE pack_id=?" +
                " AND user_id=?";

        Cursor c = query(sql, packId, userId);

        if (UtilSQLite.isCursorEmpty(c)) {
            log("getCorrectAndTotalAnswersCount() - No questions were found for packId: " + packId + ", userId: " + userId + ". Returning null.");
            return null;
        }

        totalCorrectAnswers = 0;
        totalQuestionAnswered = 0;
        // Both totals stay 0 unless the cursor can move to a row, so the pair holds zeros rather
        // than stale values in that case.
        if (c.moveToFirst()) {
            totalCorrectAnswers = UtilSQLite.getInt(c, "total_correct_answers");
            totalQuestionAnswered = UtilSQLite.getInt(c, "total_questions_answered");
        }
        c.close();
        return new Pair<>(totalCorrectAnswers, totalQuestionAnswered);
    }

    /**
     * Builds a flat list in which each category row is followed by its sub-category rows. Example:
     * category A with sub-categories A1 and A2, then B with B1, gives A, A1, A2, B, B1. One
     * SubCategorySH is opened for the whole loop and closed after it.
     */
    public ArrayList<ExerciseBuildRow> getSubCategoriesFromQuestions(String packId, String userId) {
        ArrayList<ExerciseBuildRow> rows = new ArrayList<>();

        // Getting cats from the pack
        ArrayList<Category> cats = getCategoriesFromQuestions(packId);

        SubCategorySH subCatHelper = new SubCategorySH(appContext);
        subCatHelper.open();

        // Looping over the categories
        for (Category cat : cats) {
            // Adding the cat first, then the subcats of that cat
            ExerciseBuildRow catRow = new ExerciseBuildRow();
            catRow.setId(cat.getId());
            catRow.setName(cat.getName());
            rows.add(catRow);

            // Adding subcats for that cat
            addChildrenSubCatsToEBrows(rows, cat, subCatHelper, packId, userId);
        }
        subCatHelper.close();
        return rows;
    }

    /**
     * Appends one SUB_CATEGORY row per sub-category of cat. Each row runs its own query for that
     * sub-category's correct and answered totals, scoped to this user and pack.
     */
    private void addChildrenSubCatsToEBrows(ArrayList<ExerciseBuildRow> rows, Category cat, SubCategorySH subCatHelper,
                                            String packId, String userId) {
        // Getting subcats as list
        ArrayList<SubCategory> subCats = subCatHelper.getSubCatListByCatId(cat.getId());

        // Adding subcats to ExerciseBuilder rows list
        for (SubCategory subCat : subCats) {
            ExerciseBuildRow row = new ExerciseBuildRow();
            row.setType(ExerciseBuildRow.SUB_CATEGORY);
            row.setId(subCat.getId());
            row.setName(subCat.getName());
            row.setParentCatId(subCat.getCategoryId());

            // Getting the correct and answered question counts of the subcat
            Cursor ansCursor = getTotalCorrAndAnsQuestionsCursor(subCat.getId(), userId, packId);
            // Reads the totals straight from the cursor returned by queryDB. The column names must
            // match the aliases in the getTotalCorrAndAnsweredQuestions string resource.
            int totalCorrAns = UtilSQLite.getInt(ansCursor, "total_corr_ans");
            int totalQuestAns = UtilSQLite.getInt(ansCursor, "total_q_ans");
            ansCursor.close();
            row.setCorrectAndSeenQuestions(totalCorrAns, totalQuestAns);

            // Adding the new row to the rows arraylist
            rows.add(row);
        }
    }

    private ArrayList<Category> getCategoriesFromQuestions(String packId) {
        // The SQL comes from a string resource. The pack id is put in by text replacement of
        // [PACK_ID], not by a bind argument.
        String sql=UtilsDB.replaceInQuery(appContext.getResources().getString(R.string.getCatsFromQuestions),"[PACK_ID]",packId);
        Cursor c = UtilSQLite.queryDB(mDatabase, sql);
        return CategorySQLiteHelper.buildCategoryArray(c);
    }

    /**
     * The per-sub-category summary counts are built first, because buildSummaryRowArray looks each
     * sub-category up in that map while it walks the main query.
     */
    public ArrayList<SummaryRow> getSubCategoriesFromSummaries(String packId,String userId){
        HashMap<String,Integer> subCatsSummCount = getSubCatsSummCount(packId);
        String sql = UtilsDB.replaceInQuery(appContext.getResources().getString(R.string.getSubCategoriesFromSummaries),"[PACK_ID]",packId);
        // [USER_ID] is replaced after [PACK_ID], in the string that the first replacement
        // produced.
        sql=UtilsDB.replaceInQuery(sql,"[USER_ID]",userId);

        Cursor c = UtilSQLite.queryDB(mDatabase, sql);

        return buildSummaryRowArray(c,subCatsSummCount);
    }
    private HashMap<String,Integer> getSubCatsSummCount(String packId){
        String sql = UtilsDB.replaceInQuery(appContext.getResources().getString(R.string.getSubCategoriesSummaryCount),"[PACK_ID]",packId);

        Cursor c = UtilSQLite.queryDB(mDatabase, sql);
        return buildSubCatsSummCount(c);
    }
    /**
     * Maps subcat_id to summ_count for each row. If a subcat_id appeared twice, the later row's
     * count would replace the earlier one.
     */
    private HashMap<String,Integer> buildSubCatsSummCount(Cursor c){
        HashMap<String,Integer> subCatsSummCount = new HashMap<>();

        if (c.moveToFirst()) {
            do {
                String subCatId = UtilSQLite.getString(c, "subcat_id");
                int summCount = UtilSQLite.getInt(c, "summ_count");

                subCatsSummCount.put(subCatId,summCount);
            } while(c.moveToNext());
        }
        c.close();

        return subCatsSummCount;
    }

    /**
     * Keeps only the rows whose isToReview() is true, each paired with a count of 1. In this
     * class, setToReview is called only on sub-category rows, in addSummSubCategoryRow.
     */
    public ArrayList<SubjectToReviewRow> getSubcatsToReview(String packId, String userId){
        ArrayList<SubjectToReviewRow> reviewRows;

        ArrayList<SummaryRow> allSummRows = getSubCategoriesFromSummaries(packId,userId);
        reviewRows = new ArrayList<>();
        for (SummaryRow summaryRow: allSummRows) {
            if(summaryRow.isToReview()){
                SubjectToReviewRow row = new SubjectToReviewRow(summaryRow.getName(),1);
                reviewRows.add(row);
            }
        }

        return reviewRows;
    }

    private ArrayList<Exam> getExams(String packId){
        String sql = UtilsDB.replaceInQuery(appContext.getResources().getString(R.string.getExams),"[PACK_ID]",packId);

        Cursor c = UtilSQLite.queryDB(mDatabase, sql);

        return ExamSH.buildExamArray(c);
    }

    /**
     * Counts the exams whose project is linked to the pack in project_pack. The result is read
     * from the first row that query() has already selected.
     */
    public int getExamsCount(String packId){
        String sql = "SELECT COUNT(*) as n_exams FROM exam" +
                " WHERE project_id IN" +
                "(SELECT " + TABLE_PROJECT_PACK_ASSOC_PROJECT_ID +
                " FROM " + TABLE_PROJECT_PACK_ASSOC +
                " WHERE " + TABLE_PROJECT_PACK_ASSOC_PACK_ID + "=?)";

        Cursor c = query(sql, packId);

        return UtilSQLite.getInt(c,"n_exams");
    }

    /**
     * The HashSet merges resources that several exams share, using Resource's equals and hashCode.
     * As a result, the returned list does not keep the exams' order.
     */
    public ArrayList<Resource> getMissingExamResources(String packId){
        HashSet<Resource> resources = new HashSet<>();
        ExamSH examHelper = new ExamSH(appContext);
        examHelper.open();

        // getExams runs on this helper's own database connection, while the not-downloaded check
        // for each exam goes through examHelper, which stays open for the whole loop.
        ArrayList<Exam> exams = getExams(packId);
        for (Exam exam: exams) {
            ArrayList<Resource> eResources = examHelper.getNotDownloadedResources(exam.getId());
            resources.addAll(eResources);
        }

        examHelper.close();
        return new ArrayList<>(resources);
    }

    /**
     * The SQL is built by SubCatProgressSH. The count is read from the first row of the cursor
     * from queryDB under the alias opened_subcats.
     */
    public int getOpenedSubCats(String packId, String userId){
        String sql = SubCatProgressSH.getOpenedSubCatsQuery(userId, packId);
        Cursor c = UtilSQLite.queryDB(mDatabase,sql);

        return UtilSQLite.getInt(c,"opened_subcats");
    }

    public int getSubCatsToReview(String packId, String userId){
        String sql = SubCatProgressSH.getSubCatsToReviewQuery(userId, packId);
        Cursor c = UtilSQLite.queryDB(mDatabase,sql);

        return UtilSQLite.getInt(c,"subcats_to_review");
    }

    /**
     * Returns true when the user has seen more than 80% of the sub-category's questions in this
     * pack. Example: 9 seen of 10 gives 0.9, so true; 7 of 10 gives 0.7, so false. Each helper is
     * opened and closed around its single call.
     */
    public boolean mayDownloadMoreQuestions(String packId, String userId, String subCatId){
        //1 - Get total questions seen by user for this specific subCat:
        QuestionAnswerSH ansHelper = new QuestionAnswerSH(appContext);
        ansHelper.open();
        int totalSeenQuestions = ansHelper.getTotalSeenQuestions(packId,userId,subCatId);
        ansHelper.close();
        //2 - Get total questions for this subCat:
        QuestionSH qHelper = new QuestionSH(appContext);
        qHelper.open();
        int totalQuestions = qHelper.getQuestionsCount(subCatId);
        qHelper.close();
        //3 - Get ratio and compare with ratio threshold
        float ratio = (float) totalSeenQuestions/totalQuestions;
        log.i("mayDownloadMoreQuestions() - ratio: " + ratio);
        return ratio > 0.8;
    }




    /**
     * Inserts the pack row only if getPack finds none with that id. The user_pack link is written
     * in both cases.
     */
    public void addPackOld(Pack pack, String userId) {
        Pack existingPack = getPack(pack.getId());

        if (existingPack != null) {
            log.i("addPack() - pack with id: " + pack.getId() + " already exists, so i wont add it.");
        } else {
            // Insert pack if it doesnt exists:
            ContentValues values = buildValues(pack);
            UtilSQLite.insertOrUpdate(mDatabase,TABLE,values);
        }

        // Insert user-pack association:
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("pack_id", pack.getId());
        UtilSQLite.insertOrUpdate(mDatabase,"user_pack",values);

        log("addPack() - Pack inserted for userId: " + userId + ", packId:" + pack.getId());
    }

    public void setQuestionsLocalVersionEqualToServer(String packId){
        // Copies the server column into the local column inside SQLite, so no version value passes
        // through Java. The pack is then re-read to log whether the two now match.
        String sql=" UPDATE "
                + PackSQLiteHelper.TABLE + " SET "
                + PackSQLiteHelper.QUESTS_VERSION + "=" + PackSQLiteHelper.QUESTS_VERSION_SRVR
                + " WHERE " + PackSQLiteHelper.ID + "=?";
        mDatabase.execSQL(sql, new Object[] {packId});

        // packId must name an existing pack, because the re-read Pack is dereferenced without a
        // null check.
        Pack pack = getPack(packId);
        pack.show();
        if (pack.getQuestsVersion() == pack.getQuestsVersionSrvr()) {
            log.i("setQuestionsLocalVersionEqualToServer() - All is ok");
        } else {
            log.e("setQuestionsLocalVersionEqualToServer() - The versions are different");
        }
    }

    /**
     * Same steps as for questions, applied to the exam version columns.
     */
    public void setExamsLocalVersionEqualToServer(String packId){
        String sql=" UPDATE "
                + PackSQLiteHelper.TABLE + " SET "
                + PackSQLiteHelper.EXAMS_VERSION + "=" + PackSQLiteHelper.EXAMS_VERSION_SRVR
                + " WHERE " + PackSQLiteHelper.ID + "=?";
        mDatabase.execSQL(sql, new Object[] {packId});

        Pack pack = getPack(packId);
        pack.show();
        if (pack.getExamsVersion() == pack.getExamsVersionSrvr()) {
            log.i("setExamsLocalVersionEqualToServer() - All is ok");
        } else {
            log.e("setExamsLocalVersionEqualToServer() - The versions are different");
        }
    }

    /**
     * Same steps as for questions, applied to the summary version columns.
     */
    public void setSummariesLocalVersionEqualToServer(String packId){
        String sql=" UPDATE "
                + PackSQLiteHelper.TABLE + " SET "
                + PackSQLiteHelper.SUMMS_VERSION + "=" + PackSQLiteHelper.SUMMS_VERSION_SRVR
                + " WHERE " + PackSQLiteHelper.ID + "=?";
        mDatabase.execSQL(sql, new Object[] {packId});

        Pack pack = getPack(packId);
        pack.show();
        if (pack.getSummsVersion() == pack.getSummsVersionSrvr()) {
            log.i("setSummariesLocalVersionEqualToServer() - All is ok");
        } else {
            log.e("setSummariesLocalVersionEqualToServer() - The versions are different");
        }
    }

    public void setHasImages(String packId, boolean hasImages) {
        // The boolean is stored as an integer. Since it is a number, it is concatenated into the
        // SQL, while the id is still bound.
        int hasImagesInt = UtilSQLite.getIntFromBoolean(hasImages);
        String sql=" UPDATE "
                + PackSQLiteHelper.TABLE + " SET "
                + PackSQLiteHelper.HAS_IMAGES + "=" + hasImagesInt
                + " WHERE " + PackSQLiteHelper.ID + "=?";
        mDatabase.execSQL(sql, new Object[] {packId});
        log.i("setHasImages() - checking if hasImages was changed:");

        Pack pack = getPack(packId);
        pack.show();
    }

    /**
     * Updates only the current page of an existing pack and never inserts. If no row matches the
     * id, the update count is 0 and the case is reported to Crashlytics.
     */
    public void setQuestionsCurrentPage(String packId, int page) {
        log.i("setQuestionsCurrentPage() - packId: " + packId + " page: " + page);

        // Save packState in the database:
        ContentValues values = new ContentValues();
        values.put(PackSQLiteHelper.CURRENT_PAGE, page);

        int affectedRows = mDatabase.update(PackSQLiteHelper.TABLE, values, PackSQLiteHelper.ID + "=?", new String[] {packId});// > 0 on affected rows

        if (affectedRows==0) {// affectedRows will be =0 when the row does not exist
            String msg = "setQuestionsCurrentPage() - ERROR, no rows were affected! packId: " + packId + " page: " + page;
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        } else {
            log.i("setQuestionsCurrentPage() - pack with id: " + packId + " was updated with CURRENT_PAGE: " + page);
            Pack pack = getPack(packId);
            pack.show();
        }
    }

    /**
     * Writes the given columns to the pack with this id without checking the affected-row count,
     * so an unknown id changes nothing.
     */
    public void updatePack(ContentValues values,String packId){
        // Save packState to the database:
        mDatabase.update(PackSQLiteHelper.TABLE, values, PackSQLiteHelper.ID + "=?", new String[] {packId});
    }

    /**
     * Works as an upsert keyed on the ID entry in values, which must be present. It first tries an
     * update and falls back to insert when no row matched. The user_pack link is always written,
     * and the pack is then re-read and shown, so the pack row must exist by the end.
     */
    public void insertOrUpdatePack(ContentValues values,String userId){
        String packId = values.getAsString(ID);
        Pack pack = getPack(packId);
        // Compares the exam versions already stored, not any in values. Example: stored local 3
        // and server 4 add HAS_IMAGES=0 to values, so the update below writes it in the same
        // statement.
        if(pack != null && (pack.getExamsVersion()!=pack.getExamsVersionSrvr())){
            log.i("insertOrUpdatePack() - Exam versions are different, so I will set HAS_IMAGES to false.");
            values.put(HAS_IMAGES,0);// 0 = false, 1 = true
        }

        log.i("insertOrUpdatePack() - values: " + values.toString() + " packId: " + packId + " userId: " + userId);


        // Save pack to the database:
        int affectedRows = mDatabase.update(PackSQLiteHelper.TABLE, values, PackSQLiteHelper.ID + "=?", new String[] {packId});// > 0 on affected rows
        if(affectedRows==0){// affectedRows will be =0 when the row does not exist
            log.i("insertOrUpdatePack() - pack didnt exist, will create a new one");
            // A newly inserted pack gets local versions of -1. This makes them differ from any
            // non-negative server version that values may carry.
            values.put(QUESTS_VERSION,-1);
            values.put(EXAMS_VERSION,-1);
            values.put(SUMMS_VERSION,-1);
            insert(values);
        }

        // Insert user-pack association:
        ContentValues upValues = new ContentValues();
        upValues.put("user_id", userId);
        upValues.put("pack_id", packId);
        UtilSQLite.insertOrUpdate(mDatabase, "user_pack", upValues);

        log.i("insertOrUpdatePack() - checking newly updated/created pack");
        getPack(packId).show();
    }

    /**
     * SQLiteDatabase.insert returns -1 when the row could not be written. That failure is reported
     * to Crashlytics rather than thrown.
     */
    public void insert(ContentValues values){
        long rowId = mDatabase.insert(PackSQLiteHelper.TABLE, null, values);
        if(rowId==-1){
            String msg = "insert() - ERROR, couldnt insert row! values: " + values.toString();
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        }
    }

    /**
     * Removes this user's rows from six progress, answer and history tables, each through its own
     * helper, opened and closed in turn. The Context comes from dbHelper rather than the
     * appContext field.
     */
    public void deleteUserState(String userId){
        Context appContext = dbHelper.getAppContext();

        SubCatProgressSH subCatProgressHelper = new SubCatProgressSH(appContext);
        subCatProgressHelper.open();
        subCatProgressHelper.deleteAll(userId);
        subCatProgressHelper.close();

        ExamProgressSH examProgressHelper = new ExamProgressSH(appContext);
        examProgressHelper.open();
        examProgressHelper.deleteAll(userId);
        examProgressHelper.close();

        ExamAnswerSH examAnswerHelper = new ExamAnswerSH(appContext);
        examAnswerHelper.open();
        examAnswerHelper.deleteAll(userId);
        examAnswerHelper.close();

        QuestionAnswerSH questionAnswerHelper = new QuestionAnswerSH(appContext);
        questionAnswerHelper.open();
        questionAnswerHelper.deleteAll(userId);
        questionAnswerHelper.close();

        ExerciseHistorySH exerciseHistoryHelper = new ExerciseHistorySH(appContext);
        exerciseHistoryHelper.open();
        exerciseHistoryHelper.deleteAll(userId);
        exerciseHistoryHelper.close();

        ExamHistorySH examHistoryHelper = new ExamHistorySH(appContext);
        examHistoryHelper.open();
        examHistoryHelper.deleteAll(userId);
        examHistoryHelper.close();
    }

    /**
     * Maps a Pack to pack columns. The eval type is stored as a string, and all six versions are
     * stored as strings via ""+, which buildPack turns back into numbers through parseVersion.
     */
    private ContentValues buildValues(Pack pack) {
        ContentValues values = new ContentValues();

        int questionsCurrentPage = pack.getQuestionsCurrentPage();
        String evalTypeStr = Utils.convertEvalTypeIntToStr(pack.getEvalType());

        values.put(ID, pack.getId());
        values.put(NAME, pack.getName());
        values.put(CURRENT_PAGE, questionsCurrentPage);
        values.put(EVAL_TYPE, evalTypeStr);
        values.put(TIME_LIMIT, pack.getTimeLimit());

        values.put(QUESTS_VERSION,""+pack.getQuestsVersion());
        values.put(EXAMS_VERSION,""+pack.getExamsVersion());
        values.put(SUMMS_VERSION,""+pack.getSummsVersion());
        values.put(QUESTS_VERSION_SRVR,""+pack.getQuestsVersionSrvr());
        values.put(EXAMS_VERSION_SRVR,""+pack.getExamsVersionSrvr());
        values.put(SUMMS_VERSION_SRVR,""+pack.getSummsVersionSrvr());

        return values;
    }

    /**
     * Expects the cursor to be grouped by category, and adds a CATEGORY row each time the parent
     * category id differs from the previous row's. Example: (c1,s1), (c1,s2), (c2,s3) gives c1,
     * s1, s2, c2, s3. A category that reappears after another one gets a second header.
     */
    private ArrayList<ExerciseBuildRow> buildExerciseBuildRowArray(Cursor c, String userId, String packId) {
        ArrayList<ExerciseBuildRow> rows = new ArrayList<>();

        String currentCatId = "";
        if (c.moveToFirst()) {
            do {
                String subcatId = UtilSQLite.getString(c,"subcat_id");

                // Get cursor with total corr and answered questions
                Cursor ansCursor = getTotalCorrAndAnsQuestionsCursor(subcatId,userId,packId);
                ExerciseBuildRow row = buildExerciseBuildRow(c,ansCursor);
                ansCursor.close();

                // Adds the category row if the subcat is from a different category than the previous subcat:
                if (!row.getParentCatId().equals(currentCatId)) {
                    addEBCategoryRow(c, rows);
                    currentCatId = row.getParentCatId();
                }
                // Adds the subcat row at the end:
                rows.add(row);
            } while(c.moveToNext());
        }
        c.close();
        return rows;
    }
    /**
     * Fills [SUBCAT_ID], [USER_ID] and [PACK_ID] in the resource SQL by text replacement, in that
     * order.
     */
    private Cursor getTotalCorrAndAnsQuestionsCursor(String subcatId, String userId, String packId) {
        String sql = UtilsDB.replaceInQuery(appContext.getResources().getString(R.string.getTotalCorrAndAnsweredQuestions),"[SUBCAT_ID]",subcatId);
        sql=UtilsDB.replaceInQuery(sql,"[USER_ID]",userId);
        sql=UtilsDB.replaceInQuery(sql,"[PACK_ID]",packId);

        return UtilSQLite.queryDB(mDatabase, sql);
    }
    /**
     * Reads cat_id and cat_name from the current row of the same cursor that holds the
     * sub-category.
     */
    private void addEBCategoryRow(Cursor c,ArrayList<ExerciseBuildRow> rows) {
        ExerciseBuildRow catRow = new ExerciseBuildRow();
        String id = UtilSQLite.getString(c,"cat_id");
        String name = UtilSQLite.getString(c,"cat_name");
        catRow.setType(ExerciseBuildRow.CATEGORY);
        catRow.setId(id);
        catRow.setName(name);
        rows.add(catRow);
    }
    /**
     * Takes the sub-category fields from the main cursor and the two totals from ansCursor. Column
     * names must match the aliases of both queries.
     */
    private ExerciseBuildRow buildExerciseBuildRow(Cursor c, Cursor ansCursor) {
        ExerciseBuildRow row = new ExerciseBuildRow();
        row.setType(ExerciseBuildRow.SUB_CATEGORY);

        String subCatId = UtilSQLite.getString(c,"subcat_id");
        row.setId(subCatId);
        String subCatName = UtilSQLite.getString(c,"subcat_name");
        row.setName(subCatName);
        String catId = UtilSQLite.getString(c,"cat_id");
        row.setParentCatId(catId);

        int totalCorrAns = UtilSQLite.getInt(ansCursor,"total_corr_ans");
        int totalQuestAns = UtilSQLite.getInt(ansCursor,"total_q_ans");
        row.setCorrectAndSeenQuestions(totalCorrAns,totalQuestAns);

        return row;
    }


    /**
     * Flattens grouped rows into three levels. Each row gives one summary, with a category or
     * sub-category header added when its id changes. Example: (c1,s1,m1), (c1,s1,m2), (c1,s2,m3)
     * gives c1, s1, m1, m2, s2, m3.
     */
    private ArrayList<SummaryRow> buildSummaryRowArray(Cursor c,HashMap<String,Integer> subCatsSummCount) {
        ArrayList<SummaryRow> rows = new ArrayList<>();

        String currentCatId = "";
        String currentSubCatId = "";
        if (c.moveToFirst()) {
            do {
                // Adds the category row if the subcat is from a different category than the previous subcat:
                String catId=UtilSQLite.getString(c,"cat_id");
                if(!catId.equals(currentCatId)){
                    addSummCategoryRow(c,rows);
                    currentCatId=catId;
                }

                // Adds the subCat row if the subcat is from a different subcategory than the previous subcat:
                String subcatId=UtilSQLite.getString(c,"subcat_id");
                // Checked apart from the category change, so a sub-category header is added only
                // when the sub-category id itself changes.
                if(!subcatId.equals(currentSubCatId)){
                    addSummSubCategoryRow(c,subCatsSummCount,rows);
                    currentSubCatId=subcatId;
                }

                // Adds the summary row
                addSummaryRow(c,rows);
            } while(c.moveToNext());
        }
        c.close();
        return rows;
    }
    private void addSummCategoryRow(Cursor c, ArrayList<SummaryRow> rows) {
        SummaryRow row = new SummaryRow();
        String id = UtilSQLite.getString(c,"cat_id");
        String name = UtilSQLite.getString(c,"cat_name");

        row.setType(SummaryRow.CATEGORY);
        row.setId(id);
        row.setName(name);

        rows.add(row);
    }
    private void addSummSubCategoryRow(Cursor c,HashMap<String,Integer> subCatsSummCount, ArrayList<SummaryRow> rows) {
        SummaryRow row = new SummaryRow();

        row.setType(SummaryRow.SUB_CATEGORY);

        String id = UtilSQLite.getString(c,"subcat_id");
        row.setId(id);

        String name = UtilSQLite.getString(c, "subcat_name");
        row.setName(name);

        boolean isToReview = UtilSQLite.getBoolean(c, "is_to_review");
        row.setToReview(isToReview);

        // The map value is unboxed to int, so every sub-category returned by the summaries query
        // must have an entry in subCatsSummCount. A missing key would throw NullPointerException.
        int summaryCount = subCatsSummCount.get(id);
        row.setSummaryCount(summaryCount);

        rows.add(row);
    }
    private void addSummaryRow(Cursor c, ArrayList<SummaryRow> rows) {
        SummaryRow row = new SummaryRow();

        // Summary rows carry their sub-category id, while the header rows above carry none.
        String id = UtilSQLite.getString(c,"sum_id");
        String subcatId = UtilSQLite.getString(c,"subcat_id");
        String name = UtilSQLite.getString(c,"sum_title");

        row.setType(SummaryRow.SUMMARY);
        row.setId(id);
        row.setSubCategoryId(subcatId);
        row.setName(name);

        rows.add(row);
    }

    /**
     * Maps every row of the cursor to a Pack and closes the cursor. An empty cursor gives an empty
     * list.
     */
    private ArrayList<Pack> buildArraylist(Cursor c) {
        ArrayList<Pack> packs = new ArrayList<Pack>();

        if (c.moveToFirst()) {
            do {
                Pack pack = buildPack(c);
                packs.add(pack);
            } while(c.moveToNext());
        }
        c.close();
        return packs;
    }

    /**
     * Reads the pack from the cursor's current row. The eval type string is turned back into its
     * int form, and the six version columns go through parseVersion.
     */
    private Pack buildPack(Cursor c) {
        Pack pack = new Pack();

        String id = UtilSQLite.getString(c,ID);
        String name = UtilSQLite.getString(c,NAME);
        boolean hasImages = UtilSQLite.getBoolean(c,HAS_IMAGES);

        String evalTypeStr = UtilSQLite.getString(c,EVAL_TYPE);
        int evalTypeInt = Utils.convertEvalTypeStrToInt(evalTypeStr);
        pack.setEvalType(evalTypeInt);

        int timeLimit = UtilSQLite.getInt(c,TIME_LIMIT);

        int questionsCurrentPage = UtilSQLite.getInt(c,CURRENT_PAGE);

        pack.setId(id);
        pack.setName(name);
        pack.setHasImages(hasImages);
        pack.setQuestionsCurrentPage(questionsCurrentPage);
        pack.setTimeLimit(timeLimit);

        String qVersionStr = UtilSQLite.getString(c,QUESTS_VERSION);
        pack.setQuestsVersion(parseVersion(qVersionStr));
        String eVersionStr = UtilSQLite.getString(c,EXAMS_VERSION);
        pack.setExamsVersion(parseVersion(eVersionStr));
        String sVersionStr = UtilSQLite.getString(c,SUMMS_VERSION);
        pack.setSummsVersion(parseVersion(sVersionStr));

        String questsVersionSrvrStr = UtilSQLite.getString(c,QUESTS_VERSION_SRVR);
        pack.setQuestsVersionSrvr(parseVersion(questsVersionSrvrStr));
        String examsVersionSrvrStr = UtilSQLite.getString(c,EXAMS_VERSION_SRVR);
        pack.setExamsVersionSrvr(parseVersion(examsVersionSrvrStr));
        String summsVersionSrvStr = UtilSQLite.getString(c,SUMMS_VERSION_SRVR);
        pack.setSummsVersionSrvr(parseVersion(summsVersionSrvStr));

        return pack;
    }

    /**
     * Turns a stored version string into a long. Null gives 0, "12" gives 12, and text that is not
     * a number makes Long.parseLong throw NumberFormatException.
     */
    private long parseVersion(String versionStr) {
        return (versionStr==null)?0:Long.parseLong(versionStr);
    }
}
