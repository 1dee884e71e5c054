/*
 * Pairs each SDK error with a number and an English message. ValdelixException takes both from
 * here, and getErrorCode maps a number back to its code.
 */
package jp.valdelix.sdk.common;

/**
 * SDKのエラーコード。ゲームには getValue() の10進数テキストが届きます。
 */
public class ValdelixErrors {

    public enum ErrorCode {
        VALDELIX_NEED_TO_INITIALIZE(1, "SDK is not initialized"),
        VALDELIX_PARAMETER_ERROR(2, "parameter error"),
        VALDELIX_NETWORK_ERROR(3, "network error"),
        VALDELIX_NO_AD_CONTENT(4, "no ad content"),
        VALDELIX_AD_TRACKING_LIMITED(5, "ad tracking limited"),
        VALDELIX_SDK_VERSION_NOT_SUPPORTED(6, "Android version not supported"),
        VALDELIX_AUTH_LOGIN_ERROR(7, "login error"),
        VALDELIX_APPLICATION_NOT_FOUND(8, "application not found"),
        VALDELIX_APPLICATION_INSTALL_ERROR(9, "application install error"),
        VALDELIX_CONTENTS_SERVER_ERROR(10, "contents server error"),
        VALDELIX_INVALID_CONTENTS_SERVER_STATUS(11, "invalid contents server status"),
        VALDELIX_REWARD_CAN_NOT_USED(12, "reward can not be used"),
        /**
         * Number 99 doubles as the fallback for any unknown number.
         */
        VALDELIX_UNEXPECTED_ERROR(99, "unexpected error");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        /**
         * 番号からコードを戻します。知らない番号は VALDELIX_UNEXPECTED_ERROR です。
         */
        public static ErrorCode getErrorCode(int value) {
            // A linear scan over all constants: getErrorCode(4) gives VALDELIX_NO_AD_CONTENT,
            // while 0 or 13 give VALDELIX_UNEXPECTED_ERROR.
            for (ErrorCode code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return VALDELIX_UNEXPECTED_ERROR;
        }
    }
}
