/*
 * Gets the daily sentence either live, by fetching the remote JSON and parsing it, or from a
 * bundled asset file parsed the same way; both paths return null when nothing can be read or
 * parsed.
 */
package zoz.reciteword.network;

import android.content.Context;

import zoz.reciteword.network.pojo.DailySentence;
import zoz.reciteword.util.StorageHelper;

public class DailySentenceService {
    private static final String DAILY_SENTENCE_URL = "http://open.iciba.com/dsapi";
    public static DailySentence fetchDailySentence() {
        String jsonStr = UrlFetcher.fetchUrl(DAILY_SENTENCE_URL);
        if (jsonStr == null) return null;
        return JsonParser.parseDailySentence(jsonStr);
    }
    public static DailySentence loadCachedDailySentence(Context context) {
        String jsonStr = StorageHelper.readAssetText(context, "daily_sentence.json");
        return jsonStr != null ? JsonParser.parseDailySentence(jsonStr) : null;
    }
}
