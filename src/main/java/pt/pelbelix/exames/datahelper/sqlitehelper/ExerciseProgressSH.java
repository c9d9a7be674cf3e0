package pt.pelbelix.exames.datahelper.sqlitehelper;

import pt.pelbelix.exames.models.Question_old;

/**
 * Holds no state. Its method performs no action.
 */
public class ExerciseProgressSH {

	/**
	 * Does nothing.
	 * @param checkLater
	 * @param question
	 */
	public void setCheckLater(boolean checkLater, Question_old question) {
	}
}
