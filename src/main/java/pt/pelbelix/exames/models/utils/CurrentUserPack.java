/*
 * Public, mutable pair of a user id and a pack id, set together through the constructor.
 */
package pt.pelbelix.exames.models.utils;

public class CurrentUserPack {

	public String userId;
	public String packId;
	
	public CurrentUserPack(String userId, String packId) {
		super();
		this.userId = userId;
		this.packId = packId;
	}
	
}
