/*
 * Decides for each link whether the WebView loads it itself or hands it to another app through an
 * ACTION_VIEW intent.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;

/**
 * SDKの WebView のリンク処理。http(s) はそのまま表示し、それ以外（ストアやアプリのリンク）は
 * 対応するアプリで開きます。開けなければ VALDELIX_APPLICATION_NOT_FOUND をリスナーに伝えます。
 */
public class ValdelixWebViewClient extends WebViewClient {

    private final Activity activity;
    private final ValdelixListenerContainer listener;

    public ValdelixWebViewClient(Activity activity, ValdelixListenerContainer listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // false lets the WebView load the page in place.
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no listener, the failure goes unreported.
            if (listener != null) {
                listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_APPLICATION_NOT_FOUND));
            }
        }
        // Returns true even after a failed launch, so the WebView does not try to load a scheme it
        // cannot show.
        return true;
    }
}
