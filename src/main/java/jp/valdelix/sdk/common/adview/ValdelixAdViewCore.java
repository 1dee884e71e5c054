/*
 * Base ad WebView. Subclasses attach it to a parent, which also pushes it onto its SDK type's
 * stack in ValdelixAdViewUtils, then load a URL or HTML. close undoes both steps and then notifies
 * the listener.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * 広告を表示する WebView。表示中はSDK種別ごとのスタック（ValdelixAdViewUtils）に載り、close() で降ります。
 */
public class ValdelixAdViewCore extends WebView {

    protected final Activity activity;
    protected final SdkType sdkType;
    protected final ValdelixListenerContainer listener;
    /** スタックでの識別子（テンプレートの pid の10進数）。 */
    protected String instanceId = "";

    public ValdelixAdViewCore(Activity activity, SdkType sdkType, ValdelixListenerContainer listener) {
        super(activity);
        this.activity = activity;
        this.sdkType = sdkType;
        this.listener = listener;
    }

    /**
     * parent（null ならアクティビティのコンテンツ）に付けてスタックに載せます。
     */
    protected void attach(ViewGroup parent, ViewGroup.LayoutParams params) {
        if (parent == null) {
            // A null parent means the activity's content view, so the ad overlays the screen
            // content.
            parent = activity.findViewById(android.R.id.content);
        }
        parent.addView(this, params);
        ValdelixAdViewUtils.adViewStackPush(sdkType, this);
    }

    /**
     * 自家広告の HTML を表示し、そのテンプレートの id を instanceId にします。ダウンロード済みの画像などは file:// の URL なので、ファイルの読み込みを許します。
     */
    protected void loadHtml(String html) {
        instanceId = ValdelixAdViewOwn.getTemplateId(html);
        getSettings().setAllowFileAccess(true);
        loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", null);
    }

    /**
     * 先にスタックから降ろしてから画面から外し、リスナーに閉じたことを伝えます。
     */
    public void close() {
        ValdelixAdViewUtils.adViewStackRemove(sdkType, this);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // destroy comes after removal from the parent; no WebView method may be used on this view
        // afterwards.
        destroy();
        if (listener != null) {
            // OnClosed is sent last, after the view is gone from both the stack and the screen.
            listener.OnClosed();
        }
    }

    /**
     * 左上に「Close」ボタンを重ねます（押すと close()）。
     */
    protected void addCloseButton() {
        ValdelixAdViewUtils.addCloseButton(this, v -> close());
    }
}
