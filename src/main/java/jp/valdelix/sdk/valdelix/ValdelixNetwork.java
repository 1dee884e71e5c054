/*
 * Public static facade that the host app calls across its lifecycle. initialize gates on the
 * Android version, then waits until no other initialization is running and hands off to
 * ValdelixNetworkInitialize, whose chain ends by calling resume. Once the init check passes,
 * resume creates the UDID. Only in its success callback does it build package caches, post
 * first-boot and daily-user analytics, bring the ad view forward, cache native ads and check click
 * IDs. The remaining methods are thin pass-throughs to ValdelixSettings, ValdelixWorks,
 * ValdelixCore and AnalysisNetworkCore.
 */
package jp.valdelix.sdk.valdelix;

import android.content.Context;
import android.content.Intent;

import jp.valdelix.sdk.analysis.AnalysisNetworkCore;
import jp.valdelix.sdk.common.ValdelixClickId;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

/**
 * Applilinkコアクラス 網信共有 Valdelix SDKに初期化などの処理を通知します。
 *
 * アプリのライフサイクルに合わせて、適切なSDKの処理を発火させるクラスです。
 */
public class ValdelixNetwork {
    /**
     * Applilinkの初期化をします。 初期化処理中の場合は終了を待ってから実行します。
     *
     * @param _context
     *            コンテキスト
     * @param _appliId
     *            アプリリンクID
     * @param _env
     *            環境
     * @param _handler
     *            処理が終了したタイミングでコールバックされるハンドラー。
     *            nullを受け付けます。
     */
    public static void initialize(final Context _context, final String _appliId, final ValdelixConsts.Environment _env, final ValdelixNetworkHandler _handler) {

        // 非対応Android version 起動チェック
        if (!Utils.isSupportedAndroidVersion()) {
            // A null handler is allowed; the version failure is then visible only as an early
            // return.
            if (_handler != null) {
                _handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }

        // The mutex decides when to call these: check() reports whether no initialization is
        // running, and onFinish receives whether the wait succeeded.
        ValdelixMutexCheckHandler valdelixMutexCheckHandler = new ValdelixMutexCheckHandler() {
            @Override
            public void onFinish(boolean isFinished) {
                // true starts a new chain with this call's arguments; false ends in
                // VALDELIX_UNEXPECTED_ERROR, and no initialization runs for this request.
                if (isFinished) {
                    // Valdelix SDK 初期化
                    ValdelixNetworkInitialize.initialize(_context, _appliId, _env, _handler);
                } else {
                    // タイムアウト
                    if (_handler != null) {
                        _handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                    }

                    LogUtils.debug("########## initialize failed (timeout). ##########");
                }
            }

            /**
             * Valdelix SDK初期化処理中Mutexチェックハンドラ<br>
             */
            @Override
            public boolean check() {
                // Reads the static field each time it is called, so it reflects the current state,
                // while the Boolean passed to WaitFor is the value held at the time of that call.
                return !ValdelixNetworkInitialize.initProcessing;
            }
        };

        // Logged before waiting, so this line appears even when the request later times out.
        LogUtils.debug("########## initialize requested. ##########");

        // Valdelix SDK初期化処理中Mutex取得
        ValdelixMutex.WaitFor(ValdelixNetworkInitialize.initProcessing, valdelixMutexCheckHandler);
    }

    /**
     * アプリをバックグランドから復帰したあとApplilinkのレジュームからの初期化処理をします。
     */
    public static void resume() {

        // 初期化チェック
        if (!Utils.initCheck()) {
            // Returns without doing anything until the SDK passes its init check; the init chain
            // also calls resume after it marks the SDK initialized.
            return;
        }

        // Uses the no-argument overload, whereas the browser methods in AnalysisNetwork pass an
        // Activity.
        GoogleAdvertisingId.checkIsGooglePlayServiceAvailable();

        // UDIDを生成してから各処理を実行します
        Udid.createUdid(new ValdelixNetworkHandler() {
            // Everything below depends on the UDID, so it runs only from onSuccess; onFailure is
            // empty, so a failed UDID creation silently skips every one of these steps.
            @Override
            public void onSuccess(Object responseObject) {

                // Installed Packagesキャッシュを作成します
                new RewardNetworkCore().makeInstalledPackagesCache();

                // One RecommendNetworkCore instance is kept so that the same object builds the
                // package cache and, later, the native ad cache.
                RecommendNetworkCore recommendNetworkCore = new RecommendNetworkCore();
                recommendNetworkCore.makeInstalledPackagesCache();

                // 解析データを送信します（初回起動、デイリーユニークユーザー）
                AnalysisNetworkCore analysis = new AnalysisNetworkCore();
                // Both posts are issued from one fresh AnalysisNetworkCore, the first-boot post
                // before the daily-user post.
                analysis.postFirstBootData();
                analysis.postDAUData();

                // AdViewを前面に表示します
                ValdelixAdViewUtils.bringAdViewToFront();

                // ネイティブバナーのキャッシュを作成します
                recommendNetworkCore.makeNativeAdDataCache();

                // クリックIDをチェックします
                ValdelixClickId.checkItems();
            }

            @Override
            public void onFailure(Throwable th) {
            }
        });

    }

    /**
     * Userid を設定したのち、AnalysisNetworkCoreクラスのpostUSERDataメソッドを呼び出す。
     *
     * @param userid ユーザーID
     */
    public static void setUserId(String userid) {

        // 初期化チェック
        if (!Utils.initCheck()) {
            return;
        }

        // Logs the user ID as given, including null.
        LogUtils.debug("##### set userid = " + userid);

        // userid を設定する。
        ValdelixSettings.setUserId(userid);

        // Analysis SDKへuserid を送信
        new AnalysisNetworkCore().postUSERData(null);
    }

    /**
     * Activity.onActivityResultで受け取った結果をSDKに渡します。
     *
     * @param requestCode
     *            onActivityResultで受け取ったものをそのまま渡してください。
     * @param resultCode
     *            onActivityResultで受け取ったものをそのまま渡してください。
     * @param data
     *            onActivityResultで受け取ったものをそのまま渡してください。
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the three values untouched to ValdelixCore.
        ValdelixCore.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * set Debug
     *
     * @param on
     *            {@link Boolean}
     */
    public static void setDebug(boolean on) {
        ValdelixSettings.setDebug(on);
    }

    /**
     * get Debug
     */
    public static boolean isDebug() {
        return ValdelixSettings.isDebug();
    }

    /**
     * SDK Version
     *
     * @return {@link String}
     */
    public static String getSdkVersion() {
        return ValdelixSettings.getSDKVersion();
    }

    /**
     * Revision
     *
     * @return {@link String}
     */
    public static String getSdkRevision() {
        return ValdelixSettings.getSDKRevision();
    }

    /**
     * Udid
     *
     * @return {@link String}
     */
    public static String getUdid() {
        return ValdelixSettings.getUdid();
    }

    /**
     * ValdelixWorksのstartActivityForResultの際に使用するrequestCodeを指定するためのメソッドです。
     *
     * @param requestCode
     *            ValdelixWorksのstartActivityForResultで利用されるrequestCode
     */
    public static void setRequestCode(int requestCode) {
        // Delegates to ValdelixWorks; no range check is done here.
        ValdelixWorks.setRequestCode(requestCode);
    }

    /**
     * ValdelixWorksのstartActivityForResultの際に使用するrequestCodeの上限と下限を指定するためのメソッドです。
     *
     * @param startRequestCode
     *            ValdelixWorksのstartActivityForResultで利用されるrequestCodeの下限
     * @param endRequestCode
     *            ValdelixWorksのstartActivityForResultで利用されるrequestCodeの上限
     */
    public static void setRequestCodeRange(int startRequestCode, int endRequestCode) {
        // Delegates both bounds unchanged; nothing here checks that the start is below the end.
        ValdelixWorks.setRequestCodeRange(startRequestCode, endRequestCode);
    }

    /**
     * 端末情報を送信するメソッドです。
     */
    public static void collectDeviceInfo() {
        // Makes the same call as setUserId, but with no init check and no user ID update first.
        new AnalysisNetworkCore().postUSERData(null);
    }
}
