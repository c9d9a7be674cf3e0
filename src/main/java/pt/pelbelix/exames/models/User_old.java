package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

/**
 * Old user model, only used by SessionSettingSQLiteHelper.
 */
public class User_old {

	private CrashLog log = CrashLog.build(User_old.class.getSimpleName());

	private int internalId;
	private int serverId;
	private String username;
	private String password;
	private String name;
	private String firstName;
	private String surname;
	private String otherNames;
	private String school;

	public User_old() {
	}

	public void show() {
		log.i("show() - internalId: " + internalId);
		log.i("show() - serverId: " + serverId);
		log.i("show() - username: " + username);
		log.i("show() - password: ***");
		log.i("show() - name: " + name);
		log.i("show() - firstName: " + firstName);
		log.i("show() - surname: " + surname);
		log.i("show() - otherNames: " + otherNames);
		log.i("show() - school: " + school);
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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getOtherNames() {
		return otherNames;
	}

	public void setOtherNames(String otherNames) {
		this.otherNames = otherNames;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}
}
