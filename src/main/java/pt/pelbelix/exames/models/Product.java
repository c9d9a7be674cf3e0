/*
 * Mutable holder for one store list entry. Six fields can be set, but only title, description and
 * icon URL have getters.
 */
package pt.pelbelix.exames.models;

/**
 * A product of the store list.
 */
public class Product {

	/**
	 * productID and storeProductID are separate fields; one does not fill the other.
	 */
	private String productID;
	private String storeProductID;
	private String title;
	private String desc;
	private String schoolYear;
	private String iconURL;

	public Product() {
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public void setStoreProductID(String storeProductID) {
		this.storeProductID = storeProductID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setSchoolYear(String schoolYear) {
		this.schoolYear = schoolYear;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}
}
