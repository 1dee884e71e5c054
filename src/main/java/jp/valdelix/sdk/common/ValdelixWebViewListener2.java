/*
 * Container-aware ad screen callbacks: closed, closed with error, failed and failed to open. The
 * last two carry both an error code and the exception.
 */
package jp.valdelix.sdk.common;

/**
 * 広告画面のイベントを受け取るリスナー。どの広告のイベントかはコンテナで分かります。
 */
public interface ValdelixWebViewListener2 {

    void onClosed(ValdelixListenerContainer container);

    void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description);

    void onFailed(ValdelixListenerContainer container, int errorCode, String description, ValdelixException e);

    void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, ValdelixException e);
}
