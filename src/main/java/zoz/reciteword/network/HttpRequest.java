/*
 * Holds the settings of one HTTP call for HttpExecutor: target URL, method code, form params,
 * optional proxy, headers and 30-second connect and read timeouts. Params stay as a map until
 * getEncodedParams runs them through the ParamEncoder, which by default builds a form-encoded
 * string.
 */
package zoz.reciteword.network;

import java.net.Proxy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    /**
     * Method codes read by HttpExecutor's switch; any other value makes it throw
     * IllegalArgumentException.
     */
    public static final short GET = 0, POST = 1, PUT = 2, DELETE = 3;

    private String url;
    private short method;
    private Map<String, String> params;
    private Proxy proxy;
    private String charset = "UTF-8";
    private HashMap<String, String> headers;
    private int connectTimeout = 30 * 1000;
    private int readTimeout = 30 * 1000;
    private String contentType = "application/json";
    private String userAgent = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; .NET4.0C; .NET4.0E)";

    private ParamEncoder encoder = DEFAULT_ENCODER;

    /**
     * Joins entries as key=value pairs separated by &, URL-encoding only the values in UTF-8 while
     * keys go in as they are; for example {a=x y, b=1} gives a=x+y&b=1, in the map's iteration
     * order.
     */
    private static ParamEncoder DEFAULT_ENCODER = new ParamEncoder() {
        @Override
        public String encode(Map<String, String> params) {
            if (params == null) return null;
            StringBuffer sb = new StringBuffer();
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    sb.append(entry.getKey()).append("=")
                            .append(URLEncoder.encode(entry.getValue(), "utf-8")).append("&");
                }
                // Removes the trailing &; with an empty map there is none, deleteCharAt throws,
                // and the catch leaves the result as an empty string.
                sb.deleteCharAt(sb.length() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sb.toString();
        }
    };

    public HttpRequest(String url, short method, Map<String, String> params) {
        this.url = url;
        this.method = method;
        this.params = params;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public short getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public String getEncodedParams() {
        return encoder.encode(params);
    }

    public interface ParamEncoder {
        String encode(Map<String, String> params);
    }

    @Override
    public String toString() {
        return "HttpRequest{" +
                "url='" + url + '\'' +
                ", method=" + method +
                ", params=" + params +
                '}';
    }
}
