/*
 * Fetches a URL with a plain GET and no params, sending the app's user agent header, and returns
 * the body text from HttpExecutor.
 */
package zoz.reciteword.network;

import java.util.HashMap;

import zoz.reciteword.util.UiUtils;

public class UrlFetcher {
    public static String fetchUrl(String url) {
        HttpExecutor executor = new HttpExecutor();
        HttpRequest request = new HttpRequest(url, HttpRequest.GET, null);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-agent", UiUtils.getUserAgent());
        request.setHeaders(headers);
        return executor.execute(request);
    }
}
