/*
 * Connects the agreement dialog page's script to ValdelixAgreementDialog. JSON values are stored
 * straight away on the calling thread, which for JavascriptInterface methods is a WebView thread
 * rather than the main one. The status listener and the forced close are posted to the main
 * looper.
 */
package jp.valdelix.sdk.agreementdialog;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * 同意ダイアログのページから呼ばれる JavaScript インターフェース（ページ側の名前は "ValdelixJSObject"）。
 */
public class ValdelixJSObject2 {

    /**
     * The page's script reaches these methods under the returned name, which differs from the
     * class name.
     */
    public static String name() {
        return "ValdelixJSObject";
    }

    /** ページを開いたときの値。保存済みの項目は置き換えません。 */
    @JavascriptInterface
    public void initAgreement(String json) {
        ValdelixAgreementDialog.putForInitByJson(json);
    }

    /** 入力が変わったときの値。保存して、変更中（STATUS_CHANGED）を受け手に伝えます。 */
    @JavascriptInterface
    public void recordAgreement(String json) {
        ValdelixAgreementDialog.putByJson(json);
        // The status is set synchronously, while the listener call is posted and runs later on the
        // main thread.
        ValdelixAgreementDialog.setStatus(ValdelixAgreementDialog.STATUS_CHANGED);
        new Handler(Looper.getMainLooper()).post(() -> ValdelixAgreementDialog.executeListener(ValdelixAgreementDialog.STATUS_CHANGED));
    }

    /** 閉じるボタン・はい/いいえボタン。値を保存してダイアログを閉じます（UIスレッドで）。 */
    @JavascriptInterface
    public void dialogForceEnd(String json) {
        ValdelixAgreementDialog.putByJson(json);
        // The values are stored before forceEnd is posted, so they are in place when the dialog
        // closes.
        new Handler(Looper.getMainLooper()).post(ValdelixAgreementDialog::forceEnd);
    }
}
