/*
 * Runs one HTTP request synchronously over HttpURLConnection and returns the response body as a
 * string. execute builds the connection from an HttpRequest, which sets the method, timeouts and
 * headers and, for POST and PUT, writes the encoded params as the body; it then reads the reply
 * and disconnects in a finally block. I/O failures are printed and turn into an empty string
 * rather than an exception, so callers cannot tell a failed request from an empty body.
 */
package zoz.reciteword.network;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

import zoz.reciteword.util.Logger;
import zoz.reciteword.util.StringUtils;

public class HttpExecutor {

    /**
     * Builds the connection and, for body methods, sends the request; the reply is not read here
     * but in readResponse.
     */
    private HttpURLConnection createConnection(HttpRequest request) throws IOException {
        HttpURLConnection conn = null;
        // The request's proxy is used only on API level 16 and below; newer devices always open a
        // direct connection.
        Proxy proxy = Build.VERSION.SDK_INT <= 16 ? request.getProxy() : null;
        switch (request.getMethod()) {
            case HttpRequest.GET:
                URL url;
                // GET carries its params in the query string, so url x with params {q=a b} becomes
                // x?q=a+b.
                if (request.getParams() != null) {
                    url = new URL(request.getUrl() + "?" + request.getEncodedParams());
                } else {
                    url = new URL(request.getUrl());
                }
                try {
                    conn = (HttpURLConnection) (proxy == null ? url.openConnection()
                            : url.openConnection(proxy));
                    conn.setRequestMethod("GET");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    return null;
                }
                break;
            case HttpRequest.POST:
                try {
                    conn = (HttpURLConnection) (proxy == null ? new URL(request.getUrl())
                            .openConnection() : new URL(request.getUrl())
                            .openConnection(proxy));
                    conn.setRequestMethod("POST");
                    // setDoOutput marks the connection as one that carries a body; the check
                    // before writeBody relies on it, so only POST and PUT can send one.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    return null;
                }
                break;
            case HttpRequest.PUT:
                try {
                    conn = (HttpURLConnection) (proxy == null ? new URL(request.getUrl())
                            .openConnection() : new URL(request.getUrl())
                            .openConnection(proxy));
                    conn.setRequestMethod("PUT");
                    conn.setDoOutput(true);
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    return null;
                }
                break;
            case HttpRequest.DELETE:
                try {
                    conn = (HttpURLConnection) (proxy == null ? new URL(request.getUrl())
                            .openConnection() : new URL(request.getUrl())
                            .openConnection(proxy));
                    conn.setRequestMethod("DELETE");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    return null;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown HTTP method");
        }
        // Timeouts and headers must be set here, before writeBody calls getOutputStream, because
        // that call opens the connection and later property changes are rejected.
        conn.setConnectTimeout(request.getConnectTimeout());
        conn.setReadTimeout(request.getReadTimeout());

        HashMap<String, String> headers = request.getHeaders();
        if (headers != null) {
            for (String key : headers.keySet()) {
                conn.addRequestProperty(key, headers.get(key));
            }
        }

        // A null or empty param map sends no body at all.
        if (conn.getDoOutput()
                && request.getParams() != null
                && !request.getParams().isEmpty()) {
            writeBody(conn, request.getEncodedParams());
        }
        return conn;
    }

    /**
     * Writes the body as UTF-8 and closes the stream; a write failure is only printed, so the
     * request still goes on to readResponse.
     */
    private void writeBody(HttpURLConnection conn, String body) {
        OutputStream out = null;
        try {
            out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String readResponse(HttpURLConnection conn) throws IOException {
        InputStream is = null;
        // Only a 200 reply is read from the input stream and a 400 reply from the error stream;
        // any other status leaves is null and yields an empty string.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            is = conn.getInputStream();
        } else if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            is = conn.getErrorStream();
        }
        int code = conn.getResponseCode();
        String contentType = conn.getContentType();
        String charset = "utf-8";
        // The charset falls back to UTF-8 unless the Content-Type contains the lowercase text gbk.
        if (!StringUtils.isEmpty(contentType) && contentType.contains("gbk")) {
            charset = "gbk";
        }
        if (is != null) {
            InputStreamReader isr = new InputStreamReader(is, charset);
            BufferedReader br = new BufferedReader(isr);
            String tmp;
            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, so a multi-line body comes back joined into one line.
            while ((tmp = br.readLine()) != null) {
                sb.append(tmp);
            }
            Logger.logDebug("HttpConnection", "code =" + code + " content = " + sb.toString());
            return sb.toString();
        }
        return "";
    }

    public String execute(HttpRequest request) {
        Logger.logDebug("HttpConnection", request.toString());
        HttpURLConnection conn = null;
        try {
            conn = createConnection(request);
            return readResponse(conn);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return "";
    }
}
