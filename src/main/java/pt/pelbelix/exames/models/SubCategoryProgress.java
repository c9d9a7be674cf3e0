/*
 * Stores one user's progress on a subcategory within a pack, identified by the user, subcategory
 * and pack id strings. Two flags record whether it is marked for review and whether it was opened.
 * With no constructor, every field starts at its Java default until a setter runs.
 */
package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

/*
 * This is where the user's progress on each subcategory 
 * is stored.
 */
public class SubCategoryProgress {

	// ======== Member Variables ========
	private String userId;
	private String subCategoryId;
	private String packId;
	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean isToReview;
	private boolean opened;
	
	CrashLog log = CrashLog.build(SubCategoryProgress.class.getSimpleName());

	public void show() {
		log("show() - userId: " + this.userId);
		log("show() - subCategoryId: " + this.subCategoryId);
		log("show() - packId: " + this.packId);
		log("show() - isToReview: " + this.isToReview);
		log("show() - opened: " + this.opened);
	}
	
	// ======== Setters & Getters ========
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSubCategoryId() {
		return subCategoryId;
	}

	public void setSubCategoryId(String subCategoryId) {
		this.subCategoryId = subCategoryId;
	}

	public String getPackId() {
		return packId;
	}

	public void setPackId(String packId) {
		this.packId = packId;
	}

	public boolean isToReview() {
		return isToReview;
	}

	public void setToReview(boolean isToReview) {
		this.isToReview = isToReview;
	}
	
    /**
     * Every line from show() goes through here to the i method of the log field. Java keeps field
     * and method names apart, so both can be named log.
     */
    private void log(String msg) {
    	log.i(msg);
    }

	public boolean isOpened() {
		return opened;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}

}
