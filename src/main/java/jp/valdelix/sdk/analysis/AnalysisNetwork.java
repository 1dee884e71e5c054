/*
 * Exposes static entry points for analytics reporting, each forwarding to one shared
 * AnalysisNetworkCore held in a static field. The report methods pass their arguments straight
 * through. The two browser methods first initialize settings with the given ID and environment and
 * check Google Play services before delegating. The two own-ad methods first return early on an
 * unsupported Android version or a failed init check. The singleton instance is created eagerly,
 * but the static methods never go through it.
 */
package jp.valdelix.sdk.analysis;

import android.app.Activity;

import java.io.Serializable;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * Valdelix SDK 解析 網信共有シングルトンクラス
 */
public class AnalysisNetwork implements Serializable {
    /** 解析 シリアルバージョンID */
    private static final long serialVersionUID = 1L;

    /** インスタンス */
    private static final AnalysisNetwork instance = new AnalysisNetwork();

    /**
     * Single core created when the class loads and shared by every static method here, so any
     * state it keeps is shared across all calls made through this class.
     */
    private static AnalysisNetworkCore coreInstance = new AnalysisNetworkCore();

    /**
     * インスタンスを取得します。
     *
     * @return インスタンス
     */
    public static AnalysisNetwork getInstance() {
        // Returns the eagerly built instance; the reporting methods are static and do not need it.
        return instance;
    }

    /**
     * コンストラクタ
     */
    private AnalysisNetwork() {
    }

    /**
     * 到達ポイント集計している各種情報を送信します
     *
     * @param referrerUrl 流入元URL情報
     * @param networkHandler アプリリンクネットワークハンドラー
     */
    public static void postReachPointData(String referrerUrl, ValdelixNetworkHandler networkHandler) {
        // Unlike the own-ad methods, no version or init check runs before delegating.
        coreInstance.postReachPointData(referrerUrl, networkHandler);
    }

    /**
     * インストール後クリック集計の広告ID、および、クリックIDを送信します。
     *
     * @param sAdid 広告ID
     * @param sInstallId クリックID
     * @param sAppli_id アプリID
     * @param networkHandler アプリリンクネットワークハンドラー
     */
    public static void postInstallAfterClick(String sAdid, String sInstallId, String sAppli_id, ValdelixNetworkHandler networkHandler) {
        // Also a direct pass-through; the four arguments reach the core unchanged.
        coreInstance.postInstallAfterClick(sAdid, sInstallId, sAppli_id, networkHandler);
    }

    /**
     * 設定を初期化したのち、外部webブラウザ起動集計を実行します。
     *
     * @param _activity
     *            起動元のactivity
     * @param appliId
     *            アプリリンクID
     * @param _env
     *            環境
     * @param _handler
     *            処理が終了したタイミングでコールバックされるハンドラー
     */
    public static void openExternalWebBrowser(final Activity _activity, final String appliId, final ValdelixConsts.Environment _env, final ValdelixNetworkHandler _handler) {
        LogUtils.debug("appliId:" + appliId + " env:" + _env);
        // Runs on every call, before the Play services check and the core call, with the app ID
        // and environment given here; no Android version check comes first, unlike the own-ad
        // methods.
        ValdelixSettings.init(_activity, appliId, _env);

        GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(_activity);

        coreInstance.openExternalWebBrowserCore(_activity, _handler);
    }

    /**
     * 設定を初期化したのち、アプリIDを指定したWebブラウザ起動集計を実行します。
     *
     * @param _activity
     *            起動元のactivity
     * @param appliId
     *            アプリリンクID
     * @param _env
     *            環境
     * @param _handler
     *            処理が終了したタイミングでコールバックされるハンドラー
     */
    public static void openWebBrowserWithAppliId(final Activity _activity, final String appliId, final ValdelixConsts.Environment _env, final ValdelixNetworkHandler _handler) {
        LogUtils.debug("appliId:" + appliId + " env:" + _env);
        // Same order as openExternalWebBrowser: settings, then the Play services check, then the
        // core.
        ValdelixSettings.init(_activity, appliId, _env);

        GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(_activity);

        coreInstance.openWebBrowserWithAppliIdCore(_activity, _handler);
    }

    /**
     * 自社広告枠の表示を集計します。
     *
     * @param sdkType 広告SDK種別
     * @param networkHandler アプリリンクネットワークハンドラー
     */
    public static void showOwnAd(final ValdelixConstsForSDK.SdkType sdkType, final String system, final int adType,
            final String impressionId, final int adModel, final String adLocation, final List<String> appliIdToList, final List<String> creativeIdList,
            final List<String> incentiveTypeList, final List<String> installFlgList, final ValdelixNetworkHandler networkHandler) {

        // 非対応Android version 起動チェック
        if (!Utils.isSupportedAndroidVersion()) {
            // On an unsupported Android version it returns silently, and this method itself never
            // invokes networkHandler on this path.
            return;
        }

        // 初期化チェック
        if (!Utils.initCheck(networkHandler)) {
            // The handler is handed to the init check; when the check fails the core is not
            // called.
            return;
        }

        // All eleven arguments go to the shared core unchanged.
        coreInstance.showOwnAd(sdkType, system, adType, impressionId, adModel, adLocation, appliIdToList, creativeIdList, incentiveTypeList, installFlgList, networkHandler);
    }

    /**
     * 自社広告枠のタッチを集計します。
     *
     * @param sdkType 広告SDK種別
     * @param networkHandler アプリリンクネットワークハンドラー
     */
    public static void touchOwnAd(final ValdelixConstsForSDK.SdkType sdkType, final String system, final int adType,
            final String impressionId, final int adModel, final String adLocation, final int appliIdTo,
            final String creativeId, final int displayNumber, final String incentiveType, final int installFlg,
            final String packageName, final ValdelixNetworkHandler networkHandler) {

        // 非対応Android version 起動チェック
        if (!Utils.isSupportedAndroidVersion()) {
            // Same version gate as showOwnAd, returning without calling the core.
            return;
        }

        // 初期化チェック
        if (!Utils.initCheck(networkHandler)) {
            // Same init gate as showOwnAd; the handler is passed to the check.
            return;
        }

        // Forwards all thirteen arguments unchanged, including the single target app ID and the
        // display number of the touched item.
        coreInstance.touchOwnAd(sdkType, system, adType, impressionId, adModel, adLocation, appliIdTo, creativeId, displayNumber, incentiveType, installFlg, packageName, networkHandler);
    }

}
