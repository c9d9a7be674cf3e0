/*
 * Base row holding a public name and an integer type, both set only through the constructor.
 */
package pt.pelbelix.exames.models.navdrawerrow;

public class NavDrawerRow {

	public String name;
	public int type;
	
	public NavDrawerRow(String name, int type) {
		super();
		this.name = name;
		this.type = type;
	}

}
