/*
 * Each of the four listener methods builds a log line and a result string and hands both to send.
 * send logs according to verbose and then calls UnitySendMessage with the game object and method
 * name fixed at construction. Any ValdelixListenerContainer holding this listener therefore
 * reaches Unity through this path.
 */
package jp.obririx.unity.valdelix.plugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;

/**
 * 広告画面のイベントを Unity に送るリスナー。閉じたときは "closed"、エラーや表示できなかったときは
 * そのエラーコードの10進数テキストを、UnityValdelixPlugin の他の結果と同じく UnitySendMessage で送ります。
 */
public class UnityValdelixPluginListener implements ValdelixWebViewListener2 {
    private static final String TAG = "UnityValdelixPluginListener";

    /**
     * The game object and method that receive every message, fixed for the listener's lifetime.
     */
    private final String gameObjectName;
    private final String functionName;
    /**
     * At 0 or below nothing is logged. At 1, failures are logged at error level but a normal close
     * is not. At 2 or more, every event is logged at debug level together with its target and
     * result.
     */
    private final int verbose;

    /**
     * The plug-in always passes true as the third argument; the listener sends every event either way.
     */
    public UnityValdelixPluginListener(String gameObjectName, String functionName, boolean flag, int verbose) {
        this.gameObjectName = gameObjectName;
        this.functionName = functionName;
        this.verbose = verbose;
    }

    @Override
    public void onClosed(ValdelixListenerContainer container) {
        send("onClosed", "closed");
    }

    @Override
    public void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description) {
        // An errorCode of 4 with "no ad content" sends "4" and logs "onClosedWithError: no ad
        // content".
        send("onClosedWithError: " + description, Integer.toString(errorCode));
    }

    @Override
    public void onFailed(ValdelixListenerContainer container, int errorCode, String description, ValdelixException e) {
        send("onFailed: " + description, Integer.toString(errorCode));
    }

    @Override
    public void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, ValdelixException e) {
        send("onFailedOpen: " + description, Integer.toString(errorCode));
    }

    private void send(String log, String result) {
        if (verbose >= 2) {
            Log.d(TAG, log + " -> " + gameObjectName + "::" + functionName + "('" + result + "')");
        } else if (verbose >= 1 && !"closed".equals(result)) {
            Log.e(TAG, log);
        }
        // Sent after logging, outside both verbose checks, so the game receives every event.
        UnityPlayer.UnitySendMessage(gameObjectName, functionName, result);
    }
}
