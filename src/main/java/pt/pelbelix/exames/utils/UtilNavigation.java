/*
 * Screen transitions for the app. Each method either starts an activity with an intent or builds a
 * fragment with its static factory and adds it to R.id.content_frame through
 * UtilFragment.addFragment. The caller passes the hosting FragmentActivity, whose layout must
 * contain content_frame. Every fragment transition passes a tag except the self-evaluation one.
 * Some tags are literal strings and others come from getSimpleName, so only the second kind
 * follows a class rename.
 */
package pt.pelbelix.exames.utils;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.activities.SummariesActivity;
import pt.pelbelix.exames.fragments.DashboardFragment;
import pt.pelbelix.exames.fragments.ExamProgressFragment;
import pt.pelbelix.exames.fragments.ExamResultFragment;
import pt.pelbelix.exames.fragments.ExamsFragment;
import pt.pelbelix.exames.fragments.ExerciseBuildFragment;
import pt.pelbelix.exames.fragments.HistoryTabsFragment;
import pt.pelbelix.exames.fragments.PackInfoFragment;
import pt.pelbelix.exames.fragments.QuestionFragment;
import pt.pelbelix.exames.fragments.SummariesFragment;
import pt.pelbelix.exames.fragments.SummaryDetailFragment;
import pt.pelbelix.exames.fragments.SummaryTabsFragment;
import pt.pelbelix.exames.models.SubCatId;
import pt.taltero.lib.util.UtilFragment;

public class UtilNavigation {

    //region Dashboard
    public static void startDashboardFragment(FragmentActivity fragActivity) {
        // The tag is a literal string, so renaming DashboardFragment leaves the tag unchanged.
        DashboardFragment fragment = DashboardFragment.newInstance();
        UtilFragment.addFragment(fragActivity, fragment, R.id.content_frame, "DashboardFragment");
    }
    //endregion

    //region Summaries

    public static void startSummariesActivity(FragmentActivity fragActivity) {
        // Summaries open as a separate activity instead of a fragment in content_frame.
        Intent intent = new Intent(fragActivity, SummariesActivity.class);
        fragActivity.startActivity(intent);
    }

    public static void startSummaryTabs(FragmentActivity fragActivity, String summaryId) {
        // The tag comes from the class's simple name.
        SummaryTabsFragment fragment = SummaryTabsFragment.newInstance(summaryId);
        UtilFragment.addFragment(fragActivity, fragment, R.id.content_frame, SummaryTabsFragment.class.getSimpleName());
    }

    public static void startSummariesFragment(FragmentActivity fragActivity) {
        SummariesFragment fragment = SummariesFragment.newInstance();
        UtilFragment.addFragment(fragActivity, fragment, R.id.content_frame, "SummariesFragment");
    }

    public static void startSummaryDetailFragment(FragmentActivity fragActivity, String summaryId, boolean isInTabs) {
        // isInTabs is passed unchanged to the fragment's factory along with the summary id.
        SummaryDetailFragment fragment = SummaryDetailFragment.newInstance(summaryId, isInTabs);
        UtilFragment.addFragment(fragActivity, fragment, R.id.content_frame, SummaryDetailFragment.class.getSimpleName());
    }

    //endregion

    //region Questions

    public static void startQuestionFragForExercises(FragmentActivity fragActivity,
                                                     ArrayList<String> subCatIds, int exercHistId) {
        // The exercise factory receives the chosen sub-category ids and exercHistId.
        QuestionFragment fragment = QuestionFragment.newExercisesInstance(subCatIds, exercHistId);
        UtilFragment.addFragment(fragActivity, fragment, R.id.content_frame, QuestionFragment.class.getSimpleName());
    }

    //endregion

    //region Exams

    public static void startExamsFragment(FragmentActivity fragActivity) {
        ExamsFragment fragment = ExamsFragment.newInstance();
        UtilFragment.addFragment(fragActivity, fragment, R.id.content_frame, "ExamsFragment");
    }

    public static void startPackInfoFragment(FragmentActivity fragActivity) {
        PackInfoFragment fragment = PackInfoFragment.newInstance();
        UtilFragment.addFragment(fragActivity, fragment, R.id.content_frame, "PackInfoFragment");
    }

    public static void startExamFinishedFragment(FragmentActivity fragActivity,
                                                 String examId,
                                                 String tempoGasto,
                                                 String tempoLimite,
                                                 boolean hasTimeExceeded,
                                                 ArrayList<SubCatId> scatIdsToReview) {
        // Time spent and time limit are passed as strings; scatIdsToReview lists the
        // sub-categories passed on to the result screen for review.
        ExamResultFragment fragment = ExamResultFragment.newInstance(
                examId,
                tempoGasto,
                tempoLimite,
                hasTimeExceeded,
                scatIdsToReview
        );
        UtilFragment.addFragment(fragActivity, fragment, R.id.content_frame, "ExamResultFragment");
    }

    //endregion

    //region ExerciseBuild

    public static void startExerciseBuildFragment(FragmentActivity fragActivity) {
        ExerciseBuildFragment fragment = ExerciseBuildFragment.newInstance();
        UtilFragment.addFragment(fragActivity, fragment, R.id.content_frame, "ExerciseBuildFragment");
    }

    //endregion

    //region HistoryTabs

    public static void startHistoryTabsFragment(FragmentActivity fragActivity) {
        HistoryTabsFragment fragment = HistoryTabsFragment.newInstance();
        UtilFragment.addFragment(fragActivity, fragment, R.id.content_frame, "HistoryTabsFragment");
    }

    //endregion

    //region ExamProgress

    public static void startExamProgFragAnswering(FragmentActivity fragActivity, String examId, boolean isToClose) {
        // Answering and review both use the class's simple name as the tag, so both modes share
        // one tag.
        final String fragName = ExamProgressFragment.class.getSimpleName();
        ExamProgressFragment fragment = ExamProgressFragment.newAnsweringInstance(examId, isToClose);
        UtilFragment.addFragment(fragActivity, fragment, R.id.content_frame, fragName);
    }

    public static void startExamProgFragReview(FragmentActivity fragActivity, String examId) {
        final String fragName = ExamProgressFragment.class.getSimpleName();
        // Review mode takes only the exam id, without the close flag that answering mode takes.
        ExamProgressFragment fragment = ExamProgressFragment.newReviewInstance(examId);
        UtilFragment.addFragment(fragActivity, fragment, R.id.content_frame, fragName);
    }

    public static void startExamProgFragSelfEval(FragmentActivity fragActivity,
                                                 String examId,
                                                 ArrayList<SubCatId> scatIdsToReview,
                                                 boolean isToClose) {
        ExamProgressFragment fragment = ExamProgressFragment.newSelfEvalInstance(examId, scatIdsToReview, isToClose);
        // Unlike every other fragment transition here, this uses the addFragment overload without
        // a tag.
        UtilFragment.addFragment(fragActivity, fragment, R.id.content_frame);
    }

    //endregion
}
