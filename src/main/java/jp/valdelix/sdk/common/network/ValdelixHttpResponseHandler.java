/*
 * Base for receivers of ValdelixHttpRequest results, built on android.os.Message without a
 * Handler. Each send method wraps its result in a Message with a what code. sendMessage passes
 * that Message straight to handleMessage, which unpacks obj and calls onSuccess, onFailure or
 * onSuccessBin on the calling thread. Subclasses implement the two abstract callbacks and may
 * override sendMessage or handleMessage to change that route.
 */
package jp.valdelix.sdk.common.network;

import android.os.Message;

/**
 * ValdelixHttpRequest の結果を受け取るハンドラー。結果は要求を実行したスレッドでそのまま
 * handleMessage に渡すので、Looper のないスレッドで作っても使えます。
 * メッセージ：0 = 成功（本文の文字列）、1 = 失敗（{Throwable, 本文}）、2 = 成功（バイナリ）。
 */
public abstract class ValdelixHttpResponseHandler {

    protected static final int SUCCESS_MESSAGE = 0;
    protected static final int FAILURE_MESSAGE = 1;
    protected static final int SUCCESS_BIN_MESSAGE = 2;

    protected abstract void onSuccess(String content);

    protected abstract void onFailure(Throwable error, String content);

    /** バイナリの応答。ファイルを受け取るハンドラーだけが上書きします。 */
    protected void onSuccessBin(byte[] content) {
    }

    protected void sendSuccessMessage(String content) {
        sendMessage(obtainMessage(SUCCESS_MESSAGE, content));
    }

    protected void sendSuccessBinMessage(byte[] content) {
        sendMessage(obtainMessage(SUCCESS_BIN_MESSAGE, content));
    }

    protected void sendFailureMessage(Throwable error, String content) {
        // A failure carries two values, so obj is an array holding the error first and the body
        // text, possibly null, second.
        sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { error, content }));
    }

    protected void sendMessage(Message msg) {
        handleMessage(msg);
    }

    protected Message obtainMessage(int what, Object obj) {
        // A new Message is built directly instead of being taken from the pool, since sendMessage
        // hands it over without a MessageQueue.
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        return msg;
    }

    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case SUCCESS_MESSAGE:
            onSuccess((String) msg.obj);
            break;
        case FAILURE_MESSAGE:
            Object[] result = (Object[]) msg.obj;
            onFailure((Throwable) result[0], (String) result[1]);
            break;
        case SUCCESS_BIN_MESSAGE:
            onSuccessBin((byte[]) msg.obj);
            break;
        // Unknown codes are ignored.
        default:
            break;
        }
    }
}
