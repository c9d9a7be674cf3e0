package pt.pelbelix.exames.models;

import pt.taltero.lib.util.Show;

/*
 * This is the location where the user project data is kept
 */
public class Project_old {
	// ======== Static Constants ========
	private static final String TAG = Project_old.class.getSimpleName();
	
	
	// ======== Member Variables ========
	// the internal id of the project
	int internalId;
	// the id of the project on the server
	int serverId;
	// the description of the project
	String description;
	// if this project is the one being used by the user
	boolean isCurrent;
	// if this project has expired
	boolean isExpired;
	

	// ======== Constructor ========
	public Project_old() {
		super();
		
		// Starts with id 0, an empty description and both flags false, so show() never prints null
		// for a fresh object.
		this.internalId = 0;
		this.serverId = 0;
		this.description = "";
		this.isCurrent = false;
		this.isExpired  = false;
	}

	
	// ======== Member Getters / Setters ========
    public void show() {
    	this.log("show() - internalId: " + this.internalId);
    	this.log("show() - serverId: " + this.serverId);
    	this.log("show() - description: " + this.description);
    	this.log("show() - isCurrent: " + this.isCurrent);
    	this.log("show() - isExpired: " + this.isExpired);
    }

	public boolean isExpired() {
		return isExpired;
	}

	public void setExpired(boolean isExpired) {
		this.isExpired = isExpired;
	}

	public boolean isCurrent() {
		return isCurrent;
	}

	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getInternalId() {
		return internalId;
	}

	public void setInternalId(int internalId) {
		this.internalId = internalId;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}


	/**
	 * Logs through Show with a fixed tag, unlike the classes that use CrashLog.
	 */
	private void log(String text) {
		Show.i(TAG, text);
	}    
}
