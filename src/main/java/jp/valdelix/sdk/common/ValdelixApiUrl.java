/*
 * Every URL is built at call time from the valdelix.api.base property, the current environment and
 * the constant's own name. Nothing is stored, so changing the property or the environment affects
 * every later request.
 */
package jp.valdelix.sdk.common;

import java.util.Locale;

import jp.valdelix.sdk.common.ValdelixConsts.Environment;

/**
 * APIのURL。&lt;base&gt;/&lt;環境&gt;/&lt;定数名&gt; の形で、base はシステムプロパティ valdelix.api.base
 * （既定 http://localhost:8765）、環境は呼び出し時の ValdelixSettings.getEnvironment() の小文字名です。
 */
public class ValdelixApiUrl {

    /**
     * Constant names appear verbatim as the last path segment, so renaming a constant changes its
     * URL.
     */
    public enum URL {
        APP_A2_APP_SETTING,
        APP_A3_APP_ENV_DETAIL,
        DESTINATION_D1_REGIST,
        RECOMMEND_LA1_LOGIN,
        RECOMMEND_LA2_LOGIN_CHECK,
        RECOMMEND_L1_APP_INSTALL,
        RECOMMEND_L3_APP_GET_DETAIL,
        RECOMMEND_L3_UNKNOWN_APP_GET_DETAIL,
        RECOMMEND_L4_APP_GET_BANNER_STATUS,
        RECOMMEND_L4_UNKNOWN_APP_GET_BANNER_STATUS,
        RECOMMEND_L7_APP_ADID_INDEX,
        RECOMMEND_L11_APP_READ_CHECKALLREAD,
        RECOMMEND_L11_UNKNOWN_APP_READ_CHECKALLREAD,
        RECOMMEND_L13_APP_GET_DISPLAYINFO,
        RECOMMEND_L13_UNKNOWN_APP_GET_DISPLAYINFO,
        RECOMMEND_L14_APP_DATA_FOR_DISPLAY,
        RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY,
        RECOMMEND_L15_APP_GET_DISP_TEMPLATE,
        RECOMMEND_L15_UNKNOWN_APP_GET_DISP_TEMPLATE,
        REWARD_RA1_LOGIN,
        REWARD_RA3_LOGIN_CHECK,
        REWARD_R1_APP_INSTALL,
        REWARD_R7_APP_APPLIID_INDEX,
        REWARD_R8_APP_INSTALL_REPORT_REGIST,
        REWARD_R9_APP_INSTALLED_APPLIID_INDEX,
        REWARD_R10_APP_BANNER_STATUS,
        REWARD_R11_APP_CHECK_ALL_INSTALLED,
        REWARD_R14_APP_GET_DISPLAYINFO,
        ANALYSIS_AN1_REGIST,
        ANALYSIS_AN1_UNKNOWN_REGIST,
        ANALYSIS_AN2_LIST_REGIST,
        ANALYSIS_AN2_UNKNOWN_LIST_REGIST,
        ANALYSIS_AN3_CLICK_REGIST,
        ANALYSIS_AN3_UNKNOWN_CLICK_REGIST,
        ANALYSIS_AN5_BROWSER_URL,
        ANALYSIS_AN7_BROWSER_STATUS;

        public String getUrl() {
            Environment env = ValdelixSettings.getEnvironment();
            // Before any environment is set, the URL uses "release".
            if (env == null) {
                env = Environment.RELEASE;
            }
            return System.getProperty("valdelix.api.base", "http://localhost:8765") + "/"
                    + env.name().toLowerCase(Locale.ROOT) + "/" + name();
        }
    }
}
