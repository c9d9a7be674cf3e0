package pt.pelbelix.exames.activities;

import android.app.Activity;

/**
 * Activity with an entry in the navigation drawer.
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Position of the navigation drawer item highlighted for this screen.
	 */
	protected abstract int getSelfNavDrawerItem();
}
