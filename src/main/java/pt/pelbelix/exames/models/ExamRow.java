/*
 * Describes one row of an exam list, which is either an exam entry or a section header. The two
 * factories fill in the row type and the fields that header rows leave unused.
 */
package pt.pelbelix.exames.models;

import pt.taltero.lib.util.Show;

public class ExamRow {

    public final static String TAG = ExamRow.class.getSimpleName();

    /**
     * Count of the row type values, ROW_TYPE_EXAM and ROW_TYPE_HEADER, so it has to grow if
     * another row type is added.
     */
    public final static int ROW_TYPE_COUNT = 2;
    public final static int ROW_TYPE_EXAM = 0;
    public final static int ROW_TYPE_HEADER = 1;

    public final static int EXAM_TYPE_OFFICIAL = 0;
    public final static int EXAM_TYPE_NON_OFFICIAL = 1;

    private String id = "";
    private String name = "";
    /**
     * -1 marks a type or score that has not been set; score keeps -1 until setScore is called.
     */
    private int rowType = -1;
    private int examType = -1;
    private int score = -1;

    private boolean hasProgress = false;

    public ExamRow(String id, String name, int rowType, int examType) {
        this.id = id;
        this.name = name;
        this.rowType = rowType;
        this.examType = examType;
    }

    public static ExamRow buildExamRow(String id, String name, int examType){
        return new ExamRow(id, name, ROW_TYPE_EXAM, examType);
    }

    public static ExamRow buildHeaderRow(String name){
        // Header rows carry only a name: the id is empty and the exam type -1, so readers must not
        // treat them as exams.
        return new ExamRow("", name, ROW_TYPE_HEADER, -1);
    }

    public void show(){
        log("show() - id: " + id);
        log("show() - name: " + name);
        log("show() - type: " + rowType);
        log("show() - examType: " + examType);
        log("show() - score: " + score);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRowType() {
        return rowType;
    }

    public void setRowType(int rowType) {
        this.rowType = rowType;
    }

    /**
     * Logs through Show under the class tag.
     */
    private void log(String msg) { Show.i(TAG, msg); }
    private void loge(String msg) { Show.e(TAG, msg); }

    public int getExamType() {
        return examType;
    }

    public void setExamType(int examType) {
        this.examType = examType;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean hasProgress() {
        return hasProgress;
    }

    public void setHasProgress(boolean hasProgress) {
        this.hasProgress = hasProgress;
    }
}
