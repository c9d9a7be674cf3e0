/*
 * Shows the signed-in user's packs in a list and lets them pick one. onCreate reads the current
 * user, loads that user's packs from the local database and builds list rows. Clicking a pack row
 * writes its id to the "current_pack" setting, starts LoadingPackActivity with the
 * checkUpdatesOnline flag received from the intent, and closes this screen.
 */
package pt.pelbelix.exames.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.adapters.PackListAdapter;
import pt.pelbelix.exames.analytics.UtilAnalytics;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SettingSQLiteHelper;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.PackRow;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.Utils;

/**
 * Lists the packs of the signed-in user. The chosen one becomes the current pack and
 * LoadingPackActivity loads it.
 */
public class ChoosePackActivity extends Activity {

	CrashLog log = CrashLog.build(ChoosePackActivity.class.getSimpleName());

	/**
	 * Read from the intent in onCreate, defaulting to false when the extra is absent, and
	 * forwarded unchanged to LoadingPackActivity.
	 */
	boolean checkUpdatesOnline;
	PackListAdapter mAdapter;

	/**
	 * @param checkUpdatesOnline passed on to LoadingPackActivity
	 */
	public static Intent getIntent(Context actContext, boolean checkUpdatesOnline) {
		Intent i = new Intent(actContext, ChoosePackActivity.class);
		i.putExtra("checkUpdatesOnline", checkUpdatesOnline);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_pack);
		log.i("onCreate()");
		checkUpdatesOnline = getIntent().getBooleanExtra("checkUpdatesOnline", false);

		CurrentUserPack cup = Utils.getCurrentUserPack(getApplicationContext());
		PackSQLiteHelper packHelper = new PackSQLiteHelper(getApplicationContext());
		// The helper is opened only around the single query and closed right after it, before the
		// list is built.
		packHelper.open();
		ArrayList<Pack> packs = packHelper.getUserPacks(cup.userId);
		packHelper.close();

		// A separator row goes between two packs.
		ArrayList<PackRow> rows = new ArrayList<PackRow>();
		for (Pack pack : packs) {
			// The separator is added before each pack except the first. For example, packs A, B, C
			// give five rows: A, separator, B, separator, C. No packs gives an empty list.
			if (!rows.isEmpty()) rows.add(PackRow.buildSeparator());
			rows.add(PackRow.buildPackRow(pack.getId(), pack.getName()));
		}
		mAdapter = new PackListAdapter(this);
		mAdapter.addAllItems(rows);

		ListView lvPacks = (ListView) findViewById(R.id.lv_packs);
		lvPacks.setAdapter(mAdapter);
		lvPacks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PackRow row = mAdapter.getItem(position);
				// Only rows of TYPE_GENERAL start a pack choice; clicks on any other row type do
				// nothing.
				if (row.getType() == PackRow.TYPE_GENERAL) {
					packChosen(row);
				}
			}
		});

		UtilAnalytics.sendScreenView(this, "ChoosePack");
		PEApp.trackScreen(getApplicationContext(), "ChoosePack");
	}

	private void packChosen(PackRow row) {
		log.i("packChosen() - pack: " + row.getId());
		SettingSQLiteHelper settingsHelper = new SettingSQLiteHelper(getApplicationContext());
		settingsHelper.open();
		// The setting is written and the helper closed before the next activity starts.
		settingsHelper.setSetting("current_pack", row.getId());
		settingsHelper.close();

		startActivity(LoadingPackActivity.getIntent(this, checkUpdatesOnline));
		// Finishing removes this screen, so going back from the loading screen does not return to
		// the pack list.
		finish();
	}
}
