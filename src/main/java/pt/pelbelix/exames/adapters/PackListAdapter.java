/*
 * Lists pack names with separator rows between them, choosing the layout by each row's type and
 * reusing recycled views through a tagged holder. On phones, a general row's name is split onto
 * two lines before the first number from a fixed list that appears in it. Separator rows carry no
 * data and are only inflated.
 */
package pt.pelbelix.exames.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.models.PackRow;
import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.lib.util.UtilScreenSizes;
import pt.taltero.lib.util.views.ViewInitializer;

public class PackListAdapter extends ArrayAdapter<PackRow> {

	LayoutInflater mInflater;
	GeneralVH generalVH;
	CrashLog log = CrashLog.build(PackListAdapter.class.getSimpleName());

	public PackListAdapter(Context appContext) {
		super(appContext, 0);
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PackRow row = getItem(position);
		switch (row.getType()) {
		case PackRow.TYPE_GENERAL:
			convertView = setGeneralRow(convertView, parent, row);
			break;
		case PackRow.TYPE_SEPARATOR:
			convertView = setSeparatorRow(convertView, parent, row);
			break;
		default:
			log.e("getView() - ERROR, switch didnt enter any of the cases.");
			break;
		}

		return convertView;
	}

	private View setGeneralRow(View convertView, ViewGroup parent, PackRow row) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_list_packs, parent, false);
			ViewInitializer vInit = new ViewInitializer(convertView);
			
			generalVH = new GeneralVH();
			generalVH.tvName = (TextView) vInit.get(R.id.tv_name);
			convertView.setTag(generalVH);
		} else {
			generalVH = (GeneralVH) convertView.getTag();
		}

		// Device size is checked on every bind, not cached as in the other adapters.
		boolean isPhone = !UtilScreenSizes.isTablet(getContext());
		
		String name = row.getName();
		
		if (isPhone) {
			//Format in two lines, breaking on grades. 
			
			int[] numbers = {4,6,9,11,12};
			
			// The numbers are tried in array order and only the first one found is used. A match
			// at index 0 is ignored, because found must be greater than 0. replace changes every
			// occurrence of that number, so "Pack 12" becomes "Pack \n12" after 4, 6, 9 and 11
			// fail to match.
			for (int i = 0; i < numbers.length; i++) {
				int number = numbers[i];
				int found = name.indexOf(Integer.toString(number));
				if (found > 0) {
					String numberOnNewLine = "\n" + Integer.toString(number);
					name = name.replace(Integer.toString(number), numberOnNewLine);
					break;
				}
			}
			
			
		}
		generalVH.tvName.setText(name);
		return convertView;
	}

	private View setSeparatorRow(View convertView, ViewGroup parent, PackRow row) {
		// A separator has no holder and no content to set, so a recycled view is returned
		// unchanged.
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.row_list_packs_separator, parent, false);
			
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// Row types must lie below PackRow.TYPE_COUNT for ListView's recycling. Returning the type
		// here also makes getView's holder casts match the recycled view.
		return getItem(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		return PackRow.TYPE_COUNT;
	}

	public void addAllItems(ArrayList<PackRow> rows) {
		for (PackRow row : rows) {
			add(row);
		}
	}

	private static class GeneralVH {
		private TextView tvName;
	}
}
