/*
 * Declares the fixed numbers and strings the SDK exchanges with the server and the game:
 * environments, ad models, alignment, ad types and the banner display flag.
 */
package jp.valdelix.sdk.common;

/**
 * SDKの定数。ValdelixConstsForSDK がこのクラスを継承します。
 */
public class ValdelixConsts {

    /**
     * 実行環境。value code は A3 の env と同じ番号で、ゲームはその番号を文字列で渡します。
     */
    public enum Environment {
        /**
         * SANDBOX is 3, so a game selects it with the string "3".
         */
        RELEASE(0), STAGING(1), DEVELOP(2), SANDBOX(3);

        private final int valueCode;

        Environment(int valueCode) {
            this.valueCode = valueCode;
        }

        public int getValueCode() {
            return valueCode;
        }
    }

    /**
     * 広告モデル。getValue/getAdModel は番号（キャッシュのキー、AN2/AN3 の ad_model）、
     * getAdModelString は L4/L11/L13 の ad_model パラメータです。
     */
    public enum AdModel {
        /**
         * For AREA_RECTANGLE, getValue and getAdModel both return 3 and getAdModelString returns
         * "rectangle".
         */
        LIST(1, "list"),
        REWARDVIEW(2, "rewardview"),
        AREA_RECTANGLE(3, "rectangle"),
        AREA_SQUARE(4, "square"),
        PERMANENT(5, "permanent"),
        INTERSTITIAL(6, "interstitial");

        private final int value;
        private final String adModelString;

        AdModel(int value, String adModelString) {
            this.value = value;
            this.adModelString = adModelString;
        }

        public int getValue() {
            return value;
        }

        public int getAdModel() {
            return value;
        }

        public String getAdModelString() {
            return adModelString;
        }
    }

    public enum AdVerticalAlign {
        TOP, MIDDLE, BOTTOM
    }

    /**
     * 広告タイプ。0 は「不明」なので番号は 1 から。
     */
    public enum AdType {
        /**
         * The number 1 here is the same ad_type that SdkExample's bannerTemplateId looks for.
         */
        BANNER(1);

        private final int type;

        AdType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * バナー表示フラグ。表示しないが 0、表示するが 1 です。
     */
    public enum BannerDisplayFlg {
        BANNER_DISPLAY_OFF(0);

        private final int value;

        BannerDisplayFlg(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
