/*
 * Checks exam scoring and timing rules through the same user path as ExamsTest, reusing its static
 * helpers and its RecordingWebView shadow. Scores are stored on a scale of 200 and shown on 20, so
 * 125 shows as 13 and 200 as 20. Each test signs in with a pack, starts MainActivity, hands
 * answers to the question pages and then reads the progress row, the result screen and the
 * exam_answer and exam_history tables.
 */
package pt.pelbelix.exames.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.TestSupport;
import pt.pelbelix.exames.activities.MainActivity;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamAnswerSH;
import pt.pelbelix.exames.models.ExamAnswer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static pt.pelbelix.exames.TestSupport.rows;
import static pt.pelbelix.exames.fragments.ExamsTest.*;

/** The rules the exam jobs rest on: grading, the score, the time limit, resuming, empty answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExamsTest.RecordingWebView.class)
public class ExamRulesTest {

    /**
     * JUnit applies this rule around every test method in the class.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void eachQuestionTypeEarnsItsShareAndUnderHalfIsToReview() throws Exception {
        signInWithPack("PK_MAT");
        MainActivity act = start();
        // em: wrong option 0; vf: one of two, 25; rd: an accepted variant in one blank, its 25; ab: none
        Fragment exam = openExam(act, OFFICIAL);
        answer(exam, 0, "[\"0\"]");
        answer(exam, 1, "[\"true\",\"true\"]");
        answer(exam, 2, "[\"dois\",\"5\"]");
        Fragment result = finish(act, exam);
        // The shares add up to 0 + 25 + 25 + 0 = 50 on the stored scale.
        assertEquals(50, progress("MAT_E1").getScore());
        // Compared as sets, so only which rows appear is checked. The header row counts the
        // subjects, and the "" entry is a row with no tv_title view.
        assertEquals(new TreeSet<>(asList("2 TEMAS A REVER:", "Equações", "Figuras planas", "")), new TreeSet<>(subjects(result)));

        // as: one of two, 35 (half is not under half); es: right, 70; or: only the first place, 20
        result.getView().findViewById(R.id.tv_new_exam_btn).performClick();
        idle();
        click(top(act), MODEL);
        exam = top(act);
        JSONArray places = new JSONArray(inOrder("MAT_E2_Q3"));
        answer(exam, 0, "[\"a\",\"a\"]");
        answer(exam, 1, "[\"10\"]");
        // Swapping the second and third places leaves only the first in place; 35 + 70 + 20 = 125
        // is stored and shows as 13, with 12.5 rounded up.
        answer(exam, 2, new JSONArray(asList(places.get(0), places.get(2), places.get(1))).toString());
        result = finish(act, exam);
        assertEquals(125, progress("MAT_E2").getScore());
        assertEquals("13", text(result.getView(), R.id.tv_score));
        assertEquals(asList("1 TEMAS A REVER:", "Equações", ""), subjects(result));
        // only a full score marks the answer correct
        assertEquals(1, rows("exam_answer", "is_correct=1"));
        assertEquals(1, rows("exam_answer", "question_id='MAT_E2_Q2' AND is_correct=1"));
    }

    @Test
    public void aPercentagePackScoresInPercent() throws Exception {
        // PK_POR shows its score as a percentage, so tv_score carries a % sign and the total-score
        // view stays empty.
        signInWithPack("PK_POR");
        MainActivity act = start();
        Fragment exam = openExam(act, MODEL);
        answer(exam, 0, "[\"0\"]");
        answer(exam, 1, "[\"false\"]");
        Fragment result = finish(act, exam);
        assertEquals("50%", text(result.getView(), R.id.tv_score));
        assertEquals("", text(result.getView(), R.id.tv_total_score));
    }

    @Test
    public void pastTheTimeLimitTheClockRunsNegativeAndTheExamIsOvertime() throws Exception {
        signInWithPack("PK_MAT");
        // started 151 minutes ago, the limit being 150
        progress("MAT_E1", -1, "" + (System.currentTimeMillis() / 1000 - 151 * 60), true);
        // Starting the app with an open exam shows the continue-or-hand-in dialog. The start date
        // is in epoch seconds, as progress() expects.
        MainActivity act = start();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Continuar
        idle();
        TextView clock = (TextView) top(act).getView().findViewById(R.id.tv_chronometer);
        // 151 minutes against a 150-minute limit leaves one minute over, shown as -00:01:0x; the
        // last digit varies with the seconds the test takes.
        assertTrue(clock.getText().toString(), clock.getText().toString().matches("-00:01:0\\d"));
        assertEquals(Color.RED, clock.getCurrentTextColor());
        // Back during the exam asks to hand it in, and confirming shows the result screen with the
        // time statistics.
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        confirm();
        View spent = top(act).getView().findViewById(R.id.layout_time_spent);
        // The 151 minutes spent show as 02:31:0x in the overtime orange, next to the 02:30:00
        // limit.
        assertTrue(text(spent, R.id.tv_stat).matches("02:31:0\\d"));
        assertEquals(Color.parseColor("#E6771E"), ((TextView) spent.findViewById(R.id.tv_stat)).getCurrentTextColor());
        assertEquals("02:30:00", text(top(act).getView().findViewById(R.id.layout_time_limit), R.id.tv_stat));

        // without a time limit, an open exam handed in from the dashboard, with and without an
        // open answer to self-evaluate, is never overtime
        sql("UPDATE pack SET time_limit=0 WHERE id=?", "PK_MAT");
        // Ten minutes before now, in epoch seconds, for both exams handed in below.
        String tenMinutesAgo = "" + (System.currentTimeMillis() / 1000 - 10 * 60);
        progress("MAT_E2", -1, tenMinutesAgo, true);
        handInFromDashboard();
        progress("MAT_E1", -1, tenMinutesAgo, true);
        ExamAnswerSH answers = new ExamAnswerSH(TestSupport.app());
        answers.open();
        // Gives MAT_E1 an open answer with its topics filled, so the second hand-in has an open
        // answer to self-evaluate.
        answers.insertOrUpdate(new ExamAnswer("U1", "MAT_E1", "PK_MAT", "MAT_E1_Q4", "{\"answer\":\"x\",\"topics\":[1,1,1]}", false, false, false));
        answers.close();
        handInFromDashboard();
    }

    /**
     * Starts the app with an open exam pending, hands it in with the start dialog's positive
     * button, and checks a 10-minute, unlimited result. Callers first store open progress started
     * ten minutes ago and set time_limit to 0.
     */
    private static void handInFromDashboard() {
        MainActivity act = start();
        confirm(); // Entregar
        View spent = top(act).getView().findViewById(R.id.layout_time_spent);
        // The first argument is the failure message, so a mismatch shows the actual time text.
        assertTrue(text(spent, R.id.tv_stat), text(spent, R.id.tv_stat).matches("00:10:0\\d"));
        assertNotEquals(Color.parseColor("#E6771E"), ((TextView) spent.findViewById(R.id.tv_stat)).getCurrentTextColor());
        assertEquals("--", text(top(act).getView().findViewById(R.id.layout_time_limit), R.id.tv_stat));
    }

    @Test
    public void aResumedExamKeepsItsClockAnswersAndDoubts() throws Exception {
        signInWithPack("PK_MAT");
        Fragment exam = openExam(start(), OFFICIAL);
        answer(exam, 1, "[\"true\",\"false\"]");
        // The doubt mark applies to the page on screen, which answer() left at index 1.
        exam.getView().findViewById(R.id.iv_mark_doubt_btn).performClick();

        // the app opened again offers to continue the open exam
        MainActivity act = start();
        assertTrue(message().startsWith("Tens um exame por entregar"));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        exam = top(act);
        String clock = text(exam.getView(), R.id.tv_chronometer);
        // The clock goes on from the stored start date, so it reads the limit or a few seconds
        // less.
        assertTrue(clock, clock.matches("02:(30:00|29:5\\d)"));
        // Yellow marks the doubt even though the question was also answered, which alone would
        // show blue.
        assertEquals(color(R.color.peindicator_yellow), status(exam, 1));
        // The stored answer is sent back to the resumed page once it loads; loaded() returns every
        // script URL the page was given.
        assertTrue(loaded(exam, 1).contains("question.setUserAnswer([\"true\",\"false\"]);"));
    }

    @Test
    public void emptyAnswersScoreNothingAndAnEmptiedOpenAnswerIsNotSelfEvaluated() throws Exception {
        signInWithPack("PK_MAT");
        MainActivity act = start();
        Fragment exam = openExam(act, OFFICIAL);
        // The open answer first gets text, then an empty string, as erasing it on the page would
        // do.
        answer(exam, 3, "{\"answer\":\"largura\",\"topics\":[0,0,0]}");
        answer(exam, 3, ""); // the text erased again
        Fragment result = finish(act, exam);

        // The result comes straight after handing in, with no self-evaluation step, since the open
        // answer ended up empty.
        assertTrue(result instanceof ExamResultFragment);
        assertEquals("0", text(result.getView(), R.id.tv_score));
        assertEquals(new TreeSet<>(asList("2 TEMAS A REVER:", "Equações", "Figuras planas", "")), new TreeSet<>(subjects(result)));
        // Even with a score of 0, a history row is written for the exam.
        assertEquals(1, rows("exam_history", "exam_id='MAT_E1' AND score=0"));
    }
}
