/*
 * Development data for user progress: three SubCategoryProgress entries and three QuestionAnswer
 * entries. All of them use the same user id "11111" and pack id "222222". Each method returns a
 * new list.
 */
package pt.pelbelix.exames.testdata;

import java.util.ArrayList;

import pt.pelbelix.exames.models.QuestionAnswer;
import pt.pelbelix.exames.models.SubCategoryProgress;

public class UserProgress {

	// FOR DEVELOPMENT
	
	public static ArrayList<SubCategoryProgress> getSubCatProgresses() {
		
		ArrayList<SubCategoryProgress> progresses = new ArrayList<SubCategoryProgress>();
		SubCategoryProgress prog = new SubCategoryProgress();

		prog.setUserId("11111");
		prog.setSubCategoryId("444444");
		prog.setPackId("222222");
		// The toReview flag is true, false, true across the three sub-categories, so both states
		// are present.
		prog.setToReview(true);
		progresses.add(prog);
		
		prog = new SubCategoryProgress();
		prog.setUserId("11111");
		prog.setSubCategoryId("555555");
		prog.setPackId("222222");
		prog.setToReview(false);
		progresses.add(prog);
		
		prog = new SubCategoryProgress();		
		prog.setUserId("11111");
		prog.setSubCategoryId("888888");
		prog.setPackId("222222");
		prog.setToReview(true);
		progresses.add(prog);
		
		return progresses;
		
	}
	
	public static ArrayList<QuestionAnswer> getQuestionAnswers() {
	
		ArrayList<QuestionAnswer> answers = new ArrayList<QuestionAnswer>();
		QuestionAnswer ans = new QuestionAnswer();

		ans.setUserId("11111");
		ans.setPackId("222222");
		ans.setQuestionId("333333");		
		// Correct answers never exceed questions answered in these entries. The ratios 3/5, 1/2
		// and 1000/1500 give 60%, 50% and about 66.7%.
		ans.setCorrectAnswers(3);
		ans.setQuestionsAnswered(5);
		answers.add(ans);
		
		ans = new QuestionAnswer();
		ans.setUserId("11111");
		ans.setPackId("222222");
		ans.setQuestionId("444444");		
		ans.setCorrectAnswers(1);
		ans.setQuestionsAnswered(2);
		answers.add(ans);
		
		ans = new QuestionAnswer();		
		ans.setUserId("11111");
		ans.setPackId("222222");
		ans.setQuestionId("66666");		
		ans.setCorrectAnswers(1000);
		ans.setQuestionsAnswered(1500);
		answers.add(ans);

		return answers;
		
	}
	
}
