package pt.pelbelix.exames;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * App configuration.
 */
public class PEAppConfig {

	/**
	 * Tags of the fragments UtilNavigation puts in the content frame. When the back stack is empty
	 * the first visible one in this order is resumed.
	 */
	public static ArrayList<String> getFragmentsInBackStack() {
		// A new list on each call, so callers may change it. The order is the resume order
		// described above.
		return new ArrayList<String>(Arrays.asList(
				"DashboardFragment",
				"SummaryTabsFragment",
				"SummariesFragment",
				"SummaryDetailFragment",
				"QuestionFragment",
				"ExamsFragment",
				"PackInfoFragment",
				"ExamResultFragment",
				"ExerciseBuildFragment",
				"HistoryTabsFragment",
				"ExamProgressFragment"));
	}
}
