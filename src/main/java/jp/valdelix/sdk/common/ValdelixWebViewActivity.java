/*
 * Hosts a JavaScript-enabled WebView that loads the "url" extra. createWebView instead overlays an
 * ad WebView on an existing activity without starting this one.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;

/**
 * SDKの内部ブラウザ。Intent の "url" を表示し、Close ボタンか戻るで閉じると RESULT_OK（エクストラなし）を返します
 * （ValdelixCore.handleActivityResult が OnClosed に変えます）。
 */
public class ValdelixWebViewActivity extends Activity {

    /**
     * アクティビティの上に全画面の広告 WebView を重ね、広告スタックに載せて返します。閉じるのは左上の Close ボタンか close() です。
     */
    public static ValdelixAdViewCore createWebView(Activity activity, SdkType sdkType, ValdelixListenerContainer listener) {
        return new ValdelixAdViewCore(activity, sdkType, listener) {
            {
                attach(null, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                addCloseButton();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        ValdelixAdViewUtils.addCloseButton(webView, v -> onBackPressed());
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        // Without a url extra, the WebView stays blank until it is closed.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // No super call: setResult comes before finish, so the caller always gets RESULT_OK.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
