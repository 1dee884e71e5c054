/*
 * Opens the full-screen ad list page in ValdelixWebViewActivity and ties the activity's result to
 * a listener. Each openActivity call takes a new request code and registers the listener under it
 * in ValdelixCore. It then records the code as opened in the preferences and starts the activity
 * for a result with that same code. The code is therefore the only link between the page and its
 * listener.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.Intent;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * 全画面の広告一覧（おすすめ一覧・報酬のオファーウォール）。ValdelixWebViewActivity を requestCode 付きで
 * 起動し、結果は ValdelixCore.handleActivityResult でリスナーに届きます。
 */
public class ValdelixAdViewScreen {

    private final Activity activity;
    private final SdkType sdkType;
    private final ValdelixListenerContainer listener;

    public ValdelixAdViewScreen(Activity activity, SdkType sdkType, ValdelixListenerContainer listener) {
        this.activity = activity;
        this.sdkType = sdkType;
        this.listener = listener;
    }

    public void openActivity(AdModel adModel, String adLocation, AdVerticalAlign vAlign) {
        int requestCode = ValdelixWorks.getRequestCode();
        // Clears whatever was registered for this code before storing this listener, so only this
        // screen's listener receives the result.
        ValdelixCore.deleteWebViewListener(requestCode);
        ValdelixCore.setWebViewListener(requestCode, listener);
        // handleActivityResult が同じ方法で作ったキーを消します
        Utils.setSharedPreferenceDataBool(EncryptionUtils.encryptAES128(ValdelixConstsForSDK.ENC_KEY_OPENED, "opened" + requestCode), true);

        Intent intent = new Intent(activity, ValdelixWebViewActivity.class);
        // The request code goes both into the extras and into startActivityForResult, so the
        // activity and the result handler see the same value.
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("sdktype", sdkType.getTypeName());
        intent.putExtra("url", ValdelixAdViewUtils.pageUrl(sdkType, adModel, adLocation));
        activity.startActivityForResult(intent, requestCode);
    }
}
