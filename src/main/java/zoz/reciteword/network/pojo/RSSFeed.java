package zoz.reciteword.network.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of an RSS feed, in the order the feed lists them.
 */
public class RSSFeed {
    private final List<RSSItem> items = new ArrayList<>();

    public void addItem(RSSItem item) {
        items.add(item);
    }

    public List<RSSItem> getAllItems() {
        return items;
    }
}
