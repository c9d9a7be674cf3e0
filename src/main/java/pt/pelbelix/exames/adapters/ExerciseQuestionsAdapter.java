/*
 * Supplies one question page per entry of the question list to a view pager. Each page is built on
 * demand as a new QuestionFragment, either a self-evaluation instance or an exam instance. Before
 * pages are created, the exam id, the review flag and the self-evaluation flag must be set through
 * the setters, because getItem reads them only at creation time. setPrimaryItem records the page
 * currently shown, so callers can reach it through getCurrentFragment.
 */
package pt.pelbelix.exames.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pt.pelbelix.exames.fragments.ExamProgressFragment;
import pt.pelbelix.exames.fragments.QuestionFragment;
import pt.pelbelix.exames.models.Question;

public class ExerciseQuestionsAdapter extends FragmentStatePagerAdapter {
	ArrayList<Question> questions = new ArrayList<Question>();
	String examId;
	boolean review_mode;
	boolean isInSelfEval;
	private WeakReference<QuestionFragment> activeFragmentRef;
	/**
	 * Weak references keep the adapter from holding fragments alive. Either get() may therefore
	 * return null once the fragment has been released.
	 */
	private WeakReference<ExamProgressFragment> examGlobalFragmentRef;

	public ExerciseQuestionsAdapter(FragmentManager fm, 
			ExamProgressFragment examGlobalFragment) {
		super(fm);
		this.examGlobalFragmentRef = new WeakReference<ExamProgressFragment>(examGlobalFragment);
	}

	@Override
	public Fragment getItem(int position) {
		Question q = questions.get(position);
		
		int totalQuestions = this.questions.size();
		// Pages are numbered from 1 for display: with 10 questions, position 0 is shown as
		// question 1 of 10.
		int posInSlider = position+1;
		QuestionFragment f = null;
		
		if (isInSelfEval){
			f = QuestionFragment.newSelfEvaluationInstance(q.getId(),
					this.examId, totalQuestions, posInSlider);
		}else{
			f = QuestionFragment.newExamsInstance(q.getId(),
					this.examId, this.review_mode, this.examGlobalFragmentRef.get(), 
					totalQuestions, posInSlider);
		}
		
		return f;
	}
	
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position,
			Object object) {
		// This is the only place activeFragmentRef is assigned, so getCurrentFragment needs the
		// pager to have set a primary item first.
		this.activeFragmentRef = new WeakReference<QuestionFragment>((QuestionFragment) object);
		super.setPrimaryItem(container, position, object);
	}
	
	public QuestionFragment getCurrentFragment(){
		return this.activeFragmentRef.get();
	}

	@Override
	public int getCount() {
		return this.questions.size();
	}

	public void setQuestions(ArrayList<Question> questions) {
		// The list is replaced rather than copied, and the pager is notified so that getCount
		// reflects the new size.
		this.questions = questions;
		notifyDataSetChanged();
	}

	public void setExamId(String examId) {
		this.examId = examId;
	}

	public void setReviewMode(boolean review_mode) {
		this.review_mode = review_mode;
	}

	public boolean isInSelfEval() {
		return isInSelfEval;
	}

	public void setInSelfEval(boolean isSelfEval) {
		this.isInSelfEval = isSelfEval;
	}
	
	
	
	
	
}
