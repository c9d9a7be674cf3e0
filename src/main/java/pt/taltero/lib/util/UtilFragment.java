/*
 * Wraps support-library fragment transactions for one activity: adding a fragment to a container
 * with a back-stack entry, replacing it after clearing the back stack, or replacing it while
 * recording an entry. Each public method builds and commits a single transaction, and the
 * overloads without a tag pass "" so the private helpers treat it as untagged.
 */
package pt.taltero.lib.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class UtilFragment {
	
	@SuppressWarnings("unused")
	private static final String TAG = "UtilFragment";

	/**
	 * Adiciona o fragment ao recurso indicado sem tag e com entrada null no back stack
	 * @param fragActivity
	 * @param fragment
	 * @param resourceId
	 */
	public static void addFragment(
			FragmentActivity fragActivity, Fragment fragment, 
			int resourceId){
		// The "" tag makes addFragmentInternal add untagged and record a back-stack entry with a
		// null name.
		addFragmentInternal(fragActivity, fragment, resourceId, "");
	}

	public static void addFragment(
			FragmentActivity fragActivity, Fragment fragment, 
			int resourceId, String tag){
		addFragmentInternal(fragActivity, fragment, resourceId, tag);
	}
	
	public static void replaceFragment(FragmentActivity fragActivity, Fragment fragment, int resourceId){
		// Passing true clears every back-stack entry first, so Back cannot return to fragments
		// shown before this replace.
		replaceFragmentInternal(fragActivity, fragment, resourceId, "", true);
	}
	
	public static void replaceFragment(FragmentActivity fragActivity, Fragment fragment, int resourceId, String tag){
		replaceFragmentInternal(fragActivity, fragment, resourceId, tag, true);
	}
	
	public static void replaceFragmentAddToBackstack(FragmentActivity fragActivity, Fragment f, int resourceId, String tag){
		FragmentManager fm = fragActivity.getSupportFragmentManager();
		FragmentTransaction fT = fm.beginTransaction();
		fT.replace(resourceId, f, tag);
		fT.addToBackStack(tag);
		fT.commit();
	}
	
	public static void clearBackStack(FragmentActivity fragActivity){
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
		fragActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);		
	}

	private static void replaceFragmentInternal(FragmentActivity fragActivity, Fragment fragment, int resourceId, String tag, boolean clearBackStack){
		FragmentManager fm = fragActivity.getSupportFragmentManager();
		FragmentTransaction fT = fm.beginTransaction();
		
		// The pop is requested before this transaction is committed.
		if (clearBackStack){
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}		

		// The tag must not be null, because equals is called on it; "" stands for no tag.
		if (tag.equals("")){
			fT.replace(resourceId, fragment);
		}else{
			fT.replace(resourceId, fragment, tag);
		}
		

		fT.commit();
	}
	
	private static void addFragmentInternal(
			FragmentActivity fragActivity, Fragment fragment, 
			int resourceId, String tag){
		FragmentTransaction fT = fragActivity.getSupportFragmentManager().beginTransaction();

		if (tag.equals("")){
			fT.add(resourceId, fragment);
			fT.addToBackStack(null);
		}else{
			fT.add(resourceId, fragment, tag);
			// The back-stack entry takes the fragment's tag as its name.
			fT.addToBackStack(tag);
		}

		fT.commit();
	}
}
