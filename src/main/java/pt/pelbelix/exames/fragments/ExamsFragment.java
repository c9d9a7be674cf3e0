/*
 * Shows the exam list and average score for the current user and pack. Once the view is bound,
 * initializeStuff reads the user and pack, creates the database helpers, and wires the adapter and
 * click handler. setStuff then loads the rows, reorders the official and non-official groups,
 * inserts a header before each group, and shows the formatted average. Clicking an exam clears its
 * stored progress and answers, asking for confirmation first if progress exists, then opens it for
 * answering. onResumeFragment repeats the load.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.Collections;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.adapters.ExamsAdapter;
import pt.pelbelix.exames.analytics.UtilAnalytics;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamAnswerSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamProgressSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SettingSQLiteHelper;
import pt.pelbelix.exames.models.ExamRow;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilActionBar;
import pt.pelbelix.exames.utils.UtilNavigation;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Show;

public class ExamsFragment extends Fragment implements ResumableFragment {

    private static final String TAG = ExamsFragment.class.getSimpleName();

    CrashLog log = CrashLog.build(TAG);

    /**
     * Set in initializeStuff from the current user pack; deleteExamProgAndGoToExam and
     * getExamAverage read them, so they need initializeStuff to have run.
     */
    String currentUserId;
    String currentPackId;

    /**
     * Created in initializeStuff and shared by setStuff and getExamAverage, each of which opens it
     * before its queries and closes it after.
     */
    PackSQLiteHelper packHelper;
    ExamProgressSH examProgressHelper;
    @InjectView(R.id.tv_avg_score) TextView tvAvgScore;
    @InjectView(R.id.lv_exams) ListView lvExams;
    ExamsAdapter mAdapter;


    public static ExamsFragment newInstance() {
        ExamsFragment f = new ExamsFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_exams, container, false);

        // Binding has to come before initializeStuff, which sets the adapter and listener on
        // lvExams, and setStuff needs the helpers and adapter that initializeStuff creates.
        ButterKnife.inject(this, rootView);

        initializeStuff(inflater, container, rootView);

        setStuff();

        return rootView;
    }

    private void initializeStuff(LayoutInflater inflater, ViewGroup container, View rootView) {

        setActionBarNavDrawer();

        CurrentUserPack cup = Utils.getCurrentUserPack(getActivity());

        currentUserId = cup.userId;
        currentPackId = cup.packId;

        packHelper = new PackSQLiteHelper(getActivity());
        examProgressHelper = new ExamProgressSH(getActivity());

        mAdapter = new ExamsAdapter(getActivity());
        mAdapter.setTotalScore(20);

        lvExams.setAdapter(mAdapter);

        lvExams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                log("initializeStuff() - row clicked! Position: " + position);

                ExamRow row = mAdapter.getItem(position);

                // only exam rows (not headers) are clickable
                if (row.getRowType() == ExamRow.ROW_TYPE_EXAM) {
                    examClicked(row);
                }

            }
        });

        UtilAnalytics.sendScreenView(getActivity(), "ExamList");
        PEApp.trackScreen(getActivity().getApplicationContext(), "ExamList");
    }

    private void examClicked(final ExamRow row) {

        log("examClicked() - examId: "+ row.getId());

        // Without stored progress the exam opens at once; otherwise a dialog asks first, and
        // Cancel leaves the earlier result in place.
        if (!row.hasProgress()) {
            deleteExamProgAndGoToExam(row.getId());
        } else {

            String title = "Refazer esta prova?";
            String message = "O resultado anterior da prova \"" + row.getName() + "\" será eliminado.";

            DialogInterface.OnClickListener okButtonClicked = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteExamProgAndGoToExam(row.getId());
                }
            };

            DialogInterface.OnClickListener cancelButtonClicked = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(title).setMessage(message).setPositiveButton("OK", okButtonClicked)
                    .setNegativeButton("Cancelar", cancelButtonClicked);

            builder.show();

        }
    }

    /**
     * Deletes both the progress record and the stored answers for this user, exam and pack,
     * opening and closing each helper around its delete. Both deletes happen before navigation, so
     * the exam opens with nothing left from an earlier attempt.
     */
    private void deleteExamProgAndGoToExam(String examId) {

        Context appCtxt = getActivity().getApplicationContext();

        ExamProgressSH examProgHelper = new ExamProgressSH(appCtxt);
        examProgHelper.open();
        examProgHelper.delete(currentUserId, examId, currentPackId);
        examProgHelper.close();

        ExamAnswerSH examAnsHelper = new ExamAnswerSH(appCtxt);
        examAnsHelper.open();
        examAnsHelper.delete(currentUserId, examId, currentPackId);
        examAnsHelper.close();

        UtilNavigation.startExamProgFragAnswering(getActivity(), examId, false);
    }

    private void setStuff() {

        // The pack and user ids for this query come from the settings table, not from
        // currentPackId and currentUserId.
        SettingSQLiteHelper settingsHelper = new SettingSQLiteHelper(getActivity());
        settingsHelper.open();
        String packId = settingsHelper.getSettingValue("current_pack");
        String userId = settingsHelper.getSettingValue("logged_user");
        settingsHelper.close();

        packHelper.open();
        ArrayList<ExamRow> examRows = packHelper.getExamRows(packId, userId);
        packHelper.close();

        // sort key, current and target position of an exam row
        class OrderStruct {
            int value;
            int curPos;
            /**
             * The matching loops below read a newPos of 0 as not yet assigned.
             */
            int newPos;

            @Override
            public String toString() {
                return "("+value+", "+curPos+", "+newPos+")";
            }
        }

        ArrayList<OrderStruct> newOrder = new ArrayList<OrderStruct>();

        // Index of the first official row; the sorted official rows are written into consecutive
        // slots starting here.
        int min_index = -1;

        for (int i = 0; i < examRows.size(); i++) {
            ExamRow row = examRows.get(i);

            if( row.getExamType() == ExamRow.EXAM_TYPE_OFFICIAL ) {
                if( min_index == -1 ) {
                    min_index = i;
                }

                OrderStruct orderEntry = new OrderStruct();
                orderEntry.curPos = i;

                // Only the digits of the name form the sort key; a name with no digits gets key 0.
                String value = row.getName().replaceAll("[^0-9]", "");

                if( value.length() > 0 ) {

                    // 1ª chamada
                    // ---------------------------------------------------------

                    // verificar se o nr tem no final '1'
                    // se tiver, substitui-o por '3', para que ordene como tal
                    //   exemplo: 551 => 553

                    String lastValue = value.substring(value.length()-1);

                    if( lastValue.equals("1") ) {
                        value = value.substring(0, value.length() - 1) + "3";
                    }

                } else {
                    value = "0";
                }

                orderEntry.value = Integer.parseInt(value);
                newOrder.add(orderEntry);
            }
        }

        ArrayList<Integer> orderTemp = new ArrayList<Integer>();

        for (int i = 0; i < newOrder.size(); i++) {
            orderTemp.add(newOrder.get(i).value);
        }

        // sort em ordem descendente
        Collections.sort(orderTemp);
        // Sorting then reversing gives descending keys, so rows whose digits are 551, 552 and none
        // get keys 553, 552 and 0, and appear in that order.
        Collections.reverse(orderTemp);

        // Each sorted key goes to the first entry with that key whose newPos is still 0, which
        // gets slot min_index + i. Equal keys therefore take successive slots in list order.
        // Example: official rows at positions 2, 3 and 4 with keys 0, 552 and 553 get newPos 4, 3
        // and 2.
        for (int i = 0; i < orderTemp.size(); i++) {
            for (int j = 0; j < newOrder.size(); j++) {
                if( orderTemp.get(i) == newOrder.get(j).value && newOrder.get(j).newPos == 0) {
                    newOrder.get(j).newPos = min_index + i;
                    break;
                }
            }
        }

        // The copy starts with every row in place, then only the slots of sorted rows are
        // overwritten, reading from the unchanged examRows.
        ArrayList<ExamRow> copy1 = new ArrayList<ExamRow>();

        for(int i = 0; i < examRows.size(); i++) {
            copy1.add(examRows.get(i));
        }

        for (int i = 0; i < newOrder.size(); i++) {
            copy1.set(newOrder.get(i).newPos, examRows.get(newOrder.get(i).curPos));
        }

        examRows = copy1;

        // ---------------------------------------------------------
        //  EXAMES MODELO
        // ---------------------------------------------------------

        ArrayList<OrderStruct> newMOrder = new ArrayList<OrderStruct>();

        // Non-official rows use the same scheme with ascending keys. A name whose digits are empty
        // or too long for an int gets key 0 through the caught NumberFormatException.
        int min_index_m = -1;

        for (int i = 0; i < examRows.size(); i++) {
            ExamRow row = examRows.get(i);

            if( row.getExamType() == ExamRow.EXAM_TYPE_NON_OFFICIAL ) {
                if( min_index_m == -1 ) {
                    min_index_m = i;
                }

                OrderStruct orderEntry = new OrderStruct();
                orderEntry.curPos = i;

                String s = row.getName().replaceAll("[^0-9]", "");

                try {
                    orderEntry.value = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    orderEntry.value = 0;
                }

                newMOrder.add(orderEntry);
            }
        }

        ArrayList<Integer> orderMTemp = new ArrayList<Integer>();

        for (int i = 0; i < newMOrder.size(); i++) {
            orderMTemp.add(newMOrder.get(i).value);
        }

        // sort em ordem ascendente
        Collections.sort(orderMTemp);

        // Assigns slots from min_index_m upward in ascending key order. Example: keys 3, 1 and 2
        // at positions 5, 6 and 7 get newPos 7, 5 and 6.
        for (int i = 0; i < orderMTemp.size(); i++) {
            for (int j = 0; j < newMOrder.size(); j++) {
                if( orderMTemp.get(i) == newMOrder.get(j).value && newMOrder.get(j).newPos == 0) {
                    newMOrder.get(j).newPos = min_index_m + i;
                    break;
                }
            }
        }

        // Built from the list already reordered for official rows, so that order is kept while the
        // non-official slots are overwritten.
        ArrayList<ExamRow> copy = new ArrayList<ExamRow>();

        for(int i = 0; i < examRows.size(); i++) {
            copy.add(examRows.get(i));
        }

        for (int i = 0; i < newMOrder.size(); i++) {
            copy.set(newMOrder.get(i).newPos, examRows.get(newMOrder.get(i).curPos));
        }

        examRows = copy;

        // ---------------------------------------------------------
        //  INSERIR O HEADER ROW (colocado por codigo)
        // ---------------------------------------------------------

        ArrayList<ExamRow> rows = insertHeaders(examRows);

        mAdapter.clear();
        mAdapter.addAllItems(rows);

        String avgScore = getExamAverage();

        tvAvgScore.setText(avgScore);
    }

    /**
     * Returns a copy with a header inserted before the first official row and another before the
     * first non-official row; a type with no rows gets no header. Each loop breaks right after its
     * insertion, so the for-each never keeps iterating over the list it just changed. Example: row
     * types O, O, N become header, O, O, header, N.
     */
    private ArrayList<ExamRow> insertHeaders(ArrayList<ExamRow> rows) {

        ArrayList<ExamRow> newRows = new ArrayList<ExamRow>(rows);

        int i = 0;

        //============
        // 1)
        //============
        for (ExamRow row : newRows) {

            if (row.getExamType() == ExamRow.EXAM_TYPE_OFFICIAL) {

                ExamRow officialHeaderRow = ExamRow.buildHeaderRow("Provas Oficiais");

                newRows.add(i, officialHeaderRow);

                log("officialHeaderRow added at pos: " + i);

                break;
            }

            i++;
        }

        // Counting restarts at 0 because the first insertion shifted later rows by one.
        i = 0;

        //============
        // 2)
        //============
        for (ExamRow row : newRows) {

            if (row.getExamType() == ExamRow.EXAM_TYPE_NON_OFFICIAL) {

                ExamRow nonOfficialHeaderRow = ExamRow.buildHeaderRow("Provas Modelo");

                newRows.add(i, nonOfficialHeaderRow);

                log("nonOfficialHeaderRow added at pos: " + i);

                break;
            }

            i++;
        }

        return newRows;
    }

    private void refreshList() {
        setStuff();
    }

    /**
     * Reads the pack's eval type and the user's average of done exams with both helpers open. It
     * passes both values to Utils.formatResult to build the displayed text.
     */
    private String getExamAverage() {

        packHelper.open();
        examProgressHelper.open();
        int evalType = packHelper.getPack(currentPackId).getEvalType();
        int prMediaValue = examProgressHelper.getExamsDoneAverage(currentUserId, currentPackId);
        examProgressHelper.close();
        packHelper.close();

        String rstr = Utils.formatResult(evalType, prMediaValue);
        Log.e("debug-str", "Média Geral dos Exames: " + rstr);

        return rstr;
    }

    /**
     * Reapplies the action bar and drawer selection, then reloads the rows and average. setStuff
     * writes to tvAvgScore, which is null after onDestroyView.
     */
    @Override
    public void onResumeFragment() {
        Show.i(TAG, "onResumeFragment()");
        setActionBarNavDrawer();
        refreshList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs the generated reset, which nulls tvAvgScore and lvExams.
        ButterKnife.reset(this);
    }

    /**
     * Runs at view creation and on every resume, so the title, background and drawer selection are
     * set again whenever this fragment is shown.
     */
    private void setActionBarNavDrawer() {
        // Customize ActionBar
        UtilActionBar.reset(getActivity());
        UtilActionBar.changeActionBarBackground(getActivity(), R.drawable.actionbar_background_dashboard);
        UtilActionBar.enableActionBarPadding(getActivity(), false);
        UtilActionBar.setActionBarTitle(getActivity(), "PROVAS");

        // SELECT nav drawer
        Utils.setSelectedGeneralRow(getActivity(), NavDrawerFragment.GENERAL_ROW_EXAMS);
    }

    /**
     * Logs at info level through the CrashLog built with this class's tag; loge logs at error
     * level.
     */
    public void log(String msg) {
        log.i(msg);
    }

    public void loge(String msg) {
        log.e(msg);
    }
}
