/*
 * Plain holder for the title, link and publication date of one feed entry, all kept as the text
 * found; RSSContentHandler fills it through the setters.
 */
package zoz.reciteword.network.pojo;

/**
 * One &lt;item&gt; of an RSS 2.0 channel.
 */
public class RSSItem {
    private String title;
    private String link;
    private String pubDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }
}
