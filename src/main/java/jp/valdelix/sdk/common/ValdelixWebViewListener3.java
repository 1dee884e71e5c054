package jp.valdelix.sdk.common;

/**
 * おすすめアプリ一覧（openAppList）のリスナー。イベントは ValdelixWebViewListener2 と同じです。
 */
public interface ValdelixWebViewListener3 extends ValdelixWebViewListener2 {
}
