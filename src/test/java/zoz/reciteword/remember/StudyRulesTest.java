/*
 * Tests two rules with no screen. WordInfo is driven key by key, and the foreground colour span on
 * each character shows whether a letter is wrong or still pending. Three RSS feeds from
 * AppConstants.rssUrls are read from the stub server through SAX, and the first item of each is
 * cut, looked up in the dictionary and marked by ArticleParser; each row of sites holds the
 * expectations for the feed at the same index.
 */
package zoz.reciteword.remember;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import stub.StubServer;
import zoz.reciteword.common.AppConstants;
import zoz.reciteword.data.DictWord;
import zoz.reciteword.data.WordInfo;
import zoz.reciteword.frame.remember.ArticleParser;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.network.UrlFetcher;
import zoz.reciteword.network.pojo.RSSItem;
import zoz.reciteword.network.rss.RSSContentHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under J6 and J7: the letter check, RSS parsing, and article cutting with word marking. */
@RunWith(RobolectricTestRunner.class)
public class StudyRulesTest {
    /**
     * Span colours expected on wrong and pending letters; a letter with no span reads as 0 through
     * colourAt.
     */
    private static final int WRONG = 0xFFFF3300;
    private static final int PENDING = -14181652;

    private static int colourAt(Spanned text, int i) {
        // Spans covering character i only; when several apply, just the first is read.
        ForegroundColorSpan[] spans = text.getSpans(i, i + 1, ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }

    @Test
    public void wordInfoChecksEachLetter() {
        // Cross mode: the blanks are filled left to right; a wrong letter stays red and is the
        // only blank left, so the next key replaces it.
        WordInfo cross = new WordInfo("elephant");
        String blanked = cross.editable.toString();
        // The last blank is the one that will take the deliberately wrong letter.
        int last = blanked.lastIndexOf('_');
        assertEquals(PENDING, colourAt(cross.editable, last));
        // Types the correct letter into every blank except the last, which gets 'z'.
        for (int i = 0; i < blanked.length(); i++) {
            if (blanked.charAt(i) == '_') {
                cross.typeIn(i == last ? 'z' : "elephant".charAt(i));
            }
        }
        assertFalse(cross.isCrossCorrect());
        assertEquals('z', cross.editable.charAt(last));
        assertEquals(WRONG, colourAt(cross.editable, last));
        // The single blank left is the wrong one, so the correct letter replaces 'z' in place.
        cross.typeIn("elephant".charAt(last));
        assertTrue(cross.isCrossCorrect());
        assertEquals("elephant", cross.editable.toString());

        // Fill mode: only a full-length input is judged; the next key replaces the first wrong one.
        WordInfo fill = new WordInfo("cat");
        fill.typeIn('c');
        fill.typeIn('o');
        // After "co" the input is still short, so position 1 is only pending.
        assertEquals(PENDING, colourAt(fill.editableInput, 1));
        fill.typeIn('t');
        // Typing "cot" reaches full length, so position 1 turns wrong while the correct 'c' keeps
        // no colour.
        assertEquals(WRONG, colourAt(fill.editableInput, 1));
        assertEquals(0, colourAt(fill.editableInput, 0));
        // 'a' replaces the first wrong letter, giving "cat".
        fill.typeIn('a');
        assertTrue(fill.isFillAllCorrect());
        // delete removes the last letter, leaving "ca".
        fill.delete();
        assertEquals("ca", fill.editableInput.toString());
    }

    @Test
    public void parsesTheFeedsAndCutsAndMarksTheirArticles() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Dictionary lookups below need the bundled databases in place.
        WordDatabase.getInstance(ctx).initDatabases();
        HttpServer server = StubServer.start(0);
        StubServer.useAsProxy(server);
        // Columns: the first item's title, its dictionary words sorted as a set's toString, a
        // fragment the cut article must keep, and the item count.
        String[][] sites = {
                // first article, its dictionary words, a paragraph start that must stay, items
                {"Young fossil hunters", "[entrusted, evident, fossil, toil]", "<span class='story_cn'>一群学生", "3"},
                {"Talking about the weather", "[anecdote, cooling, mentions, probability, volatile]", "<p>When the weather", "2"},
                {"Why markets turn volatile", "[evident, struggled, volatile]", "<p>当投资者", "2"},
        };
        try {
            for (int s = 0; s < sites.length; s++) {
                RSSContentHandler handler = new RSSContentHandler();
                org.xml.sax.XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                reader.setContentHandler(handler);
                // The feed is fetched through the stub proxy and parsed as it streams.
                reader.parse(new InputSource(new URL(AppConstants.rssUrls[s]).openStream()));
                List<RSSItem> items = handler.getFeed().getAllItems();
                assertEquals(Integer.parseInt(sites[s][3]), items.size());
                RSSItem item = items.get(0);
                assertEquals(sites[s][0], item.getTitle());
                // The date keeps its feed form, such as day name, two-digit day, month and year.
                assertTrue(item.getPubDate().matches("\\w{3}, \\d\\d \\w{3} 20\\d\\d .*"));

                // The parser is chosen from the article's address.
                ArticleParser parser = ArticleParser.parserForUrl(item.getLink());
                String article = parser.extractArticle(UrlFetcher.fetchUrl(item.getLink()));
                assertTrue(article, article.contains(sites[s][2]));
                assertFalse(article.contains("Home") || article.contains("Copyright") || article.contains("<title>"));
                List<DictWord> words = parser.lookupDictWords(ctx, article);
                // A TreeSet sorts and removes duplicates, so the found words compare with the
                // expected string in any order, for example "[entrusted, evident, fossil, toil]".
                TreeSet<String> found = new TreeSet<>();
                for (DictWord w : words) {
                    found.add(w.getKeyword());
                }
                assertEquals(sites[s][1], found.toString());

                String marked = parser.decorateWithWordTable(article, words);
                for (DictWord w : words) {
                    assertTrue(marked.contains("addWord(this.innerText);\"><b>" + w.getKeyword() + "</b></span>"));
                    assertTrue(marked.contains(w.getExplanation()));
                }
                // Only whole words of the text are marked: not the start of "evidently", not a link.
                if (s == 0) {
                    assertTrue(marked.contains("<a class='ft-blue' style='color:#2289bb;' href='http://www.i21st.cn/vocab/fossil'>"));
                } else if (s == 2) {
                    // "evidently" must stay unmarked even though "evident" is a dictionary word of
                    // this article.
                    assertTrue(marked.contains("traders evidently missed"));
                }
            }
        } finally {
            // Runs even when an assertion fails, so no proxy setting leaks into other tests.
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
