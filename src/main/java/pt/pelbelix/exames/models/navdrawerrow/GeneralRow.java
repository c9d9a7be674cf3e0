/*
 * NavDrawerRow subtype that adds an integer general type, an icon resource id and a selection
 * flag, which starts false, to the inherited name and type.
 */
package pt.pelbelix.exames.models.navdrawerrow;

public class GeneralRow extends NavDrawerRow {

	public int generalType;
	public int iconResId;
	public boolean isSelected = false;

	public GeneralRow(String name, int type, int generalType, int iconResId) {
		super(name, type);
		this.generalType = generalType;
		this.iconResId = iconResId;
	}

}
