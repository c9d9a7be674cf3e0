/*
 * Shows a list of exam rows mixed with header rows, dispatching each position by its row type to a
 * builder that either inflates a fresh layout or reuses a recycled view through its tagged holder.
 * Exam rows show the exam name and an eye icon that opens the exam review. When the row has
 * progress, they also show a score formatted according to the evaluation type of the current
 * user's pack, which is read from the pack database on every bind. The holder fields are assigned
 * by the row builders and then read by the helpers that set the listener and the score views, so
 * those helpers always act on the row being bound.
 */
package pt.pelbelix.exames.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.models.ExamRow;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilNavigation;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.util.Show;
import pt.taltero.lib.util.UtilScreenSizes;
import pt.taltero.lib.util.views.ViewInitializer;

public class ExamsAdapter extends ArrayAdapter<ExamRow> {

	FragmentActivity act;
	LayoutInflater mInflater;
	boolean isPhone;
	private static final String TAG = ExamsAdapter.class.getSimpleName();
	private int totalScore;
	/**
	 * Entry i holds the row type of item i and is filled only by addAllItems, so getItemViewType
	 * can answer only for rows that were added through that method.
	 */
	private ArrayList<Integer> typesArray;
	/**
	 * These hold the holder of the row currently being bound and are overwritten on every bind.
	 * setOnClickListenerOnEye, showScore and hideScore read examVH, so they must run after
	 * setExamRow has assigned it.
	 */
	ExamVH examVH;
	HeaderVH headerVH;
	
	//objects
	CrashLog log = CrashLog.build(TAG);
	
	public ExamsAdapter(FragmentActivity act) {
		super(act, 0);
		this.act = act;
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Device size is read once, so the go-icon visibility is fixed for this adapter's
		// lifetime.
		isPhone = !UtilScreenSizes.isTablet(getContext());
		log.i("ExamsAdapter() - isPhone: " + isPhone);
	}

	public void setTotalScore(int totalScore) {
		this.totalScore = totalScore;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ExamRow row = getItem(position);
		// Because getItemViewType reports the same row types, ListView only hands back a
		// convertView that was built for this row's type, so each builder can safely cast the tag
		// to its own holder class.
		switch (row.getRowType()) {
		case ExamRow.ROW_TYPE_EXAM:
			convertView = setExamRow(convertView, parent, row);
			break;

		case ExamRow.ROW_TYPE_HEADER:
			convertView = setHeaderRow(convertView, parent, row);
			break;

		default:
			loge("getView() - ERROR, switch didnt enter any of the cases.");
			break;
		}

		return convertView;
	}

	private View setHeaderRow(View convertView, ViewGroup parent, ExamRow row) {
		// A null convertView means there is no recycled view, so the layout is inflated and its
		// holder is attached as the tag for later reuse.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_exams_header, parent, false);
			ViewInitializer vInit = new ViewInitializer(convertView);
			headerVH = new HeaderVH();
			headerVH.tvName = (TextView) vInit.get(R.id.tv_name);
			convertView.setTag(headerVH);
		} else {
			headerVH = (HeaderVH) convertView.getTag();
		}
		headerVH.tvName.setText(row.getName());

		return convertView;
	}

	private void eyeClicked(String examId) {
		log("eyeClicked() - examId: " + examId);
		UtilNavigation.startExamProgFragReview(act, examId);
	}

	private View setExamRow(View convertView, ViewGroup parent, ExamRow row) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_exams, parent, false);
			ViewInitializer vInit = new ViewInitializer(convertView);
			examVH = new ExamVH();
			examVH.tvName = (TextView) vInit.get(R.id.tv_name);
			examVH.icnEye = (ImageView) vInit.get(R.id.iv_eye);
			examVH.icnGo = (ImageView) vInit.get(R.id.icn_go);
			examVH.tvScore = (TextView) vInit.get(R.id.tv_score);
			examVH.tvDivider= (TextView) vInit.get(R.id.tv_divider);
			examVH.tvTotalScore= (TextView) vInit.get(R.id.tv_total_score);
			convertView.setTag(examVH);
		} else {
			examVH = (ExamVH) convertView.getTag();
		}

		examVH.tvName.setText(row.getName());
		// The listener is replaced on every bind, so a recycled row opens the exam it now shows
		// rather than the one it showed before.
		setOnClickListenerOnEye(row.getId());
		// Rows without progress hide the score views and make the eye invisible, so their recycled
		// views don't keep a previous row's score.
		if (row.hasProgress()) {
			showScore(row);
		} else {
			hideScore();
		}
		// Phones hide the go arrow and tablets show it. Both branches set the visibility, so a
		// recycled view never keeps the state from an earlier bind.
		if (isPhone) {
			examVH.icnGo.setVisibility(View.GONE);
		} else {
			examVH.icnGo.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private void setOnClickListenerOnEye(final String examId) {
		examVH.icnEye.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eyeClicked(examId);
			}
		});

	}

	private void showScore(ExamRow row) {
		// The evaluation type comes from the current user's pack: the helper is opened, the pack
		// is looked up by cup.packId, and the helper is closed before the score is formatted.
		CurrentUserPack cup = Utils.getCurrentUserPack(act.getApplicationContext());
		PackSQLiteHelper packHelper = new PackSQLiteHelper(act.getApplicationContext());
		packHelper.open();
		int evalType = packHelper.getPack(cup.packId).getEvalType();
		packHelper.close();
		String formattedScore = Utils.formatResult(evalType, row.getScore());
		String totalScore = "";

		// When evalType is 1, the total reads "20" and the divider is shown, giving a layout like
		// "score / 20". For any other type the total is empty and the divider is gone, while the
		// total view stays visible.
		if (evalType == 1) {
			totalScore = "20";
		}
		examVH.tvScore.setText("" + formattedScore);
		examVH.tvTotalScore.setText("" + totalScore);
		examVH.tvScore.setVisibility(View.VISIBLE);
		if (evalType == 1) {
			examVH.tvDivider.setVisibility(View.VISIBLE);
		}else
			examVH.tvDivider.setVisibility(View.GONE);
		examVH.tvTotalScore.setVisibility(View.VISIBLE);
		examVH.icnEye.setVisibility(View.VISIBLE);
	}

	private void hideScore() {
		examVH.tvScore.setVisibility(View.GONE);
		examVH.tvDivider.setVisibility(View.GONE);
		examVH.tvTotalScore.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the eye's space in the row, so names line up whether or
		// not a score is shown.
		examVH.icnEye.setVisibility(View.INVISIBLE);
	}

	@Override
	public int getItemViewType(int position) {
		// The value must lie below getViewTypeCount for ListView's recycling to work.
		return typesArray.get(position);
	}

	@Override
	public int getViewTypeCount() {
		return ExamRow.ROW_TYPE_COUNT;
	}

	public void log(String msg) {
		Show.i(TAG, msg);
	}

	public void loge(String msg) {
		Show.e(TAG, msg);
	}

	public void addAllItems(ArrayList<ExamRow> rows) {
		// The type list is rebuilt from this call's rows alone, while add appends to the existing
		// items. The two stay index-aligned only when the adapter is empty before the call.
		typesArray = new ArrayList<Integer>();
		for (ExamRow row : rows) {
			add(row);
			typesArray.add(row.getRowType());
		}
	}

	static class ExamVH{
		private TextView tvName;
		private TextView tvScore;
		private TextView tvDivider;
		private TextView tvTotalScore;
		private ImageView icnEye;
		private ImageView icnGo;
	}
	static class HeaderVH{
		private TextView tvName;
	}
}
