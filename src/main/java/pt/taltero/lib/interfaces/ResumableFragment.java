package pt.taltero.lib.interfaces;

/**
 * A fragment implementing this interface should be placed on a fragment activity that utilizes the
 * ResumableFragmentHelper class to handle it.
 * Specifically, invoking "ResumableFragmentHelper.forceOnResumeFragment()" will call the onResumeFragment() method
 * of this interface, but only if the fragment you are trying to resume implements this interface. 
 */
public interface ResumableFragment {
	/**
	 * Called when the fragment comes back to the top of the stack, or when a resume is forced.
	 */
	public void onResumeFragment();
}
