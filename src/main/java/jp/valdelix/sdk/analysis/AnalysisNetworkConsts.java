/*
 * Holds the analysis SDK's constants: its SdkType, the action_type codes and the fixed label
 * strings returned by the getter methods.
 */
package jp.valdelix.sdk.analysis;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

/**
 * 解析SDKの定数。get… の文字列は保存する値の暗号鍵のラベルです（設定のキーは呼び出し側の固定文字列）。
 */
public class AnalysisNetworkConsts {

    public static final SdkType sdkType = SdkType.SDK_ANALYSIS;

    /** AN1 の action_type。 */
    public enum ActionType {
        /**
         * Only each constant's code string is sent as action_type; REACH_POINT, for example, goes
         * out as "reach_point".
         */
        FIRST_BOOT("first_boot"),
        REGIST_DAU("regist_dau"),
        REACH_POINT("reach_point"),
        SET_USERID("set_userid"),
        /**
         * Its code string "install_after_click" is what is sent, not the constant's name.
         */
        INSTALL_AFTEER_CLICK("install_after_click");

        private final String codeString;

        ActionType(String codeString) {
            this.codeString = codeString;
        }

        public String getCodeString() {
            return codeString;
        }
    }

    public static String getSharedKeyOfBrowserConversionFirst() {
        return "AnalysisBrowserConversionFirst";
    }

    public static String getSharedKeyOfBrowserConversionVersion() {
        return "AnalysisBrowserConversionVersion";
    }

    public static String getSharedKeyOfBrowserConversionIdfa() {
        return "AnalysisBrowserConversionIdfa";
    }

    public static String getSharedPrefKeyFirstBoot() {
        return "AnalysisFirstBoot";
    }

    public static String getSharedPrefKeyRegistDate() {
        return "AnalysisRegistDate";
    }
}
