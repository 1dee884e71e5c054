/*
 * Sends HTTP GET and POST requests asynchronously. Each call checks the URL, prepares the
 * parameters and submits a ValdelixHttpRequest to the instance's own cached thread pool, and the
 * result reaches the caller through the given response handler. GET puts the parameters into the
 * query string through ValdelixConnectionUtils.makeURL; POST instead adds cr and format to the
 * parameter map. Timeouts and cookie preferences are fixed at construction and shared by every
 * request the instance submits.
 */
package jp.valdelix.sdk.common.network;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

public class ValdelixHttpClient {

    /**
     * Each call builds a new client with its own thread pool, timeouts from ValdelixSettings and
     * cookies from the SDK-type preferences.
     */
    public static ValdelixHttpClient getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType sdkType) {
        // Two calls give two clients with separate pools; to share one pool, keep a single
        // instance.
        return new ValdelixHttpClient(ValdelixSettings.getConnectionTimeout(),
                                    ValdelixSettings.getSocketTimeout(),
                                    Utils.getSDKSharedPreferences(sdkType));
    }

    /**
     * Reads the stored cookie for host from the same per-SDK preferences the factory hands to
     * requests.
     */
    public static String getCookieString(ValdelixConstsForSDK.SdkType sdkType, String host) {
        return ValdelixHttpRequest.getCookie(Utils.getSDKSharedPreferences(sdkType), host);
    }

    private final SharedPreferences cookiePrefs;
    private final ThreadPoolExecutor threadPool;
    private final int connectionTimeout;
    private final int socketTimeout;

    public ValdelixHttpClient(int connectionTimeout, int socketTimeout, SharedPreferences cookiePrefs) {
        this.cookiePrefs = cookiePrefs;
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
        // Threads are created on demand and idle ones are reused, so submitted requests may run
        // concurrently and finish in any order.
        this.threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }

    public void request(ValdelixHttpRequest.HttpMethod method, String url, HashMap<String, String> parameters, ValdelixHttpResponseHandler responseHandler) {
        // Any method other than POST, including null, is sent as GET.
        if (method == ValdelixHttpRequest.HttpMethod.POST) {
            post(url, parameters, responseHandler);
        } else {
            get(url, parameters, responseHandler);
        }
    }

    /**
     * Defaults: cr and format are appended to the URL and logging is off.
     */
    public void get(String url, HashMap<String, String> parameters, ValdelixHttpResponseHandler responseHandler) {
        get(url, parameters, true, responseHandler, false);
    }

    public void get(String url, HashMap<String, String> parameters, boolean appendParam, ValdelixHttpResponseHandler responseHandler, boolean logging) {
        // An empty or null URL, or the literal text "null", returns silently and the handler is
        // never called.
        if (TextUtils.isEmpty(url) || url.equals("null")) {
            return;
        }
        StringBuilder requestUrl = ValdelixConnectionUtils.makeURL(url, appendParam, parameters, true);
        LogUtils.debug(requestUrl.toString());
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("YOUR_USERNAME", "YOUR_PASSWORD".toCharArray());
            }
        });
        // submit returns at once. The parameters map goes to the request as well as into the URL.
        threadPool.submit(new ValdelixHttpRequest(requestUrl.toString(), cookiePrefs, parameters, ValdelixHttpRequest.HttpMethod.GET, connectionTimeout, socketTimeout, responseHandler, logging));
    }

    /**
     * 実際のPOSTを行う
     */
    public void post(String url, HashMap<String, String> parameters, ValdelixHttpResponseHandler responseHandler) {
        // Unlike get, the literal text "null" is not rejected here.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        // These puts go into the caller's own map, so the caller sees them, and any existing cr or
        // format value is overwritten.
        parameters.put("cr", "0");
        parameters.put("format", "json");

        LogUtils.debug(url);
        for (String key : parameters.keySet()) {
            LogUtils.debug(key + " => " + parameters.get(key));
        }

        // Uses the request constructor without the logging flag.
        threadPool.submit(new ValdelixHttpRequest(url, cookiePrefs, parameters, ValdelixHttpRequest.HttpMethod.POST, connectionTimeout, socketTimeout, responseHandler));
    }
}
