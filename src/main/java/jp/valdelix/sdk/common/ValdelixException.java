/*
 * Every instance carries an ErrorCode, and getErrorCodeValue exposes its number, which is what
 * listeners and the game receive.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;

/**
 * SDKの例外。メッセージだけで作ったものは VALDELIX_UNEXPECTED_ERROR のコードを持ちます。
 */
public class ValdelixException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public ValdelixException(String message) {
        super(message);
        this.errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR;
    }

    public ValdelixException(ErrorCode errorCode) {
        // The message is the code's English text, so VALDELIX_NETWORK_ERROR yields "network
        // error".
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public int getErrorCodeValue() {
        return errorCode.getValue();
    }

    /**
     * Gives a code's message without creating an exception.
     */
    public static String getErrorString(ErrorCode errorCode) {
        return errorCode.getMessage();
    }
}
