/*
 * Reduces a list of exam sessions to an average score, rounded to the nearest integer, plus the
 * sessions with the highest and lowest score, kept in fields for the getters.
 */
package pt.pelbelix.exames.historystuff;

import java.util.ArrayList;

import pt.pelbelix.exames.models.ExamSession;

public class ExamPerformanceHelper {

    int averageScore;

    ExamSession bestSession;
    ExamSession worstSession;

    public ExamPerformanceHelper() {

    }

    public void savePerformance(ArrayList<ExamSession> sessions){

        /* calculating averages and saving bests and worsts and averages */

        int scoreSum = 0;

        for(ExamSession s: sessions){

            scoreSum += s.getScore();

            saveSessionIfTheBest(s);
            saveSessionIfTheWorst(s);

        }

        // Example: scores 70, 85 and 90 sum to 245, and 245/3 = 81.67 rounds to 82. An empty list
        // gives 0/0 = NaN, which Math.round turns into 0, and leaves best and worst null.
        float averageScoreFloat = (float) scoreSum / sessions.size();
        averageScore = Math.round(averageScoreFloat);
    }

    private void saveSessionIfTheBest(ExamSession s){

        if (bestSession == null) {
            bestSession = s;
        } else {
            // The strict comparison keeps the earliest of tied sessions. Best and worst also carry
            // over from earlier calls, while the average is overwritten.
            if (s.getScore() > bestSession.getScore()) {
                bestSession = s;
            }
        }

    }

    private void saveSessionIfTheWorst(ExamSession s){

        if (worstSession == null) {
            worstSession = s;
        } else {
            if (s.getScore() < worstSession.getScore()) {
                worstSession = s;
            }
        }
    }

    public int getAverageScore() {
        return averageScore;
    }

    public ExamSession getBestSession() {
        return bestSession;
    }

    public ExamSession getWorstSession() {
        return worstSession;
    }
}
