/*
 * Carries one ad display's identifiers together with at most one caller listener, old or new form.
 * Each public On… method forwards the event to whichever listener is set, and an event is silently
 * dropped when neither is.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.util.LogUtils;

/**
 * 1回の広告表示の呼び出し元リスナーとその引数。イベントは登録されたリスナー（どちらの形式でも、
 * なくても可）に渡します。
 */
public class ValdelixListenerContainer {

    /**
     * adSetId, adModel and listenerKey are read only by DebugOut.
     */
    private final String adSetId;
    private final AdModel adModel;
    private final String listenerKey;
    /**
     * Each public constructor fills just one of these two slots; both stay null when a null
     * listener is passed.
     */
    private final ValdelixWebViewListener webViewListener;
    private final ValdelixWebViewListener2 webViewListener2;

    public ValdelixListenerContainer(String adSetId, AdModel adModel, String listenerKey, ValdelixWebViewListener listener) {
        this(adSetId, adModel, listenerKey, listener, null);
    }

    public ValdelixListenerContainer(String adSetId, AdModel adModel, String listenerKey, ValdelixWebViewListener2 listener) {
        this(adSetId, adModel, listenerKey, null, listener);
    }

    private ValdelixListenerContainer(String adSetId, AdModel adModel, String listenerKey,
            ValdelixWebViewListener listener, ValdelixWebViewListener2 listener2) {
        this.adSetId = adSetId;
        this.adModel = adModel;
        this.listenerKey = listenerKey;
        this.webViewListener = listener;
        this.webViewListener2 = listener2;
    }

    public void DebugOut() {
        LogUtils.debug("ValdelixListenerContainer adSetId=" + adSetId + " adModel=" + adModel
                + " listenerKey=" + listenerKey + " listener=" + webViewListener + " listener2=" + webViewListener2);
    }

    public ValdelixWebViewListener getwebViewListener() {
        return webViewListener;
    }

    public ValdelixWebViewListener2 getwebViewListener2() {
        return webViewListener2;
    }

    /**
     * The old listener form receives only the exception, while the new form also gets this
     * container, the code and the description.
     */
    public void OnFailedOpen(int errorCode, String description, ValdelixException e) {
        if (webViewListener != null) {
            webViewListener.OnFailedOpen(e);
        }
        if (webViewListener2 != null) {
            webViewListener2.onFailedOpen(this, errorCode, description, e);
        }
    }

    /**
     * ValdelixException 以外は VALDELIX_UNEXPECTED_ERROR として渡します。
     */
    public void OnFailedOpen(Throwable t) {
        // Any other Throwable is wrapped with String.valueOf(t) as its message, so new
        // IOException("x") reaches listeners as code 99 with "java.io.IOException: x". A null t
        // gives the message "null".
        ValdelixException e = t instanceof ValdelixException ? (ValdelixException) t
                : new ValdelixException(String.valueOf(t));
        OnFailedOpen(e.getErrorCodeValue(), e.getMessage(), e);
    }

    /**
     * Both slots are checked independently, so the call is safe to make whichever constructor
     * built the container.
     */
    public void OnClosed() {
        if (webViewListener != null) {
            webViewListener.OnClosed();
        }
        if (webViewListener2 != null) {
            webViewListener2.onClosed(this);
        }
    }

    public void OnClosedWithError(int errorCode, String description) {
        if (webViewListener != null) {
            webViewListener.OnClosedWithError(errorCode, description);
        }
        if (webViewListener2 != null) {
            webViewListener2.onClosedWithError(this, errorCode, description);
        }
    }
}
