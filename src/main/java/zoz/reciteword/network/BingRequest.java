package zoz.reciteword.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Online word lookup on the host of RetroClient's base URL. The answer is the JSON that
 * JsonParser.parseBingWord reads: {word, pronunciation{AmE, AmEmp3, BrE, BrEmp3}, defs[{pos, def}],
 * sams[{eng, chn}]}.
 */
public class BingRequest {
    private static final String WORD_URL = "http://www.cn.bing.com/dict/json?word=";

    /**
     * Returns the body of the answer, or "" when there is none (a word not found, or no network).
     */
    public static String fetch(String word) {
        try {
            return UrlFetcher.fetchUrl(WORD_URL + URLEncoder.encode(word, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
