/*
 * Interstitial WebView placed as a square or full screen over the activity content, with a close
 * button added before the HTML loads.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Point;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * インタースティシャル。位置と長さが与えられればその正方形に、なければ画面全体に重ねます。
 */
public class ValdelixAdViewInterstitial extends ValdelixAdViewCore {

    public ValdelixAdViewInterstitial(Activity activity, SdkType sdkType, ValdelixListenerContainer listener) {
        super(activity, sdkType, listener);
    }

    public void openNative(String adLocation, String html, Point pos, int length, AdVerticalAlign vAlign) {
        FrameLayout.LayoutParams params;
        // A square needs both a position and a positive length; e.g. pos (40,100) with length 300
        // gives 300x300 at left 40, top 100. Otherwise the view is full screen.
        if (pos != null && length > 0) {
            params = new FrameLayout.LayoutParams(length, length, Gravity.TOP | Gravity.LEFT);
            params.leftMargin = pos.x;
            params.topMargin = pos.y;
        } else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        attach(null, params);
        addCloseButton();
        loadHtml(html);
    }
}
