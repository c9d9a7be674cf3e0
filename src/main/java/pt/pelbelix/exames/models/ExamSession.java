/*
 * Carries one exam session's name, preformatted date string and integer score, which
 * ExamPerformanceHelper reads to rank sessions, plus a plain-text dump for debugging.
 */
package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

public class ExamSession {

    CrashLog log;

    String examName;
    String formattedDate;

    int score;

    public ExamSession() {
        // The logger is tagged with the runtime class name, so a subclass would log under its own
        // name.
        this.log = CrashLog.build(getClass().getSimpleName());
    }

    public String getDebugInfo(){
        String info = "ExamSession Debug Info:\n";
        info += "formattedDate: " + formattedDate + "\n";
        info += "examName: " + examName + "\n";
        info += "score: " + score + "\n";
        return info;
    }

    public String getExamName() {
        return examName;
    }

    public void setExamName(String examName) {
        this.examName = examName;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }
}
