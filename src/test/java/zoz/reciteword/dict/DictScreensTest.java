/*
 * Drives the dictionary screens end to end under Robolectric. The home screen opens the
 * daily-sentence cards, which are swiped, pulled down and used to add a word through the menu. A
 * lookup gathers built-in, online, MDict and StarDict results, plays a pronunciation, adds the
 * word to the current book and takes voice input. setUp starts the app with storage and audio
 * permissions through DictTestSupport, which returns the stub server that tearDown stops. waitFor
 * is used wherever a result arrives from background work.
 */
package zoz.reciteword.dict;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.StubServer;
import zoz.reciteword.R;
import zoz.reciteword.data.DictWord;
import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.frame.dict.DictActivity;
import zoz.reciteword.frame.dict.DictSearchActivity;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.network.pojo.DailySentence;
import zoz.reciteword.util.StorageHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zoz.reciteword.dict.DictTestSupport.waitFor;

/** J14 and J15 through the screens, with the stub server standing in for the network. */
@RunWith(RobolectricTestRunner.class)
public class DictScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = DictTestSupport.startApp(app, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Assumes the id names a TextView inside root; any other view makes the cast throw.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now and the meta state is 0. Going through
        // dispatchTouchEvent gives parents their chance to intercept, and the event is recycled
        // once handled.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private boolean inCurrentBook(String keyword) {
        // True when the table of the current book holds the keyword.
        return WordDatabase.getInstance(app).containsKeyword(BookManager.getInstance(app).getCurrentTableName(), keyword);
    }

    /**
     * Works on the most recent dialog, and a null text leaves the field as it is; the main looper
     * is idled after the positive button so that the dialog's posted work has run before the
     * caller asserts.
     */
    private static void confirmDialog(int editId, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(editId)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeDictionaryShowsTheDaysSentenceAsCardsAndAddsAWord() throws Exception {
        // A sentence dated before today is stored first, so the screen has a second card to show
        // behind today's.
        DailySentence earlier = new DailySentence();
        earlier.setOriginSentence("An earlier sentence.");
        earlier.setExplainSentence("早些时候的句子。");
        earlier.setNote("");
        earlier.setDate("2020-01-01");
        WordDatabase.getInstance(app).insertSentence(earlier);

        ReciteWord home = Robolectric.buildActivity(ReciteWord.class).setup().get();
        home.findViewById(R.id.home_dict).performClick();
        // The click only records the intent, and the test starts DictActivity from it itself.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(DictActivity.class.getName(), started.getComponent().getClassName());
        DictActivity dict = Robolectric.buildActivity(DictActivity.class, started).setup().get();

        // The server's sentence for today becomes the front card, the earlier one the back card.
        View front = dict.findViewById(R.id.dict_daily_front);
        View back = dict.findViewById(R.id.dict_daily_back);
        String today = LocalDate.now().toString();
        // The front title ends with today's date once the fetched sentence is shown.
        waitFor(() -> text(front, R.id.dict_daily_title).endsWith(today));
        String[] lines = StubServer.read("dict/daily_sentences.tsv").split("\n");
        String[] expected = lines[(int) (LocalDate.now().toEpochDay() % lines.length)].split("\t");
        assertEquals(expected[0], text(front, R.id.dict_daily_sentence));
        assertEquals(expected[1], text(front, R.id.dict_daily_sentence_trans));
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("An earlier sentence.", text(back, R.id.dict_daily_sentence));
        // Today's sentence is the most recent one in the database.
        assertEquals(today, WordDatabase.getInstance(app).getRecentSentences().get(0).getDate());

        // A swipe to the left turns both cards to their next sentence.
        View touchView = dict.findViewById(R.id.dict_daily_touch_view);
        float w = touchView.getWidth(), y = touchView.getHeight() / 2f;
        // A drag from 80% to 10% of the width, moving right to left, counts as a left swipe.
        touch(touchView, MotionEvent.ACTION_DOWN, w * 0.8f, y);
        touch(touchView, MotionEvent.ACTION_MOVE, w * 0.5f, y);
        touch(touchView, MotionEvent.ACTION_UP, w * 0.1f, y);
        waitFor(() -> text(front, R.id.dict_daily_sentence).equals("An earlier sentence."));
        // After the swipe the cards have swapped: the earlier sentence is in front and today's is
        // behind.
        assertEquals(expected[0], text(back, R.id.dict_daily_sentence));

        // Pulling the cards down opens the search screen.
        View refresh = dict.findViewById(R.id.refresh_root);
        // Moves 30 px and then 200 px below the point where the finger went down before releasing,
        // pulling the card area downward.
        touch(refresh, MotionEvent.ACTION_DOWN, w / 2, 100);
        touch(refresh, MotionEvent.ACTION_MOVE, w / 2, 130);
        touch(refresh, MotionEvent.ACTION_MOVE, w / 2, 300);
        touch(refresh, MotionEvent.ACTION_UP, w / 2, 300);
        assertEquals(DictSearchActivity.class.getName(), shadowOf(dict).getNextStartedActivity().getComponent().getClassName());

        // Menu "add": a new word with its explanation goes into the current book.
        ((Toolbar) dict.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_new_keyword_view)).setText("serendipity");
        // The keyword field was filled just above; the helper fills the explanation and presses
        // the positive button.
        confirmDialog(R.id.add_new_explain_view, "意外发现珍宝的运气");
        assertTrue(inCurrentBook("serendipity"));
    }

    @Test
    public void lookupShowsEntryOnlineStarDictAndMdictResultsAndAddsTheWord() throws Exception {
        // Both files hold only hello and are written before the search screen is built.
        DictTestSupport.writeStarDict(new File(StorageHelper.starDictDir), "testdict",
                Collections.singletonMap("hello", "StarDict: 你好\n问候语"));
        DictTestSupport.writeMdx(new File(StorageHelper.mdictDir, "test.mdx"),
                Collections.singletonMap("hello", "<b>hello</b> MDict 你好"));
        Activity search = Robolectric.buildActivity(DictSearchActivity.class).setup().get();
        EditText box = search.findViewById(R.id.dict_search_box);

        box.setText("hello");
        ListView suggestions = search.findViewById(R.id.dict_suggest_list);
        // Typing alone makes hello the first suggestion.
        assertEquals("hello", ((DictWord) suggestions.getAdapter().getItem(0)).getKeyword());
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("hello", text(search.getWindow().getDecorView(), R.id.dict_keyword));
        LinearLayout blocks = search.findViewById(R.id.dict_layout);
        // Block 1 is the built-in dictionary's entry.
        assertTrue(text(blocks.getChildAt(1), R.id.dict_explain).contains("你好；喂"));

        // Online: word, both phonetics, definitions and examples from the word server.
        View net = blocks.getChildAt(2);
        // Clicking the header of block 2 starts the online fetch, and its result arrives later,
        // hence waitFor.
        net.findViewById(R.id.dict_name).performClick();
        waitFor(() -> text(net, R.id.dict_word).equals("hello"));
        assertEquals("[Br] həˈləʊ", text(net, R.id.ps_br));
        assertEquals("[Am] həˈloʊ", text(net, R.id.ps_am));
        assertTrue(text(net, R.id.dict_explain).contains("int. 你好；喂"));
        assertTrue(text(net, R.id.dict_explain).contains("Hello, how are you today?"));

        // The American pronunciation is downloaded into the cache and handed to the player.
        List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
        // The provider records every data source handed to the player and reports a 300 ms
        // duration with no preparation delay; the list is synchronized because the callback may
        // run on another thread.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        net.findViewById(R.id.ps_am_sound).performClick();
        waitFor(() -> !played.isEmpty());
        // The cached file name is the word plus the accent with a .dat suffix, in the activity's
        // cache folder.
        File audio = new File(search.getCacheDir(), "hello-am.dat");
        assertEquals(DataSource.toDataSource(audio.getAbsolutePath()), played.get(0));
        // The bytes the stub serves for that address must equal the cached file, so the download
        // was stored unchanged.
        try (java.io.InputStream served = new java.net.URL("http://www.cn.bing.com/dict/audio/hello-am.mp3").openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(audio.toPath()));
        }

        // StarDict and MDict files in LocalDict/.
        View star = blocks.getChildAt(4);
        // Block 4 is StarDict and block 3 is MDict, and each shows its result only after its
        // header is clicked.
        star.findViewById(R.id.dict_name).performClick();
        assertTrue(text(star, R.id.dict_explain).contains("StarDict: 你好"));
        View mdict = blocks.getChildAt(3);
        mdict.findViewById(R.id.dict_name).performClick();
        // The bold tags of the MDX entry do not show, so the displayed text contains hello MDict
        // 你好.
        assertTrue(text(mdict, R.id.dict_explain).contains("hello MDict 你好"));

        // The online result goes into the current book.
        net.findViewById(R.id.dict_add_word).performClick();
        // null leaves the dialog's explanation field as it is before confirming.
        confirmDialog(R.id.add_explain_view, null);
        assertTrue(inCurrentBook("hello"));

        // Voice input puts the first recognised word into the box.
        search.findViewById(R.id.dict_search_mic).performClick();
        // The mic starts speech recognition for a result, which the test delivers itself.
        Intent voice = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("apple", "apples"));
        // Two candidates are returned, and only the first one lands in the box.
        shadowOf(search).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("apple", box.getText().toString());
    }
}
