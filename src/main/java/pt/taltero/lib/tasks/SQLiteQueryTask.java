/*
 * Runs a SQLiteQueryableFragment's query off the main thread, calling onQueryStarted before and
 * onQueryFinished with the result after, each with taskId as the query id.
 */
package pt.taltero.lib.tasks;

import android.os.AsyncTask;

import pt.taltero.lib.interfaces.SQLiteQueryableFragment;

public class SQLiteQueryTask extends AsyncTask<Void, Void, Object>{
	SQLiteQueryableFragment	queryableF;
	int	taskId;
	
	public SQLiteQueryTask(SQLiteQueryableFragment queryableF, int taskId) {
		super();
		this.queryableF = queryableF;
		this.taskId = taskId;
	}
	
	@Override
	protected Object doInBackground(Void... params) {
		// Whatever query returns, null included, is passed unchanged to onQueryFinished.
		return queryableF.query(taskId);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		queryableF.onQueryStarted(taskId);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		queryableF.onQueryFinished(taskId, result);
	}
}
