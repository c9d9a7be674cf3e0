/*
 * Holds the signed-in user's id, login name, password as sent to the server, name parts and
 * current pack id, all null until set through the setters. show writes each field to the log
 * through a CrashLog built per instance, masking the password.
 */
package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

/**
 * The logged user. password is the encrypted one sent to the server.
 */
public class User {

	/**
	 * Built for each instance under the class's simple name, so every User carries its own logger
	 * tagged with it.
	 */
	private CrashLog log = CrashLog.build(User.class.getSimpleName());

	private String id;
	private String username;
	private String password;
	private String name;
	private String firstName;
	private String surname;
	private String otherNames;
	private String currentPackId;

	public User() {
	}

	/**
	 * Logs one line per field for debugging; the password line always prints *** so the stored
	 * value never reaches the log.
	 */
	public void show() {
		log.i("show() - id: " + id);
		log.i("show() - username: " + username);
		log.i("show() - password: ***");
		log.i("show() - name: " + name);
		log.i("show() - firstName: " + firstName);
		log.i("show() - surname: " + surname);
		log.i("show() - otherNames: " + otherNames);
		log.i("show() - currentPackId: " + currentPackId);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getCurrentPackId() {
		return currentPackId;
	}

	public void setCurrentPackId(String currentPackId) {
		this.currentPackId = currentPackId;
	}
}
