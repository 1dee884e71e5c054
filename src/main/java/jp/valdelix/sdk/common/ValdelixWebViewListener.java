/*
 * Callbacks an ad screen sends when it closes, closes with an error, or fails to open.
 */
package jp.valdelix.sdk.common;

/**
 * 広告画面のイベントを受け取るリスナー（旧形式）。
 */
public interface ValdelixWebViewListener {

    void OnClosed();

    void OnClosedWithError(int errorCode, String description);

    void OnFailedOpen(ValdelixException e);
}
