/*
 * Static entry points for showing recommendation ads (app lists, ad areas inside a ViewGroup,
 * interstitials, videos, own ads) and for querying ad status. Most methods first wrap the caller's
 * listener in a ValdelixListenerContainer, then run a Utils.initCheck guard, and for methods that
 * build native views, a supported-Android-version check. If a guard fails they return without
 * doing anything, or with false from isInstalledAppli. Otherwise they forward to one
 * RecommendNetworkCore held in a static field, which all calls share. The showOwnAd overloads
 * forward with no guard at all.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

public class RecommendNetwork implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Eagerly created singleton; getInstance returns it, but every public operation is static and
     * the class has no instance fields, so the instance carries no state.
     */
    private static final RecommendNetwork instance = new RecommendNetwork();
    /**
     * Single core shared by every call in the process; created when the class loads, before any
     * initCheck has run.
     */
    private static RecommendNetworkCore coreInstance = new RecommendNetworkCore();

    private RecommendNetwork() {
    }

    public static RecommendNetwork getInstance() {
        return instance;
    }

    // [レコメンド] おすすめアプリ一覧エリアを表示
    @Deprecated
    public static void openAppList(Activity activity, String listener_key, ValdelixWebViewListener webview_listener) {
        // The container gets no ad set id and no ad model here; only the listener key and the
        // older listener type.
        ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, listener_key, webview_listener);
        // When the guard fails, the method just returns and nothing is opened.
        if (!Utils.initCheck(listenerContainer)) {
            return;
        }

        // The app list always uses the LIST model with MIDDLE alignment; callers cannot change
        // either.
        coreInstance.openAdScreen(activity, AdModel.LIST, listener_key, AdVerticalAlign.MIDDLE, listenerContainer);
    }

    // [レコメンド] おすすめアプリ一覧エリアを表示
    public static void openAppList(Activity activity, String listener_key, ValdelixWebViewListener3 webview_listener) {
        // Same flow as the deprecated overload, differing only in the listener type stored in the
        // container.
        ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, listener_key, webview_listener);
        if (!Utils.initCheck(listenerContainer)) {
            return;
        }

        coreInstance.openAdScreen(activity, AdModel.LIST, listener_key, AdVerticalAlign.MIDDLE, listenerContainer);
    }

    // アプリおすすめエリアを表示
    public static void openAdScreen(Activity activity, AdModel adModel, String listener_key, ValdelixWebViewListener webview_listener) {
        ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, adModel, listener_key, webview_listener);
        // Unlike openAppList, this overload uses the two-argument initCheck with null as the first
        // argument.
        if (!Utils.initCheck(null, listenerContainer)) {
            return;
        }
        coreInstance.openAdScreen(activity, adModel, listener_key, AdVerticalAlign.MIDDLE, listenerContainer);
    }

    // アプリおすすめエリアを表示
    public static void openAdScreen(Activity activity, String adSetId, AdModel adModel, String listener_key, ValdelixWebViewListener2 webview_listener) {
        // adSetId reaches the core only through the container; openAdScreen itself is not given
        // it.
        ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(adSetId, adModel, listener_key, webview_listener);
        if (!Utils.initCheck(null, listenerContainer)) {
            return;
        }
        coreInstance.openAdScreen(activity, adModel, listener_key, AdVerticalAlign.MIDDLE, listenerContainer);
    }

    // [レコメンド] アプリおすすめエリアをViewGroupに表示
    @Deprecated
    public static void openAdArea(final Activity activity,
                                  final ViewGroup containerView,
                                  final Rect placementRect,
                                  AdModel adModel,
                                  String listener_key,
                                  AdVerticalAlign adVerticalAlign,
                                  ValdelixWebViewListener webview_listener) {
        ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, adModel, listener_key, webview_listener);
        // The version check comes first and || short-circuits, so initCheck is not run at all on
        // an unsupported Android version.
        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(listenerContainer)) {
            return;
        }
        // Builds the area natively inside containerView at placementRect, with the caller's
        // vertical alignment.
        coreInstance.openAdAreaNative(activity, containerView, placementRect, adModel, listener_key, adVerticalAlign, listenerContainer);
    }

    // アプリおすすめエリアをViewGroupに表示
    public static void openAdArea(final Activity activity,
                                  final ViewGroup containerView,
                                  String adSetId, final Rect placementRect,
                                  AdModel adModel,
                                  String listener_key,
                                  AdVerticalAlign adVerticalAlign,
                                  ValdelixWebViewListener2 webview_listener) {
        // Same as the deprecated overload except that an ad set id is stored in the container and
        // the newer listener type is used.
        ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(adSetId, adModel, listener_key, webview_listener);
        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(listenerContainer)) {
            return;
        }
        coreInstance.openAdAreaNative(activity, containerView, placementRect, adModel, listener_key, adVerticalAlign, listenerContainer);
    }


    // アプリおすすめエリアを非表示
    public static void closeAdArea(final Activity activity,
                                   final ViewGroup containerView) {
        if (!Utils.initCheck()) {
            return;
        }
        // Both close calls are made in this order: the area tied to containerView first, then the
        // native area.
        coreInstance.closeAdArea(activity, containerView);
        coreInstance.closeAdAreaNative();
    }

    // アプリおすすめエリアの表示・非表示を切り替える
    public static void setAdAreaVisible(final Activity activity, final ViewGroup containerView, boolean visible) {
        if (!Utils.initCheck()) {
            return;
        }
        // No listener container is built here, so visibility changes report to no listener from
        // this method.
        coreInstance.setAdAreaVisible(activity, containerView, visible);
    }

    // [レコメンド] インタースティシャルを表示
    @Deprecated
    public static void openInterstitial(final Activity activity, final String listener_key, ValdelixWebViewListener webview_listener) {
        ValdelixListenerContainer listenerContainer =
                new ValdelixListenerContainer(null, null, listener_key, webview_listener);
        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(listenerContainer)) {
            return;
        }
        // Null point, zero length and null alignment mean no button placement is supplied, unlike
        // the six-argument overload.
        coreInstance.openInterstitialNative(activity, listener_key, null, 0, null, listenerContainer);
    }

    // インタースティシャルを表示
    public static void openInterstitial(final Activity activity, final String listener_key, ValdelixWebViewListener2 webview_listener) {
        ValdelixListenerContainer listenerContainer =
                new ValdelixListenerContainer(null, null, listener_key, webview_listener);
        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(listenerContainer)) {
            return;
        }
        coreInstance.openInterstitialNative(activity, listener_key, null, 0, null, listenerContainer);
    }

    // インタースティシャルを表示
    public static void openInterstitial(final Activity activity,
                                        final String listener_key,
                                        Point valdelixButtonPoint,
                                        int valdelixButtonLength,
                                        AdVerticalAlign adVerticalAlign,
                                        ValdelixWebViewListener2 webview_listener) {
        ValdelixListenerContainer listenerContainer =
                new ValdelixListenerContainer(null, null, listener_key, webview_listener);
        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(listenerContainer)) {
            return;
        }
        // Button position, size and alignment pass straight through to the core; no checks are
        // made here.
        coreInstance.openInterstitialNative(activity, listener_key, valdelixButtonPoint, valdelixButtonLength, adVerticalAlign, listenerContainer);
    }

    // ムービーインタースティシャルを表示
    public static void openInterstitialMovie(final Activity activity, final String listener_key, ValdelixWebViewListener2 webview_listener) {
        ValdelixListenerContainer listenerContainer =
                new ValdelixListenerContainer(null, null, listener_key, webview_listener);
        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(listenerContainer)) {
            return;
        }
        // Movie variant; it takes no button placement or alignment.
        coreInstance.openInterstitialMovieNative(activity, listener_key, listenerContainer);
    }

    // インタースティシャルを非表示
    public static void closeInterstitial(final Activity activity) {
        // Logged before the guard, so the call is recorded even when initCheck fails.
        LogUtils.debug("### closeInterstitial");
        if (!Utils.initCheck()) {
            return;
        }
        // As in closeAdArea, the regular close runs first, then the native close.
        coreInstance.closeInterstitial(activity);
        coreInstance.closeInterstitialNative();
    }

    // アプリ一覧の広告状態を取得する
    public static void getAppListStatus(ValdelixNetworkHandler networkHandler) {
        if (!Utils.initCheck(networkHandler)) {
            return;
        }
        // Delegates to getAdStatus with the LIST model; initCheck is evaluated again inside
        // getAdStatus, so it runs twice on this path.
        getAdStatus(AdModel.LIST, networkHandler);
    }

    // 広告の状態を取得する
    public static void getAdStatus(AdModel adModel, ValdelixNetworkHandler networkHandler) {
        if (!Utils.initCheck(networkHandler)) {
            return;
        }
        // The result is delivered through networkHandler by the core, not returned.
        coreInstance.getAdStatus(adModel, networkHandler);
    }

    // キャッシュの期限をリセット
    public static void clearAdStatusCache() {
        if (!Utils.initCheck()) {
            return;
        }
        coreInstance.clearAdStatusCache();
    }

    public static boolean isInstalledAppli(String packageName) {
        if (!Utils.initCheck()) {
            // False therefore means either the package is not installed or the SDK check failed;
            // the caller cannot tell which.
            return false;
        }
        return coreInstance.isInstalledAppli(packageName);
    }

    public static void getUnreadCount(AdModel adModel,
                                      String adLocation, ValdelixNetworkHandler networkHandler) {
        if (!Utils.initCheck(networkHandler)) {
            return;
        }
        // adLocation is forwarded unchanged, and the count arrives through networkHandler.
        coreInstance.getUnreadCount(adModel, adLocation, networkHandler);
    }

    public static void makeNativeAdDataCache(ValdelixNetworkHandler networkHandler) {
        if (!Utils.initCheck(networkHandler)) {
            return;
        }
        coreInstance.makeNativeAdDataCache();
    }

    public static void getAdDisplayStatus(AdModel adModel,
                                          String adLocation, ValdelixNetworkHandler networkHandler) {
        if (!Utils.initCheck(networkHandler)) {
            return;
        }
        // Same guard and delivery pattern as getUnreadCount, but for the display status.
        coreInstance.getAdDisplayStatus(adModel, adLocation, networkHandler);
    }


    // ビデオボタンを表示
    public static void openVideoView(final Activity activity,
                                     final String videoQuery,
                                     ValdelixWebViewListener2 webview_listener) {
        // No ad set id, model or listener key: only the listener is placed in the container.
        ValdelixListenerContainer listenerContainer =
                new ValdelixListenerContainer(null, null, null, webview_listener);

        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(listenerContainer)) {
            return;
        }
        coreInstance.openVideoView(activity, videoQuery, listenerContainer);
    }


    // ビデオボタンからビデオアクティビティを表示
    public static void openVideoActivty(final Activity activity,
                                        final String videoQuery,
                                        ValdelixWebViewListener2 webview_listener) {
        ValdelixListenerContainer listenerContainer =
                new ValdelixListenerContainer(null, null, null, webview_listener);

        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(listenerContainer)) {
            return;
        }
        // The core receives a fixed false flag along with the query and container.
        coreInstance.openVideoActivity(activity, videoQuery, false, listenerContainer);
    }

    // 自社広告を表示
    public static void showOwnAd(String adLocation, String ownAdId, String ownAdVariationId) {
        // Forwards without any init or version check, unlike the other entry points.
        coreInstance.showOwnAd(adLocation, ownAdId, ownAdVariationId);
    }

    // 自社広告を表示
    public static void showOwnAd(String adLocation, AdModel adModel, String ownAdId, String ownAdVariationId) {
        // Same as the three-argument overload, with the ad model also passed to the core.
        coreInstance.showOwnAd(adLocation, adModel, ownAdId, ownAdVariationId);
    }

    // 自社広告をタッチ
    public static void touchOwnAd(final Activity activity,
                                  final String listener_key,
                                  String ownAdId,
                                  String ownAdVariationId,
                                  ValdelixWebViewListener2 webview_listener) {
        // Own-ad touch uses the version and init guards, whereas showOwnAd uses neither.
        ValdelixListenerContainer listenerContainer =
                new ValdelixListenerContainer(null, null, listener_key, webview_listener);

        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(listenerContainer)) {
            return;
        }

        coreInstance.touchOwnAd(activity, listener_key, ownAdId, ownAdVariationId, listenerContainer);
    }

    // 自社広告をタッチ
    public static void touchOwnAd(final Activity activity,
                                  final String listener_key,
                                  AdModel adModel,
                                  String ownAdId,
                                  String ownAdVariationId,
                                  ValdelixWebViewListener2 webview_listener) {
        // Here the ad model goes both into the container and, separately, into the core call.
        ValdelixListenerContainer listenerContainer =
                new ValdelixListenerContainer(null, adModel, listener_key, webview_listener);

        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(listenerContainer)) {
            return;
        }

        coreInstance.touchOwnAd(activity, listener_key, adModel, ownAdId, ownAdVariationId, listenerContainer);
    }

    public static void getExternalAdStatus(ValdelixNetworkHandler networkHandler) {
        if (!Utils.initCheck(networkHandler)) {
            return;
        }

        // Only the handler is passed, and the status is reported through it.
        coreInstance.getExternalAdStatus(networkHandler);
    }

    // [レコメンド] 遷移先を設定
    public static void setDestination(String countryCode, ValdelixNetworkHandler networkHandler) {
        if (!Utils.initCheck(networkHandler)) {
            return;
        }
        // countryCode is forwarded as given, with no check made here.
        coreInstance.setDestination(countryCode, networkHandler);
    }

    /**
     * Plain holder for a banner display status and an unread count, both starting at 0; the
     * package-private constructor means only code in this package can create one, while anyone can
     * read or set its fields.
     */
    public static class AdDisplayStatus {
        private int banner_display_status = 0;
        private int unread_count = 0;

        AdDisplayStatus() {
        }

        public int getBannerDisplayStatus() {
            return banner_display_status;
        }

        public void setBannerDisplayStatus(int display_status) {
            this.banner_display_status = display_status;
        }

        public int getUnreadCount() {
            return unread_count;
        }

        public void setUnreadCount(int unread_count) {
            this.unread_count = unread_count;
        }

    }

}
