package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The three RSS feeds of the reading screens and the article pages they link to.
 * <ul>
 * <li>GET http://www.i21st.cn/rss/story.xml, http://www.chinadaily.com.cn/rss/lt_rss.xml and
 * http://www.ftchinese.com/rss/diglossia: RSS 2.0 with one channel/item (title, link, pubDate) per
 * article of rss/&lt;host&gt;.txt, in file order.</li>
 * <li>GET of an item's link (i21st /story/&lt;slug&gt;.html, chinadaily /language_tips/&lt;slug&gt;.htm,
 * ftchinese /story/&lt;slug&gt;): the article as HTML in the page shape of that site, 404 for an
 * unknown slug. i21st: each paragraph in &lt;span class='story_en'&gt; (story_cn when Chinese), a
 * [word] as &lt;a class='ft-blue'&gt; vocabulary link; chinadaily: &lt;p&gt; paragraphs in
 * &lt;div id="Content"&gt;…&lt;/div&gt;&lt;!--/enpcontent--&gt;; ftchinese: &lt;p&gt; paragraphs in
 * &lt;div class="story-container ce"&gt; closed by &lt;div class="clearfloat"&gt;&lt;/div&gt;.</li>
 * </ul>
 * rss/&lt;host&gt;.txt holds articles as a line "== slug | pubDate | title" followed by one line
 * per paragraph.
 */
public class RssRoutes implements StubServer.Route {

    private static final String[][] SITES = {
            // host, feed path, channel title, article path before and after the slug
            {"www.i21st.cn", "/rss/story.xml", "21st Century", "/story/", ".html"},
            {"www.chinadaily.com.cn", "/rss/lt_rss.xml", "China Daily Language Tips", "/language_tips/", ".htm"},
            {"www.ftchinese.com", "/rss/diglossia", "FT Diglossia", "/story/", ""},
    };

    @Override
    public boolean handle(String host, URI uri, HttpExchange exchange) throws IOException {
        String path = uri.getPath();
        for (String[] site : SITES) {
            if (!site[0].equals(host)) {
                continue;
            }
            List<Article> articles = articles(host);
            if (path.equals(site[1])) {
                StubServer.send(exchange, 200, "application/rss+xml; charset=utf-8", feed(site, articles).getBytes("UTF-8"));
                return true;
            }
            for (Article article : articles) {
                if (path.equals(site[3] + article.slug + site[4])) {
                    StubServer.send(exchange, 200, "text/html; charset=utf-8", page(host, article).getBytes("UTF-8"));
                    return true;
                }
            }
            StubServer.send(exchange, 404, "text/plain", ("no article at " + host + path).getBytes("UTF-8"));
            return true;
        }
        return false;
    }

    static class Article {
        String slug, pubDate, title;
        List<String> paragraphs = new ArrayList<>();
    }

    private static List<Article> articles(String host) throws IOException {
        List<Article> articles = new ArrayList<>();
        Article article = null;
        for (String line : Files.readAllLines(StubServer.data("rss/" + host + ".txt"))) {
            if (line.startsWith("== ")) {
                String[] parts = line.substring(3).split("\\|");
                article = new Article();
                article.slug = parts[0].trim();
                article.pubDate = parts[1].trim();
                article.title = parts[2].trim();
                articles.add(article);
            } else if (article != null && !line.trim().isEmpty()) {
                article.paragraphs.add(line.trim());
            }
        }
        return articles;
    }

    private static String feed(String[] site, List<Article> articles) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>").append(escape(site[2])).append("</title>\n")
                .append("<link>http://").append(site[0]).append("/</link>\n");
        for (Article article : articles) {
            xml.append("<item>\n<title>").append(escape(article.title)).append("</title>\n")
                    .append("<link>http://").append(site[0]).append(site[3]).append(article.slug).append(site[4]).append("</link>\n")
                    .append("<pubDate>").append(article.pubDate).append("</pubDate>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private static String page(String host, Article article) {
        boolean i21st = host.equals("www.i21st.cn");
        StringBuilder body = new StringBuilder();
        for (String paragraph : article.paragraphs) {
            String text = escape(paragraph);
            if (i21st) {
                text = text.replaceAll("\\[(\\w+)\\]", "<a class='ft-blue' href='http://www.i21st.cn/vocab/$1'>$1</a>");
                String lang = paragraph.matches(".*[\\u4e00-\\u9fff].*") ? "story_cn" : "story_en";
                body.append("<span class='").append(lang).append("'>").append(text).append("</span>\n");
            } else {
                body.append("<p>").append(text.replaceAll("\\[(\\w+)\\]", "$1")).append("</p>\n");
            }
        }
        String title = escape(article.title);
        String articleHtml;
        if (host.equals("www.chinadaily.com.cn")) {
            articleHtml = "<div id=\"Content\">\n" + body + "</div><!--/enpcontent-->\n";
        } else if (host.equals("www.ftchinese.com")) {
            articleHtml = "<div class=\"story-container ce\">\n<h1 class=\"story-headline\">" + title + "</h1>\n<div class=\"story-body\">\n"
                    + body + "</div>\n<div class=\"clearfloat\"></div>\n</div>\n";
        } else {
            articleHtml = "<h1>" + title + "</h1>\n<div class=\"story\">\n" + body + "</div>\n";
        }
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + title + "</title>\n</head>\n<body>\n"
                + "<div class=\"nav\"><a href=\"http://" + host + "/\">Home</a></div>\n" + articleHtml
                + "<div class=\"footer\">Copyright " + host + "</div>\n</body>\n</html>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
