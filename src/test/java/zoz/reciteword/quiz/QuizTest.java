/*
 * Drives the quiz screens through Robolectric: each test starts QuizActivity, either walks the
 * set-up screens or injects a QuizInfo into a quiz fragment, taps rows in the answer list and
 * reads the question, progress and result-dialog text. setUp writes 102 numbered words into the
 * current book before any activity starts, so every test sees the same data. After each action the
 * helpers advance the main looper by a fixed number of milliseconds, because the quiz moves to the
 * next word and shows its result only after a delay. The answers helper derives the right options
 * from the question text itself, so tap can pick right or wrong rows whatever order the options
 * are shown in.
 */
package zoz.reciteword.quiz;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zoz.reciteword.R;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.quiz.QuizActivity;
import zoz.reciteword.frame.quiz.QuizModeFragment;
import zoz.reciteword.frame.quiz.QuizTestFragment;
import zoz.reciteword.frame.quiz.QuizTestFragment2;
import zoz.reciteword.frame.quiz.model.QuizInfo;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quiz as the study menu opens it, on the default book "我的生词本" holding 102 words
 * word000..word101 (explanation "释义NNN甲;释义NNN乙"), with the bundled dictionary installed.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    private static final String BOOK = "我的生词本";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Storage permissions are granted on the shadow application before the database is
        // initialised and before any activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WordDatabase.getInstance(app).initDatabases();
        // The quiz reads the current book from TABLE_NAME in USER_DATA; commit writes
        // synchronously, so the value is in place before the first activity is built.
        app.getSharedPreferences("USER_DATA", 0).edit().putString("TABLE_NAME", BOOK).commit();
        List<NewWord> words = new ArrayList<>();
        // With 102 words, lists of 20 give 6 lists (five full and one holding word100 and
        // word101), which quizRunsFromSetUpToResult relies on.
        for (int i = 0; i < 102; i++) {
            NewWord w = new NewWord();
            // %03d pads to three digits, e.g. i = 7 gives "word007", so answers() can take the
            // number as everything after the fourth character.
            w.setKeyword(String.format("word%03d", i));
            // Each explanation has two pieces joined by ';', which multiple choice offers as
            // separate options.
            w.setExplanation(String.format("释义%03d甲;释义%03d乙", i, i));
            w.setPs("wɜːd");
            words.add(w);
        }
        assertTrue(WordDatabase.getInstance(app).insertWords(BookManager.getInstance(app).getTableNameByBook(BOOK), words));
    }

    // ---- helpers -------------------------------------------------------------------------

    private static void idle(long ms) {
        // idleFor runs every main-looper task due within ms, including tasks posted with a shorter
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private QuizActivity start() {
        // setup() takes the activity through create, start and resume, and the 100 ms idle lets
        // work it posted on the way run.
        QuizActivity a = Robolectric.buildActivity(QuizActivity.class, new Intent(app, QuizActivity.class)).setup().get();
        idle(100);
        return a;
    }

    /**
     * Starts the quiz on Unit 2, List 1 in lists of 10 (the spinners' words 100 and 101) in the
     * given mode and choose mode.
     */
    private QuizActivity startTest(int mode, int chooseMode) {
        QuizActivity a = start();
        QuizInfo info = new QuizInfo();
        info.setBookName(BOOK);
        // The tests show unit 1 at capacity 10 as word100..word109; only 100 and 101 exist, so the
        // quiz has two questions and shows "1/2" first.
        info.setUnit(1);
        info.setCapacity(10);
        info.setMode(mode);
        info.setChooseMode(chooseMode);
        // Choose mode 1 is single choice on QuizTestFragment2 with 4 options; any other value uses
        // QuizTestFragment, which shows 6.
        a.showFragment(chooseMode == 1 ? QuizTestFragment2.newInstance(info) : QuizTestFragment.newInstance(info));
        idle(100);
        return a;
    }

    private static List<String> options(QuizActivity a) {
        ListView list = a.findViewById(R.id.list_anser);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add((String) list.getItemAtPosition(i));
        }
        return items;
    }

    private static String question(QuizActivity a) {
        return ((TextView) a.findViewById(R.id.word_test_text)).getText().toString();
    }

    private static String progress(QuizActivity a) {
        return ((TextView) a.findViewById(R.id.layout5_test_progress)).getText().toString();
    }

    /** Taps the first row whose text is (or, with right false, is not) in answers. */
    private static void tap(QuizActivity a, Set<String> answers, boolean right) {
        ListView list = a.findViewById(R.id.list_anser);
        for (int i = 0; i < list.getCount(); i++) {
            String item = (String) list.getItemAtPosition(i);
            // Equal booleans select a row in answers when right is true and a row outside it when
            // right is false.
            if (answers.contains(item) == right) {
                // getChildAt returns only laid-out rows; the assertion fails clearly rather than
                // clicking a null view.
                assertNotNull("row " + i + " shown", list.getChildAt(i));
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no such option in " + options(a));
    }

    /** The right answers of the word on screen: meaning pieces (mode 0) or the keyword. */
    private static Set<String> answers(QuizActivity a, int mode, boolean multiple) {
        String q = question(a);
        if (mode != 0) {
            // In mode 1 the question is the explanation; the regex keeps the first run of digits
            // and replaces the whole text, e.g. "释义101甲;释义101乙" becomes "word101".
            return new HashSet<>(Arrays.asList(q.replaceAll("释义(\\d+).*", "word$1")));
        }
        // In mode 0 the question is the keyword, so "word100" gives "100".
        String n = q.substring(4);
        // Multiple choice expects each piece as its own option; single choice expects the whole
        // explanation as one option.
        return new HashSet<>(multiple ? Arrays.asList("释义" + n + "甲", "释义" + n + "乙")
                : Arrays.asList("释义" + n + "甲;释义" + n + "乙"));
    }

    private static Set<String> one(String s) {
        return new HashSet<>(Arrays.asList(s));
    }

    private static String[] resultLines() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The three lines are the first-try, second-try and total accuracy, in that order.
        return new String[]{((TextView) d.findViewById(R.id.dialog_test_finish_msg1)).getText().toString(),
                ((TextView) d.findViewById(R.id.dialog_test_finish_msg2)).getText().toString(),
                ((TextView) d.findViewById(R.id.dialog_test_finish_msg3)).getText().toString()};
    }

    private static Fragment shown(QuizActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
    }

    private String savedQuiz() {
        // Null means no unfinished quiz is stored.
        return app.getSharedPreferences("USER_DATA", 0).getString("setting_quiz_info", null);
    }

    private boolean inMistakeBook(String keyword) {
        return WordDatabase.getInstance(app).containsKeyword(BookManager.getInstance(app).getMistakeBook().getTableName(), keyword);
    }

    // ---- the job -------------------------------------------------------------------------

    /** Set-up (default list size 20, List 6) → single choice → both words answered → result. */
    @Test
    public void quizRunsFromSetUpToResult() {
        QuizActivity a = start();
        Spinner list = a.findViewById(R.id.sp_test_list);
        // Lists of 20 over 102 words: 5 full lists plus one of 2.
        assertEquals(6, list.getCount()); // 102 words in lists of 20
        // Index 5 is the sixth list, holding word100 and word101.
        list.setSelection(5);
        idle(100);
        a.findViewById(R.id.begin_test).performClick();
        idle(100);
        assertTrue(shown(a) instanceof QuizModeFragment);
        a.findViewById(R.id.radio_single).performClick();
        a.findViewById(R.id.btn_go).performClick();
        idle(100);
        assertTrue(shown(a) instanceof QuizTestFragment2);

        assertEquals("word100", question(a));
        assertEquals("1/2", progress(a));
        assertEquals(4, options(a).size());
        // Right after one wrong tap counts as a second-try answer.
        tap(a, answers(a, 0, false), false); // one wrong try, then right: a second-try answer
        tap(a, answers(a, 0, false), true);
        // 2000 ms covers the delay before the quiz moves to the next word.
        idle(2000);
        assertEquals("word101", question(a));
        assertEquals("2/2", progress(a));
        tap(a, answers(a, 0, false), true);
        idle(2000);
        // Two words, one right at first try (1/2 = 50%), one at second (50%), both right in the
        // end (100%).
        assertEquals(Arrays.asList("一次正确率：50%", "二次正确率：50%", "正确率：100%"), Arrays.asList(resultLines()));

        // "完成" goes back to the mode choice.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(shown(a) instanceof QuizModeFragment);
    }

    // ---- rules ---------------------------------------------------------------------------

    /** The filter 划去 quizzes the crossed-out (familiar) words of the list, 保留 the others. */
    @Test
    public void filterChoosesCrossedOutOrKeptWords() {
        // Marks word100 familiar directly in the book's table, leaving word101 unfamiliar.
        WordDatabase.getInstance(app).getWritableDb().execSQL("update " + BookManager.getInstance(app)
                .getTableNameByBook(BOOK) + " set familiar = 1 where keyword = 'word100'");
        // Each pair is a filter label and the only word that filter should quiz.
        String[][] cases = {{"划去", "word100"}, {"保留", "word101"}};
        for (String[] c : cases) {
            QuizActivity a = start();
            ((Spinner) a.findViewById(R.id.sp_test_list)).setSelection(5);
            Spinner filter = a.findViewById(R.id.sp_test_filter);
            for (int i = 0; i < filter.getCount(); i++) {
                // The filter is picked by its label, so the test does not depend on the spinner's
                // order.
                if (filter.getItemAtPosition(i).equals(c[0])) filter.setSelection(i);
            }
            idle(100);
            a.findViewById(R.id.begin_test).performClick();
            idle(100);
            a.findViewById(R.id.radio_single).performClick();
            a.findViewById(R.id.btn_go).performClick();
            idle(100);
            assertEquals(c[0], c[1], question(a));
            // Exactly one of the two words passes each filter.
            assertEquals("1/1", progress(a));
            // The activity is closed so the next round starts a fresh one.
            a.finish();
        }
    }

    /** Options: the word's answers plus distractors from the dict, in both directions and both choice modes. */
    @Test
    public void optionsHoldTheAnswersAndDictionaryDistractors() {
        // Covers all four combinations of choose mode (single, multiple) and direction (mode 0,
        // mode 1).
        for (int chooseMode = 1; chooseMode <= 2; chooseMode++) {
            for (int mode = 0; mode <= 1; mode++) {
                QuizActivity a = startTest(mode, chooseMode);
                String label = "chooseMode " + chooseMode + " mode " + mode;
                List<String> items = options(a);
                Set<String> right = answers(a, mode, chooseMode == 2);
                assertEquals(label, chooseMode == 2 ? 6 : 4, items.size());
                int distractors = 0;
                for (String item : items) {
                    assertNotNull(label, item);
                    // English→Chinese shows dictionary meanings, Chinese→English dictionary words.
                    if (!right.contains(item) && item.matches(mode == 0 ? ".*[\\u3400-\\u9fff].*" : "[A-Za-z].*")) {
                        distractors++;
                    }
                }
                assertTrue(label, items.containsAll(right));
                // The quiz draws ids 0..44999 and the dict has 1..45000, so one may rarely be blank.
                assertTrue(label + ": " + items, distractors >= items.size() - right.size() - 1);
                a.finish();
            }
        }
    }

    /**
     * Multiple choice: all right pieces must be tapped; right with no wrong tap counts once, after
     * one wrong tap twice, after more in neither. Every word tapped wrong goes to the mistake book.
     */
    @Test
    public void scoringAndMistakeBook() {
        QuizActivity a = start();
        QuizInfo info = new QuizInfo();
        info.setBookName(BOOK);
        // Unit stays at its default, and the test shows capacity 3 covering word000..word002.
        info.setCapacity(3); // list 1 of 3 = word000..word002
        info.setChooseMode(2);
        a.showFragment(QuizTestFragment.newInstance(info));
        idle(100);

        assertEquals("word000", question(a));
        // A HashSet gives no fixed order, but both pieces are right answers, so either may come
        // first.
        String[] pieces = answers(a, 0, true).toArray(new String[0]);
        tap(a, one(pieces[0]), true);
        // Tapping the same right piece again does not finish the word; the check below shows
        // word000 still on screen.
        tap(a, one(pieces[0]), true);
        idle(2000);
        assertEquals("word000", question(a)); // the other piece is still to be found
        // One wrong tap before the last piece makes word000 a second-try answer and puts it in the
        // mistake book.
        tap(a, answers(a, 0, true), false);
        tap(a, one(pieces[1]), true);
        idle(2000);
        assertEquals("word001", question(a));
        // All pieces right with no wrong tap: word001 counts as first try.
        for (String piece : answers(a, 0, true)) {
            tap(a, one(piece), true);
        }
        idle(2000);
        assertEquals("word002", question(a));
        tap(a, answers(a, 0, true), false);
        // A second wrong tap means word002 counts in neither rate, though it is still answered in
        // the end.
        tap(a, answers(a, 0, true), false);
        for (String piece : answers(a, 0, true)) {
            tap(a, one(piece), true);
        }
        idle(2000);
        // One first-try and one second-try answer of three give 33% each; the total 2/3 shows as
        // 66%, so the percentage is truncated, not rounded.
        assertEquals(Arrays.asList("一次正确率：33%", "二次正确率：33%", "正确率：66%"), Arrays.asList(resultLines()));
        assertTrue(inMistakeBook("word000"));
        assertFalse(inMistakeBook("word001"));
        assertTrue(inMistakeBook("word002"));
        // word002 was tapped wrong twice but appears once in the mistake book.
        assertEquals(1, WordUtil.getAllWordsByBookname(app, "错词本").stream().filter(w -> w.getKeyword().equals("word002")).count());
    }

    /**
     * A range without words goes back to the set-up with a note, also with automatic sound on;
     * leaving right after the last answer, before the result shows, closes the quiz quietly.
     */
    @Test
    public void emptyRangeAndLeavingRightAfterAnAnswer() {
        // Automatic sound is on for both rounds, so the empty-range path is checked with sound
        // enabled.
        app.getSharedPreferences("USER_DATA", 0).edit().putBoolean("SETTING_QUIZ_AUTO_SOUND", true).commit();
        for (int chooseMode = 1; chooseMode <= 2; chooseMode++) {
            QuizActivity a = start();
            QuizInfo info = new QuizInfo();
            info.setBookName(BOOK);
            info.setUnit(5); // words 500..509: none
            info.setCapacity(10);
            info.setChooseMode(chooseMode);
            a.showFragment(chooseMode == 1 ? QuizTestFragment2.newInstance(info) : QuizTestFragment.newInstance(info));
            // The longer idle gives the quiz time to show the note and leave the test fragment.
            idle(1000);
            assertEquals("所选范围没有单词,请选择其他测试范围", ShadowToast.getTextOfLatestToast());
            assertFalse(shown(a) instanceof QuizTestFragment || shown(a) instanceof QuizTestFragment2);
            a.finish();

            // The controller is kept so the activity can be paused, stopped and destroyed directly
            // afterwards.
            ActivityController<QuizActivity> controller = Robolectric.buildActivity(QuizActivity.class,
                    new Intent(app, QuizActivity.class)).setup();
            idle(100);
            info.setUnit(1); // words 100 and 101
            info.setMode(1);
            // Mode 1 starting at position 1 begins on word101, the last of the two words, so one
            // right tap answers the last question.
            info.setStart(1);
            controller.get().showFragment(chooseMode == 1 ? QuizTestFragment2.newInstance(info) : QuizTestFragment.newInstance(info));
            idle(100);
            tap(controller.get(), answers(controller.get(), 1, false), true);
            // 700 ms is less than the 2000 ms other tests wait before the next step, so the result
            // has not shown yet.
            idle(700);
            controller.pause().stop().destroy();
            // Delayed work still queued runs after destroy; the test passes as long as none of it
            // throws.
            idle(2000);
        }
    }

    /**
     * Left midway, a quiz is saved with its position and score and offered again at the next
     * start; the resumed run ends with the whole score and removes the saved quiz. The score also
     * survives the quiz info being parcelled (fragment arguments after the process was killed).
     */
    @Test
    public void quizLeftMidwayResumesWithItsScore() {
        for (int chooseMode = 1; chooseMode <= 2; chooseMode++) {
            QuizActivity a = startTest(1, chooseMode);
            assertEquals("1/2", progress(a));
            // Answering word100 right at first try, then leaving on word101, leaves a score to
            // resume.
            tap(a, answers(a, 1, false), true);
            idle(2000);
            assertEquals("2/2", progress(a));
            // Finishing midway must store the quiz under setting_quiz_info.
            a.finish();
            assertNotNull(savedQuiz());

            QuizActivity b = start();
            // The next start offers the saved quiz in a dialog; its positive button resumes it.
            Dialog offer = ShadowDialog.getLatestDialog();
            assertTrue(offer.isShowing());
            ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            // The resumed fragment matches the choose mode the quiz was saved with.
            assertTrue(shown(b) instanceof QuizTestFragment2 == (chooseMode == 1));
            assertEquals("2/2", progress(b));
            // Mode 1 shows the explanation, and the quiz resumes on word101 where it was left.
            assertEquals("释义101甲;释义101乙", question(b));
            tap(b, answers(b, 1, false), true);
            idle(2000);
            // 100% first-try needs both words counted, so the score saved before leaving is
            // carried over.
            assertEquals("一次正确率：100%", resultLines()[0]);
            // Finishing the resumed quiz clears the saved entry.
            assertNull(savedQuiz());
            b.finish();
        }

        QuizInfo info = new QuizInfo();
        info.setStart(1);
        info.setOnceCount(3);
        info.setTwiceCount(2);
        Parcel p = Parcel.obtain();
        info.writeToParcel(p, 0);
        // Writing leaves the parcel's position at the end; it must be rewound to 0, or
        // createFromParcel reads nothing of what was written.
        p.setDataPosition(0);
        QuizInfo back = QuizInfo.CREATOR.createFromParcel(p);
        assertEquals(1, back.getStart());
        assertEquals(3, back.getOnceCount());
        assertEquals(2, back.getTwiceCount());
    }
}
