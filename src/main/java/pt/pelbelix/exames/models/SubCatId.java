/*
 * Wraps one subcategory id string so it can be passed through a Parcel or Bundle. Equality and
 * hashing use only that id. writeToParcel and CREATOR write and read the single string in the same
 * order.
 */
package pt.pelbelix.exames.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A subcategory id that can go in a Bundle. Equal by id, so sets drop repeated ids.
 */
public class SubCatId implements Parcelable {

	/**
	 * The only state, so it is the only thing written to the parcel.
	 */
	private String id;

	public SubCatId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SubCatId)) {
			return false;
		}
		String otherId = ((SubCatId) o).id;
		// Null-safe; two instances with null ids are equal.
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString accepts null, so a null id round-trips as null.
		dest.writeString(id);
	}

	public static final Parcelable.Creator<SubCatId> CREATOR = new Parcelable.Creator<SubCatId>() {
		@Override
		public SubCatId createFromParcel(Parcel in) {
			// Reads back the one string written by writeToParcel; adding fields means changing
			// both places in the same order.
			return new SubCatId(in.readString());
		}

		@Override
		public SubCatId[] newArray(int size) {
			return new SubCatId[size];
		}
	};
}
