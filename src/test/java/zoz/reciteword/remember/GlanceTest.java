/*
 * Robolectric tests of the glance screen over a studied book of 45 words w01..w45, where unit 1
 * splits into lists of 20, 20 and 5. One GlanceActivity is built lazily by openGroups and reused
 * for the whole test, so fragment swaps and the back stack carry across helper calls. Each UI step
 * is followed by idle(), which advances the main looper so posted work has run before anything is
 * asserted. Tests reach a word list through openGroups and openList, act on its rows or on toolbar
 * items through menu and choose, then check the word table through WordUtil and the prefs.
 */
package zoz.reciteword.remember;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.frame.remember.GlanceActivity;
import zoz.reciteword.frame.remember.GroupListFragment;
import zoz.reciteword.frame.remember.WordListFragment;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zoz.reciteword.remember.RememberFixture.BOOK;

/**
 * J3: Remember → Glance. 45 words with 20 per list make unit 1 of lists 20, 20 and 5.
 */
@RunWith(RobolectricTestRunner.class)
public class GlanceTest {
    /**
     * Application context from the fixture, shared with WordUtil and WordDatabase queries.
     */
    private Context ctx;
    /**
     * Null at the start of each test because JUnit makes a new instance per test; openGroups
     * builds it once.
     */
    private GlanceActivity activity;

    @Before
    public void setUp() {
        ctx = RememberFixture.freshApp();
        // Seeds 45 words with familiar 0 and makes BOOK the studied book before any activity is
        // built.
        RememberFixture.studyBook(ctx, 45);
    }

    private static void idle() {
        // Advances the main looper clock by 100 ms, running tasks that are already queued and
        // delayed ones that fall due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private ExpandableListView openGroups() {
        // Builds only once, so reopening the groups after navigating back keeps the same activity
        // and its fragment state instead of starting over.
        if (activity == null) {
            activity = Robolectric.buildActivity(GlanceActivity.class).setup().get();
        }
        idle();
        ExpandableListView groups = activity.findViewById(R.id.listlist);
        // With unit 1 expanded, child 0 is the unit's row and children 1..3 are its lists, which
        // is why getChildAt(n) means list n elsewhere.
        groups.expandGroup(0);
        idle();
        return groups;
    }

    /** Taps list n (1-based) of unit 1 and returns the word list. */
    private ListView openList(int n) {
        ExpandableListView groups = openGroups();
        // Flat position n of the expanded view is list n of unit 1; for example, n = 3 opens the
        // list holding w41..w45.
        groups.performItemClick(groups.getChildAt(n), n, 0);
        idle();
        // The tap swaps in the word list fragment, whose list is looked up fresh because it did
        // not exist before the click.
        return activity.findViewById(R.id.view2_swipe_listview);
    }

    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Home is not an item in the toolbar's menu, so a RoboMenuItem carries its id; other ids
        // pass the menu's own item to the activity.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                id == android.R.id.home ? new RoboMenuItem(id) : toolbar.getMenu().findItem(id));
        idle();
    }

    private static void choose(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int familiar(int index) {
        // Statuses come back in table order, so index i is word w(i+1): familiar(41) reads w42.
        return WordUtil.getAllSelectedStatus(ctx, BOOK).get(index);
    }

    @Test
    public void groupsCountFamiliarWordsAndAListIsBrowsedAndMarked() {
        // Marks w41 familiar before the screen opens, so the counts start at 1/45 for the unit and
        // 1/5 for list 3.
        WordUtil.updateWordChoose(ctx, BOOK, marked("w41"));
        ExpandableListView groups = openGroups();
        View unit = groups.getChildAt(0);
        assertEquals("unit 1 1/45词汇 共3组", text(unit, R.id.unit) + " " + text(unit, R.id.unit_info1)
                + " " + text(unit, R.id.unit_info2));
        assertEquals("list 3 1/5词汇", text(groups.getChildAt(3), R.id.list) + " "
                + text(groups.getChildAt(3), R.id.list_info1));

        ListView words = openList(3);
        // Opening a list replaces the group fragment and pushes one back stack entry, which Home
        // later pops.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.simple_fragment) instanceof WordListFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(5, words.getAdapter().getCount());
        // List 3 starts at the 41st word because the first two lists hold 20 each.
        assertEquals("w41", text(words.getChildAt(0), R.id.list_text_en));

        // In the default hide mode, a tap on the row front marks the word familiar; row 1 is w42,
        // index 41.
        words.getChildAt(1).findViewById(R.id.swipe_item_front).performClick();
        assertEquals(1, familiar(41));
        // The right slide button on row 2 copies w43 into the NewBook table.
        words.getChildAt(2).findViewById(R.id.slide_right_btn).performClick();
        assertTrue(WordDatabase.getInstance(ctx).containsKeyword("NewBook", "w43"));

        menu(android.R.id.home);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.simple_fragment) instanceof GroupListFragment);
        // Re-expands the unit because the group list is rebuilt after Home; it now counts w41 and
        // w42.
        groups = openGroups();
        assertEquals("2/45词汇", text(groups.getChildAt(0), R.id.unit_info1));
        // the last browsed list carries the marker
        assertEquals(View.VISIBLE, groups.getChildAt(3).findViewById(R.id.img_child).getVisibility());
        // List 1 was never browsed, so its marker stays invisible rather than gone.
        assertEquals(View.INVISIBLE, groups.getChildAt(1).findViewById(R.id.img_child).getVisibility());

        // Discard, once confirmed, drops the two familiar words: 45 − 2 = 43 left, none of them
        // familiar.
        menu(R.id.action_discard);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(43, WordUtil.queryAllCount(ctx, BOOK));
        assertEquals("0/43词汇", text(openGroups().getChildAt(0), R.id.unit_info1));
    }

    /**
     * Only keyword and familiar are set; updateWordChoose is given this partial word to flag w41.
     */
    private NewWord marked(String keyword) {
        NewWord w = new NewWord();
        w.setKeyword(keyword);
        w.setFamiliar(1);
        return w;
    }

    @Test
    public void hideModesAndFilterDecideWhatARowTapDoes() {
        // List 1 holds w01..w20.
        ListView words = openList(1);
        menu(R.id.gl_action_memory_mode);
        // The memory mode dialog offers three hide modes, indexed 0 to 2 by choose.
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        choose(1);
        // The choice is stored as HIDE_MODE in USER_DATA.
        assertEquals(1, RememberFixture.prefs(ctx).getInt("HIDE_MODE", 0));
        View row = words.getChildAt(0);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.list_text_cn).getVisibility());
        // In hide mode 1 the tap only reveals the hidden explanation; the word stays unfamiliar,
        // as asserted two lines below.
        row.findViewById(R.id.swipe_item_front).performClick();
        idle();
        // Row 0 is fetched again after idling, as the tap may rebind the row.
        assertEquals(View.VISIBLE, words.getChildAt(0).findViewById(R.id.list_text_cn).getVisibility());
        assertEquals(0, familiar(0));

        menu(R.id.gl_action_memory_mode);
        // Mode 2 hides the English word and shows the explanation instead.
        choose(2);
        row = words.getChildAt(1);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.list_text_en).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_text_cn).getVisibility());

        menu(R.id.gl_action_memory_mode);
        choose(0);
        menu(R.id.gl_action_filter_mode);
        // With hide mode 0 and filter mode 2, a tap marks w01 familiar and the filter removes it
        // from the list, leaving 19 rows that begin at w02.
        choose(2);
        words.getChildAt(0).findViewById(R.id.swipe_item_front).performClick();
        idle();
        assertEquals(1, familiar(0));
        assertEquals(19, words.getAdapter().getCount());
        assertEquals("w02", text(words.getChildAt(0), R.id.list_text_en));
    }

    @Test
    public void playPanelLongPressMenuNoteAndMarkAll() throws Exception {
        // Sets ReciteWord.tts, whose shadow records what is spoken and whether it was stopped.
        RememberFixture.homeWithEnglishVoice();
        ListView words = openList(1);
        words.getChildAt(0).findViewById(R.id.slide_right_btn).performClick(); // w01 into 我的生词本
        View panel = activity.findViewById(R.id.play_control_layout);
        // The play panel stays hidden until playback is started from a row.
        assertEquals(View.GONE, panel.getVisibility());

        longPressMenu(words, 2, 0); // play from here: the panel opens and w03 plays
        assertEquals(View.VISIBLE, panel.getVisibility());
        // 1400 ms passes before the first spoken word is checked, so playback of w03 has begun by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals("w03", shadowOf(ReciteWord.tts).getLastSpokenText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000)); // the engine reports w03 done
        assertEquals("w04", shadowOf(ReciteWord.tts).getLastSpokenText());
        // row() maps position 3 to a visible child, as playback may have scrolled the list.
        assertEquals(0xffffffff, ((ColorDrawable) row(words, 3).findViewById(R.id.swipe_item_front)
                .getBackground()).getColor());
        // Tapping the panel's play control while playing stops the speech engine.
        activity.findViewById(R.id.play_control_play).performClick();
        assertTrue(shadowOf(ReciteWord.tts).isStopped());
        activity.invalidateOptionsMenu(); // as opening the overflow menu does
        idle();
        menu(R.id.gl_action_play_mode); // the panel was opened, so this closes it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms the closing panel's height has reached 0, and the browse speech pref is
        // written as false.
        assertEquals(0, panel.getLayoutParams().height);
        assertEquals(false, RememberFixture.prefs(ctx).getBoolean("IS_BROWSE_TTS_MODE", true));

        // Row 3 is w04, index 3; item 1 of the long-press menu toggles familiar.
        longPressMenu(words, 3, 1); // toggle familiar
        assertEquals(1, familiar(3));
        longPressMenu(words, 3, 2); // note
        Dialog note = ShadowDialog.getLatestDialog();
        ((TextView) note.findViewById(R.id.edit_word_content)).setText("记");
        ((AlertDialog) note).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The note is saved on w04, the fourth word in table order.
        assertEquals("记", RememberFixture.words(ctx, BOOK).get(3).getNote());

        menu(R.id.gl_action_mark_all);
        // The blocking dialog stays up until the background write is done.
        Dialog busy = ShadowDialog.getLatestDialog();
        // Polls for at most 100 × 50 ms; the sleep gives the background write time and idle lets
        // the main thread dismiss the dialog.
        for (int i = 0; i < 100 && busy.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Mark all covers only the open list: w01..w20 become familiar while w21, first of list 2,
        // stays 0.
        assertEquals(ones(20), WordUtil.getAllSelectedStatus(ctx, BOOK).subList(0, 20));
        assertEquals(0, familiar(20));
    }

    private void longPressMenu(ListView words, int row, int item) {
        // A long press on the row front opens the row's menu dialog.
        row(words, row).findViewById(R.id.swipe_item_front).performLongClick();
        // The cast to the framework AlertDialog gives access to its shadow's clickOnItem.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    private static View row(ListView words, int position) {
        // getChildAt indexes visible children only, so the first visible position is subtracted;
        // position 3 with first visible 1 is child 2.
        return words.getChildAt(position - words.getFirstVisiblePosition());
    }

    private static List<Integer> ones(int n) {
        // An immutable list of n ones, compared with the statuses of list 1.
        return java.util.Collections.nCopies(n, 1);
    }
}
