/*
 * Holds one answer to one question of an exam pack: the user, exam, pack and question ids, the
 * answer itself as a JSON string, and flags for correctness, whether it was answered and whether
 * it is marked as a doubt. show() logs every field.
 */
package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

public class ExamAnswer {

    /**
     * Per-instance logger, used only by show().
     */
    CrashLog log = CrashLog.build(ExamAnswer.class.getSimpleName());

    private String userId;
    private String examId;
    private String packId;
    private String questionId;
    /**
     * Kept as raw JSON text; nothing here parses or checks it.
     */
    private String answerJson;

    private boolean isCorrect;
    private boolean isAnswered;
    private boolean isMarkedAsDoubt;

    /**
     * Leaves every id null and every flag false until the setters fill them.
     */
    public ExamAnswer() {

    }

    /**
     * Assigns all eight fields in parameter order. The three booleans follow the five strings, so
     * swapping two neighbouring arguments of the same type still compiles.
     */
    public ExamAnswer(String userId, String examId, String packId, String questionId, String answerJson,
                      boolean isCorrect, boolean isAnswered, boolean isMarkedAsDoubt) {

        this.userId = userId;
        this.examId = examId;
        this.packId = packId;
        this.questionId = questionId;
        this.answerJson = answerJson;
        this.isCorrect = isCorrect;
        this.isAnswered = isAnswered;
        this.isMarkedAsDoubt = isMarkedAsDoubt;
    }

    /**
     * Writes one info line per field, labelled with the field's name.
     */
    public void show(){

        log.i("show() - userId: " + userId);
        log.i("show() - examId: " + examId);
        log.i("show() - packId: " + packId);
        log.i("show() - questionId: " + questionId);
        log.i("show() - answerJson: " + answerJson);
        log.i("show() - isCorrect: " + isCorrect);
        log.i("show() - isAnswered: " + isAnswered);
        log.i("show() - isMarkedAsDoubt: " + isMarkedAsDoubt);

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

    public String getPackId() {
        return packId;
    }

    public void setPackId(String packId) {
        this.packId = packId;
    }
    
    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getAnswerJson() {
        return answerJson;
    }

    public void setAnswerJson(String answerJson) {
        this.answerJson = answerJson;
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    public void setCorrect(boolean isCorrect) {
        this.isCorrect = isCorrect;
    }

    public boolean isAnswered() {
        return isAnswered;
    }

    public void setAnswered(boolean isAnswered) {
        this.isAnswered = isAnswered;
    }

    public boolean isMarkedAsDoubt() {
        return isMarkedAsDoubt;
    }

    public void setMarkedAsDoubt(boolean isMarkedAsDoubt) {
        this.isMarkedAsDoubt = isMarkedAsDoubt;
    }
}
