/*
 * Gives the reward SDK's type and its preference keys; each key is the SHA-256 of a fixed label,
 * so it stays the same across runs.
 */
package jp.valdelix.sdk.reward;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * 報酬SDKの定数。getSharedPrefKey… は SDK_REWARD の設定のキーです。
 */
public class RewardNetworkConsts {

    public static final SdkType sdkType = SdkType.SDK_REWARD;

    /** 報酬の利用フラグ（A2 の reward、"0"/"1" を暗号化せずに保存）。 */
    public static String getSharedPrefKeyUseFlg() {
        return EncryptionUtils.sha256("RewardUseFlg");
    }

    public static String getSharedPrefKeyInitializeFlg() {
        return EncryptionUtils.sha256("RewardInitializedFlg");
    }

    public static String getSharedPrefKeyCampaignFlg() {
        return EncryptionUtils.sha256("RewardCampaignFlg");
    }
}
