/*
 * Banner WebView. It computes layout params from a rect or a vertical alignment, attaches itself
 * (which also joins the ad stack), then loads either a server page URL or prepared HTML.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * バナーエリア。rect の位置と大きさで parent（null ならアクティビティのコンテンツ）に置きます。
 */
public class ValdelixAdViewArea extends ValdelixAdViewCore {

    public ValdelixAdViewArea(Activity activity, SdkType sdkType, ValdelixListenerContainer listener) {
        super(activity, sdkType, listener);
    }

    /**
     * サーバーの一覧ページ（おすすめか報酬、広告モデル別）をエリアに表示します。
     */
    public void open(ViewGroup parent, Rect rect, AdModel adModel, String adLocation, AdVerticalAlign vAlign) {
        // Placing before loading puts the view on screen and on the stack before the page arrives.
        place(parent, rect, vAlign);
        loadUrl(ValdelixAdViewUtils.pageUrl(sdkType, adModel, adLocation));
    }

    /**
     * 自家広告の HTML を表示します。
     */
    public void openNative(ViewGroup parent, Rect rect, AdModel adModel, String adLocation, AdVerticalAlign vAlign, String html) {
        place(parent, rect, vAlign);
        loadHtml(html);
    }

    private void place(ViewGroup parent, Rect rect, AdVerticalAlign vAlign) {
        FrameLayout.LayoutParams params;
        // A null or empty rect gives full width and content height. Gravity comes from vAlign, and
        // any value other than TOP or BOTTOM, null included, centers vertically.
        if (rect == null || rect.isEmpty()) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    vAlign == AdVerticalAlign.TOP ? Gravity.TOP : vAlign == AdVerticalAlign.BOTTOM ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
        } else {
            // Absolute placement through margins; e.g. rect (10,20,330,70) gives a 320x50 view at
            // left 10, top 20.
            params = new FrameLayout.LayoutParams(rect.width(), rect.height(), Gravity.TOP | Gravity.LEFT);
            params.leftMargin = rect.left;
            params.topMargin = rect.top;
        }
        attach(parent, params);
    }
}
