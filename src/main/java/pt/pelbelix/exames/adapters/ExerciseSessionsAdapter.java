/*
 * Feeds a RecyclerView with exercise history. On phones, position 0 is a hit-rate chart drawn from
 * the performance helper, position 1 is a "SESSÕES" title, and every later position is one session
 * row. On tablets, every position is a session row. getItemViewType, getItemCount and setContent
 * share the same two-row offset, which is taken only on phones. The session list must be supplied
 * through addAllItems before the list is laid out, because getItemCount reads its size.
 */
package pt.pelbelix.exames.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.historystuff.ExercisePerformancefHelper;
import pt.pelbelix.exames.models.ExerciseHistory;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.views.HistoryStatsView;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilScreenSizes;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.lib.views.FontTextView;

public class ExerciseSessionsAdapter extends RecyclerView.Adapter<ExerciseSessionsAdapter.ViewHolder> {

	Context  context;
	CrashLog log = CrashLog.build(getClass().getSimpleName());
	ArrayList<ExerciseHistory> mSessions;
	LayoutInflater mInflater;
	ExercisePerformancefHelper exercHelper;
	/**
	 * This is recomputed in the constructor from the device size, so the default of true is
	 * replaced before any binding.
	 */
	boolean isPhone = true;
	

	public static class ViewHolder extends RecyclerView.ViewHolder {

		private TextView tvDate;
		private TextView tvCorrAns;
		private TextView tvSlash;
		private TextView tvGivenAns;
		private View mItemView;

		public ViewHolder(View itemView, int viewType) {
			super(itemView);
			mItemView = itemView;
		}

	}

	/**
	 * 
	 * @param appContext
	 * @param helper
	 * 			must have the calculated performance.
	 */
	public ExerciseSessionsAdapter(Context appContext, ExercisePerformancefHelper helper) {
		this.context = appContext.getApplicationContext();
		isPhone = !UtilScreenSizes.isTablet(context.getApplicationContext());
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.exercHelper = helper;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder vh = null;
		View v;

		// The view type numbers match getItemViewType: 1 is the chart, 2 is the title, and
		// anything else is a session row. Only session rows fill the holder's text fields.
		if (viewType == 1) {// hit rate
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_history, parent,
					false);
			vh = new ViewHolder(v, viewType);
		} else if (viewType == 2) {// sessões TextView
			// The title view is built in code with its text fixed here. That is why
			// onBindViewHolder has nothing to do for type 2.
			FontTextView tvSessions = new FontTextView(parent.getContext());
			tvSessions.setText("SESSÕES");
			tvSessions.setCustomFont(parent.getContext(), "NettoOT.otf");
			tvSessions.setTextColor(Color.parseColor("#333333"));
			tvSessions.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getContext().getResources()
					.getDimension(R.dimen.hist_sessions_m_left));
			tvSessions.setPadding(15, 15, 15, 6);
			vh = new ViewHolder(tvSessions, viewType);
		} else {// rows com sessoes
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_history_session,
					parent, false);
			vh = new ViewHolder(v, viewType);
			ViewInitializer vInit = new ViewInitializer(v);

			vh.tvDate = (TextView) vInit.get(R.id.tv_date);
			vh.tvCorrAns = (TextView) vInit.get(R.id.tv_value_1);
			vh.tvSlash = (TextView) vInit.get(R.id.tv_slash);
			vh.tvGivenAns = (TextView) vInit.get(R.id.tv_value_2);

		}
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		switch (getItemViewType(position)) {
		case 1:
			// The chart layout must contain a HistoryStatsView with id hsv. It is drawn from the
			// helper, which the constructor expects to already hold the calculated performance.
			HistoryStatsView view = (HistoryStatsView) holder.itemView.findViewById(R.id.hsv);
			view.draw(exercHelper);
			break;

		case 3:
			setContent(holder, position);
			break;

		default:
			break;
		}

	}

	@Override
	public int getItemCount() {
		// On a phone with 3 sessions this returns 5: the chart, the title and three session rows.
		// On a tablet it returns 3.
		return (isPhone) ? mSessions.size() + 2 : mSessions.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		// 1 - hit rate
		// 2 - SESSOES texview
		// 3 - row com as sessoes
		if (isPhone) {
			if (position == 0)
				return 1;
			else if (position == 1)
				return 2;
		}
		return 3;

	}

	private void setContent(ViewHolder holder, int position) {
		// The offset undoes the two header rows on phones: phone position 2 maps to session 0,
		// while on tablets position 2 stays session 2.
		position = (isPhone) ? position - 2 : position;
		Log.e("setContent", "Position: "+position);
		ExerciseHistory session = mSessions.get(position);
		holder.tvDate.setText(session.getFormattedDate());
		holder.tvCorrAns.setText("" + session.getCorrectAnswers());
		holder.tvGivenAns.setText("" + session.getDoneAnswers());

		// The slash and the second value are made visible on every bind, so a recycled row always
		// shows the "correct / done" pair.
		holder.tvSlash.setVisibility(View.VISIBLE);
		holder.tvGivenAns.setVisibility(View.VISIBLE);

	}

	

	public void addAllItems(ArrayList<ExerciseHistory> sessions) {
		// The list is kept by reference and no change notification is sent here.
		this.mSessions = sessions;
	}

}
