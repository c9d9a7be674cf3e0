package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

/**
 * Old user model, only used by SessionSettingSQLiteHelper: the user's names come from User, with
 * int ids and the school beside them.
 */
public class User_old extends User {

	private CrashLog log = CrashLog.build(User_old.class.getSimpleName());

	/**
	 * Set only; no getter reads it back.
	 */
	private int internalId;
	private int serverId;
	private String school;

	public User_old() {
	}

	/**
	 * Logs the int ids and the school first, then the User fields, where the password is masked.
	 */
	@Override
	public void show() {
		log.i("show() - internalId: " + internalId);
		log.i("show() - serverId: " + serverId);
		log.i("show() - school: " + school);
		super.show();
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

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}
}
