/*
 * Turns JSON text from the network into model objects: Bing word results through Gson reflection,
 * and the daily sentence by reading named fields with org.json. Both methods print parse errors
 * and return null instead of throwing.
 */
package zoz.reciteword.network;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import zoz.reciteword.network.pojo.BingWord2;
import zoz.reciteword.network.pojo.DailySentence;

public class JsonParser {
    public static BingWord2 parseBingWord(String jsonStr) {
        Gson gson = new Gson();
        BingWord2 word = null;
        try {
            // Gson fills BingWord2 fields by name; a null or empty input yields null without an
            // exception.
            word = gson.fromJson(jsonStr, BingWord2.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return word;
    }

    public static DailySentence parseDailySentence(String jsonStr) {
        try {
            JSONObject root = new JSONObject(jsonStr);

            // getString throws when any of these five keys is missing, so a partial object makes
            // the whole method return null.
            String tts = root.getString("tts");
            String content = root.getString("content");
            String note = root.getString("note");
            String translation = root.getString("translation");
            String dateline = root.getString("dateline");

            DailySentence dailySentence = new DailySentence();
            // JSON keys map to setters as content to origin, note to explain, translation to note,
            // tts to sound and dateline to date.
            dailySentence.setOriginSentence(content);
            dailySentence.setExplainSentence(note);
            dailySentence.setNote(translation);
            dailySentence.setSound(tts);
            dailySentence.setDate(dateline);
            return dailySentence;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
