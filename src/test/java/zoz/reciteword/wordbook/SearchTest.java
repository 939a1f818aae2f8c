/*
 * Exercises the word search screen, reached from the word book's popup menu, against books filled
 * through WordBookFixture. The results list mixes book header rows (titleTv) with word rows, so
 * every expected count passed to type includes headers: a match of five words in one book is 6
 * items. The book spinner picks the scope, position 0 for all books, then one position per book.
 * The word book activity is kept in a static field so a test can resume it after the search screen
 * finishes and check that edits made there show up.
 */
package zoz.reciteword.wordbook;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static zoz.reciteword.wordbook.WordBookFixture.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh install with permissions granted and the bundled databases
        // in place.
        install();
    }

    /**
     * Set by openSearch and read after the search screen finishes, when the word book is resumed
     * by hand.
     */
    private static Activity book;

    /** Home → Word book → its search item. */
    private static Activity openSearch() throws InterruptedException {
        book = openFromHome(HOME_WORDBOOK);
        // Lets the word book finish loading before its title-bar menu is opened.
        idleFor(600);
        book.findViewById(R.id.custom_title_more).performClick();
        idle();
        choosePopupItem(R.id.book_vew_action_search_word);
        Activity search = startNext(book);
        idleFor(100);
        return search;
    }

    private static RecyclerView results(Activity a) {
        return a.findViewById(R.id.recyclerView);
    }

    /**
     * Setting the text starts a lookup whose result is posted back from another thread, so the
     * wait polls the adapter count, headers included, before the final idle lays out the rows.
     */
    private static void type(Activity a, String text, int expectedRows) throws InterruptedException {
        ((EditText) a.findViewById(R.id.dict_search_box)).setText(text);
        waitFor(() -> results(a).getAdapter().getItemCount() == expectedRows);
        idleFor(100);
    }

    /**
     * Only rows currently attached to the RecyclerView are searched; a match scrolled off screen
     * fails with an AssertionError.
     */
    private static View resultRow(Activity a, String keyword) {
        for (int i = 0; i < results(a).getChildCount(); i++) {
            View row = results(a).getChildAt(i);
            if (texts(row, R.id.wordbook_item_keyword).contains(keyword)) {
                return row;
            }
        }
        throw new AssertionError("no row " + keyword);
    }

    /**
     * Each word becomes keyword:explanation:note in table order; a missing note prints as "null".
     */
    private static List<String> stored(String table) {
        List<String> out = new ArrayList<>();
        for (NewWord w : WordDatabase.getInstance(app()).getWordsWithSentence(table)) {
            out.add(w.getKeyword() + ":" + w.getExplanation() + ":" + w.getNote());
        }
        return out;
    }

    /** J13: the shown book's prefix matches, at most 5, under the book's header; the mic fills the box. */
    @Test
    public void searchFromWordBookFindsAPrefixInTheShownBook() throws Exception {
        addWords(DEFAULT_BOOK, "abandon", "放弃", "abide", "忍受", "able", "能", "about", "关于",
                "above", "在上", "absent", "缺席", "bank", "银行");
        Activity a = openSearch();
        // Position 1 is the book shown in the word book, here the default book; position 0 is all
        // books.
        assertEquals(1, ((Spinner) a.findViewById(R.id.bookSpinner)).getSelectedItemPosition());

        // Six stored words start with "ab" but at most 5 are listed, so absent is cut: 1 header +
        // 5 words = 6.
        type(a, "ab", 6);
        assertEquals(Arrays.asList(DEFAULT_BOOK), texts(results(a), R.id.titleTv));
        assertEquals(Arrays.asList("abandon", "abide", "able", "about", "above"), texts(results(a), R.id.wordbook_item_keyword));

        a.findViewById(R.id.dict_search_mic).performClick();
        ShadowActivity.IntentForResult speech = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // Two recognised candidates are returned; only the first, bank, lands in the box.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("bank", "bang")));
        shadowOf(a).receiveResult(speech.intent, Activity.RESULT_OK, heard);
        // bank alone gives 1 header + 1 word = 2.
        waitFor(() -> results(a).getAdapter().getItemCount() == 2);
        idleFor(100);
        assertEquals("bank", ((EditText) a.findViewById(R.id.dict_search_box)).getText().toString());
        assertEquals(Arrays.asList("bank"), texts(results(a), R.id.wordbook_item_keyword));
    }

    /** A lookup that fails shows no rows for that input only; the next input is searched again. */
    @Test
    public void searchGoesOnAfterAFailedLookup() throws Exception {
        addWords(DEFAULT_BOOK, "abandon", "放弃", "bank", "银行");
        Activity a = openSearch();
        type(a, "ab", 2);
        android.database.sqlite.SQLiteDatabase db = WordDatabase.getInstance(app()).getWritableDb();
        // Renaming the default book's table makes the next lookup throw, which must show as zero
        // rows rather than stopping the search.
        db.execSQL("alter table NewBook rename to NewBookAway");
        type(a, "b", 0);
        db = WordDatabase.getInstance(app()).getWritableDb();
        db.execSQL("alter table NewBookAway rename to NewBook");
        // With the table back, "ba" finds bank again: 1 header + 1 word.
        type(a, "ba", 2);
        assertEquals(Arrays.asList("bank"), texts(results(a), R.id.wordbook_item_keyword));
    }

    /** A word deleted or edited in the search screen shows so in the word book on return. */
    @Test
    public void searchEditsShowInTheWordBookOnReturn() throws Exception {
        addWords(DEFAULT_BOOK, "apple", "苹果", "apricot", "杏");
        Activity a = openSearch();
        // apple and apricot under one header give 3.
        type(a, "ap", 3);
        // Deletes apricot; the 500 ms lets the removal finish before the next row is pressed.
        resultRow(a, "apricot").findViewById(R.id.slide_right_btn).performClick();
        idleFor(500);
        resultRow(a, "apple").findViewById(R.id.wordbook_item_content).performLongClick();
        // Row 1 of the row menu is edit; its two fields take the keyword and the explanation.
        chooseInDialog(1);
        typeAndConfirm("apple", "红苹果");
        a.finish();
        // Robolectric does not bring the earlier activity back when this one finishes, so its
        // onResume is called directly.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(book);
        idle();
        ListView list = book.findViewById(R.id.wordbook_listview);
        assertEquals(Arrays.asList("apple"), texts(list, R.id.wordbook_item_keyword));
        assertEquals(Arrays.asList("红苹果"), texts(list, R.id.wordbook_item_explain));
    }

    /** Search across books: "所有" gives up to 5 per book under each book's header; row actions write that book. */
    @Test
    public void allBooksSearchGroupsByBookAndRowActionsWriteTheResultsBook() throws Exception {
        addWords(DEFAULT_BOOK, "abandon", "放弃", "abide", "忍受", "able", "能", "about", "关于",
                "above", "在上", "absent", "缺席");
        String gre = BookManager.getInstance(app()).addBookType1("GRE").getTableName();
        addWords("GRE", "abbey", "修道院", "xylem", "木质部", "abyss", "深渊");
        Activity a = openSearch();
        Spinner spinner = a.findViewById(R.id.bookSpinner);

        spinner.setSelection(0);
        idleFor(100);
        // 2 headers + 5 default-book words (absent cut again) + abbey and abyss from GRE = 9;
        // xylem does not match.
        type(a, "ab", 9);
        assertEquals(Arrays.asList(DEFAULT_BOOK, "GRE"), texts(results(a), R.id.titleTv));
        assertEquals(Arrays.asList("abandon", "abide", "able", "about", "above", "abbey", "abyss"),
                texts(results(a), R.id.wordbook_item_keyword));

        // abbey is row 1 of GRE, like abandon in the default book: the note goes to GRE only.
        resultRow(a, "abbey").findViewById(R.id.wordbook_item_content).performLongClick();
        // Row 0 of the row menu is the note.
        chooseInDialog(0);
        typeAndConfirm("中世纪");
        resultRow(a, "abyss").findViewById(R.id.wordbook_item_content).performLongClick();
        chooseInDialog(1);
        typeAndConfirm("abyss", "无底洞");
        // The note lands on abbey in GRE, and the edit on abyss; rows keep their insertion order.
        assertEquals(Arrays.asList("abbey:修道院:中世纪", "xylem:木质部:null", "abyss:无底洞:null"), stored(gre));
        // The default book's first word, abandon, keeps no note, so the result row wrote only to
        // GRE.
        assertNull(WordDatabase.getInstance(app()).getWordsWithSentence("NewBook").get(0).getNote());

        resultRow(a, "abbey").findViewById(R.id.slide_right_btn).performClick();
        idleFor(500);
        assertEquals(Arrays.asList("xylem:木质部:null", "abyss:无底洞:null"), stored(gre));

        // Position 2 is GRE, the book added after the default one.
        spinner.setSelection(2);
        idleFor(100);
        // abbey is gone, so "a" in GRE matches only abyss: 1 header + 1 word.
        type(a, "a", 2);
        assertEquals(Arrays.asList("GRE"), texts(results(a), R.id.titleTv));
        assertEquals(Arrays.asList("abyss"), texts(results(a), R.id.wordbook_item_keyword));
    }
}
