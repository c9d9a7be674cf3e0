/*
 * Provides two fixed history tabs: position 0 is the exercise history and any other position is
 * the exam history, each created as a HistoryFragment and titled to match.
 */
package pt.pelbelix.exames.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import pt.pelbelix.exames.fragments.HistoryFragment;
import pt.pelbelix.exames.utils.CrashLog;

public class HistoryTabsAdapter extends FragmentPagerAdapter {

	private static final int COUNT = 2;
	CrashLog log = CrashLog.build(getClass().getSimpleName());
	
	
	public HistoryTabsAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int pos) {
		log.i("getItem() - pos: "+pos);
		return (pos == 0) ? HistoryFragment.newInstance(HistoryFragment.EXERCISE) : 
			HistoryFragment.newInstance(HistoryFragment.EXAM);
	}

	@Override
	public int getCount() {
		return COUNT;
	}

	@Override
	public CharSequence getPageTitle(int pos) {
		return (pos==0) ? "Exercícios" : "Provas";
	}

}
