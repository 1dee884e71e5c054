/*
 * Performs one HTTP exchange and reports its outcome to the response handler. run opens the
 * connection with the given timeouts and User-Agent, sends any stored cookie for the URL's host
 * and writes a form body for POST. It then saves the response's Set-Cookie values and reads the
 * body before choosing success, binary success or failure. Cookies live in the SharedPreferences
 * passed in, one merged string per host, so requests sharing those preferences share cookies; null
 * preferences turn cookie handling off.
 */
package jp.valdelix.sdk.common.network;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.util.LogUtils;

/**
 * HTTP要求1件（スレッドプールで実行）。GET の URL はクエリまで組み立て済み、POST は params を
 * フォーム形式で送ります。Cookie は SDK種別の SharedPreferences にホストごとに保存されます。
 * 2xx は成功で、JSON/テキストの応答は文字列、それ以外（ファイル）はバイナリで渡します。
 */
public class ValdelixHttpRequest implements Runnable {

    public enum HttpMethod {
        GET, POST
    }

    private final String url;
    private final SharedPreferences cookiePrefs;
    private final HashMap<String, String> params;
    private final HttpMethod method;
    private final int connectTimeout;
    private final int socketTimeout;
    private final ValdelixHttpResponseHandler handler;
    private final boolean logging;

    public ValdelixHttpRequest(String url, SharedPreferences cookiePrefs, HashMap<String, String> params, HttpMethod method,
            int connectTimeout, int socketTimeout, ValdelixHttpResponseHandler handler, boolean logging) {
        this.url = url;
        this.cookiePrefs = cookiePrefs;
        this.params = params;
        this.method = method;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.handler = handler;
        this.logging = logging;
    }

    public ValdelixHttpRequest(String url, SharedPreferences cookiePrefs, HashMap<String, String> params, HttpMethod method,
            int connectTimeout, int socketTimeout, ValdelixHttpResponseHandler handler) {
        // Same as the full constructor, with request logging off.
        this(url, cookiePrefs, params, method, connectTimeout, socketTimeout, handler, false);
    }

    /**
     * ホストに送る Cookie ヘッダーの値（"name=value; name2=value2"）、なければ null。
     */
    public static String getCookie(SharedPreferences prefs, String host) {
        // The key is PrefKeyCookieV2 followed by the host name, so each host, including each
        // subdomain, has its own entry.
        return prefs == null ? null : prefs.getString(ValdelixConstsForSDK.PrefKeyCookieV2 + host, null);
    }

    private static void saveCookies(SharedPreferences prefs, String host, List<String> setCookies) {
        if (prefs == null) {
            return;
        }
        // The class-wide lock makes the read, merge and write one step between concurrent
        // requests, so two responses for the same host cannot drop each other's cookies.
        synchronized (ValdelixHttpRequest.class) {
            Map<String, String> jar = new TreeMap<>();
            String stored = getCookie(prefs, host);
            for (String c : (stored == null ? "" : stored).split("; ")) {
                int eq = c.indexOf('=');
                if (eq > 0) jar.put(c.substring(0, eq), c.substring(eq + 1));
            }
            for (String header : setCookies) {
                // Only the name=value part before the first ";" is kept, and attributes such as
                // Path or Expires are discarded. Entries with no "=" or an empty name are skipped,
                // and a newer value replaces the stored one: stored "a=1; b=2" plus header "b=3;
                // Path=/" gives "a=1; b=3".
                String c = header.split(";", 2)[0].trim();
                int eq = c.indexOf('=');
                if (eq > 0) jar.put(c.substring(0, eq), c.substring(eq + 1));
            }
            StringBuilder sb = new StringBuilder();
            // TreeMap keeps names sorted, so the saved string lists cookies in name order whatever
            // order they arrived in.
            for (Map.Entry<String, String> e : jar.entrySet()) {
                sb.append(sb.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
            }
            // commit writes synchronously, so a request started after this returns sees the merged
            // value.
            prefs.edit().putString(ValdelixConstsForSDK.PrefKeyCookieV2 + host, sb.toString()).commit();
        }
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            URL target = new URL(url);
            conn = (HttpURLConnection) target.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(socketTimeout);
            conn.setRequestProperty("User-Agent", ValdelixConnectionUtils.getUserAgent());
            // Cookies are looked up by host only, not by path or scheme.
            String cookie = getCookie(cookiePrefs, target.getHost());
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (logging) {
                LogUtils.debug(">>> " + method + " " + url);
            }
            if (method == HttpMethod.POST) {
                StringBuilder body = new StringBuilder();
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        // Pairs with a null key or value are left out. The rest are UTF-8
                        // URL-encoded and joined with "&" in HashMap iteration order, which is
                        // unspecified. A null or empty params map sends an empty body.
                        if (e.getKey() == null || e.getValue() == null) continue;
                        body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    }
                }
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Asking for the status code completes the exchange; a GET sends no body and uses url
            // exactly as given.
            int code = conn.getResponseCode();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                // Header names are compared ignoring case; the status line's null key never
                // matches.
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    saveCookies(cookiePrefs, target.getHost(), header.getValue());
                }
            }
            // Below 400 the body comes from the input stream, otherwise from the error stream,
            // which may be null and then reads as an empty array.
            byte[] content = readAll(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (logging) {
                LogUtils.debug("<<< " + code + " " + url + " (" + content.length + " bytes)");
            }
            String type = conn.getContentType();
            // Any status outside 200-299 is a failure, including a 3xx read from the input stream;
            // its body is passed along as text.
            if (code < 200 || code >= 300) {
                handler.sendFailureMessage(new IOException("HTTP " + code + " " + url), new String(content, StandardCharsets.UTF_8));
            } else if (type == null || type.contains("json") || type.startsWith("text/plain")) {
                handler.sendSuccessMessage(new String(content, StandardCharsets.UTF_8));
            } else {
                handler.sendSuccessBinMessage(content);
            }
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
            handler.sendFailureMessage(e, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end and closes it; a null stream gives an empty array rather than an
     * error.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
            }
        }
        return bos.toByteArray();
    }
}
