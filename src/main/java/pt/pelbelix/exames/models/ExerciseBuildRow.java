/*
 * Models one row that is either a category or a sub-category pointing at its parent by id. It
 * holds check state, correct and seen question counts, and a progress percentage derived from
 * those counts.
 */
package pt.pelbelix.exames.models;

import pt.taltero.lib.util.Show;

public class ExerciseBuildRow {

    public final static int CATEGORY = 0;
    public final static int SUB_CATEGORY = 1;

    private static final String TAG = ExerciseBuildRow.class.getSimpleName();

    private String id = "";
    private String name = "";
    /**
     * Defaults to CATEGORY; CATEGORY and SUB_CATEGORY are the two defined values.
     */
    private int type = CATEGORY;

    /* userProgress */

    private int correctQuestions = 0;
    private int seenQuestions = 0;
    /**
     * Only setCorrectAndSeenQuestions writes this, so it always matches the two counts it was
     * computed from.
     */
    private int progress = 0;

    /* selected */

    private boolean isChecked = false;
    /**
     * Kept apart from isChecked; nothing here keeps the two flags consistent.
     */
    private boolean isPartiallyChecked = false;

    /**
     * Empty unless set, as for rows with no parent category.
     */
    private String parentCatId = "";

    public void show(){
        log("show() - id: " + id);
        log("show() - name: " + name);
        log("show() - type: " + type);
        log("show() - correctQuestions: " + correctQuestions);
        log("show() - seenQuestions: " + seenQuestions);
        log("show() - progress: " + progress);
        log("show() - isChecked: " + isChecked);
        log("show() - isPartiallyChecked: " + isPartiallyChecked);
        log("show() - parentCatId: " + parentCatId);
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean isPartiallyChecked() {
        return isPartiallyChecked;
    }

    public void setPartiallyChecked(boolean isPartiallyChecked) {
        this.isPartiallyChecked = isPartiallyChecked;
    }

    public String getParentCatId() {
        return parentCatId;
    }

    public void setParentCatId(String parentCatId) {
        this.parentCatId = parentCatId;
    }

    public int getCorrectQuestions() {
        return correctQuestions;
    }

    public int getSeenQuestions() {
        return seenQuestions;
    }

    /**
     * Percentage of seen questions answered correctly, rounded to the nearest integer: 3 of 4
     * gives 75, and 2 of 3 gives 66.67, so 67. Zero correct answers go straight to 0, which also
     * covers 0 of 0 without dividing.
     */
    public void setCorrectAndSeenQuestions(int correctQuestions, int seenQuestions) {
        this.correctQuestions = correctQuestions;
        this.seenQuestions = seenQuestions;

        if(correctQuestions == 0){
            this.progress = 0;
        } else {
            float progressFloat = (float) correctQuestions / seenQuestions * 100;
            this.progress = Math.round(progressFloat);
        }
    }

    public int getProgress() {
        return progress;
    }

    private void log(String msg){
        Show.i(TAG, msg);
    }
    private void loge(String msg){
        Show.e(TAG, msg);
    }
}
