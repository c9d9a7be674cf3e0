/*
 * Callbacks SQLiteQueryTask uses: query runs in the background, the others around it.
 */
package pt.taltero.lib.interfaces;

public interface SQLiteQueryableFragment {
	Object query(int queryId);
	void onQueryStarted(int queryId);
	void onQueryFinished(int queryId, Object result);
}
