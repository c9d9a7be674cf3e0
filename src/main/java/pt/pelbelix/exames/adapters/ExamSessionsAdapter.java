/*
 * Shows exam session history in a RecyclerView. On phones, position 0 is a chart row and position
 * 1 is a "SESSÕES" header, followed by one row per session; tablets show only session rows.
 * getItemViewType decides the row kind, onCreateViewHolder builds the matching view, and
 * onBindViewHolder fills chart and session rows. addAllItems must run before the list is counted,
 * because getItemCount reads the size of mSessions.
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
import pt.pelbelix.exames.historystuff.ExamPerformanceHelper;
import pt.pelbelix.exames.models.ExamSession;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.views.HistoryStatsView;
import pt.taltero.lib.util.UtilScreenSizes;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.lib.views.FontTextView;

public class ExamSessionsAdapter extends RecyclerView.Adapter<ExamSessionsAdapter.ViewHolder> {

    CrashLog log = CrashLog.build(getClass().getSimpleName());

    Context context;
    LayoutInflater mInflater;
    ArrayList<ExamSession> mSessions;
    /**
     * Picks the score format: 0 shows the raw score as a percentage, and any other value shows the
     * score divided by ten. The chart also receives this value.
     */
    int evalType = -1;
    boolean isPhone = true;
    ExamPerformanceHelper examHelper;

    public ExamSessionsAdapter(Context appContext, int evalType, ExamPerformanceHelper helper) {
        super();
        this.context = appContext.getApplicationContext();
        isPhone = !UtilScreenSizes.isTablet(context.getApplicationContext());
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.evalType = evalType;
        this.examHelper = helper;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDate, tvExamName;
        private TextView tvScore;

        /**
         * Only session rows get tvDate, tvExamName and tvScore set by onCreateViewHolder; chart
         * and separator holders leave them null.
         */
        public ViewHolder(View itemView, int viewType) {
            super(itemView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = null;
        // The viewType values come from getItemViewType: 1 builds the chart, 2 builds the header,
        // and any other value builds a session row.
        if (viewType == 1) { // gráfico
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_history, parent, false);
            vh = new ViewHolder(v, viewType);
        } else if (viewType == 2) { // separador
            FontTextView v = new FontTextView(parent.getContext());
            v.setText("SESSÕES");
            v.setCustomFont(parent.getContext(), "NettoOT.otf");
            v.setTextColor(Color.parseColor("#333333"));
            // The text size is read in pixels from a dimension resource, while the padding is
            // given in raw pixels.
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getContext().getResources().getDimension(R.dimen.hist_sessions_m_left));
            v.setPadding(15, 15, 15, 6);
            vh = new ViewHolder(v, viewType);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_history_session, parent, false);
            vh = new ViewHolder(v, viewType);
            ViewInitializer vInit = new ViewInitializer(v);
            vh.tvDate = (TextView) vInit.get(R.id.tv_date);
            vh.tvExamName = (TextView) vInit.get(R.id.tv_exam_name);
            vh.tvScore = (TextView) vInit.get(R.id.tv_value_1);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder( ViewHolder holder, int position) {
        // The separator (type 2) needs no binding because its text, font and colour are fixed when
        // it is created.
        switch (getItemViewType(position)) {
            case 1: // gráfico
                HistoryStatsView view = (HistoryStatsView) holder.itemView.findViewById(R.id.hsv);
                view.draw(examHelper, evalType);
                break;
            case 3: // sessão
                setContent(holder, position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        int size = mSessions.size();
        // The phone layout adds the chart and header rows, so 5 sessions give 7 items.
        size = size + (isPhone ? 2 : 0);
        return size;
    }

    /**
     * No telemóvel as duas primeiras posições são o gráfico (1) e o separador (2);
     * as restantes são sessões (3)
     */
    @Override
    public int getItemViewType(int position) {
        if (isPhone) {
            if (position == 0) {
                return 1;
            } else if (position == 1) {
                return 2;
            }
        }

        return 3;
    }

    private void setContent( ViewHolder holder, int position) {
        // Removes the two leading phone rows from the position, so phone position 2 reads session
        // 0.
        int actual = isPhone ? position - 2 : position;
        ExamSession session = mSessions.get(actual);
        holder.tvDate.setText(session.getFormattedDate());
        holder.tvExamName.setText(session.getExamName());
        String score = getScore(session.getScore());
        holder.tvScore.setText(score);
    }

    private String getScore(int score) {
        String text = "";
        if (evalType == 0) { // percentagem
            text = score + "%";
        } else {
            // Divides as a float and rounds to the nearest integer, so 87 becomes 8.7 and then 9,
            // while 84 becomes 8.4 and then 8.
            text = Math.round(score / 10f) + "";
        }
        return text;
    }

    public void addAllItems(ArrayList<ExamSession> sessions) {
        // The list reference itself is kept, and rows are read from it each time a view is bound.
        this.mSessions = sessions;
    }
}
