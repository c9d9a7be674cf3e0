/*
 * Holds one row of a summaries list. The type field says whether the row is a category, a
 * subcategory or a summary, using the three constants. The row also carries a subcategory id,
 * review and open flags and a summary count. show() writes every field to the CrashLog on its own
 * line.
 */
package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

public class SummaryRow {
	
	// ======== Static Constants ========
	private static final String TAG = SummaryRow.class.getSimpleName();

	/**
	 * These three constants are the valid values for type. TYPE_COUNT is 3 to match them, so
	 * adding a row kind means raising it too.
	 */
	public static final int CATEGORY = 0;
	public static final int SUB_CATEGORY = 1;
	public static final int SUMMARY = 2;
	
	public static final int TYPE_COUNT = 3;	
	
	// ======== Member Variables ========
	private String id;
	private String name;
	private int type;
	private String subCategoryId;
	
	private boolean isToReview;
	private boolean isOpen;
	/**
	 * summaryCount has no initializer and stays 0 until setSummaryCount runs.
	 */
	private int summaryCount;
	
	/**
	 * This log is built with the CrashLog constructor and TAG, not with CrashLog.build as in the
	 * other CrashLog models here.
	 */
	CrashLog log = new CrashLog(TAG);
	
	// ======== Constructor ========
	public SummaryRow() {
		super();
		
		// type starts at -1, which matches none of the three constants. A row whose type was never
		// set therefore reads differently from a CATEGORY row, which is 0.
		this.type = -1;	
		isToReview = false;
		isOpen = false;	
	}
	
	// ======== Methods ========

	public void show() {
		log("show() - id: " + this.id);
		log("show() - name: " + this.name);
		log("show() - type: " + this.type);
		log("show() - subCategoryId: " + this.subCategoryId);
		log("show() - isToReview: " + this.isToReview);
		log("show() - isOpen: " + this.isOpen);
		log("show() - summaryCount: " + this.summaryCount);
	}
	
	// -------------------- Getters & Setters --------------------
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

	public boolean isToReview() {
		return isToReview;
	}

	public void setToReview(boolean isToReview) {
		this.isToReview = isToReview;
	}
	
    private void log(String msg) {
    	log.i(msg);
    }
    
	public String getSubCategoryId() {
		return subCategoryId;
	}

	public void setSubCategoryId(String subCategoryId) {
		this.subCategoryId = subCategoryId;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	} 

	public int getSummaryCount() {
		return summaryCount;
	}

	public void setSummaryCount(int summaryCount) {
		this.summaryCount = summaryCount;
	}

}
