/*
 * Checks dictionary behaviour: the once-a-day fetch of the daily sentence, search suggestions and
 * history, StarDict and MDX lookups, form-encoded POSTs, and parsing of the word server's entries.
 * setUp starts the app with storage permissions through DictTestSupport.startApp, which returns
 * the stub HTTP server; tearDown stops it again. Network tests either use the stub's own answers
 * or register an extra handler on that server.
 */
package zoz.reciteword.dict;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import stub.StubServer;
import zoz.reciteword.R;
import zoz.reciteword.data.DictWord;
import zoz.reciteword.data.HistoryWord;
import zoz.reciteword.frame.dict.DictActivity;
import zoz.reciteword.frame.dict.DictSearchActivity;
import zoz.reciteword.frame.dict.StarDictSearcher;
import zoz.reciteword.mdict.MdxDictionary;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.network.BingRequest;
import zoz.reciteword.network.HttpExecutor;
import zoz.reciteword.network.HttpRequest;
import zoz.reciteword.network.JsonParser;
import zoz.reciteword.network.pojo.BingWord2;
import zoz.reciteword.util.StorageHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under J14 and J15. */
@RunWith(RobolectricTestRunner.class)
public class DictRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned after the daily-sentence test stops it and starts a new one, so tearDown always
     * stops the server that is currently running.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = DictTestSupport.startApp(app, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Opens a fresh DictActivity, lets its posted work run, and returns how many sentences the
     * database holds. Comparing counts between launches shows whether a launch stored one more.
     */
    private int startDictAndCountSentences() {
        Robolectric.buildActivity(DictActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return WordDatabase.getInstance(app).getRecentSentences().size();
    }

    @Test
    public void dailySentenceIsFetchedOncePerLocalDay() throws Exception {
        // The fetch runs inside execute(), its result is stored on the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The test reads the last check date of the daily sentence from this preferences file.
        SharedPreferences prefs = app.getSharedPreferences("USER_DATA", 0);

        // Server unreachable: nothing stored, no check date, the bundled sentence shows.
        server.stop(0);
        // With the server stopped the fetch fails, so no sentence and no date are written, and the
        // screen falls back to the sentence shipped with the app.
        DictActivity dict = Robolectric.buildActivity(DictActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, WordDatabase.getInstance(app).getRecentSentences().size());
        assertFalse(prefs.contains("DAILY_SENTENCE_CHECKDATE"));
        assertEquals("The secret of getting ahead is getting started.",
                ((TextView) dict.findViewById(R.id.dict_daily_front).findViewById(R.id.dict_daily_sentence)).getText().toString());

        // A new server on an ephemeral port (0) is set as proxy and kept in the field so that
        // tearDown stops this one.
        server = StubServer.start(0);
        StubServer.useAsProxy(server);
        // The first launch that reaches the server stores one sentence and today's date; the
        // second launch on the same day finds that date and stores nothing, so the count stays 1.
        assertEquals(1, startDictAndCountSentences());
        // Today is formatted in the JVM's default time zone with the same yyyy-MM-dd pattern the
        // check date is compared against.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), prefs.getString("DAILY_SENTENCE_CHECKDATE", ""));
        assertEquals(1, startDictAndCountSentences());

        // A check date of another day fetches again.
        prefs.edit().putString("DAILY_SENTENCE_CHECKDATE", "2013-10-28").commit();
        // Any stored date other than today's triggers a new fetch, so a third launch raises the
        // count to 2.
        assertEquals(2, startDictAndCountSentences());
    }

    @Test
    public void suggestionsComeFromTheDictionaryAndHistoryFromPastLookups() {
        Activity search = Robolectric.buildActivity(DictSearchActivity.class).setup().get();
        EditText box = search.findViewById(R.id.dict_search_box);
        View suggestLayout = search.findViewById(R.id.dict_suggest_list_layout);
        ListView list = search.findViewById(R.id.dict_suggest_list);
        assertEquals(View.GONE, suggestLayout.getVisibility());

        // Typing alone updates the list: it must hold exactly five entries, each a prefix match of
        // the typed text.
        box.setText("appl");
        assertEquals(View.VISIBLE, suggestLayout.getVisibility());
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertTrue(((DictWord) list.getAdapter().getItem(i)).getKeyword().startsWith("appl"));
        }
        String picked = ((DictWord) list.getAdapter().getItem(0)).getKeyword();
        // Clicking the first suggestion looks that word up, which shows it as the keyword and
        // records it in the history checked at the end.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(picked, ((TextView) search.findViewById(R.id.dict_keyword)).getText().toString());

        // A word the dictionary lacks shows only the keyword and is not kept in the history.
        box.setText("zzzq");
        // IME_ACTION_SEARCH submits the box the way the keyboard's search key does, and the
        // suggestions are hidden afterwards.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, suggestLayout.getVisibility());
        LinearLayout blocks = search.findViewById(R.id.dict_layout);
        // The block at index 1 holds the built-in entry; for a miss it shows the keyword, a
        // newline and the not-found string.
        assertEquals("zzzq\n" + app.getString(R.string.internal_keywords_null),
                ((TextView) blocks.getChildAt(1).findViewById(R.id.dict_explain)).getText().toString());

        // An empty box lists the past lookups.
        search.findViewById(R.id.dict_search_clear).performClick();
        assertEquals(View.VISIBLE, suggestLayout.getVisibility());
        // Only the picked word is listed: the miss was not recorded, so the history holds exactly
        // one entry.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0) instanceof HistoryWord);
        assertEquals(picked, ((DictWord) list.getAdapter().getItem(0)).getKeyword());
    }

    @Test
    public void starDictFindsAWordAndReportsAMiss() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("world", "世界\n地球");
        entries.put("zebra", "斑马");
        // Writes a StarDict named rules with both entries into the folder the searcher loads from,
        // before load() is called.
        DictTestSupport.writeStarDict(new File(StorageHelper.starDictDir), "rules", entries);
        StarDictSearcher searcher = new StarDictSearcher(app);
        searcher.load();
        // The result is a pair of a hit flag as text and the body, which names the dictionary in
        // bold and joins the lines of a multi-line entry with <br>.
        String[] hit = searcher.search("world", 1);
        assertEquals("1", hit[0]);
        assertTrue(hit[1].contains("<b>rules</b><br>世界<br>地球"));
        String[] miss = searcher.search("nothing", 1);
        // A miss returns "0" together with the app's no-explanation string, not an empty body.
        assertEquals("0", miss[0]);
        assertEquals(app.getString(R.string.no_exlain_found), miss[1]);
    }

    @Test
    public void mdxLookupReadsEncryptedKeyInfoAndRawOrZlibBlocks() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("apple", "<i>n.</i> 苹果");
        entries.put("banana", "香蕉");
        entries.put("cherry", "樱桃");
        entries.put("date", "枣");
        entries.put("elder", "接骨木");
        File file = new File(app.getCacheDir(), "rules.mdx");
        DictTestSupport.writeMdx(file, entries);
        MdxDictionary mdx = new MdxDictionary(file.getPath());
        for (Map.Entry<String, String> e : entries.entrySet()) {
            // Every entry comes back as its stored text with CRLF appended.
            assertEquals(e.getValue() + "\r\n", mdx.lookup(e.getKey()));
        }
        // Lookup ignores case: "Cherry" finds the entry stored as cherry.
        assertEquals("樱桃\r\n", mdx.lookup("Cherry"));
        // A key absent from the file gives null, not an empty string.
        assertNull(mdx.lookup("fig"));
    }

    /** A POST's parameters reach a server that reads the body as the type it is declared. */
    @Test
    public void postSendsItsParametersAsAForm() {
        // The handler echoes the decoded value only when the request declares a form body and
        // answers 415 with an empty body otherwise, so the assertion fails unless HttpExecutor
        // sends a form.
        server.createContext("/form", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean form = "application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"));
            // Everything after the first '=' is decoded; with the single parameter, word=good+day
            // and word=good%20day both decode to "good day".
            byte[] reply = (form ? URLDecoder.decode(body.substring(body.indexOf('=') + 1), "UTF-8") : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(form ? 200 : 415, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        Map<String, String> params = new LinkedHashMap<>();
        params.put("word", "good day");
        // The URL is built from the port the stub actually bound, since it was started on an
        // ephemeral port.
        assertEquals("good day", new HttpExecutor().execute(new HttpRequest(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/form", HttpRequest.POST, params)));
    }

    @Test
    public void onlineEntryIsParsedFromTheWordServer() {
        // BingRequest.fetch asks the word server, which the stub answers here.
        BingWord2 word = JsonParser.parseBingWord(BingRequest.fetch("hello"));
        assertEquals("hello", word.getWord());
        // Both phonetics come back joined in one string, each after its [Br] or [Am] tag.
        assertEquals("[Br] həˈləʊ [Am] həˈloʊ", word.getPs());
        assertEquals("http://www.cn.bing.com/dict/audio/hello-br.mp3", word.getPronunciation().getBrEmp3());
        // Definitions, a gap, then only the first two of the three examples.
        assertEquals("int. 你好；喂\nn. 招呼；问候\n\n\nHello, how are you today?\n你好，今天怎么样？\n"
                + "She said hello to everyone in the room.\n她向屋里的每个人打了招呼。", word.getExplanationAndSample());
        // An unknown word yields null rather than an empty entry.
        assertNull(JsonParser.parseBingWord(BingRequest.fetch("nosuchword")));
        // A daily sentence without all five keys is no sentence.
        assertNull(JsonParser.parseDailySentence("{\"content\":\"a\",\"note\":\"b\",\"translation\":\"c\",\"dateline\":\"d\"}"));
    }
}
