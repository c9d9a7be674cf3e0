/*
 * Holds one statistic of a user within a pack: the user and pack ids, a code name, a display name
 * and the value as text, all null until set. show logs every field, value included, through the
 * instance's CrashLog.
 */
package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

/**
 * A statistic of a user in a pack; value is kept as text.
 */
public class UserStat {

	private CrashLog log = CrashLog.build(UserStat.class.getSimpleName());

	private String userId;
	private String packId;
	private String codeName;
	private String name;
	private String value;

	public UserStat() {
	}

	/**
	 * Writes each of the five fields as its own log line; unlike User.show nothing here is masked.
	 */
	public void show() {
		log.i("show() - userId: " + userId);
		log.i("show() - packId: " + packId);
		log.i("show() - codeName: " + codeName);
		log.i("show() - name: " + name);
		log.i("show() - value: " + value);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPackId() {
		return packId;
	}

	public void setPackId(String packId) {
		this.packId = packId;
	}

	public String getCodeName() {
		return codeName;
	}

	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
