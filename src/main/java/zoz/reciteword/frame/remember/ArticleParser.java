/*
 * Chooses a site-specific parser from a page URL; each subclass's extractArticle cuts the article
 * body out of a full page's HTML, and the shared methods work on HTML text. lookupDictWords takes
 * the text between tags, keeps each distinct word longer than three characters and asks the word
 * database for matching entries. decorateWithWordTable takes such a list, turns every whole-word
 * occurrence into a clickable bold span and appends a word table. buildHtmlPage wraps any article
 * fragment in a page with its title, an optional night style and a link back to the URL.
 */
package zoz.reciteword.frame.remember;

import android.content.Context;
import android.net.Uri;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zoz.reciteword.data.DictWord;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.util.StringUtils;
import zoz.reciteword.util.UserPrefs;

public abstract class ArticleParser {

    /**
     * Host checks come first, then URL prefix checks; a URL matching none of them yields null, so
     * callers must handle a missing parser.
     */
    public static ArticleParser parserForUrl(String url) {
        String host = Uri.parse(url).getHost();
        if (host.contains("chinadaily.com")) {
            return new ChinaDailyParser();
        } else if (host.contains("ftchinese.com")) {
            return new FtChineseParser();
        } else if (url.startsWith("http://www.i21st.cn/")) {
            return new I21stParser();
        } else if (url.startsWith("http://www.chinadaily.com.cn/")) {
            return new ChinaDailyParser();
        } else if (url.startsWith("http://www.bbc.co.uk/")) {
            return new BbcParser();
        }
        return null;
    }

    public List<DictWord> lookupDictWords(Context context, String html) {
        String plainText = extractText(html);
        // \w+ finds runs of letters, digits and underscores; with the length check below, "the" is
        // dropped while "word" is kept, and the set holds each spelling once, with its case as
        // found.
        Pattern p = Pattern.compile("\\w+");
        Set<String> wordSet = new HashSet<>();
        Matcher m = p.matcher(plainText);
        while (m.find()) {
            if (m.group().length() <= 3) {
                continue;
            }
            wordSet.add(m.group());
        }
        return WordDatabase.getInstance(context).findDictWords(wordSet);
    }

    public String decorateWithWordTable(String html, List<DictWord> words) {
        // decorate in article
        String styleFormat = "<span onclick=\"javascript: window.JSInterface.addWord(this.innerText);\"><b>%s</b></span>";
        for (DictWord word : words) {
            String wordString = word.getKeyword();
            // whole words of the text only, not parts of longer words or of tags and earlier marks
            html = html.replaceAll("\\b" + Pattern.quote(wordString) + "\\b(?![^<>]*>)", String.format(styleFormat, wordString));
        }

        StringBuilder builder = new StringBuilder(html);
        // append word table
        builder.append("<div><p><b>推荐生词表：</b></p>");
        for (DictWord word : words) {
            builder.append(String.format(styleFormat, word.getKeyword()))
                    .append("<br><span>")
                    .append(word.getExplanation())
                    .append("</span><br><br>");
        }
        return builder.toString();
    }

    public String buildHtmlPage(String url, String title, String article) {
        String header = String.format("<h2>%s</h2>", title);
        String footer = String.format("<div><a href='%s'>查看原文</a></div>", url);
        return "<html>" + getStyle() + header + "<body><div>"
                + article + "<br><br>" + footer + "<br><br><br></div></body></html>";
    }

    private String getStyle() {
        // Only night mode adds a style block; otherwise the page uses the viewer's default
        // styling.
        return UserPrefs.isNightMode() ? "   <style type=\"text/css\">\n" +
                "   body{color:#aaaaaa; font-size:17px; font-family:Arial, Helvetica, sans-serif, \"宋体\"; line-height:150%; background-color:#444444;}\n" +
                "   h3{font-size:17px; color:#BF4D4D;}\n" +
                "   h5{font-size:23px; color:#BF4D4D;text-align: center;}\n" +
                "    </style>" : "";
    }

    private String extractText(String html) {
        StringBuilder builder = new StringBuilder();
        // The lazy match between a '>' and the next '<' yields each text run between tags; for
        // "<p>Hi <b>there</b></p>" it yields "Hi ", "there" and an empty run.
        Pattern pattern = Pattern.compile("(?<=>)[\\S\\s]*?(?=<)");
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            String text = matcher.group();
            if (isSkippable(text)) {
                continue;
            }
            // pieces split by tags are kept apart, so words of two pieces don't merge
            builder.append(text).append(' ');
        }
        return builder.toString();
    }

    private boolean isSkippable(String text) {
        // skip empty text, text containing CJK characters, and non-breaking spaces
        return StringUtils.isEmpty(text) | text.matches("[\\s\\S]*[\\u2E80-\\u9FFF]+[\\s\\S]*|&#160;");
    }

    /**
     * Returns the article part of a page; each subclass below falls back to less-trimmed HTML when
     * its markers are not found.
     */
    public abstract String extractArticle(String html);

    static class ChinaDailyParser extends ArticleParser {
        @Override
        public String extractArticle(String html) {
            StringBuilder builder = new StringBuilder();
            String start = "<div id=\"Content\">";
            String end = "</div><!--/enpcontent-->";
            // [\s\S]+ is greedy, so one match spans from the first start marker to the last end
            // marker, keeping anything that lies between them.
            Pattern pattern = Pattern.compile(start + "[\\s\\S]+" + end);
            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                builder.append(matcher.group());
            }
            return (builder.length() == 0) ? html : builder.toString();
        }
    }

    static class FtChineseParser extends ArticleParser {
        @Override
        public String extractArticle(String html) {
            String start = "<div class=\"story-container ce\">";
            String end = "<div class=\"clearfloat\"></div>";
            Pattern pattern = Pattern.compile(start + "[\\s\\S]+" + end);
            Matcher matcher = pattern.matcher(html);
            // Without the container the whole page is kept, and the closing tag below is still
            // appended.
            if (matcher.find()) {
                html = matcher.group();
            }
            // append end tag for <div class="story-container ce">
            html += "</div>";

            // Only <p> elements are kept, in order, and anything between paragraphs is dropped;
            // the lazy match ends each element at its first </p>.
            Matcher paragraphMatcher = Pattern.compile("<p[\\s\\S]*?</p>").matcher(html);
            StringBuilder builder = new StringBuilder();
            while (paragraphMatcher.find()) {
                builder.append(paragraphMatcher.group());   // html to paragraph
            }
            return (builder.length() == 0) ? html : builder.toString();
        }
    }

    static class BbcParser extends ArticleParser {
        @Override
        public String extractArticle(String html) {
            String start = "<div class=\"story-body\">";
            String end = "</div><!-- / story-body -->";
            Pattern pattern = Pattern.compile(start + "[\\s\\S]+" + end);
            Matcher matcher = pattern.matcher(html);
            if (matcher.find()) {
                html = matcher.group();
            }

            // As in FtChineseParser, the body is reduced to its <p> elements, and the unreduced
            // text is returned when there are none.
            Pattern paragraphPattern = Pattern.compile("<p[\\s\\S]*?</p>");
            Matcher paragraphMatcher = paragraphPattern.matcher(html);
            StringBuilder builder = new StringBuilder();
            while (paragraphMatcher.find()) {
                builder.append(paragraphMatcher.group());   // html to paragraph
            }
            return (builder.length() == 0) ? html : builder.toString();
        }
    }

    static class I21stParser extends ArticleParser {
        private String wrapWordLink(String word) {
            // add specific style for vocab
            int index = word.indexOf("ft-blue");     // vocab mark
            if (index != -1) {
                // For a span starting "<span class='ft-blue'>", indexOf gives 13, and 13 + 8 = 21
                // lands just before '>', so the style attribute goes after the closing quote
                // inside the tag.
                index += (1 + 7);   // skip "ft-blue" and the character after it
                word = word.substring(0, index) + " style='color:#2289bb;'" + word.substring(index);
            }
            return word;
        }

        @Override
        public String extractArticle(String html) {
            StringBuilder builder = new StringBuilder();
            // Each match runs from a span whose class begins with story_ to the nearest </span>,
            // and the pieces are joined with no separator.
            Pattern pattern = Pattern.compile("<span class='story_[\\s\\S]*?</span>");
            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                builder.append(wrapWordLink(matcher.group()));
            }
            return (builder.length() == 0) ? html : builder.toString();
        }
    }
}
