/*
 * Shows review rows in three layouts: header, general and a fixed go-to-summaries row, chosen by
 * each row's integer type. addAllItems must run before the list draws, because it fills both the
 * adapter's items and typesArray, which getItemViewType reads by position. Each row is appended to
 * both in the same loop, so the two stay index-aligned. Header and general rows store a small
 * holder in the row view's tag, so a recycled view reuses its title view instead of looking it up
 * again.
 */
package pt.pelbelix.exames.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.models.SubjectToReviewRow;
import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.lib.util.views.ViewInitializer;

public class SubjectsToReviewAdapter extends ArrayAdapter<SubjectToReviewRow> {

    private static final String TAG = SubjectsToReviewAdapter.class.getSimpleName();
    CrashLog log = CrashLog.build(TAG);

    LayoutInflater mInflater;
    private ArrayList<Integer> typesArray;

    public SubjectsToReviewAdapter(Context appContext) {
        super(appContext, 0);

        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SubjectToReviewRow row = getItem(position);

        // Type 0 is a header, 1 a general row and 2 the go-to-summaries row; any other value logs
        // an error and returns convertView as it was passed in.
        switch (row.getType()) {
            case 0:
                convertView = setHeaderRow(convertView, parent, row);
                break;
            case 1:
                convertView = setGeneralRow(convertView, parent, row);
                break;
            case 2:
                // This row shows no data from the item, so the row is not passed.
                convertView = setGoToSummariesRow(convertView, parent);
                break;

            default:
                log.e("getView() - ERROR, switch didnt enter any of the cases.");
        }

        return convertView;
    }

    HeaderVH headerVH;

    static private class HeaderVH {
        private TextView tvTitle;
    }

    private View setHeaderRow(View convertView, ViewGroup parent, SubjectToReviewRow row) {

        // A null convertView means nothing can be recycled. Because getItemViewType separates the
        // types, a non-null view here was inflated by this same method and carries a HeaderVH tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_exam_finished_header, parent, false);

            ViewInitializer vInit = new ViewInitializer(convertView);

            headerVH = new HeaderVH();
            headerVH.tvTitle = (TextView) vInit.get(R.id.tv_title);

            convertView.setTag(headerVH);

        } else {
            headerVH = (HeaderVH) convertView.getTag();
        }

        // Runs for new and recycled views alike, so a reused view shows the current row's title,
        // not the one it showed before.
        headerVH.tvTitle.setText(row.getTitle());

        return convertView;
    }

    GeneralVH generalVH;

    static private class GeneralVH {
        private TextView tvTitle;
    }

    private View setGeneralRow(View convertView, ViewGroup parent, SubjectToReviewRow row) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_exam_finished_general, parent, false);

            ViewInitializer vInit = new ViewInitializer(convertView);

            generalVH = new GeneralVH();
            generalVH.tvTitle = (TextView) vInit.get(R.id.tv_title);

            convertView.setTag(generalVH);

        } else {
            // The tag set when the view was first inflated supplies the already-found title view.
            generalVH = (GeneralVH) convertView.getTag();
        }

        generalVH.tvTitle.setText(row.getTitle());

        return convertView;
    }


    private View setGoToSummariesRow(View convertView, ViewGroup parent) {

        // The layout is static, so a recycled view is returned with no rebinding.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_exam_finished_goto_summrs, parent, false);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return typesArray.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every type getItemViewType can return; ListView expects types from 0 to this
        // count minus one, which matches 0, 1 and 2.
        return 3;
    }

    public void addAllItems(ArrayList<SubjectToReviewRow> rows) {

        //types arrays
        typesArray = new ArrayList<>();

        // Rows are appended to the items the adapter already holds, while typesArray starts fresh,
        // so positions match only when the adapter is empty before the call.
        for (SubjectToReviewRow row : rows) {

            //item
            add(row);

            //type
            typesArray.add(row.getType());
        }
    }

}
