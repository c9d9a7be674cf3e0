/*
 * Builds the navigation drawer rows, choosing a layout from each row's numeric type and treating
 * type 4 general rows specially with an icon and a selection colour. getView creates or reuses a
 * view, stores its holder in the shared holder field, and then calls setItem, which fills that
 * same holder. initializeViews and setItem therefore depend on getView having assigned it first.
 * The username is captured at construction and decides which icon pair the history entry uses.
 */
package pt.pelbelix.exames.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.models.navdrawerrow.GeneralRow;
import pt.pelbelix.exames.models.navdrawerrow.NavDrawerRow;
import pt.pelbelix.exames.models.User;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.util.Log;

public class NavDrawerAdapter extends ArrayAdapter<NavDrawerRow> {

	
	private static final String TAG = "NavDrawerAdapter - ";
	LayoutInflater mInflater;
	/**
	 * This holds the holder of the row being bound. It is reassigned in every getView call before
	 * initializeViews or setItem reads it.
	 */
	ViewHolder holder;
	int resourceIdGeneralItem;
	String username;
	int resourceIdTopItem;
	Activity activity;
	
	public NavDrawerAdapter(Activity activity, 
			int resourceIdGeneralItem) {
		// The resource id is passed on to ArrayAdapter, but getView is overridden, so the layouts
		// actually used are the ones picked in initializeViews.
		super(activity.getApplicationContext(), resourceIdGeneralItem);
		this.activity = activity;
		this.resourceIdGeneralItem = resourceIdGeneralItem;
		
		
		// The username is read once at construction and is used to pick the history icon; empty
		// when the logged user has no stored row.
		User user = Utils.getCurrentUser(activity);
		username = user != null ? user.getUsername() : "";
		
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = initializeViews(position, convertView, parent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		setItem(position);

		return convertView;
	}


	

	private View initializeViews(int position, View convertView, ViewGroup parent) {

		NavDrawerRow item = getItem(position);
		// The row type decides the layout. Types 2 and 7 share the open-course top layout, and
		// types 1 and 8 share the closed-course layout. Only type 4 also binds an icon view.
		switch (item.type) {
		case 0:
			convertView = mInflater.inflate(R.layout.row_nav_drawer_user, parent, false);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_user_name);
			break;
		case 2:
		case 7:
			convertView = mInflater.inflate(R.layout.row_nav_drawer_course_open_top, parent, false);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			break;
		case 3:
			convertView = mInflater.inflate(R.layout.row_nav_drawer_course_open_general, parent,
					false);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			break;
		case 1:
			convertView = mInflater.inflate(R.layout.row_nav_drawer_course_closed, parent, false);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			break;
		case 8:
			convertView = mInflater.inflate(R.layout.row_nav_drawer_course_closed, parent, false);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			break;
		case 4:
			convertView = mInflater.inflate(R.layout.row_nav_drawer_general, parent, false);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
			break;
		case 5:
			convertView = mInflater.inflate(R.layout.row_nav_drawer_exit, parent, false);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			break;
		case 9:
			convertView = mInflater.inflate(R.layout.row_nav_drawer_project, parent, false);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			break;
		default:
			Log.e(TAG+"initializeViews() - Error, switch didnt enter any of the cases");
			break;
		}
		
		return convertView;
	}




	private void setItem(int position) {
		NavDrawerRow item = getItem(position);
		String nameToShow = item.name;

		// Only type 4 rows have an icon in their holder, so icon and colour handling is limited to
		// them, and other rows only get their name.
		if (item.type == 4) {
			GeneralRow genRow = (GeneralRow) item;

			// /general row
			int iconResId = -1;
			// generalType chooses the pair of icons, and isSelected chooses the active or default
			// member of the pair. For example, generalType 2 while selected gives
			// drawer_provas_active.
			switch (genRow.generalType) {
			case 1:
				iconResId = (genRow.isSelected) ? R.drawable.drawer_exercicios_active : 
					R.drawable.drawer_exercicios_default;
				break;
			case 2:
				iconResId = (genRow.isSelected) ? R.drawable.drawer_provas_active : 
					R.drawable.drawer_provas_default;
				break;
			case 3:
				iconResId = (genRow.isSelected) ? R.drawable.drawer_resumos_active : 
					R.drawable.drawer_resumos_default;
				break;
			case 5:
				// The history entry uses a different icon pair when the stored username equals
				// this specific value.
				if (username.equals("guest@sample.example"))
					iconResId = (genRow.isSelected) ? R.drawable.menu_07_on : R.drawable.menu_07_off;
				else
					iconResId = (genRow.isSelected) ? R.drawable.drawer_historico_active : 
						R.drawable.drawer_historico_default;
				break;

			default:
				break;
			}

			
			Drawable icon = this.getContext().getResources().getDrawable(iconResId);
			holder.ivIcon.setImageDrawable(icon);
			// Both branches set the colour, so a recycled general row never keeps the selection
			// colour of an earlier row.
			if (genRow.isSelected) {
				holder.tvName.setTextColor(getColor(R.color.navDrawerTextColorSelected));
			} else {
				holder.tvName.setTextColor(getColor(R.color.navDrawerTextColor));
			}

		}

		holder.tvName.setText(nameToShow);
	}
	private int getColor(int colorResId){
		return getContext().getResources().getColor(colorResId);
	}

	public void addAllItems(ArrayList<NavDrawerRow> items) {
		for (int i=0;i<items.size();i++) {
			add(items.get(i));
		}
	}

	@Override
	public int getViewTypeCount() {
		// Every NavDrawerRow type must lie between 0 and 9, because getItemViewType returns the
		// type directly and ListView needs view types below this count.
		return 10;
	}

	@Override
	public int getItemViewType(int position) {
		NavDrawerRow item = getItem(position);
		return item.type;
	}

	

	/**
	 * The holder to hold the data of the view.
	 */
	private static class ViewHolder {
		private TextView tvName;
		private ImageView ivIcon;
	}

	
}
