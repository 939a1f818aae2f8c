/*
 * Builds an RSSFeed while a SAX parser streams the document. startElement opens a new item at each
 * item tag and clears the text buffer, characters gathers text, and endElement copies the text
 * into the open item or, at the item's end tag, appends the item to the feed. Values are stored
 * only while an item is open.
 */
package zoz.reciteword.network.rss;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import zoz.reciteword.network.pojo.RSSFeed;
import zoz.reciteword.network.pojo.RSSItem;

/**
 * SAX handler for RSS 2.0: collects title, link and pubDate of every channel/item. The channel's
 * own title and link are not items and are skipped.
 */
public class RSSContentHandler extends DefaultHandler {
    private final RSSFeed feed = new RSSFeed();
    private RSSItem item;
    private final StringBuilder text = new StringBuilder();

    public RSSFeed getFeed() {
        return feed;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("item".equals(name(localName, qName))) {
            item = new RSSItem();
        }
        // Clearing at every start tag means that, at an end tag, the buffer holds only the text
        // since the last start tag, which for a leaf element is its own text.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = name(localName, qName);
        // Ends outside an item are ignored, and so are their values.
        if (item == null) {
            return;
        }
        String value = text.toString().trim();
        if ("item".equals(name)) {
            feed.addItem(item);
            item = null;
        } else if ("title".equals(name)) {
            item.setTitle(value);
        } else if ("link".equals(name)) {
            item.setLink(value);
        } else if ("pubDate".equals(name)) {
            item.setPubDate(value);
        }
    }

    private static String name(String localName, String qName) {
        // A namespace-aware parser reports the local name; otherwise only qName is filled, so it
        // is used instead.
        return localName == null || localName.isEmpty() ? qName : localName;
    }
}
