/*
 * Keeps one list of live ad views per SDK type, ordered by push so that the last entry counts as
 * frontmost, and offers small view helpers. Every method that touches the lists locks on the
 * class. bringAdViewToFront copies the lists under that lock before touching views on the main
 * thread. The other helpers hold no state: a close button for a WebView, video playback from a
 * query or URL, and the ad list page URL used by ValdelixAdViewScreen.
 */
package jp.valdelix.sdk.common.adview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * 表示中の広告ViewのスタックをSDK種別ごとに持ちます（最後に載せたものが最前面）。
 */
public class ValdelixAdViewUtils {

    /**
     * EnumMap keyed by SDK type; a type's list is created on its first push and never removed, so
     * an empty list and a missing one behave alike.
     */
    private static final Map<SdkType, List<ValdelixAdViewCore>> stacks = new EnumMap<>(SdkType.class);

    static synchronized void adViewStackPush(SdkType sdkType, ValdelixAdViewCore view) {
        List<ValdelixAdViewCore> stack = stacks.get(sdkType);
        if (stack == null) {
            stack = new ArrayList<>();
            stacks.put(sdkType, stack);
        }
        stack.add(view);
    }

    /**
     * Removes the first entry equal to view; nothing happens if the type was never pushed or the
     * view is not in the list.
     */
    static synchronized void adViewStackRemove(SdkType sdkType, ValdelixAdViewCore view) {
        List<ValdelixAdViewCore> stack = stacks.get(sdkType);
        if (stack != null) {
            stack.remove(view);
        }
    }

    /**
     * Scans from the bottom and returns the first view whose instanceId equals the argument, or
     * null; each stored view needs a non-null instanceId.
     */
    public static synchronized ValdelixAdViewCore adViewStackGet(SdkType sdkType, String instanceId) {
        List<ValdelixAdViewCore> stack = stacks.get(sdkType);
        if (stack != null) {
            for (ValdelixAdViewCore view : stack) {
                if (view.instanceId.equals(instanceId)) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * そのクラスの最前面のView、なければ null。
     */
    public static synchronized ValdelixAdViewCore adViewStackSearch(SdkType sdkType, Class<? extends ValdelixAdViewCore> adClass) {
        List<ValdelixAdViewCore> stack = stacks.get(sdkType);
        if (stack != null) {
            // Walking from the end finds the most recently pushed match; isInstance also accepts
            // subclasses of adClass.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (adClass.isInstance(stack.get(i))) {
                    return stack.get(i);
                }
            }
        }
        return null;
    }

    /**
     * すべてのスタックの広告Viewを下から順に前面へ出します（UIスレッドで実行）。
     */
    public static void bringAdViewToFront() {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<ValdelixAdViewCore> views = new ArrayList<>();
            // The views are copied under the class lock and raised after it is released, so
            // bringToFront never runs while the lists are locked.
            synchronized (ValdelixAdViewUtils.class) {
                for (List<ValdelixAdViewCore> stack : stacks.values()) {
                    views.addAll(stack);
                }
            }
            // The last view raised ends up frontmost: EnumMap iterates types in declaration order
            // and each list runs bottom to top, so the top of the last type's list wins.
            for (ValdelixAdViewCore view : views) {
                view.bringToFront();
            }
        });
    }

    /**
     * 「Close」と書いたボタンを WebView の左上に重ねます。
     */
    public static void addCloseButton(WebView view, View.OnClickListener onClick) {
        Button button = new Button(view.getContext());
        button.setText("Close");
        button.setOnClickListener(onClick);
        // WebView is an AbsoluteLayout, so these params with x 0 and y 0 pin the wrap-sized button
        // to the top-left corner.
        view.addView(button, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
    }

    /**
     * videoQuery（movie= を含むクエリか動画の URL そのもの）の動画を video で再生します。autoPlay でなければタップで始まります。
     */
    public static void playVideo(VideoView video, String videoQuery, boolean autoPlay) {
        // Prefixing "?" lets Uri parse the whole string as a query: "movie=a.mp4&x=1" yields
        // "a.mp4", percent-decoded, while a string without a movie parameter, such as a plain
        // video URL, yields null and is used as it is.
        String movie = Uri.parse("?" + videoQuery).getQueryParameter("movie");
        // The tap listener is set even when autoPlay is true, so tapping a paused or finished
        // video starts it again.
        video.setOnClickListener(v -> video.start());
        video.setVideoURI(Uri.parse(movie != null ? movie : videoQuery));
        if (autoPlay) {
            video.start();
        }
    }

    /**
     * 広告サーバーの一覧ページ &lt;base&gt;/&lt;環境&gt;/page/&lt;reward か recommend&gt; の URL。
     */
    public static String pageUrl(SdkType sdkType, AdModel adModel, String adLocation) {
        String api = ValdelixApiUrl.URL.APP_A2_APP_SETTING.getUrl();
        // Drops the last path segment of the app-setting API URL and adds the page path: an API
        // URL ending in /a/b becomes /a/page/reward?... for SDK_REWARD and /a/page/recommend?...
        // for any other type. Only adLocation is URL-encoded, and a null adModel or adLocation
        // sends an empty value.
        return api.substring(0, api.lastIndexOf('/')) + "/page/" + (sdkType == SdkType.SDK_REWARD ? "reward" : "recommend") + "?appli_id=" + ValdelixSettings.getAppliId()
                + "&udid=" + ValdelixSettings.getUdid() + "&ad_model=" + (adModel == null ? "" : adModel.getAdModelString())
                + "&ad_location=" + (adLocation == null ? "" : Uri.encode(adLocation));
    }
}
