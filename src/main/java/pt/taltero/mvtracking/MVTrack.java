/*
 * Holds the in-memory form of one tracked event row. The constructor used decides the is_action
 * flag: 0, 1, or parsed from a string.
 */
package pt.taltero.mvtracking;

class MVTrack {

    public int id;
    public String action_id;
    public String date;
    public String category;
    public String label;
    public String value;
    public String ref_id = "";
    /**
     * The flag is 0 for plain tracks and 1 for tracks that carry category, label and value.
     */
    int is_action = 0;

    /**
     * Category, label and value are set to empty strings rather than left null.
     */
    public MVTrack(int id, String action_id, String ref_id, String date) {
        this.id = id;
        this.action_id = action_id;
        this.ref_id = ref_id;
        this.date = date;
        this.category = "";
        this.label = "";
        this.value = "";
        this.is_action = 0;
    }

    public MVTrack(int id, String action_id, String ref_id, String date, String category, String label, String value) {
        this.id = id;
        this.action_id = action_id;
        this.ref_id = ref_id;
        this.date = date;
        this.category = category;
        this.label = label;
        this.value = value;
        this.is_action = 1;
    }

    /**
     * This takes is_action as text, as stored. Integer.parseInt turns "1" into 1, but it throws
     * NumberFormatException on null or non-numeric text.
     */
    public MVTrack(int id, String action_id, String ref_id, String date, String category, String label, String value, String is_action) {
        this.id = id;
        this.action_id = action_id;
        this.ref_id = ref_id;
        this.date = date;
        this.category = category;
        this.label = label;
        this.value = value;
        this.is_action = Integer.parseInt(is_action);
    }

}
