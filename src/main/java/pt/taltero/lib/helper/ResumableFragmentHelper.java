/*
 * Calls onResumeFragment() on whichever fragment is judged to be on top, each time the support
 * back stack changes or when forceOnResumeFragment() is called. The top fragment is found from the
 * name of the last back stack entry, used as a fragment tag. With an empty back stack it is
 * instead the first visible fragment among the tags given at construction, in list order. Messages
 * go to android.util.Log or to Show depending on logWithShow.
 */
package pt.taltero.lib.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Show;

public class ResumableFragmentHelper {
	/**
	 * Held only weakly, so the helper does not keep the activity alive; every lookup dereferences
	 * it again at the time of use.
	 */
	WeakReference<FragmentActivity>	fragActivityRef;
	/**
	 * Tags checked, in order, when the back stack is empty; the caller's list object is stored, so
	 * later changes to it are seen here.
	 */
	ArrayList<String>				fragmentsInBackStack;
	private boolean					logWithShow	= false;
	private static final String		TAG			= ResumableFragmentHelper.class.getSimpleName();
	
	
	public ResumableFragmentHelper(FragmentActivity fragActivity, ArrayList<String> fragmentsInBackStack) {
		fragActivityRef = new WeakReference<FragmentActivity>(fragActivity);
		this.fragmentsInBackStack = fragmentsInBackStack;
	}
	
	/**
	 * Each call registers another listener, so calling this twice makes every back stack change
	 * resume the top fragment twice.
	 */
	public void addOnBackStackChangedListener() {
		FragmentManager fm = fragActivityRef.get().getSupportFragmentManager();
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			
			@Override
			public void onBackStackChanged() {
				log("onBackStackChanged() chamado!");
				resumeFragment();
			}
		});
	}
	
	public void forceOnResumeFragment() {
		resumeFragment();
	}
	
	private void resumeFragment() {
		Fragment f = getFragmentOnTopOfStack();
		if (f == null) {
			loge("resumeFragment() - ERROR, getFragmentOnTopOfStack() returned a null fragment.");
			return;
		}
		try {
			// A fragment that does not implement ResumableFragment fails this cast and is only
			// logged, never resumed.
			ResumableFragment	resuFragment	= (ResumableFragment) f;
			resuFragment.onResumeFragment();
		} catch (ClassCastException e) {
			loge("resumeFragment() - ERROR, the fragment on the top of the stack is not implementing ResumableFragment.");
			return;
		}
	}
	
	/**
	 * If there's at least one fragment in the back stack, then this returns said fragment.
	 * Else, it searches through the array with all the possible fragments, for a visible one.
	 */
	private Fragment getFragmentOnTopOfStack() {
		FragmentManager fm = fragActivityRef.get().getSupportFragmentManager();
		Fragment fragment = null;
		if (fm.getBackStackEntryCount() == 0) {
			log("getFragmentOnTopOfStack() - Backstack is empty, I'm going to check for a visible fragment");
			fragment = getVisibleFragment();
		} else {
			// The entry's name is used as a fragment tag, so the entry must have been added under
			// the fragment's tag, or findFragmentByTag returns null and resumeFragment logs an
			// error.
			String fragmentTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
			log("The fragment on top of the stack is: " + fragmentTag);
			fragment = fm.findFragmentByTag(fragmentTag);
		}
		return fragment;
	}
	
	/**
	 * Gets visible fragment by iterating through the fragmentsInBackStack array.
	 * @return The first visible fragment found.
	 * Will return null in case no fragment is visible.
	 */
	private Fragment getVisibleFragment() {
		FragmentManager fm = fragActivityRef.get().getSupportFragmentManager();
		Fragment fragment = null;
		for (int i = 0; i < fragmentsInBackStack.size(); i++) {
			String tag = fragmentsInBackStack.get(i);
			fragment = fm.findFragmentByTag(tag);
			if (isFragmentVisible(fragment)) {
				log("getVisibleFragment() - Visible fragment is: " + tag);
				return fragment;
			}
		}
		loge("getVisibleFragment() - No fragment is visible, will return null");
		return null;
	}
	
	private static boolean isFragmentVisible(Fragment f) {
		if (f != null) {
			return f.isVisible();
		}
		return false;
	}
	
	public boolean isLogWithShow() {
		return logWithShow;
	}
	
	public void setLogWithShow(boolean logWithShow) {
		this.logWithShow = logWithShow;
	}
	
	private void log(String text) {
		if (!logWithShow) {
			Log.i(TAG, text);
		} else {
			Show.i(TAG, text);
		}
	}
	
	private void loge(String text) {
		if (!logWithShow) {
			Log.e(TAG, text);
		} else {
			Show.e(TAG, text);
		}
	}
}
