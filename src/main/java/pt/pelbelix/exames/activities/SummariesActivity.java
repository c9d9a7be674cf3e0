/*
 * Shows the summaries layout as a BaseActivity screen and gives 3 as its navigation drawer item;
 * initializeStuff and setStuff are empty.
 */
package pt.pelbelix.exames.activities;

import android.os.Bundle;

import pt.pelbelix.exames.R;
import pt.taltero.lib.util.Show;

public class SummariesActivity extends BaseActivity{
	
	private static final String TAG = SummariesActivity.class.getSimpleName();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// view stuff
		log("initializeStuff()");
		setContentView(R.layout.fragment_summaries);
		
		initializeStuff();
		setStuff();
	}
	
	private void initializeStuff() {}
	
	private void setStuff() {}
	
	@Override
	protected int getSelfNavDrawerItem() {
		// The drawer item number that BaseActivity receives for this screen through
		// getSelfNavDrawerItem.
		return 3;
	}
	
	/**
	 * Logs through Show using the class name as the tag.
	 */
	private void log(String m) { Show.i(TAG, m); }
	@SuppressWarnings("unused")
	private void loge(String m) { Show.e(TAG, m); }
}
