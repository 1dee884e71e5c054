/*
 * Gives the recommend SDK's type and the preference keys it uses; each key is the SHA-256 of a
 * fixed label, so a label always maps to the same key.
 */
package jp.valdelix.sdk.recommend;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * レコメンドSDKの定数。getSharedPrefKey… は SDK_RECOMMEND の設定のキーです。
 */
public class RecommendNetworkConsts {

    public static final SdkType sdkType = SdkType.SDK_RECOMMEND;

    public static String getSharedPrefKeyInitializeFlg() {
        return EncryptionUtils.sha256("RecommendInitializedFlg");
    }

    /** インストール登録（L1）済みフラグ（boolean）。 */
    public static String getSharedPrefKeyInstallFlg() {
        return EncryptionUtils.sha256("RecommendInstallFlg");
    }
}
