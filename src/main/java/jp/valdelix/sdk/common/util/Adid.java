/*
 * Reads and clears the ad id and ad type entries kept in one SDK type's preferences.
 */
package jp.valdelix.sdk.common.util;

import android.content.SharedPreferences;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * このアプリのインストールのきっかけになった広告（広告ID と広告タイプ）。SDK種別の設定に保存され、
 * インストール連携（L1）で送ったあと消されます。
 */
public class Adid {

    private static final String KEY_AD_ID = "ad_id_from";
    private static final String KEY_AD_TYPE = "ad_type";

    private final SdkType sdkType;

    public Adid(SdkType sdkType) {
        this.sdkType = sdkType;
    }

    /**
     * 保存されていれば String[]{広告ID, 広告タイプ}、なければ null を onSuccess に渡します。
     */
    public void getAdId(ValdelixNetworkHandler handler) {
        String adId = Utils.getSharedPreferenceDataString(sdkType, KEY_AD_ID);
        // The result is delivered synchronously before getAdId returns; the handler must be
        // non-null, and the type may be null when only the id is stored.
        handler.onSuccess(adId == null ? null
                : new String[] { adId, Utils.getSharedPreferenceDataString(sdkType, KEY_AD_TYPE) });
    }

    public void deleteAdId() {
        SharedPreferences prefs = Utils.getSDKSharedPreferences(sdkType);
        if (prefs != null) {
            // Both keys go out in one commit; with no preferences available, nothing is removed.
            prefs.edit().remove(KEY_AD_ID).remove(KEY_AD_TYPE).commit();
        }
    }
}
