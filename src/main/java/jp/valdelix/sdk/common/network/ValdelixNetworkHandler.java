/*
 * Callback pair for asynchronous SDK results; sendFailure wraps a message in a ValdelixException
 * and does nothing for a null handler.
 */
package jp.valdelix.sdk.common.network;

import jp.valdelix.sdk.common.ValdelixException;

/**
 * 非同期処理の結果を受け取るハンドラー。コールバックは UI スレッド以外から来ることがあります。
 */
public abstract class ValdelixNetworkHandler {

    public abstract void onSuccess(Object response);

    public abstract void onFailure(Throwable error);

    public static void sendFailure(ValdelixNetworkHandler handler, String message) {
        if (handler != null) {
            handler.onFailure(new ValdelixException(message));
        }
    }
}
