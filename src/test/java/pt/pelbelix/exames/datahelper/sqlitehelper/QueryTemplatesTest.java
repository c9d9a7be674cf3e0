/*
 * Fills a fresh database through the helpers' insert methods and checks what their read queries
 * return: row order, filtering by user, pack and download state, de-duplication and
 * per-sub-category totals. setUp links a project to each of two packs before every test. The row
 * builders at the end make minimal model objects, and ids flattens a result list into a bracketed
 * string so that each assertion compares a single line. Rows for user U2, pack PK2 or project PR2
 * are added as neighbours that the queries must leave out.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.Context;
import android.support.v4.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import pt.pelbelix.exames.TestSupport;
import pt.pelbelix.exames.models.Category;
import pt.pelbelix.exames.models.Exam;
import pt.pelbelix.exames.models.ExamHistory;
import pt.pelbelix.exames.models.ExerciseHistory;
import pt.pelbelix.exames.models.Project;
import pt.pelbelix.exames.models.Question;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.models.SubCategory;
import pt.pelbelix.exames.models.Summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The SQL the screens read through (string templates and the helpers' own queries), run on rows
 * written by the helpers' insert methods. Pack PK holds project PR; pack PK2 holds project PR2.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryTemplatesTest {

    /**
     * Timestamps are in seconds and are stored as createdOn strings; DAY is 86400, so NOW - 10 *
     * DAY falls outside a 7-day window and NOW - 2 * DAY falls inside it.
     */
    private static final long NOW = System.currentTimeMillis() / 1000, DAY = 24 * 3600;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Both projects exist before every test, so rows tied to PR belong to pack PK and rows
        // tied to PR2 belong to PK2.
        ctx = TestSupport.freshDatabase();
        ProjectSH projects = new ProjectSH(ctx);
        projects.open();
        projects.addProject(project("PR"), "PK");
        projects.addProject(project("PR2"), "PK2");
        projects.close();
    }

    /** Exam screen: the questions in page order; self-evaluation: only the open-answer ones. */
    @Test
    public void examQuestionsComeInPageOrder() {
        addExam("E1", "PR");
        addExam("E2", "PR");
        QuestionSH qs = new QuestionSH(ctx);
        qs.open();
        // The questions are inserted out of position order (QB 3, QC 1, QA 2), so the expected
        // [QC, QA, QB] proves sorting by position, and QX in E2 proves the exam filter.
        qs.addExamQuestion(question("QB", "S1", 3, "es"), "E1");
        qs.addExamQuestion(question("QC", "S1", 1, "ab"), "E1");
        qs.addExamQuestion(question("QA", "S1", 2, "ab"), "E1");
        qs.addExamQuestion(question("QX", "S1", 1, "ab"), "E2");
        qs.close();

        ExamSH exams = new ExamSH(ctx);
        exams.open();
        assertEquals("[QC, QA, QB]", ids(exams.getQuestions("E1"), Question::getId));
        // Only QC and QA have type ab, and this query keeps only those, still in position order.
        assertEquals("[QC, QA]", ids(exams.getOpenAnswerQuestions("E1"), Question::getId));
        exams.close();
    }

    /** Exercises: the least answered question comes next; one whose image is not downloaded never does. */
    @Test
    public void nextExerciseQuestionIsTheLeastAnswered() {
        QuestionSH qs = new QuestionSH(ctx);
        qs.open();
        qs.addExerciseQuestion(question("QA", "S1", 0, "em"));
        qs.addExerciseQuestion(question("QB", "S1", 0, "em"));
        qs.addExerciseQuestion(question("QC", "S1", 0, "em"));
        // QC's only resource is an image that has not been downloaded, which rules QC out of both
        // draws below.
        qs.addQuestionResource(resource("IMGC", "IMAGE", false), "QC");
        QuestionAnswerSH answers = new QuestionAnswerSH(ctx);
        answers.open();
        // Counts are per user: for U1, QA has one answer and QB none, because U2's answer does not
        // count, so QB is the least answered.
        answers.incrementTotalCount("QA", "U1", "PK", "S1");
        answers.incrementTotalCount("QB", "U2", "PK", "S1");
        ArrayList<String> subCats = new ArrayList<>(Arrays.asList("S1"));
        assertEquals("QB", qs.getNextRandomQuestion(subCats, "U1", "PK", true).getId());

        // QB now has two answers from U1 against QA's one, so QA comes next.
        answers.incrementCorrectAndTotalCounts("QB", "U1", "PK", "S1");
        answers.incrementTotalCount("QB", "U1", "PK", "S1");
        assertEquals("QA", qs.getNextRandomQuestion(subCats, "U1", "PK", true).getId());
        answers.close();
        qs.close();
    }

    /**
     * What a screen downloads before it shows: the not-downloaded files of an exam's, a pack's
     * exams' or a summary's resources, each once; videos are streamed, not downloaded.
     */
    @Test
    public void missingResourcesAreTheFilesNotYetDownloaded() {
        addExam("E1", "PR");
        addExam("E2", "PR2");
        QuestionSH qs = new QuestionSH(ctx);
        qs.open();
        qs.addExamQuestion(question("Q1", "S1", 1, "em"), "E1");
        qs.addExamQuestion(question("Q2", "S1", 2, "em"), "E1");
        qs.addExamQuestion(question("QX", "S1", 1, "em"), "E2");
        // Q1 has one missing and one downloaded image; Q2 repeats IMG1 and adds a stream; QX sits
        // in E2, which belongs to project PR2.
        qs.addQuestionResource(resource("IMG1", "IMAGE", false), "Q1");
        qs.addQuestionResource(resource("IMG2", "IMAGE", true), "Q1");
        qs.addQuestionResource(resource("VID1", "STREAM", false), "Q2");
        qs.addQuestionResource(resource("IMG1", "IMAGE", false), "Q2");
        qs.addQuestionResource(resource("PDFX", "PDF", false), "QX");
        // getResources ignores download state, so both of Q1's images come back.
        assertEquals("[IMG1, IMG2]", ids(qs.getResources("Q1"), Resource::getId));
        qs.close();

        ExamSH exams = new ExamSH(ctx);
        exams.open();
        // For E1, IMG2 is downloaded, VID1 is a stream, and IMG1 is linked twice but listed once,
        // which leaves [IMG1].
        assertEquals("[IMG1]", ids(exams.getNotDownloadedResources("E1"), Resource::getId));
        exams.close();
        PackSQLiteHelper packs = new PackSQLiteHelper(ctx);
        packs.open();
        // Pack PK reaches only E1, since E2 belongs to PR2 and so to PK2; PDFX therefore stays
        // out.
        assertEquals("[IMG1]", ids(packs.getMissingExamResources("PK"), Resource::getId));
        packs.close();

        SummarySH sums = new SummarySH(ctx);
        sums.open();
        sums.addSummary(summary("SM1", "S1"));
        sums.addSummaryResource(resource("VID2", "STREAM", false), "SM1");
        sums.addSummaryResource(resource("SIMG1", "IMAGE", false), "SM1");
        sums.addSummaryResource(resource("SIMG2", "IMAGE", true), "SM1");
        // Of SM1's three resources the stream is excluded and SIMG2 is already downloaded, so only
        // SIMG1 is missing, while getVideos returns just the stream.
        assertEquals("[SIMG1]", ids(sums.getNotDownloadedResources("SM1"), Resource::getId));
        assertEquals("[VID2]", ids(sums.getVideos("SM1"), Resource::getId));
        sums.close();
    }

    /** History: the user's sessions of the pack newest first, and the best of the last 7 days. */
    @Test
    public void historyIsNewestFirst() {
        addExam("E1", "PR");
        addExam("E2", "PR");
        ExamHistorySH exams = new ExamHistorySH(ctx);
        exams.open();
        // U1 has three sessions, from 10 days, 1 hour and 2 days ago; U2's session is newer but
        // belongs to another user.
        exams.insert(examSession("U1", "E1", 95, NOW - 10 * DAY));
        exams.insert(examSession("U1", "E1", 60, NOW - 3600));
        exams.insert(examSession("U1", "E2", 80, NOW - 2 * DAY));
        exams.insert(examSession("U2", "E2", 100, NOW));
        // Newest first gives E1 at 60 (1 hour ago), E2 at 80 (2 days ago) and E1 at 95 (10 days
        // ago); U2's row is absent.
        assertEquals("[Exame E1, Exame E2, Exame E1]", ids(exams.getAllSessions("U1", "PK"), s -> s.getExamName()));
        assertEquals("[60, 80, 95]", ids(exams.getAllSessions("U1", "PK"), s -> s.getScore()));
        // Within 7 days only the 60 and 80 sessions count, so 80 wins even though 95 is higher
        // overall.
        assertEquals(80, exams.getBestFromLast7Days("U1", "PK").getScore());
        // examSession always stores pack PK, so PK2 has no sessions and the result is null.
        assertNull(exams.getBestFromLast7Days("U1", "PK2"));
        exams.close();

        ExerciseHistorySH exercises = new ExerciseHistorySH(ctx);
        exercises.open();
        exercises.insert(exerciseSession("U1", 9, 10, NOW - 10 * DAY));
        exercises.insert(exerciseSession("U1", 1, 4, NOW - 3600));
        exercises.insert(exerciseSession("U1", 3, 4, NOW - 2 * DAY));
        exercises.insert(exerciseSession("U2", 4, 4, NOW));
        // With the same timings as above, 1/4 is the newest, then 3/4, then 9/10 from 10 days ago.
        assertEquals("[1/4, 3/4, 9/10]",
                ids(exercises.getAll("U1", "PK"), e -> e.getCorrectAnswers() + "/" + e.getDoneAnswers()));
        // The 9/10 session falls outside the window, which leaves 3/4 ahead of 1/4.
        assertEquals(3, exercises.getBestFromLast7Days("U1", "PK").getCorrectAnswers());
        exercises.close();
    }

    /** Summaries screen: category, sub-category (summary count, "to review" pin), its summaries. */
    @Test
    public void summariesAreGroupedBySubCategory() {
        addCategory("C1", "PR", "S1", "S2");
        addCategory("C2", "PR", "S3");
        addCategory("CX", "PR2", "SX");
        SummarySH sums = new SummarySH(ctx);
        sums.open();
        // The summaries are inserted out of sub-category order, and MXa belongs to SX in project
        // PR2.
        for (String[] s : new String[][] {{"M2a", "S2"}, {"M1a", "S1"}, {"M3a", "S3"}, {"M1b", "S1"}, {"MXa", "SX"}})
            sums.addSummary(summary(s[0], s[1]));
        sums.close();
        SubCatProgressSH progress = new SubCatProgressSH(ctx);
        progress.open();
        // The pin is per user: U1 marks S1, while U2's mark on S2 must not show for U1.
        progress.setAsToReview("U1", "PK", "S1", true);
        progress.setAsToReview("U2", "PK", "S2", true);
        progress.close();

        PackSQLiteHelper packs = new PackSQLiteHelper(ctx);
        packs.open();
        // Rows of type 1 are printed with their summary count and pin, and the other rows by id
        // alone. C1 comes before its S1 (2 summaries, pinned) and S2, and CX is absent because its
        // project belongs to PK2.
        assertEquals("[C1, S1 2 review, M1a, M1b, S2 1, M2a, C2, S3 1, M3a]",
                ids(packs.getSubCategoriesFromSummaries("PK", "U1"), r -> r.getType() != 1 ? r.getId()
                        : r.getId() + " " + r.getSummaryCount() + (r.isToReview() ? " review" : "")));
        packs.close();
    }

    /** Exercise builder: categories with exercise questions, each sub-category's correct/answered totals. */
    @Test
    public void exerciseBuildRowsCarryCorrectAndAnsweredTotals() {
        addCategory("C1", "PR", "S1", "S2");
        addCategory("C2", "PR", "S3");
        addCategory("CX", "PR2", "SX");
        addExam("E1", "PR");
        QuestionSH qs = new QuestionSH(ctx);
        qs.open();
        qs.addExerciseQuestion(question("Q1", "S1", 0, "em"));
        qs.addExerciseQuestion(question("Q2", "S1", 0, "em"));
        qs.addExerciseQuestion(question("Q3", "S2", 0, "em"));
        // QX belongs to PK2 and QE is an exam question, so neither S3 nor C2 appears among the
        // exercise rows.
        qs.addExerciseQuestion(question("QX", "SX", 0, "em"));
        qs.addExamQuestion(question("QE", "S3", 1, "em"), "E1");
        qs.close();
        QuestionAnswerSH answers = new QuestionAnswerSH(ctx);
        answers.open();
        // For U1 in PK on S1: Q1 correct (1/1), Q1 again without a correct mark (1/2), then Q2
        // correct (2/3); the PK2 answer and U2's answer are left out.
        answers.incrementCorrectAndTotalCounts("Q1", "U1", "PK", "S1");
        answers.incrementTotalCount("Q1", "U1", "PK", "S1");
        answers.incrementCorrectAndTotalCounts("Q2", "U1", "PK", "S1");
        answers.incrementCorrectAndTotalCounts("Q1", "U1", "PK2", "S1");
        answers.incrementTotalCount("Q2", "U2", "PK", "S1");
        answers.close();

        PackSQLiteHelper packs = new PackSQLiteHelper(ctx);
        packs.open();
        // S2 has an exercise question but no answers, so it shows 0/0 instead of being dropped.
        assertEquals("[C1, S1 2/3, S2 0/0]", ids(packs.getSubCategoriesFromQuestions("PK", "U1"),
                r -> r.getType() != 1 ? r.getId() : r.getId() + " " + r.getCorrectQuestions() + "/" + r.getSeenQuestions()));
        Pair<Integer, Integer> totals = packs.getCorrectAndTotalAnswersCount("PK", "U1");
        // The pack totals equal S1's because S1 is the only sub-category with answers from U1 in
        // PK.
        assertEquals("2/3", totals.first + "/" + totals.second);
        packs.close();
    }

    // ------------------------------------------------------------------ rows

    private void addExam(String id, String projectId) {
        Exam exam = new Exam();
        exam.setId(id);
        exam.setProjectId(projectId);
        // historyIsNewestFirst reads this title back as the session's exam name, for example Exame
        // E1.
        exam.setTitle("Exame " + id);
        exam.setType("EXAM_OFFICIAL");
        exam.setTimeLimit(90);
        ExamSH exams = new ExamSH(ctx);
        exams.open();
        exams.addExam(exam);
        exams.close();
    }

    /**
     * Adds the category first and then its sub-categories; each name equals its id so that rows
     * print in a recognisable way.
     */
    private void addCategory(String id, String projectId, String... subCatIds) {
        Category cat = new Category();
        cat.setId(id);
        cat.setProjectId(projectId);
        cat.setName(id);
        CategorySQLiteHelper cats = new CategorySQLiteHelper(ctx);
        cats.open();
        cats.addCategory(cat);
        cats.close();
        SubCategorySH subCats = new SubCategorySH(ctx);
        subCats.open();
        for (String subCatId : subCatIds) {
            SubCategory subCat = new SubCategory();
            subCat.setId(subCatId);
            subCat.setCategoryId(id);
            subCat.setName(subCatId);
            subCats.add(subCat);
        }
        subCats.close();
    }

    private static Project project(String id) {
        Project p = new Project();
        p.setId(id);
        p.setName(id);
        return p;
    }

    private static Question question(String id, String subCatId, int position, String type) {
        Question q = new Question();
        q.setId(id);
        q.setSubCategoryId(subCatId);
        q.setPosition(position);
        q.setType(type);
        return q;
    }

    private static Resource resource(String id, String type, boolean downloaded) {
        Resource r = new Resource();
        r.setId(id);
        r.setType(type);
        r.setDownloaded(downloaded);
        return r;
    }

    private static Summary summary(String id, String subCatId) {
        Summary s = new Summary();
        s.setId(id);
        s.setSubCategoryId(subCatId);
        s.setTitle(id);
        return s;
    }

    /**
     * The pack is fixed at PK; only the user, exam, score and time vary.
     */
    private static ExamHistory examSession(String userId, String examId, int score, long createdOn) {
        ExamHistory eh = new ExamHistory();
        eh.setUserId(userId);
        eh.setPackId("PK");
        eh.setExamId(examId);
        eh.setScore(score);
        // createdOn is stored as the decimal string of the seconds value.
        eh.setCreatedOn("" + createdOn);
        return eh;
    }

    private static ExerciseHistory exerciseSession(String userId, int correct, int done, long createdOn) {
        ExerciseHistory eh = new ExerciseHistory();
        eh.setUserId(userId);
        eh.setPackId("PK");
        eh.setCorrectAnswers(correct);
        eh.setDoneAnswers(done);
        eh.setCreatedOn("" + createdOn);
        return eh;
    }

    /**
     * Joins with ", " inside brackets, the same shape as List.toString, for example [QC, QA, QB];
     * String.valueOf also renders numbers such as scores.
     */
    private static <T> String ids(List<T> items, Function<T, Object> key) {
        return items.stream().map(key).map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
    }
}
