/*
 * Holds two user-facing message texts and three string arrays of three entries each, for feed
 * addresses, feed display names and site home pages, all as static fields.
 */
package zoz.reciteword.common;

public class AppConstants {
    public static final CharSequence wordExistsMessage = "该单词已经在我的生词本中了";
    public static final CharSequence addDoneMessage = "添加完成";
    public static String[] rssUrls = {"http://www.i21st.cn/rss/story.xml", "http://www.chinadaily.com.cn/rss/lt_rss.xml", "http://www.ftchinese.com/rss/diglossia"};
    public static String[] rssNames = {"21世纪双语阅读", "ChinaDaily", "FT中文网"};
    public static String[] siteUrls = {"http://www.i21st.cn/", "http://www.chinadaily.com.cn/", "http://www.bbc.co.uk/"};
}
