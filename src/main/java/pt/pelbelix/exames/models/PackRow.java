/*
 * Holds one row of a pack list. A general row carries a pack's id and name, and a separator row
 * has only its type set. Each of the two static builders creates one of these kinds.
 */
package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

/*
 * This the model to display a Package's data
 */
public class PackRow {
	
	// ======== Constants ========
	public static final int TYPE_COUNT = 2;	
	/**
	 * TYPE_GENERAL and TYPE_SEPARATOR are the values for type. TYPE_COUNT above is 2 to match
	 * them.
	 */
	public static final int TYPE_GENERAL = 0;
	public static final int TYPE_SEPARATOR = 1;

	// ======== Member Variables ========
	private String id;
	private String name;
	/**
	 * With no setter call, type stays 0, which is TYPE_GENERAL.
	 */
	private int type;
	
	CrashLog log = CrashLog.build(PackRow.class.getSimpleName());
	
	// ======== Constructor ========
	public PackRow() {
		super();
	}

	public static PackRow buildPackRow(String packId, String packName) {
		PackRow genRow = new PackRow();
		genRow.setId(packId);
		genRow.setName(packName);
		genRow.setType(PackRow.TYPE_GENERAL);
		
		return genRow;
	}

	/**
	 * A separator row leaves id and name null; show() prints them as "null".
	 */
	public static PackRow buildSeparator() {
		PackRow sepRow = new PackRow();
		sepRow.setType(PackRow.TYPE_SEPARATOR);
		
		return sepRow;
	}

	// ======== Member Methods ========
	public void show() {
		log.i("show() - id: " + this.id);
		log.i("show() - name: " + this.name);
		log.i("show() - type: " + this.type);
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
	
}
