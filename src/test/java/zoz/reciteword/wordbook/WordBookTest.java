/*
 * Drives the word book screen from the home screen and checks that what it shows and what it
 * writes to WordDatabase, BookManager and the USER_DATA preferences agree. The UI tests add words
 * through WordBookFixture, open the screen, act through the title popup, the book drawer, row
 * long-press menus and slide buttons, then read back both the visible rows and the stored tables.
 * Other tests call the model and widget classes directly: concurrent book changes against reads,
 * batch inserts, grouping of an empty book, comparator ordering, and the drawing of the tap ripple
 * and the writing pad. WordDatabase.getBooks omits the default book, so bookNames lists only the
 * added books.
 */
package zoz.reciteword.wordbook;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import zoz.reciteword.R;
import zoz.reciteword.data.DataManager;
import zoz.reciteword.frame.remember.CardActivity;
import zoz.reciteword.frame.search.SearchActivity;
import zoz.reciteword.frame.wordbook.AddTimeNewestFirstComparator;
import zoz.reciteword.frame.wordbook.AddTimeOldestFirstComparator;
import zoz.reciteword.frame.wordbook.GroupKeywordComparator;
import zoz.reciteword.frame.wordbook.GroupKeywordDescComparator;
import zoz.reciteword.frame.wordbook.WordEntry;
import zoz.reciteword.model.Book;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.util.UserPrefs;
import zoz.reciteword.widget.ClickScrollView;
import zoz.reciteword.widget.signatureview.SignatureView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zoz.reciteword.wordbook.WordBookFixture.*;

@RunWith(RobolectricTestRunner.class)
public class WordBookTest {

    /**
     * Every test starts from a fresh install with the bundled databases.
     */
    @Before
    public void setUp() throws Exception {
        install();
    }

    private static ListView wordList(Activity a) {
        return a.findViewById(R.id.wordbook_listview);
    }

    /**
     * The screen loads its rows off the main thread, so it waits until rows or the empty-book view
     * appear, then gives posted UI work 600 ms.
     */
    private static Activity openWordBook() throws InterruptedException {
        Activity a = openFromHome(HOME_WORDBOOK);
        waitFor(() -> wordList(a).getAdapter().getCount() > 0 || a.findViewById(R.id.wordbook_empty_layout).isShown());
        idleFor(600);
        return a;
    }

    private static List<String> keywords(Activity a) {
        return texts(wordList(a), R.id.wordbook_item_keyword);
    }

    /**
     * Rows come back in table order, the order they were added, not the on-screen sort.
     */
    private static List<NewWord> stored(String table) {
        return WordDatabase.getInstance(app()).getWordsWithSentence(table);
    }

    /** J12: home → Word book lists the default book's words, with sentences from dict, and opens search. */
    @Test
    public void homeOpensWordBookWithTheDefaultBooksWords() throws Exception {
        addWords(DEFAULT_BOOK, "cat", "猫", "apple", "苹果", "bird", "鸟");
        // The stored sentence keeps English and Chinese in one string, split at "$$$$" when shown,
        // as the dialog assertions below check.
        addSentence("apple", "An apple a day.$$$$一天一个苹果。");
        Activity a = openWordBook();

        assertEquals(DEFAULT_BOOK, ((TextView) a.findViewById(R.id.custom_title)).getText().toString());
        // Added as cat, apple, bird, they list alphabetically with one letter header each.
        assertEquals(Arrays.asList("apple", "bird", "cat"), keywords(a));
        assertEquals(Arrays.asList("a", "b", "c"), texts(wordList(a), R.id.wordbook_item_letter));
        assertEquals("苹果", texts(wordList(a), R.id.wordbook_item_explain).get(0));

        // Only apple has a sentence; its icon opens the sentence split into English and Chinese.
        List<View> icons = new ArrayList<>();
        // The sentence icon is visible only on rows whose word has a sentence in dict.
        for (int i = 0; i < wordList(a).getChildCount(); i++) {
            View icon = wordList(a).getChildAt(i).findViewById(R.id.img_sentence);
            if (icon.isShown()) icons.add(icon);
        }
        assertEquals(1, icons.size());
        icons.get(0).performClick();
        idle();
        View dialog = latestDialog().getWindow().getDecorView();
        assertEquals(Arrays.asList("An apple a day."), texts(dialog, R.id.senEnTv));
        assertEquals(Arrays.asList("一天一个苹果。"), texts(dialog, R.id.senCnTv));
        latestDialog().dismiss();

        a.findViewById(R.id.custom_title_more).performClick();
        idle();
        choosePopupItem(R.id.book_vew_action_search_word);
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The default book's table is NewBook, passed on so the search screen opens on that book.
        assertEquals("NewBook", search.getStringExtra("table"));
    }

    /** Drawer: create, switch, rename, set default and delete books; each change is stored. */
    @Test
    public void drawerCreatesSwitchesRenamesSetsDefaultAndDeletesBooks() throws Exception {
        // A book made in an earlier session lists before the default book after a restart.
        BookManager.getInstance(app()).addBookType1("GRE");
        addWords(DEFAULT_BOOK, "apple", "苹果");
        // GRE is also the book studied, chosen in the settings.
        app().getSharedPreferences("USER_DATA", 0).edit().putString("TABLE_NAME", "GRE").commit();
        // Dropping the singletons makes BookManager and WordDatabase reload from storage, as a new
        // process would.
        restart();
        Activity a = openWordBook();
        ListView books = a.findViewById(R.id.word_book_book_list);
        // The title's back control opens the book drawer; 400 ms lets it settle.
        a.findViewById(R.id.custom_title_back).performClick();
        idleFor(400);
        assertEquals(Arrays.asList("GRE", DEFAULT_BOOK), texts(books, R.id.book_item_title));

        // A long-press on the "create book" header row offers nothing.
        int shown = ShadowDialog.getShownDialogs().size();
        // Child 0 is the "create book" header row, so children 1 onward are books.
        books.showContextMenuForChild(books.getChildAt(0));
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Tapping the header, with id -1, opens the name dialog for a new book.
        books.performItemClick(books.getChildAt(0), 0, -1);
        typeAndConfirm("TOEFL");
        idleFor(100);
        // A newly created book is appended after the existing ones.
        assertEquals(Arrays.asList("GRE", DEFAULT_BOOK, "TOEFL"), texts(books, R.id.book_item_title));
        assertTrue(stored(BookManager.getInstance(app()).getTableNameByBook("TOEFL")).isEmpty());

        books.performItemClick(books.getChildAt(1), 1, 0);
        // GRE holds no words, so switching to it shows the empty-book view.
        waitFor(() -> a.findViewById(R.id.wordbook_empty_layout).isShown());
        assertEquals("GRE", ((TextView) a.findViewById(R.id.custom_title)).getText().toString());

        // Set as default, then rename: the title and the stored selections follow the new name.
        books.showContextMenuForChild(books.getChildAt(1));
        idle();
        // Drawer menu rows: 0 renames, 1 deletes, 2 sets as default.
        chooseInDialog(2);
        books.showContextMenuForChild(books.getChildAt(1));
        idle();
        chooseInDialog(0);
        typeAndConfirm("GRE 3000");
        idleFor(100);
        assertEquals("GRE 3000", ((TextView) a.findViewById(R.id.custom_title)).getText().toString());
        assertEquals("GRE 3000", UserPrefs.getSelectedBook(a));
        assertEquals("GRE 3000", UserPrefs.getDefaultBook(a));
        assertEquals("GRE 3000", a.getSharedPreferences("USER_DATA", 0).getString("TABLE_NAME", null));
        // The selected book, the default book and the studied TABLE_NAME all moved to the new
        // name.
        assertTrue(bookNames().contains("GRE 3000"));

        // Deleting the shown book at the top switches to the next one and drops the book.
        books.showContextMenuForChild(books.getChildAt(1));
        idle();
        chooseInDialog(1);
        // No text to type; this only confirms the delete dialog.
        typeAndConfirm();
        waitFor(() -> keywords(a).equals(Arrays.asList("apple")));
        assertEquals(DEFAULT_BOOK, ((TextView) a.findViewById(R.id.custom_title)).getText().toString());
        assertEquals(Arrays.asList(DEFAULT_BOOK, "TOEFL"), texts(books, R.id.book_item_title));
        assertEquals(DEFAULT_BOOK, UserPrefs.getSelectedBook(a));
        assertEquals(DEFAULT_BOOK, UserPrefs.getDefaultBook(a));
        // The default book is not in getBooks, so only TOEFL remains.
        assertEquals(Arrays.asList("TOEFL"), bookNames());
    }

    /** Deleting the studied book (chosen in the settings) leaves the study menu on the default book. */
    @Test
    public void deletingTheStudiedBookStudiesTheDefaultBook() throws Exception {
        BookManager.getInstance(app()).addBookType1("GRE");
        addWords(DEFAULT_BOOK, "apple", "苹果");
        app().getSharedPreferences("USER_DATA", 0).edit().putString("TABLE_NAME", "GRE").commit();
        Activity a = openWordBook();
        ListView books = a.findViewById(R.id.word_book_book_list);
        // Without a restart GRE sits after the default book, so it is child 2.
        books.showContextMenuForChild(books.getChildAt(2));
        idle();
        chooseInDialog(1);
        typeAndConfirm();
        assertEquals(Collections.emptyList(), bookNames());

        // The study screen still starts the card activity after its book was deleted.
        Activity remember = openFromHome(R.id.home_remember);
        remember.findViewById(R.id.remember_card).performClick();
        assertEquals(CardActivity.class.getName(), shadowOf(remember).getNextStartedActivity().getComponent().getClassName());
    }

    /** The word book reloads on an IO thread while books are added and deleted on the main thread. */
    @Test
    public void bookChangesWaitForAReload() throws Exception {
        addWords(DEFAULT_BOOK, "apple", "苹果");
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<Throwable> failed = new AtomicReference<>();
        // Reads the default book in a loop on a second thread while the main thread adds and
        // removes books; any exception is kept to assert on.
        Thread reload = new Thread(() -> {
            try {
                while (!done.get()) stored("NewBook");
            } catch (Throwable t) {
                failed.set(t);
            }
        });
        reload.start();
        try {
            for (int i = 0; i < 40; i++) {
                BookManager.getInstance(app()).addBook("B" + i);
                BookManager.getInstance(app()).removeBook("B" + i);
            }
        } finally {
            done.set(true);
            reload.join();
        }
        assertEquals(null, failed.get());
        // Each added book was removed again, so none are left.
        assertEquals(Collections.emptyList(), bookNames());
    }

    /** Units and lists of an empty book: one empty list, nothing to show. */
    @Test
    public void emptyBookGroupsIntoOneEmptyList() {
        DataManager dm = DataManager.getInstance(app());
        // With no words, grouping still yields one unit, and that unit shows nothing.
        dm.reCalcGroups();
        assertEquals(1, dm.getTotalUnitNum());
        assertEquals(Collections.emptyList(), dm.getShowData());
    }

    /** A batch with a word lacking its explanation fails as a whole and leaves the book writable. */
    @Test
    public void failedBatchInsertLeavesTheBookWritable() {
        WordDatabase db = WordDatabase.getInstance(app());
        NewWord good = new NewWord();
        good.setKeyword("apple");
        good.setExplanation("苹果");
        NewWord bare = new NewWord();
        bare.setKeyword("pear");
        // pear has no explanation, so the whole batch fails and apple must not be kept either.
        assertFalse(db.insertWords("NewBook", Arrays.asList(good, bare)));
        assertTrue(stored("NewBook").isEmpty());
        // The same table accepts a valid batch afterwards.
        assertTrue(db.insertWords("NewBook", Arrays.asList(good)));
        assertEquals("apple", stored("NewBook").get(0).getKeyword());
    }

    /** Card and review pages: a tap on a scrolled page draws its ripple under the finger. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapRippleOnAScrolledPageIsDrawnAtTheTap() {
        FrameLayout screen = new FrameLayout(app());
        ClickScrollView page = new ClickScrollView(app(), null);
        View content = new View(app());
        content.setMinimumHeight(2000);
        page.addView(content);
        screen.addView(page, new FrameLayout.LayoutParams(300, 300));
        screen.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 300, 300);
        // The page scrolls 500 px, so the tap at (100, 150) is in view coordinates, not content
        // coordinates.
        page.scrollTo(0, 500);

        long now = SystemClock.uptimeMillis();
        page.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 150, 0));
        page.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 150, 0));
        // Lets the ripple animation advance before the frame is drawn.
        idleFor(150);
        Bitmap shown = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shown));
        // The inner ring has radius 49 around the tap.
        int alpha = 0;
        // Pixels at x 145 to 153 on the tap's row lie 45 to 53 px from it, across the ring of
        // radius 49; a ripple drawn at the content position (scrolled 500 px) would miss them.
        for (int x = 145; x <= 153; x++) alpha = Math.max(alpha, Color.alpha(shown.getPixel(x, 150)));
        assertTrue(alpha > 0);
    }

    /** The writing pad draws nothing, and does not fail, while it has no size. */
    @Test
    public void writingPadWithoutASizeDraws() {
        SignatureView pad = new SignatureView(app(), null);
        // A 0 × 0 layout; the test passes if draw does not throw.
        pad.layout(0, 0, 0, 0);
        pad.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }

    private static List<String> bookNames() {
        List<String> names = new ArrayList<>();
        for (Book b : WordDatabase.getInstance(app()).getBooks()) names.add(b.getBookName());
        return names;
    }

    /** Popup menu: hide explanations, letter headers and side bar; sort dialog; side-bar jump. */
    @Test
    public void viewMenuHidesSortsAndSideBarJumpsToALetter() throws Exception {
        // Sixteen words, each starting with a different letter a to p, so the word for letter E
        // sits at list position 4.
        addWords(DEFAULT_BOOK, "ant", "蚂蚁", "bee", "蜜蜂", "cow", "牛", "dog", "狗", "eel", "鳗",
                "fox", "狐", "gnu", "角马", "hen", "母鸡", "ibis", "朱鹭", "jay", "松鸦", "kiwi", "几维",
                "lynx", "猞猁", "mole", "鼹鼠", "newt", "蝾螈", "owl", "猫头鹰", "pig", "猪");
        Activity a = openWordBook();
        View sideBar = a.findViewById(R.id.sideBar);
        android.content.SharedPreferences prefs = a.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);

        // "E" is the fifth of the side bar's 27 cells.
        long now = SystemClock.uptimeMillis();
        // The side bar is split into 27 equal cells; y at 4.5/27 of its height is the middle of
        // the fifth, "E".
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, sideBar.getHeight() * 4.5f / 27, 0));
        idleFor(100);
        assertEquals(4, wordList(a).getFirstVisiblePosition());
        assertEquals("E", ((TextView) a.findViewById(R.id.letterIndicator)).getText().toString());

        // Each item is picked from its own opening of the popup, since choosing an item closes it.
        for (int item : new int[] {R.id.book_vew_action_hide_explain, R.id.book_vew_action_hide_bar, R.id.book_vew_action_hide_sidebar}) {
            a.findViewById(R.id.custom_title_more).performClick();
            idle();
            choosePopupItem(item);
        }
        idleFor(100);
        assertTrue(texts(wordList(a), R.id.wordbook_item_explain).isEmpty());
        assertTrue(texts(wordList(a), R.id.wordbook_item_letter).isEmpty());
        assertFalse(sideBar.isShown());
        assertFalse(prefs.getBoolean("wordbook_show_explain", true));
        assertFalse(prefs.getBoolean("wordbook_show_bar", true));
        assertFalse(prefs.getBoolean("wordbook_show_side_bar", true));

        a.findViewById(R.id.custom_title_more).performClick();
        idle();
        choosePopupItem(R.id.book_vew_action_sort_word);
        // Row 5 of the sort dialog is stored as sort type 6; the default read below is 2.
        chooseInDialog(5); // length, longest first
        // The side-bar jump left the list scrolled, so it returns to the top before reading the
        // first rows.
        wordList(a).setSelection(0);
        idleFor(100);
        // The longest words have four letters, and ibis, kiwi, lynx and mole come first, ahead of
        // newt.
        assertEquals(Arrays.asList("ibis", "kiwi", "lynx", "mole"), keywords(a).subList(0, 4));
        assertEquals(6, prefs.getInt("WORD_BOOK_SORT_TYPE", 2));
    }

    /** Row actions: note, edit, copy, card and play, add to the default book, delete. */
    @Test
    public void rowActionsWriteTheDatabase() throws Exception {
        BookManager bm = BookManager.getInstance(app());
        String gre = bm.addBookType1("GRE").getTableName();
        addWords("GRE", "apple", "苹果", "bird", "鸟", "cat", "猫");
        // Selecting GRE makes the word book open on it instead of the default book.
        bm.setSelectedBook("GRE");
        Activity a = openWordBook();
        assertEquals(Arrays.asList("apple", "bird", "cat"), keywords(a));

        // Long-pressing bird and choosing row 0 writes a note; row 2 on apple copies its keyword.
        row(a, 1, R.id.wordbook_item_content).performLongClick();
        chooseInDialog(0);
        typeAndConfirm("会飞");
        row(a, 0, R.id.wordbook_item_content).performLongClick();
        chooseInDialog(2);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("apple", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // bird's note icon edits bird's note, whatever row was long-pressed last.
        idleFor(100);
        // bird's note icon appears once bird has a note; typing replaces the old text.
        row(a, 1, R.id.img_note).performClick();
        typeAndConfirm("鸟会飞");
        idleFor(100);
        assertEquals("鸟会飞", stored(gre).get(1).getNote());
        assertEquals(Arrays.asList("apple", "bird", "cat"), keywords(a));

        row(a, 2, R.id.wordbook_item_content).performLongClick();
        chooseInDialog(1);
        typeAndConfirm("cat", "小猫");
        assertEquals("小猫", stored(gre).get(2).getExplanation());

        // A tap on a row opens its card dialog; play speaks through the home screen's shared
        // TextToSpeech.
        row(a, 0, R.id.wordbook_item_content).performClick();
        idle();
        View card = latestDialog().getWindow().getDecorView();
        assertEquals(Arrays.asList("apple"), texts(card, R.id.card_keyword));
        card.findViewById(R.id.card_play_one).performClick();
        assertEquals("apple", lastSpoken());
        latestDialog().dismiss();

        // The slide-add button copies apple into the default book, table NewBook.
        row(a, 0, R.id.slideAdd).performClick();
        assertEquals("apple", stored("NewBook").get(0).getKeyword());

        // Two deletes in quick succession: the first row's removal does not shift the second's.
        row(a, 0, R.id.slide_right_btn).performClick();
        row(a, 2, R.id.slide_right_btn).performClick();
        // Both deletes are issued before any time passes; after 500 ms only bird, the middle row,
        // is left on screen and in GRE.
        idleFor(500);
        assertEquals(Arrays.asList("bird"), keywords(a));
        assertEquals(1, stored(gre).size());
        assertEquals("bird", stored(gre).get(0).getKeyword());
    }

    private static View row(Activity a, int index, int id) {
        // Children are numbered from the first visible row, so the adapter index is shifted by
        // getFirstVisiblePosition.
        return wordList(a).getChildAt(index - wordList(a).getFirstVisiblePosition()).findViewById(id);
    }

    /** Sorting: equal keys compare as equal, so long lists sort without breaking the contract. */
    @Test
    public void sortComparatorsGiveATotalOrder() {
        List<WordEntry> entries = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            NewWord w = new NewWord();
            // 7919 shares no factor with 300, so i * 7919 % 300 runs through 0..299 once and every
            // keyword is distinct; i = 1 gives "w119", i = 3 gives "词57".
            w.setKeyword((i % 3 == 0 ? "词" : "w") + (i * 7919 % 300));
            // Add times cycle 0, 1000, 2000 ms, so many entries tie on time.
            w.setAddTime(1000L * (i % 3));
            entries.add(new WordEntry(i % 3 == 0 ? "#" : "w", w));
        }
        // A fixed seed keeps the shuffled order the same on every run.
        Collections.shuffle(entries, new Random(7));
        Collections.sort(entries, new AddTimeNewestFirstComparator());
        assertEquals(2000L, entries.get(0).getWord().getAddTime());
        Collections.sort(entries, new AddTimeOldestFirstComparator());
        assertEquals(0L, entries.get(0).getWord().getAddTime());

        Collections.sort(entries, new GroupKeywordComparator());
        List<String> sorted = new ArrayList<>();
        for (WordEntry e : entries) sorted.add(e.getWord().getKeyword());
        List<String> expected = new ArrayList<>(sorted);
        // Expected order: keywords not starting with 词 first, each part by plain string
        // comparison.
        Collections.sort(expected, (x, y) -> x.startsWith("词") == y.startsWith("词") ? x.compareTo(y) : x.startsWith("词") ? 1 : -1);
        assertEquals(expected, sorted);
        Collections.sort(entries, new GroupKeywordDescComparator());
        // With distinct keywords, the descending comparator must give exactly the reverse.
        Collections.reverse(expected);
        sorted.clear();
        for (WordEntry e : entries) sorted.add(e.getWord().getKeyword());
        assertEquals(expected, sorted);
    }
}
