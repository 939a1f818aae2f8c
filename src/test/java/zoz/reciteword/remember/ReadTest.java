/*
 * Walks the reading path across three activities against a local stub HTTP server used as the
 * proxy for the app's requests. Each hop taps a row, takes the intent the activity started, and
 * builds the next activity from it: sources, then a feed's articles, then one article in a
 * WebView. Background loads are awaited by polling while the main looper runs. Finally the page's
 * JavaScript bridge is called from another thread, and the dialog it raises adds the word to the
 * current book.
 */
package zoz.reciteword.remember;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import stub.StubServer;
import zoz.reciteword.R;
import zoz.reciteword.frame.remember.ReadArticlListActivity;
import zoz.reciteword.frame.remember.ReadArticleActivity;
import zoz.reciteword.frame.remember.ReadSourceActivity;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.WordDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zoz.reciteword.remember.StudyFixture.idle;

/** J7: Remember → Read: a feed's articles, an article with dictionary words marked, add a word. */
@RunWith(RobolectricTestRunner.class)
public class ReadTest {
    /**
     * A new stub per test, stopped and unhooked in stopStub.
     */
    private HttpServer server;

    @Before
    public void startStub() throws Exception {
        // Port 0 lets the system pick a free port.
        server = StubServer.start(0);
        StubServer.useAsProxy(server);
    }

    @After
    public void stopStub() {
        // Clearing the proxy properties keeps later tests in the same JVM from sending requests to
        // a stopped server.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Tries for at most 200 × 50 ms; idle(0) runs main-looper tasks already due without moving the
     * clock, and the final assert fails if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Intent tap(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getChildAt(position), position, position);
        // Removes and returns the intent of the next started activity, or null if the tap started
        // none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void readsAFeedAndAnArticleAndAddsAMarkedWord() throws Exception {
        // No keywords, so the studied book is empty; reading does not depend on it.
        Context ctx = StudyFixture.study();
        Activity sources = Robolectric.buildActivity(ReadSourceActivity.class, new Intent(ctx, ReadSourceActivity.class)).setup().get();
        Intent feed = tap(sources, R.id.read_source_list, 0);

        Activity articles = Robolectric.buildActivity(ReadArticlListActivity.class, feed).setup().get();
        ListView list = articles.findViewById(R.id.read_article_listview);
        // The loading layout disappears once the feed has been fetched and parsed off the main
        // thread.
        await(() -> articles.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        // The feed's third article is from before August 2014 and is left out.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Young fossil hunters", ((TextView) list.getChildAt(0).findViewById(R.id.article_title)).getText().toString());
        Intent open = tap(articles, R.id.read_article_listview, 0);
        // The article's address travels to the reader as the "link" extra.
        assertEquals("http://www.i21st.cn/story/fossil-hunters.html", open.getStringExtra("link"));

        Activity reader = Robolectric.buildActivity(ReadArticleActivity.class, open).setup().get();
        ShadowWebView web = shadowOf((WebView) reader.findViewById(R.id.read_article_webview));
        // The reader loads the cut article with loadDataWithBaseURL only after its fetch finishes.
        await(() -> web.getLastLoadDataWithBaseURL() != null);
        String html = web.getLastLoadDataWithBaseURL().data;
        assertEquals("http://www.i21st.cn/", web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(html.contains("<h2>Young fossil hunters</h2>"));
        assertTrue(html.contains("一群学生在学校附近的海滩上发现了一块化石。"));
        // Page footer text is cut away before display.
        assertFalse(html.contains("Copyright"));
        // Dictionary words are wrapped so that tapping one passes its text to the bridge's
        // addWord.
        assertTrue(html.contains("window.JSInterface.addWord(this.innerText);\"><b>toil</b></span>"));
        assertTrue(html.contains("推荐生词表"));

        // Tapping a marked word: the page calls the bridge on the WebView's own thread, and the
        // word is offered for a book.
        Object bridge = web.getJavascriptInterface("JSInterface");
        // getMethod finds addWord only if it is public.
        Method addWord = bridge.getClass().getMethod("addWord", String.class);
        addWord.setAccessible(true);
        Thread bridgeThread = new Thread(() -> {
            try {
                addWord.invoke(bridge, "fossil");
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        bridgeThread.start();
        // join makes sure the bridge call has returned before the main looper runs what it posted.
        bridgeThread.join();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The explanation field is filled from the dictionary before the user confirms.
        assertEquals("化石", ((EditText) dialog.findViewById(R.id.add_explain_view)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The word goes into the table of BookManager's current book.
        String myBook = BookManager.getInstance(ctx).getCurrentBook().getTableName();
        assertTrue(WordDatabase.getInstance(ctx).containsKeyword(myBook, "fossil"));
    }
}
