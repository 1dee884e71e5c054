/*
 * Shows a non-cancelable agreement dialog holding a WebView, using whichever fragment system the
 * host Activity supports. start() picks the Jetpack DialogFragment for a FragmentActivity and the
 * platform DialogFragment otherwise. It adds the fragment under a fixed tag, so a second start()
 * finds it and returns, and it stores the Activity weakly in _act for dismiss(). Each fragment
 * builds its dialog through a CreateDlgCore chosen by the "type" argument, then reports the opened
 * status to ValdelixAgreementDialog, and onDismiss reports the closed status. The window size
 * comes from calcWH, applied when the dialog shows and again on every configuration change with a
 * defined orientation.
 */
package jp.valdelix.sdk.agreementdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.valdelix.sdk.common.util.LogUtils;

public class ValdelixAgreementDialogFragment {
    /**
     * start() adds the fragment under this tag, and start() and dismiss() look it up by the same
     * tag in either fragment manager.
     */
    final static String _tagStr = "ValdelixAgreementDialog";
    // Held weakly, so a finished or destroyed Activity is not kept alive.
    static WeakReference<Activity> _act;

    // Dialog のサイズを画面サイズに合わせる
    public static class setLayoutParams implements DialogInterface.OnShowListener {
        /**
         * Used only to read the display metrics at the moment the dialog shows.
         */
        private Context context;

        public setLayoutParams(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            final Dialog dlg = (Dialog) dialog;
            // calcWH changes these attributes in place, and they take effect only when passed back
            // through setAttributes below.
            WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // calcWH reads this WebView's heights only for logging, so the size depends on the
            // display metrics alone.
            View w = dlg.getWindow().findViewById(_webViewId);
            LogUtils.debug("dialog x,y,w,h = " + lp.x + ", " + lp.y + ", " + lp.width + ", " + lp.height);
            lp = calcWH(lp, dm, w);
            dlg.getWindow().setAttributes(lp);
        }
        // 幅は WRAP_CONTENT、高さは縦長画面なら 80%、横長画面なら 90%
        public static WindowManager.LayoutParams calcWH (final WindowManager.LayoutParams lp, final DisplayMetrics dm , final View w) {
            // Example: a portrait 1080x1920 display gives a height of 1920 * 0.8 = 1536. A
            // landscape 1920x1080 display gives 1080 * 0.9 = 972, and the cast truncates any
            // fraction.
            final int mh = w.getMeasuredHeight();
            LogUtils.debug("dialog h, mh = " + w.getHeight() + ", " + mh);
            final int dw = dm.widthPixels;
            final int dh = dm.heightPixels;

            int ww = ViewGroup.LayoutParams.WRAP_CONTENT;
            int hh;
            // A square display, where dw equals dh, takes the 90% branch.
            if ((dw)<(dh)) {
                hh = (int) (dh * 0.8);
            } else {
                hh = (int) (dh * 0.9);
            }
            lp.width = ww;
            lp.height = hh;
        return lp;
        }
    }

    /**
     * Both builders give the WebView this id, so onShow and onConfigurationChanged can find it
     * through the dialog window.
     */
    private static final int _webViewId = 1464156758;
    static interface CreateDlgCore {
        /**
         * The Bundle is the saved state that onCreateDialog receives, and the Context is the
         * fragment's own Context.
         */
        public Dialog invoke(Bundle bundle, Context context);
    }
    /*
        DlgFrgMain と DlgFrgMainJetpack110 は強引に継承できないのでインターフェースで
        実行部分の共通化を図った。
    * */
    static public class CreateDlgCoreType1 implements CreateDlgCore {
        @Override
        public Dialog invoke(Bundle bundle, Context context){
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String tc = ValdelixAgreementDialog.getTitle();
            WebView webView = new WebView(context);
            WebSettings webSettings = webView.getSettings();
            builder.setTitle(tc);
            String html = ValdelixAgreementDialog.getHtml();
            // The HTML is Base64-encoded because loadData below declares the "base64" encoding.
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            html = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
            // The id must be set before the dialog shows, or the lookup by _webViewId in onShow
            // finds nothing.
            webView.setId(_webViewId);
            builder.setView(webView);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);

            AlertDialog d = builder.create();
            // JavaScript must be enabled for page scripts to reach the interface added on the next
            // line.
            webSettings.setJavaScriptEnabled(true);

            // Exposes a new ValdelixJSObject2 to the page's scripts under the name that
            // ValdelixJSObject2.name() returns.
            webView.addJavascriptInterface(new ValdelixJSObject2(), ValdelixJSObject2.name());

            webView.loadData(html, "text/html", "base64");

            // The size is applied on show, because the window attributes are adjusted only once
            // the dialog is shown.
            d.setOnShowListener(new setLayoutParams(context));
            return d;
        }
    }
    /**
     * Builds the same dialog as CreateDlgCoreType1, except that the page comes from getHtml2
     * instead of getHtml.
     */
    static public class CreateDlgCoreType2 implements CreateDlgCore {
        @Override
        public Dialog invoke(Bundle bundle, Context context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String tc = ValdelixAgreementDialog.getTitle();
            WebView webView = new WebView(context);
            WebSettings webSettings = webView.getSettings();
            builder.setTitle(tc);
            String html = ValdelixAgreementDialog.getHtml2();
            html = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
            webView.setId(_webViewId);
            builder.setView(webView);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);

            AlertDialog d = builder.create();
            webSettings.setJavaScriptEnabled(true);

            webView.addJavascriptInterface(new ValdelixJSObject2(), ValdelixJSObject2.name());

            webView.loadData(html, "text/html", "base64");

            d.setOnShowListener(new setLayoutParams(context));
            return d;

        }// invoke
    }

    // ステータス 1: 表示, 2: 閉じた
    static public class DlgFrgMain extends android.app.DialogFragment {
        /**
         * start() sets this before show(). It is null in a fragment the system re-creates, and
         * onCreateDialog then rebuilds it.
         */
        CreateDlgCore core;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LogUtils.debug("create dlgfrg");
            // A fragment the system re-creates has no core; it is built again from the type in the
            // arguments, and dismiss() then finds it in its new Activity.
            if (core == null) core = createCore(getArguments().getInt("type"));
            // Updated on every creation, so dismiss() reaches the fragment in the Activity that
            // currently hosts it.
            _act = new WeakReference<>(getActivity());
            Dialog d = core.invoke(savedInstanceState, getContext());
            // Back presses and touches outside the dialog do not close it.
            setCancelable(false);
            // The status is set before the listener runs, so a listener that reads the status sees
            // it opened.
            ValdelixAgreementDialog.setStatus(ValdelixAgreementDialog.STATUS_OPENED);
            ValdelixAgreementDialog.executeListener(ValdelixAgreementDialog.STATUS_OPENED);
            return d;
        }
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Any dismissal of the fragment ends here, including the one from dismiss(), and
            // reports the closed status after the superclass handling.
            super.onDismiss(dialog);
            ValdelixAgreementDialog.setStatus(ValdelixAgreementDialog.STATUS_CLOSED);
            ValdelixAgreementDialog.executeListener(ValdelixAgreementDialog.STATUS_CLOSED);
        }
        @Override
        public void onConfigurationChanged (Configuration newConfig){
            LogUtils.debug("Change Configuration = " + newConfig.toString());
            super.onConfigurationChanged(newConfig);
            // With no defined orientation the current size is kept.
            if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
                return;
            }
            Dialog dlg = getDialog();
            View w = dlg.getWindow().findViewById(_webViewId);
            Context context = getContext();

            // Recomputes the size with the new metrics. For example, rotating a 1080x1920 screen
            // to landscape changes the height from 1536 to 972.
            WindowManager.LayoutParams lp = setLayoutParams.calcWH(dlg.getWindow().getAttributes(), context.getResources().getDisplayMetrics(), w);
            dlg.getWindow().setAttributes(lp);
        }
    }
    /**
     * Mirrors DlgFrgMain for Activities that use the Jetpack fragment manager; start() and
     * dismiss() use this class whenever the Activity is a FragmentActivity.
     */
    static public class DlgFrgMainJetpack110 extends androidx.fragment.app.DialogFragment {
        CreateDlgCore core;
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            LogUtils.debug("create dlgfrg jetpack110");
            // As in DlgFrgMain, a re-created fragment rebuilds its core from the "type" argument.
            if (core == null) core = createCore(getArguments().getInt("type"));
            _act = new WeakReference<>(getActivity());
            Dialog d = core.invoke(bundle,getContext());
            setCancelable(false);
            ValdelixAgreementDialog.setStatus(ValdelixAgreementDialog.STATUS_OPENED);
            ValdelixAgreementDialog.executeListener(ValdelixAgreementDialog.STATUS_OPENED);
            return d;
        }
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            ValdelixAgreementDialog.setStatus(ValdelixAgreementDialog.STATUS_CLOSED);
            ValdelixAgreementDialog.executeListener(ValdelixAgreementDialog.STATUS_CLOSED);
        }
        @Override
        public void onConfigurationChanged (Configuration newConfig){
            LogUtils.debug("Change Configuration = " + newConfig.toString());
            super.onConfigurationChanged(newConfig);
            if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
                return;
            }
            Dialog dlg = getDialog();
            View w = dlg.getWindow().findViewById(_webViewId);
            Context context = getContext();

            WindowManager.LayoutParams lp = setLayoutParams.calcWH(dlg.getWindow().getAttributes(), context.getResources().getDisplayMetrics(), w);
            dlg.getWindow().setAttributes(lp);
        }

    }
    /**
     * Looks in the same fragment manager that start() would pick for this Activity, so the cast
     * matches the class that start() added under _tagStr. If the Activity is gone or no fragment
     * is found, it only logs.
     */
    public static void dismiss() {
        final Activity activity = _act == null ? null : _act.get();
        if (activity == null) {
            LogUtils.debug("AgreementDialogFlagment dismiss: Flagment not started");
            return;
        }
        if (activity instanceof FragmentActivity) {
            FragmentActivity fa = (FragmentActivity) activity;
            Fragment fragment = fa.getSupportFragmentManager().findFragmentByTag(_tagStr);
            if (fragment != null) {
                ((DlgFrgMainJetpack110) fragment).dismiss();
                return;
            }
            LogUtils.debug("AgreementDialogFlagment dismiss: Flagment not found");
            return;
        } else {
            android.app.Fragment fragment = activity.getFragmentManager().findFragmentByTag(_tagStr);
            if (fragment != null) {
                ((DlgFrgMain) fragment).dismiss();
                return;
            }
            LogUtils.debug("AgreementDialogFlagment dismiss: Flagment not found");
            return;
        }
    }
    /**
     * Any type other than 2 gives Type1, including 0, which getInt returns when the "type" key is
     * absent.
     */
    static CreateDlgCore createCore(int type) {
        return type != 2?new CreateDlgCoreType1():new CreateDlgCoreType2();
    }
    public static void start(Activity act, int type) {
        // _act is replaced even when act is null or a dialog is already showing, so dismiss()
        // always works against the last Activity passed in, or the one a re-created dialog shows in.
        _act = new WeakReference<>(act);
        if (act == null) {
            LogUtils.debug("AgreementDialogFlagment start: Activity not correct");
            return;
        }
        // The type travels in the arguments, because the core object itself is not kept when the
        // system re-creates the fragment.
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        CreateDlgCore core = createCore(type);
        // FragmentActivity なら Jetpack の FragmentManager、それ以外は android.app の FragmentManager を使う
        if (act instanceof FragmentActivity) {
            LogUtils.debug("try to cast to FragmentActivity");
            FragmentActivity fa = (FragmentActivity) act;
            androidx.fragment.app.FragmentManager fragmentManager = fa.getSupportFragmentManager();
            // A fragment already under the tag means the dialog is shown or pending, so no second
            // dialog is added.
            androidx.fragment.app.Fragment fragment = fragmentManager.findFragmentByTag(_tagStr);
            if (fragment != null) {
                LogUtils.debug("AgreementDialogFlagment start: Flagment already started");
                return;
            }
            DlgFrgMainJetpack110 df = new DlgFrgMainJetpack110();
            df.core = core;
            // The arguments keep the type for a fragment the system re-creates; the dialog builder
            // receives the saved state, not these arguments.
            df.setArguments(bundle);
            // show() adds the fragment under _tagStr; the dialog itself is built later, in
            // onCreateDialog.
            df.show(fragmentManager, _tagStr);
        } else {
            LogUtils.debug("the case of Activity");
            // Activities that are not a FragmentActivity use the platform FragmentManager and
            // DlgFrgMain, with the same duplicate check and arguments.
            android.app.FragmentManager fragmentManager = act.getFragmentManager();
            android.app.Fragment fragment = fragmentManager.findFragmentByTag(_tagStr);
            if (fragment != null) {
                LogUtils.debug("AgreementDialogFlagment start: Flagment already started");
                return;
            }
            DlgFrgMain df = new DlgFrgMain();
            df.core = core;
            df.setArguments(bundle);
            df.show(fragmentManager, _tagStr);
        }// if
    }// start
}// ValdelixAgreementDialogFragment
