/*
 * Holds the shared logic used by the SDK types: a static registry of listener containers, ad-view
 * control, login waiting, ad-status caching and app-list fetching. Callers register a
 * ValdelixListenerContainer under a request code before starting an activity. handleActivityResult
 * later reads that entry, removes it, and notifies the listeners. Instance methods use _sdkType to
 * choose the HTTP client, endpoints, session, ad-view stack, cache keys and preferences file.
 * getAdStatus chains waitForLogin, getAdInfo and an expiry cache stored in _work, so a status is
 * fetched from the server only when the cached expiry has passed.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;
import java.util.HashMap;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.reward.RewardNetworkConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base type whose instance state is limited to _work and _sdkType; the listener registry and the
 * activity-result handling are static and shared by all instances.
 */
public class ValdelixCore
{

    /**
     * 初期化処理に使用する
     */
    protected ValdelixWorks           _work;
    /**
     * Picks the HTTP client, ad-view stack, session, API endpoints, app-list cache key and
     * preferences file name. getAdInfo and getAppliList handle only SDK_REWARD and SDK_RECOMMEND;
     * any other value makes them fail with "SDK type mismatch".
     */
    protected SdkType                  _sdkType;

    /**
     * This registry is static, so it is shared by every ValdelixCore instance and SDK type. It is
     * keyed by the request code used to start the activity, and put replaces any earlier container
     * for the same code.
     */
    private static SparseArray<ValdelixListenerContainer> requestListenerList = new SparseArray<ValdelixListenerContainer>();

    /**
     * Returns the ValdelixWorks that holds the per-adModel banner status and expiry used by
     * getAdStatus and the clear methods.
     */
    public ValdelixWorks getWork()
    {
        return _work;
    }

    /**
     * アプリリンクの初期化を行う。
     * @param context  - コンテキスト
     * @param appKey   - アプリキー
     * @param env      - 環境設定
     * @param handler  - アプリリンク初期化の成功/失敗をオーナーアプリに通知するためのハンドラー。
     */
    public static void initialize(Context context, String appKey, ValdelixConsts.Environment env,
            ValdelixNetworkHandler handler)
    {
        // Delegates all the work to ValdelixCoreInitialize; no field of this class is set here.
        ValdelixCoreInitialize.initialize(context, appKey, env, handler);
    }

    /**
     * 各SDKのListenerを保持する
     * 
     * @param requestCode  - この値はActivityResultでActivity起動時に指定した値と同一になる。
     * @param listener  - 独自のwebViewListenerを設定する。
     */
    public static void setWebViewListener(int requestCode, ValdelixListenerContainer listener)
    {
        // DebugOut is called before the entry is stored, so a null listener throws
        // NullPointerException here and nothing is registered.
        listener.DebugOut();

        requestListenerList.put(requestCode, listener);
    }

    /**
     * 各SDKのListenerを削除する
     * 
     * @param requestCode  - この値はActivityResultでActivity起動時に指定した値と同一になる。
     */
    public static void deleteWebViewListener(int requestCode)
    {
        requestListenerList.delete(requestCode);
    }

    /**
     * 各SDKのListenerを取得する
     * 
     * @param requestCode  - この値はActivityResultでActivity起動時に指定した値と同一になる。
     */
    public static ValdelixWebViewListener getWebViewListener(
            int requestCode)
    {
        // 存在しない場合はnullが返る

        if (requestListenerList.get(requestCode) == null) {
            return null;
        }
        // The container is looked up a second time after the null check; the result is whatever
        // the stored container holds for the first listener kind.
        return requestListenerList.get(requestCode).getwebViewListener();
    }

    /**
     * Counterpart of getWebViewListener for the second listener kind, read from the same container
     * under the same request code.
     */
    public static ValdelixWebViewListener2 getWebViewListener2(
            int requestCode)
    {
        // 存在しない場合はnullが返る

        if (requestListenerList.get(requestCode) == null) {
            return null;
        }
        return requestListenerList.get(requestCode).getwebViewListener2();
    }

    public static ValdelixListenerContainer getValdelixListenerContainer(
            int requestCode)
    {
        // Returns the raw container, or null when nothing is registered for the code;
        // handleActivityResult passes this container to every listener2 callback.
        return requestListenerList.get(requestCode);
    }

    /** 
     * ValdelixActivityのonActivityResultから呼ばれる
     *  各SDKのWebViewListenerを呼び出す。
     *   
     * @param requestCode  - この値はActivityResultでActivity起動時に指定した値と同一になる。
     * @param resultCode   - 内部ブラウザ【閉じる】ボタンをタップした場合
     *                          : {@link Activity#RESULT_OK RESULT_OK}             - OnClosed/OnClosedWithErrorが呼び出される。
     *                       やむをえず閉じる場合
     *                          : {@link Activity#RESULT_CANCELED RESULT_CANCELED} - OnClosed/OnClosedWithErrorが呼び出されない。
     *                      
     *                      
     * @param data         - resultCodeの状態によって、intentにErrorcodeが含まれる場合がある。
     * 
     */
    public static void handleActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        LogUtils.debug("### handleActivityResult: called");

        // All three lookups must happen before deleteWebViewListener below, because after the
        // removal each of them would return null and no callback could run.
        ValdelixListenerContainer listenerContainer = ValdelixCore
                .getValdelixListenerContainer(requestCode);

        ValdelixWebViewListener listener = ValdelixCore
                .getWebViewListener(requestCode);

        ValdelixWebViewListener2 listener2 = ValdelixCore
                .getWebViewListener2(requestCode);

        // インスタンス情報を削除する
        ValdelixCore.deleteWebViewListener(requestCode);

        // The "opened" marker is keyed by "opened" plus the request code (code 5 gives "opened5"),
        // passed through encryptAES128. It is removed whatever resultCode and data are, so a
        // RESULT_CANCELED close also clears it.
        Utils.removeSharedPreferenceData(EncryptionUtils.encryptAES128(
                ValdelixConstsForSDK.ENC_KEY_OPENED, "opened" + requestCode));

        // Listeners are notified only for RESULT_OK with a non-null Intent. With no extras this is
        // a plain close; extras with ignoreClose=true suppress every callback; any other extras
        // count as an error close, defaulting to VALDELIX_UNEXPECTED_ERROR when errorCode or
        // description is absent.
        if (listener != null && data != null && resultCode == Activity.RESULT_OK) {
            Bundle b = data.getExtras();
            if (b == null) {
                LogUtils.debug("### handleActivityResult: call OnClosed()");
                listener.OnClosed();
            }
            else {
                // A missing ignoreClose extra defaults to false, so any non-empty extras Bundle
                // without it is reported as an error close.
                if (!b.getBoolean("ignoreClose",
                        false)) {
                    // The code and the description default separately. For example, extras
                    // carrying only errorCode X report code X together with the unexpected-error
                    // description text.
                    int errorCode = b.getInt(
                            "errorCode", ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue());
                    String description = b
                            .getString("description");
                    if (description == null) {
                        description = ValdelixException
                                .getErrorString(ErrorCode.VALDELIX_UNEXPECTED_ERROR);
                    }
                    LogUtils.debug("### handleActivityResult: call OnClosedWithError()");
                    listener.OnClosedWithError(errorCode, description);
                }
            }

        }

        // Both listener kinds can be registered in one container, and each is notified
        // independently by the same rules. This one also gets onFailed after onClosedWithError,
        // carrying an ValdelixException built from the same error code.
        if (listener2 != null && data != null
                && resultCode == Activity.RESULT_OK) {
            Bundle b = data.getExtras();
            if (b == null) {
                LogUtils.debug("### handleActivityResult: call OnClosed()");
                // Unlike the first listener kind, every listener2 callback receives the container
                // it was registered with.
                listener2.onClosed(listenerContainer);
            }
            else {
                if (!b.getBoolean("ignoreClose",
                        false)) {
                    int errorCode = b.getInt(
                            "errorCode", ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue());
                    String description = b
                            .getString("description");
                    if (description == null) {
                        description = ValdelixException
                                .getErrorString(ErrorCode.VALDELIX_UNEXPECTED_ERROR);
                    }
                    LogUtils.debug("### handleActivityResult: call OnClosedWithError()");
                    listener2
                            .onClosedWithError(listenerContainer, errorCode, description);
                    // The ValdelixException is built from ErrorCode.getErrorCode(errorCode), so it
                    // reflects the numeric code, while the separate description argument keeps the
                    // extras text.
                    listener2.onFailed(listenerContainer, errorCode,
                            description, new ValdelixException(
                                    ErrorCode.getErrorCode(errorCode)));
                }
            }

        }
    }

    /**
     * 指定した広告を閉じる。
     * 
     */
    public static void CloseAdView(final SdkType sdkType,
            final int templatePid)
    {
        // The int is turned into its decimal string, so template pid 12 closes the view registered
        // as instance "12" in the same stack the String overload searches.
        CloseAdView(sdkType, String.valueOf(templatePid));
    }

    /**
     * 指定した広告を閉じる。
     * 
     */
    public static void CloseAdView(final SdkType sdkType,
            final String instanceId)
    {
        try {
            // The lookup is scoped to the given sdkType. A missing view makes this a no-op, and
            // any exception is logged rather than passed on to the caller.
            ValdelixAdViewCore frontView = ValdelixAdViewUtils
                    .adViewStackGet(sdkType,
                            instanceId);
            if (frontView != null) {
                frontView.close();
            }
        }
        catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * カテゴリIDと国コードを取得して保存する
     */
    protected void getCategoryIdandCountryId(final ValdelixNetworkHandler handler) {
        // An unsupported Android version fails at once with VALDELIX_SDK_VERSION_NOT_SUPPORTED,
        // and no request is sent.
        if (Utils.isSupportedAndroidVersion() == false) {
            if (null != handler) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }

            return;
        }

        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("appli_id", ValdelixSettings.getAppliId());

        String apiUrl;

        // When ad tracking is limited or the udid is empty, the unknown-app endpoint is used and
        // udid is not sent. Otherwise the udid travels with the request.
        if (GoogleAdvertisingId.isLimitAdTrackingEnabled() == true ||
                TextUtils.isEmpty(ValdelixSettings.getUdid()) == true) {
            apiUrl = ValdelixApiUrl.URL.RECOMMEND_L3_UNKNOWN_APP_GET_DETAIL.getUrl();
        }
        else {
            apiUrl = ValdelixApiUrl.URL.RECOMMEND_L3_APP_GET_DETAIL.getUrl();
            params.put("udid", ValdelixSettings.getUdid());
        }

        // putAll runs after appli_id and udid are set, so a user-agent parameter with the same key
        // would replace them.
        params.putAll(ValdelixSettings.getUaParamsGET());

        client.get(apiUrl, params,
                new ValdelixHttpJsonResponseHandler() {
                    @Override
                    protected void onSuccess(JSONObject response) {
                        try {
                            // category_id is saved before country_code is read. A reply missing
                            // category_id saves nothing, while a reply missing only country_code
                            // keeps the new category_id and still reaches onFailure.
                            ValdelixSettings.setCategoryId(response.getString("category_id"));
                            ValdelixSettings.setNewCountryCode(response.getString("country_code"));
                            if (null != handler) {
                                // On success, the handler receives the country_code string, not
                                // the whole response.
                                handler.onSuccess(response.getString("country_code"));
                            }
                        }
                        catch (JSONException e) {
                            if (null != handler) {
                                handler.onFailure(e);
                            }
                        }

                    }

                    @Override
                    protected void onFailure(Throwable e, JSONObject response) {
                        if (null != handler) {
                            handler.onFailure(e);
                        }
                    }

                });
    }

    /**
     * 指定した種類の広告が表示されているか調べます。
     * @param adClass 調べる広告のクラス
     * @return 広告が存在している場合、true
     */
    public boolean isAdViewOpened(Class<? extends ValdelixAdViewCore> adClass) {
        // Searches only this instance's _sdkType stack, by ad-view class; any match counts as
        // opened.
        return ValdelixAdViewUtils.adViewStackSearch(_sdkType, adClass) != null;
    }

    /**
     * 表示中のバナーをオーナーアプリから閉じる
     * @param activity 閉じる広告が表示されているActivity
     * @param viewGroup 未使用
     */
    public void closeAdArea(Activity activity, ViewGroup viewGroup) {
        // The viewGroup argument is never read. Only the Activity is checked for null, and only
        // the ad-view stack is used to find the view.
        if (!Utils.initCheck()) {
            return;
        }

        if (activity == null) {
            return;
        }

        // When close throws, the exception is logged and the stack is searched again. The loop
        // ends only when the search returns null or a close returns normally.
        while (true) {
            // Finds the area (banner) view belonging to this _sdkType; views from other SDK types
            // are not touched.
            ValdelixAdViewCore frontAdView = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewArea.class);

            if (frontAdView == null) {
                // 表示中の広告がなければ処理を抜ける
                return;
            }

            try {
                // 最前面の広告（AreaView）を閉じる
                frontAdView.close();

                return;
            }
            catch (Exception e) {
                // NullPointExceptionの発生を抑える
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * レコメンド・報酬で使用。インタースティシャル広告を閉じる。<br>
     * <p><b>※注 任意のタイミングで広告を閉じる場合のみ使用してください。</b></p>
     * <p>進入ボタン・閉じるボタンから自動的に閉じる場合は
     * このメソッドを呼ぶ必要はありません。</p><br>
     * インタースティシャル広告を閉じる。<br>
     * 
     */
    public void closeInterstitial(Activity activity) {
        // Same flow as closeAdArea, but it searches for ValdelixAdViewInterstitial.
        if (!Utils.initCheck()) {
            return;
        }

        if (activity == null) {
            return;
        }
        // Retries in the same way: a throwing close leads to a fresh search, and the loop exits on
        // a null search or a successful close.
        while (true) {
            ValdelixAdViewCore frontAdView = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewInterstitial.class);

            if (frontAdView == null) {
                // 表示中の広告がなければ処理を抜ける
                return;
            }

            try {
                // 最前面の広告（Interstitial）を閉じる
                frontAdView.close();

                return;
            }
            catch (Exception e) {
                // NullPointExceptionの発生を抑える
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * バナーを任意のタイミングで表示・非表示にする。<br>
     * 
     * @param activity 表示・非表示の切り替えをするバナーの置かれているActivity
     * @param viewGroup 未使用
     * @param visible trueで表示、falseで非表示
     */
    public void setAdAreaVisible(final Activity activity, ViewGroup viewGroup, final boolean visible) {
        // The visibility change takes effect only after the SDK init check passes and a non-null
        // Activity is given; viewGroup is ignored.
        if (!Utils.initCheck()) {
            return;
        }

        if (activity == null) {
            return;
        }

        // The lookup and setVisibility both run on the UI thread, as view changes require. The
        // view affected is whichever area view is found when the Runnable actually runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ValdelixAdViewCore frontAdView = ValdelixAdViewUtils.adViewStackSearch(ValdelixCore.this._sdkType, ValdelixAdViewArea.class);
                    if (frontAdView == null) {
                        return;
                    }

                    if (visible) {
                        frontAdView.setVisibility(View.VISIBLE);
                    }
                    else {
                        // GONE rather than INVISIBLE, so the hidden banner also gives up its
                        // layout space.
                        frontAdView.setVisibility(View.GONE);
                    }
                }
                catch (Exception e) {
                    LogUtils.printStackTrace(e);
                }
            }
        });
    }

    /**
     * ログインを待機します。<br>
     * 複数Activityが同時に存在している場合など、処理が排他的になるため
     * 待機する実装を行います。
     * @param handler
     * ログイン成功時はonSuccess(Object response)でtrueが返ります。<br>
     * ログイン失敗時はonFailure(Throwable e)が呼ばれ、ValdelixExceptionを含み返します。
     */
    public void waitForLogin(final ValdelixNetworkHandler handler) {

        // Adapts the session result. Only Boolean.TRUE reaches handler.onSuccess; a Boolean false
        // or any other object, such as a JSONObject, becomes a "Login failed" ValdelixException.
        final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object response) {
                if (response instanceof Boolean && ((Boolean) response)) {
                    if (handler != null) {
                        handler.onSuccess(response);
                    }
                }
                else {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        };

        // SDKの初期化が完了するまで待機
        ValdelixMutexCheckHandler mutexCheckHandler = new ValdelixMutexCheckHandler() {

            @Override
            public boolean check() {
                // The readiness test given to ValdelixMutex.WaitFor is simply whether the SDK
                // reports itself initialized.
                return Utils.isSDKInitialized();
            }

            // isInitialized=false means the SDK never reported itself initialized, and the caller
            // gets VALDELIX_NEED_TO_INITIALIZE.
            @Override
            public void onFinish(boolean isInitialized) {
                if (isInitialized) {
                    ValdelixSession session = new ValdelixSession(ValdelixCore.this._sdkType);
                    // The session is opened for this instance's _sdkType, and its result goes
                    // through onLoginHandler.
                    session.startSession(onLoginHandler);
                }
                else {

                    if (handler != null) {
                        handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                    }
                }
            }
        };

        try {
            // If WaitFor throws, the exception is only logged, and nothing is passed to handler
            // from this method.
            ValdelixMutex.WaitFor(null, mutexCheckHandler);
        }
        catch (Exception e) {
            LogUtils.printStackTrace(e);
        }

    }

    /*
     * 指定したSDKタイプでセッションを開始する
     */
    public void waitForLogin(final ValdelixNetworkHandler handler, final SdkType sdkType) {

        // Same result adapter as in the single-argument overload; only the session's SDK type
        // differs.
        final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object response) {
                if (response instanceof Boolean && ((Boolean) response)) {
                    if (handler != null) {
                        handler.onSuccess(response);
                    }
                }
                else {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        };

        // SDKの初期化が完了するまで待機
        ValdelixMutexCheckHandler mutexCheckHandler = new ValdelixMutexCheckHandler() {

            @Override
            public boolean check() {
                // Same readiness test as the other overload.
                if (Utils.isSDKInitialized() == true) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onFinish(boolean isInitialized) {
                if (isInitialized) {
                    // This overload opens the session for the passed sdkType, not for this
                    // instance's _sdkType.
                    ValdelixSession session = new ValdelixSession(sdkType);
                    session.startSession(onLoginHandler);

                }
                else {

                    if (handler != null) {
                        handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                    }
                }
            }
        };

        try {
            // As in the other overload, an exception from WaitFor is logged and not reported to
            // handler.
            ValdelixMutex.WaitFor(null, mutexCheckHandler);
        }
        catch (Exception e) {
            LogUtils.printStackTrace(e);
        }

    }

    /**
     * 広告の状態を取得する。
     * @param adModel : 読み込む広告の種類を指定する
     * @param handler : 取得した状態、もしくは例外を受け取るErrorHandler
     */
    public void getAdStatus(final ValdelixConsts.AdModel adModel,
            final ValdelixNetworkHandler handler) {
        // Version and parameter checks run before any cache or network work, and each reports
        // through onFailure.
        if (Utils.isSupportedAndroidVersion() == false) {
            if (null != handler) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }

            return;
        }

        // A null adModel fails with VALDELIX_PARAMETER_ERROR, because its value is needed as the
        // cache key.
        if (adModel == null) {
            LogUtils.debug("getAdStatus: adModel is null.");
            if (handler != null) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
            }

            return;
        }

        LogUtils.debug("getAdStatus: adModel = " + adModel.getClass().getName()
                + "/" + adModel.getAdModelString());

        // 有効期限内であればcacheを返却

        int adModelValue = adModel.getValue();

        // When the cache may not be used (null udid), the entry is cleared, and the caller gets
        // BANNER_DISPLAY_OFF as a success rather than a failure.
        if (this.canUseAdStatusCache(adModelValue) == false) {
            if (handler != null) {
                handler.onSuccess(ValdelixConsts.BannerDisplayFlg.BANNER_DISPLAY_OFF.getValue());
            }

            return;
        }

        LogUtils.debug("##### _work=" + _work);
        LogUtils.debug("##### getBannerExpireDateTime=" + _work.getBannerExpireDateTime(adModelValue));

        // The status is refetched when no expiry is stored or the current time is not before it.
        // At the exact expiry instant, the cached value is no longer used.
        if (_work.getBannerExpireDateTime(adModelValue) == null ||
                (new Date(System.currentTimeMillis()).before(_work.getBannerExpireDateTime(adModelValue)) == false)) {
            LogUtils.d("getBannerInfo", " ###### banner no cache #####");

            // Parses the server reply from getAdInfo: info.expire is a lifetime in seconds and
            // info.status is the display flag, and both are stored in _work.
            final ValdelixNetworkHandler bannerInfoHandler = new ValdelixNetworkHandler() {

                @Override
                public void onSuccess(Object response) {
                    if (response instanceof JSONObject == false) {
                        if (handler != null) {
                            handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_INVALID_CONTENTS_SERVER_STATUS));
                        }
                    }
                    else {
                        try {
                            JSONObject jsonObj = (JSONObject) response;

                            jsonObj = jsonObj.getJSONObject("info");

                            String expire = jsonObj.getString("expire");

                            // For example, expire "300" sets the expiry to now plus 300000 ms. The
                            // 1000L multiplier makes the product a long, so large second counts do
                            // not overflow int.
                            int expireTime = Integer.parseInt(expire); // 秒
                            int adModelValue = adModel.getValue();

                            // 有効期限を保存
                            _work.setBannerExpireDateTime(adModelValue,
                                    new Date(System.currentTimeMillis()
                                            + expireTime * 1000L));

                            // バナーの表示フラグを保存
                            _work.setBannerDisplayStatus(adModelValue,
                                    Integer.parseInt(jsonObj.getString("status")));

                            // 保存した表示フラグを通知する
                            handler.onSuccess(_work
                                    .getBannerDisplayStatus(adModelValue));
                        }
                        catch (final JSONException e) {
                            LogUtils.printStackTrace(e);

                            if (handler != null) {
                                handler.onFailure(e);
                            }
                        }
                        catch (final Exception e) {
                            // Integer.parseInt throws NumberFormatException when expire or status
                            // is not an integer string; that case lands here and goes to
                            // onFailure.
                            LogUtils.printStackTrace(e);

                            if (handler != null) {
                                handler.onFailure(e);
                            }
                        }
                    }

                }

                @Override
                public void onFailure(Throwable e) {
                    LogUtils.printStackTrace(e);

                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }

            };

            // Runs the fetch only after login: the login success value is ignored, and getAdInfo
            // is then called with bannerInfoHandler; a login failure goes straight to the caller.
            ValdelixNetworkHandler tempHandler = new ValdelixNetworkHandler() {

                @Override
                public void onSuccess(Object response) {

                    getAdInfo(adModel, bannerInfoHandler);
                }

                @Override
                public void onFailure(Throwable e) {

                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            };

            // This path returns without a result; the caller's handler is reached later through
            // waitForLogin, then getAdInfo, then bannerInfoHandler.
            waitForLogin(tempHandler);
            return;
        }
        else {
            LogUtils.d("getBannerInfo", "##### banner on cache ##### "
                    + _work.getBannerExpireDateTime(adModelValue));
            if (handler != null) {
                // A cache hit answers with the stored display flag, and no login or network call
                // is made.
                handler.onSuccess(_work.getBannerDisplayStatus(adModelValue));
            }
        }

    }

    /**
     * 広告の状態をサーバーから取得する
     */
    private void getAdInfo(final ValdelixConsts.AdModel adModel, final ValdelixNetworkHandler handler) {
        String apiPath = null;
        ValdelixConsts.AdModel inputAdModel = adModel;

        // The reward path goes ahead only when the stored use flag is present and not "0";
        // otherwise it fails with "reward can not used".
        if (_sdkType == SdkType.SDK_REWARD) {

            // 報酬で出稿実績がない場合は告知のみ行ってあとは処理を行わない
            String useFlg = Utils.getSharedPreferenceDataString(SdkType.SDK_REWARD, RewardNetworkConsts.getSharedPrefKeyUseFlg());
            if (useFlg == null || useFlg.equals("0")) {
                if (null != handler) {
                    handler.onFailure(new ValdelixException("reward can not used"));
                }
                return;
            }

            apiPath = ValdelixApiUrl.URL.REWARD_R10_APP_BANNER_STATUS.getUrl();
            // Clearing inputAdModel means the reward request carries no ad_model parameter.
            inputAdModel = null;
        }
        else if (_sdkType == SdkType.SDK_RECOMMEND) {
            // The recommend path uses the same rule as getCategoryIdandCountryId: limited ad
            // tracking or an empty udid selects the unknown-app endpoint.
            if (GoogleAdvertisingId.isLimitAdTrackingEnabled() == true ||
                    TextUtils.isEmpty(ValdelixSettings.getUdid()) == true) {
                apiPath = ValdelixApiUrl.URL.RECOMMEND_L4_UNKNOWN_APP_GET_BANNER_STATUS.getUrl();
            }
            else {
                apiPath = ValdelixApiUrl.URL.RECOMMEND_L4_APP_GET_BANNER_STATUS.getUrl();
            }
        }

        // apiPath stays null for any SDK type other than reward or recommend, which leads to the
        // "SDK type mismatch" failure below.
        if (apiPath != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            ValdelixHttpClient client = getHttpClient();
            if (inputAdModel != null) {
                params.put("ad_model", inputAdModel.getAdModelString());
            }

            // ユーエージェントパラメータ
            params.putAll(ValdelixSettings.getUaParamsGET());

            client.get(apiPath, params,
                    new ValdelixHttpJsonResponseHandler() {
                        @Override
                        protected void onSuccess(JSONObject response) {
                            try {
                                // The call succeeds only when status is true and error_code is
                                // exactly the string "100000000". Any other reply fails, as
                                // VALDELIX_PARAMETER_ERROR when kind is "parameter_error" and as
                                // VALDELIX_UNEXPECTED_ERROR otherwise.
                                if (response.getBoolean("status") && "100000000"
                                        .equals(response.getString("error_code"))) {
                                    if (null != handler) {
                                        // [en] Because it will be JSONObject, it is that it is within onSuccess is
                                        // confirmed.
                                        handler.onSuccess(response);
                                    }
                                }
                                else {
                                    if ("parameter_error".equals((response.getString("kind")))) {
                                        if (null != handler) {
                                            handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
                                        }
                                    }
                                    else {
                                        if (null != handler) {
                                            handler.onFailure(new ValdelixException(
                                                    ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                                        }
                                    }
                                }
                            }
                            catch (JSONException e) {
                                // A reply missing status, error_code or (on the failure branch)
                                // kind throws JSONException and is reported here instead of as a
                                // parameter or unexpected error.
                                LogUtils.printStackTrace(e);

                                if (null != handler) {
                                    handler.onFailure(e);
                                }
                            }
                        }

                        @Override
                        protected void onFailure(Throwable e,
                                JSONObject response) {
                            LogUtils.printStackTrace(e);
                            if (null != handler) {
                                handler.onFailure(e);
                            }
                        }
                    });

        }
        else if (null != handler) {
            handler.onFailure(new ValdelixException("SDK type mismatch"));
        }
    }

    /**
     * appli_idが変更になった際等、バナーSTATE情報のキャッシュをクリアしたい場合に使用する
     */
    public void clearAdStatusCache() {
        // Clears the status and expiry of every adModel, so the next getAdStatus for any model
        // fetches from the server.
        _work.clearBannerDisplayStatus();
        _work.clearBannerExpireDateTime();
    }

    /**
     * adModel単位で、バナーSTATE情報のキャッシュをクリアしたい場合に使用する
     */
    public void clearAdStatusCache(ValdelixConsts.AdModel adModel) {
        // Resets one model to status 0 with a null expiry; the null expiry makes the next
        // getAdStatus for that model refetch.
        int adModelValue = adModel.getValue();
        _work.setBannerDisplayStatus(adModelValue, 0);
        _work.setBannerExpireDateTime(adModelValue, null);
    }

    /**
     * バナーSTATE情報のキャッシュを使用してよいかを判定する
     */
    public boolean canUseAdStatusCache(int adModelValue) {

        // UDIDがnullである場合は、キャッシュはクリアする
        if (ValdelixSettings.getUdid() == null) {
            // Same reset as clearAdStatusCache(adModel). Only a null udid triggers it; an empty
            // udid string still passes.
            _work.setBannerDisplayStatus(adModelValue, 0);
            _work.setBannerExpireDateTime(adModelValue, null);

            return false;
        }

        return true;
    }

    /**
     * レコメンド・報酬で使用
     * アプリ一覧を取得する
     */
    public void getAppliList(final ValdelixNetworkHandler handler)
    {
        // キャッシュ確認
        JSONArray appliListCache = (JSONArray) ValdelixCache.getCache(_sdkType.getTypeName() + "_R7");
        // The cache key is the type name plus "_R7". Any non-null cached array is returned without
        // a request.
        if (appliListCache != null) {
            LogUtils.debug("=== get Appli list (" + _sdkType.getTypeName() + ") : cached");
            if (null != handler) {
                handler.onSuccess(appliListCache);
            }
            return;
        }
        String url = null;
        HashMap<String, String> params = new HashMap<String, String>();

        if (_sdkType == SdkType.SDK_REWARD) {
            // The reward list request sends only the user-agent parameters.
            url = ValdelixApiUrl.URL.REWARD_R7_APP_APPLIID_INDEX.getUrl();
        }
        else if (_sdkType == SdkType.SDK_RECOMMEND) {
            if (GoogleAdvertisingId.isLimitAdTrackingEnabled() == true ||
                    TextUtils.isEmpty(ValdelixSettings.getUdid()) == true) {
                // [en]ID acquisition denied
                url = ValdelixApiUrl.URL.RECOMMEND_L3_UNKNOWN_APP_GET_DETAIL.getUrl();
                // The unknown-app detail endpoint is reused here, with add_package_flg and
                // appli_id, in place of the advertising-ID index.
                params.put("add_package_flg", "1");
                params.put("appli_id", ValdelixSettings.getAppliId());
            }
            else {
                url = ValdelixApiUrl.URL.RECOMMEND_L7_APP_ADID_INDEX.getUrl();
            }
        }
        // Any SDK type other than reward or recommend leaves url null and fails before a client is
        // created.
        if (url == null) {
            if (null != handler) {
                handler.onFailure(new ValdelixException("SDK type mismatch"));
            }
            return;
        }

        LogUtils.debug(">>> get Appli list (" + _sdkType.getTypeName() + ")");
        ValdelixHttpClient client = getHttpClient();

        // ユーエージェントパラメータ
        params.putAll(ValdelixSettings.getUaParamsGET());

        client.get(url, params, new ValdelixHttpJsonResponseHandler() {

            @Override
            protected void onSuccess(JSONObject response) {
                try {
                    // A reply without "list" throws JSONException, and in that case nothing is
                    // cached.
                    JSONArray responseArray = response.getJSONArray("list");

                    LogUtils.debug("<<< get Appli list (" + _sdkType.getTypeName() + ")");
                    // The list is cached before the handler runs, so a later call made from inside
                    // the handler is answered from the cache.
                    ValdelixCache.setCache(_sdkType.getTypeName() + "_R7", responseArray);

                    if (null != handler) {
                        handler.onSuccess(responseArray);
                    }
                }
                catch (JSONException e) {
                    if (null != handler) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable e, JSONObject response) {
                if (null != handler) {
                    handler.onFailure(e);
                }
            }

        });
    }

    /**
     * SDKタイプに応じたHTTPクライアントを取得する
     */
    protected ValdelixHttpClient getHttpClient()
    {
        // Clients are obtained per SDK type, so reward and recommend requests do not share one
        // instance here.
        return ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
    }

    /**
     * applName文字列で該当アプリがインストール済みか判定する
     */
    public boolean isInstalledAppli(String applName)
    {
        // Pure delegation; the instance's _sdkType plays no part in the check.
        return Utils.isInstalledAppli(applName);
    }

    /**
     * SharedPreferenceを取得
     * @param context
     */
    public SharedPreferences getSharedPreferences(Context context)
    {
        // The preferences name is the type name, a dot, then the package name; type T in package P
        // gives "T.P", which gives each SDK type its own private file.
        String shareKey = this._sdkType.getTypeName() + "." + context.getPackageName();
        return context.getSharedPreferences(shareKey, Context.MODE_PRIVATE);
    }

}
