/*
 * Adds up correct and given answers over a list of exercise histories and keeps the one with the
 * highest result. The totals and the best entry build up across calls rather than being reset.
 */
package pt.pelbelix.exames.historystuff;

import java.util.ArrayList;

import pt.pelbelix.exames.models.ExerciseHistory;

public class ExercisePerformancefHelper {

    int correctAnswers;
    int givenAnswers;

    ExerciseHistory bestSession;

    public ExercisePerformancefHelper() {

    }

    public void savePerformance(ArrayList<ExerciseHistory> sessions){

        for(ExerciseHistory s: sessions){

            correctAnswers += s.getCorrectAnswers();
            givenAnswers += s.getDoneAnswers();

            saveSessionIfTheBest(s);
        }
    }

    private void saveSessionIfTheBest(ExerciseHistory s){

        if (bestSession == null) {
            bestSession = s;
        } else {
            // Strict greater-than keeps the first of equal results.
            if (s.getResult() > bestSession.getResult()) {
                bestSession = s;
            }
        }
    }

    public int getCorrectAnswers() {
        return correctAnswers;
    }

    public int getGivenAnswers() {
        return givenAnswers;
    }

    public ExerciseHistory getBestSession() {
        return bestSession;
    }


}
