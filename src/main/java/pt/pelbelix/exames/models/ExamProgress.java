/*
 * Holds progress in an exam of a pack: the user, exam and pack ids, a score, a time value, a start
 * date and an open flag. show() logs each field through a small private helper.
 */
package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

public class ExamProgress {

    private static final String TAG = ExamProgress.class.getSimpleName();
    /**
     * The field and the private log(String) method share a name; Java keeps them apart, so
     * log(...) calls the method and log.i uses the field.
     */
    CrashLog log = CrashLog.build(TAG);

    private String userId;
    private String examId;
    private String packId;
    private String startDate;
    private int score;
    /**
     * No constructor sets this, so it stays false until setOpen is called.
     */
    private boolean open;
    private int time;

    public ExamProgress() {

    }

    /**
     * Leaves startDate null and open false.
     */
    public ExamProgress(String userId, String examId, String packId, int score, int time) {
        this.userId = userId;
        this.examId = examId;
        this.packId = packId;
        this.score = score;
        this.time = time;
    }

    /**
     * Delegates to the five-argument constructor, then adds the start date, which is kept as a
     * string without parsing.
     */
    public ExamProgress(String userId, String examId, String packId, int score, String startDate, int time) {
        this(userId, examId, packId, score, time);
        this.startDate = startDate;
    }

    public void show(){

        log("show() - userId: " + userId);
        log("show() - examId: " + examId);
        log("show() - packId: " + packId);
        log("show() - score: " + score);
        log("show() - open: " + open);
        log("show() - startDate: " + startDate);
        log("show() - time: " + time);

    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getExamId() {
        return examId;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getPackId() {
        return packId;
    }

    public void setPackId(String packId) {
        this.packId = packId;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
    
    public int getTime(){
    	return time;
    }
    
    public void setTime(int time){
    	this.time = time;
    }

    private void log(String msg){
        log.i(msg);
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
