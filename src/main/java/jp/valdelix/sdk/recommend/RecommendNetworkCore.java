/*
 * Runs the recommend SDK's core work: it registers the app with the server on first launch,
 * fetches and caches own-ad list and template data, matches a server app list against installed
 * packages, opens area, screen, interstitial and video ads, and records own-ad impressions and
 * taps for analysis. Most network methods first pass Utils.initCheck, then wait for login through
 * waitForLogin. They then pick a URL by whether ad tracking is limited and a UDID exists, and hand
 * the JSON to a callback that reports to the caller's ValdelixNetworkHandler or listener. Shared
 * state lives in the recommend SharedPreferences held by _work (encrypted initialize flag, install
 * flag, impression IDs), in ValdelixCache entries, and in the volatile isClosed flag. The native
 * open methods wait on ValdelixMutex until Utils.isAdNativeInitialized reports ready;
 * makeNativeAdDataCache is the flow here that loads that data and ends with
 * ValdelixAdViewOwn.setInitialized.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewVideo;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * _work, _sdkType, getHttpClient, waitForLogin, getAdStatus, getCategoryIdandCountryId,
 * getAppliList, isInstalledAppli and the web-view listener registry are used below without being
 * declared here, so they come from ValdelixCore or its ancestors.
 */
public class RecommendNetworkCore extends ValdelixCore {
    /**
     * Written by closeAdAreaNative and closeInterstitialNative on the caller's thread, and read
     * inside mutex, network and UI-thread callbacks; volatile makes each write visible to those
     * other threads. Each openAdAreaNative call resets it to false, so one flag is shared by every
     * open on this instance.
     */
    private volatile boolean isClosed = false;

    /**
     * Cache key for the list of ad IDs whose packages were found installed; makeInstalledAppliList
     * writes it and getInstalledAdidList reads it.
     */
    private static final String L7_INSTALLED_ADID_CACHE_KEY = "packageInstalled_L7";

    /**
     * Each instance gets its own ValdelixWorks bound to the recommend SDK's SharedPreferences, so
     * every _work.getSharedPrefs and putSharedPrefs call below reads and writes that store.
     */
    public RecommendNetworkCore() {
        _work = new ValdelixWorks();
        _sdkType = RecommendNetworkConsts.sdkType;
        SharedPreferences sharedPreferences = Utils.getSDKSharedPreferences(_sdkType);
        _work.setSharedPreferences(sharedPreferences);
    }

    /**
     * リコメンド初期化フラグ取得
     *
     * @return 暗号化前の初期化フラグ（0:未初期化 1:初期化済み）
     */
    public String getInitializeFlg() {
        // Before the SDK passes initCheck there is nothing to read, and the null return makes
        // isInitialized answer false.
        if (!Utils.initCheck()) {
            return null;
        }
        // The stored value is ciphertext; the key is null until initialize writes it after a
        // successful install registration.
        String encryptedFlg = _work.getSharedPrefs(RecommendNetworkConsts.getSharedPrefKeyInitializeFlg());
        String flg = null;
        if (encryptedFlg != null) {
            // The label passed here must match the one used when encrypting in initialize's
            // success handler; if either changes, the stored flag can no longer be read back and
            // initialize runs its full chain again.
            flg = EncryptionUtils.decryptAES128("RecommendInitializedFlg", encryptedFlg);
        }
        return flg;
    }

    /**
     * True only when the decrypted flag is exactly "1"; a null flag, "0" or any other text counts
     * as not initialized.
     */
    private boolean isInitialized() {
        String flg = getInitializeFlg();
        return flg != null && flg.equals("1");
    }

    /**
     * Applilinkリコメンドを有効なアプリケーションとして登録する。
     *
     * @param handler initialize結果handler
     */
    public void initialize(final ValdelixNetworkHandler handler) {
        // Last step of the first-launch path, run only after postInstallApplication succeeds: it
        // stores the encrypted "1" flag and then reports the UDID.
        final ValdelixNetworkHandler postInstallFinishHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                // Because the flag is written only here, a failed registration leaves it unset and
                // the next initialize call repeats the category lookup and registration.
                _work.putSharedPrefs(RecommendNetworkConsts.getSharedPrefKeyInitializeFlg(), EncryptionUtils.encryptAES128("RecommendInitializedFlg", "1"));
                LogUtils.debug("########## recommend initialize finished. ##########");
                if (handler != null) {
                    // On this path the success payload is the UDID string, while the
                    // already-registered path below passes Boolean true, so callers must accept
                    // both types.
                    handler.onSuccess(ValdelixSettings.getUdid());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                LogUtils.debug("### failed to postInstallApplication.");
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        // Runs once category and country IDs have been fetched and decides whether the install
        // still needs to be registered.
        final ValdelixNetworkHandler getCategoryHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                SharedPreferences pref = _work.getSharedPreferences();
                // The install flag defaults to false and is set true only by
                // postInstallApplication's register callback, so isFirstLaunch stays true until
                // one registration succeeds.
                boolean isFirstLaunch = !pref.getBoolean(RecommendNetworkConsts.getSharedPrefKeyInstallFlg(), false);
                if (isFirstLaunch) {
                    postInstallApplication(postInstallFinishHandler);
                } else {
                    // This branch finishes without writing the initialize flag, so a later call
                    // with the flag still unset fetches category and country IDs again but skips
                    // registration.
                    LogUtils.debug("########## recommend initialize finished. ##########");
                    if (handler != null) {
                        handler.onSuccess(true);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                LogUtils.debug("### failed to get category_id/country_id.");
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        LogUtils.debug("########## recommend initialize started. ##########");
        // The early exit needs both the decrypted flag "1" and a non-null UDID; if either is
        // missing the whole chain runs again.
        if (isInitialized() && ValdelixSettings.getUdid() != null) {
            LogUtils.debug("########## recommend already initialized. ##########");
            if (handler != null) {
                handler.onSuccess(ValdelixSettings.getUdid());
            }
            return;
        }

        // Starts the chain: category/country lookup, then getCategoryHandler, then on first launch
        // postInstallApplication, then postInstallFinishHandler, and finally the caller's handler.
        getCategoryIdandCountryId(getCategoryHandler);
    }

    /**
     * Gets the ad ID through Adid, posts it with postInstallRegister, and only after that succeeds
     * deletes the stored ad ID and sets the install flag; a failure at either step goes straight
     * to the handler.
     */
    private void postInstallApplication(final ValdelixNetworkHandler handler) {
        ValdelixNetworkHandler getAdIdHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                String adId = null;
                String adType = null;
                // A non-null response is cast to String[] and read at indexes 0 (ad ID) and 1 (ad
                // type), so it must have at least two elements; a null response sends both
                // parameters as null.
                if (response != null) {
                    String[] responses = (String[]) response;
                    adId = responses[0];
                    adType = responses[1];
                }

                ValdelixNetworkHandler registerHandler = new ValdelixNetworkHandler() {
                    @Override
                    public void onSuccess(Object response) {
                        Adid adid = new Adid(_sdkType);
                        // The stored ad ID is discarded only after the server has accepted the
                        // registration, and this happens before the install flag is written.
                        adid.deleteAdId();
                        LogUtils.debug("post install register.");
                        // With this flag true, later initialize calls take the branch in
                        // getCategoryHandler that skips postInstallApplication.
                        _work.putSharedPrefs(RecommendNetworkConsts.getSharedPrefKeyInstallFlg(), true);
                        if (handler != null) {
                            handler.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        if (handler != null) {
                            handler.onFailure(error);
                        }
                    }
                };

                postInstallRegister(adId, adType, registerHandler);
            }

            @Override
            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        // A fresh Adid bound to the same SDK type answers asynchronously through getAdIdHandler.
        Adid adid = new Adid(_sdkType);
        adid.getAdId(getAdIdHandler);
    }

    /**
     * インストールの連携
     */
    private void postInstallRegister(final String adIdFrom, final String adType, final ValdelixNetworkHandler handler) {
        // 広告トラッキング制限がなく、UDIDがある場合のみリクエストする
        if (!GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid())) {
            // The POST is built only when tracking is not limited and a UDID exists; in the other
            // case the else branch reports success without any request.
            HashMap<String, String> params = new HashMap<>();
            params.put("category_id", ValdelixSettings.getCategoryId());
            params.put("ad_id_from", adIdFrom);
            params.put("ad_type", adType);
            params.put("udid", ValdelixSettings.getUdid());
            // The UA parameters are added last, so any key they share with the ones above replaces
            // that value.
            params.putAll(ValdelixSettings.getUaParamsPOST());

            ValdelixHttpClient httpClient = getHttpClient();
            httpClient.post(ValdelixApiUrl.URL.RECOMMEND_L1_APP_INSTALL.getUrl(), params, new ValdelixHttpJsonResponseHandler() {

                @Override
                protected void onSuccess(JSONObject json) {
                    try {
                        // Both conditions must hold: status true with any other error_code string
                        // still counts as failure and is reported as VALDELIX_UNEXPECTED_ERROR.
                        if (json.getBoolean("status") && "100000000".equals(json.getString("error_code"))) {
                            if (handler != null) {
                                handler.onSuccess(true);
                            }
                        } else {
                            if (handler != null) {
                                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                            }
                        }
                    } catch (JSONException e) {
                        // A response missing "status" or "error_code" throws JSONException, and
                        // that exception is what the handler receives.
                        if (handler != null) {
                            handler.onFailure(e);
                        }
                    }
                }

                @Override
                protected void onFailure(Throwable error, JSONObject response) {
                    if (handler != null) {
                        handler.onFailure(error);
                    }
                }
            });
        } else {
            // Because this branch reports success, the caller's register callback still deletes
            // the stored ad ID and sets the install flag although nothing was sent.
            LogUtils.debug("ad id LimitAdTracking: true postInstallRegister() ");
            handler.onSuccess(true);
        }
    }

    /**
     * アプリ側で用意したActivityクラス上に広告を表示します。
     *
     * @param activity アプリ側のActivityです。
     * @param adModel  広告モデルです。
     * @param adLocation 広告箇所です
     * @param listener イベントを受け取るリスナインスタンスを指定します。
     */
    public void openAdScreen(Activity activity, AdModel adModel, String adLocation, AdVerticalAlign vAlign, ValdelixListenerContainer listener) {
        // Same behaviour as openAdAreaOnScreen with the same arguments; nothing is added here.
        openAdAreaOnScreen(activity, adModel, adLocation, vAlign, listener);
    }

    /**
     * アプリ側で用意したViewクラス上に広告を表示します。
     *
     * @param activity アプリ側のActivityです。
     * @param viewGroup
     * @param rect 広告領域ViewのRectです。
     * @param adModel  広告モデルです。
     */
    public void openAdArea(final Activity activity, final ViewGroup viewGroup, final Rect rect, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign, final ValdelixListenerContainer listener) {
        // initCheck receives the listener and the method stops when it fails; a null activity is
        // caught next, before any network call.
        if (!Utils.initCheck(listener)) {
            return;
        } else if (activity == null) {
            // This path uses the three-argument OnFailedOpen form with the error's code, message
            // and exception, and calls the listener without a null check.
            listener.OnFailedOpen(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR.getValue(), ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage(), new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }
        // getAdStatus answers asynchronously; only an Integer equal to 1 opens the area, and
        // anything else, including other numbers or non-Integer values, is treated as no content.
        this.getAdStatus(adModel, new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                if (response instanceof Integer && (Integer) response == 1) {
                    // The view is built inside runOnUiThread because the status callback may
                    // arrive off the main thread and Android views must be created and attached on
                    // the UI thread.
                    activity.runOnUiThread(() -> new ValdelixAdViewArea(activity, _sdkType, listener).open(viewGroup, rect, adModel, adLocation, vAlign));
                } else {
                    if (listener != null) {
                        // Here no content is reported through OnClosedWithError, while
                        // openAdAreaOnScreen reports the same case through OnFailedOpen.
                        listener.OnClosedWithError(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (listener != null) {
                    listener.OnFailedOpen(error);
                }
            }
        });
    }

    /**
     * アプリ側で用意したActivityクラス上に広告を表示します。
     *
     * @param activity アプリ側のActivityです。
     * @param adModel  広告モデルです。
     */
    public void openAdAreaOnScreen(Activity activity, AdModel adModel, String adLocation, AdVerticalAlign vAlign, ValdelixListenerContainer listener) {
        // Unlike openAdArea, a null activity here is reported only when the listener is non-null,
        // and only as a single exception.
        if (!Utils.initCheck(listener)) {
            return;
        } else if (activity == null) {
            if (listener != null) {
                listener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }
        // Uses the same status rule as openAdArea: only Integer 1 opens the screen ad.
        this.getAdStatus(adModel, new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                if (response instanceof Integer
                        && (Integer) response == 1) {
                    // The screen ad's Activity is opened from the UI thread for the same reason as
                    // the area view.
                    activity.runOnUiThread(() -> new ValdelixAdViewScreen(activity, _sdkType, listener).openActivity(adModel, adLocation, vAlign));

                } else {
                    if (listener != null) {
                        // A status other than 1 becomes VALDELIX_NO_AD_CONTENT through the
                        // three-argument OnFailedOpen.
                        listener.OnFailedOpen(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage(), new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (listener != null) {
                    listener.OnFailedOpen(error);
                }
            }
        });
    }

    /**
     * インストールパッケージをキャッシュする
     */
    public void makeInstalledPackagesCache() {

        // L7レスポンス解析
        final ValdelixNetworkHandler getAppliListHandler = new ValdelixNetworkHandler() {

            // Only a JSONArray response rebuilds the cache; any other type is ignored and the
            // previous cache entry stays as it was.
            @Override
            public void onSuccess(Object response) {
                if (response instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) response;

                    // インストール済みアプリの一覧を算出
                    makeInstalledAppliList(jsonArray);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Failures are only logged; this method has no caller-facing handler.
                LogUtils.printStackTrace(error);
            }
        };

        // getAppliList answers through getAppliListHandler; exceptions it throws synchronously are
        // only logged.
        try {
            // インストールリスト取得
            getAppliList(getAppliListHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * 未読件数取得のフロー
     *
     * @param adModel
     * @param adLocation
     * @param handler
     */
    public void getUnreadCount(final AdModel adModel, final String adLocation, final ValdelixNetworkHandler handler) {
        // Flow: initCheck, then waitForLogin, then a GET to the read-check endpoint, then the
        // unread_count integer is passed to the handler.
        if (!Utils.initCheck(handler)) {
            return;
        }

        // 未読チェックAPIコールバック
        ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {

            @Override
            protected void onSuccess(JSONObject json) {
                try {
                    // A missing or non-integer unread_count throws JSONException, which goes to
                    // the handler's onFailure.
                    int unreadCount = json.getInt("unread_count");
                    handler.onSuccess(unreadCount);
                } catch (JSONException e) {
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable error, JSONObject response) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                // Login counts as successful only for a Boolean true; false, null or another type
                // becomes a "Login failed" error.
                if (response instanceof Boolean && (Boolean) response) {
                    ValdelixHttpClient httpClient = RecommendNetworkCore.this.getHttpClient();

                    HashMap<String, String> map = new HashMap<>();
                    String url;
                    // Tracked users with a UDID get the per-user endpoint with ad_model and
                    // ad_location; the other endpoint receives only the UA parameters.
                    if (!GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid())) {
                        url = ValdelixApiUrl.URL.RECOMMEND_L11_APP_READ_CHECKALLREAD.getUrl();
                        map.put("ad_model", adModel.getAdModelString());
                        map.put("ad_location", adLocation);
                    } else {
                        url = ValdelixApiUrl.URL.RECOMMEND_L11_UNKNOWN_APP_READ_CHECKALLREAD.getUrl();
                    }
                    map.putAll(ValdelixSettings.getUaParamsGET());
                    // The reply goes to checkListHandler, which was built before login so the same
                    // callback serves both endpoints.
                    httpClient.get(url, map, checkListHandler);

                } else if (handler != null) {
                    handler.onFailure(new ValdelixException("Login failed"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        try {
            // If waitForLogin throws synchronously, the exception is only logged and the handler
            // is never called.
            waitForLogin(loginHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * インストール済みアプリリスト（JSONArray）からインストールしているアプリを検索しキャッシュする
     */
    private void makeInstalledAppliList(JSONArray appliJsonArray) {
        // Both maps use the same composite key; one maps it to the package name and the other to
        // the ad ID, so the later loop can recover both values.
        Map<String, String> packageAdidMap = new HashMap<>();
        Map<String, String> packageKeyAdidMap = new HashMap<>();

        // A null array still writes to the cache, so a previous list is replaced and
        // getInstalledAdidList finds an entry.
        if (appliJsonArray == null) {
            ValdelixCache.setCache(L7_INSTALLED_ADID_CACHE_KEY, packageAdidMap, 259200L);
            return;
        }


        // インストールリストをpkg名&keyの一意キーをキーにしたインスタンスを作る
        for (int i = 0; i < appliJsonArray.length(); i++) {
            try {
                JSONObject jsonObject = appliJsonArray.getJSONObject(i);
                // get throws JSONException when default_package is missing, but a JSON null value
                // passes through as JSONObject.NULL; getString throws when ad_id is missing.
                Object packageNameObject = jsonObject.get("default_package");
                String adid = jsonObject.getString("ad_id");
                // Entries whose default_package is JSON null are skipped before the composite key
                // is built.
                if (packageNameObject != JSONObject.NULL && adid != JSONObject.NULL) {
                    // pkg名＋adidの一意キーで
                    String key = adid + "_" + packageNameObject;
                    // With ad_id "12" and package "com.example.app" the key is
                    // "12_com.example.app"; a repeated ad ID and package pair collapses to one
                    // entry, while one package listed under two ad IDs yields two keys.
                    packageAdidMap.put(key, (String) packageNameObject);
                    packageKeyAdidMap.put(key, adid);
                }
            } catch (JSONException e) {
                // A malformed element is logged and skipped; the loop goes on with the remaining
                // elements.
                LogUtils.printStackTrace(e);
            }
        }

        // Collects one ad ID per installed key, so one installed package listed under two ad IDs
        // contributes both IDs.
        List<String> installedAdidList = new ArrayList<>();
        // packageAdidMapと突き合わせをする
        for (String key : packageAdidMap.keySet()) {
            String packageName = packageAdidMap.get(key);
            // isInstalledAppli is asked once per distinct key; the resulting list is cached under
            // L7_INSTALLED_ADID_CACHE_KEY with the same lifetime argument as the null case above.
            if (isInstalledAppli(packageName)) {
                String adid = packageKeyAdidMap.get(key);
                installedAdidList.add(adid);
            }
        }

        // キャッシュする
        ValdelixCache.setCache(L7_INSTALLED_ADID_CACHE_KEY, installedAdidList, 259200L);
    }

    /**
     * 自アプリのインストール済み一覧を取得
     *
     * @return
     */
    public static List<String> getInstalledAdidList() {
        // The cache entry is cast without checking, so whatever is stored under this key must be a
        // List of Strings.
        @SuppressWarnings("unchecked")
        List<String> installedAdidList = (List<String>) ValdelixCache.getCache(L7_INSTALLED_ADID_CACHE_KEY);

        // A cache miss returns a new empty list, so callers never receive null.
        if (installedAdidList == null) {
            return new ArrayList<>();
        }
        return installedAdidList;
    }

    /**
     * 自家広告データ取得（L-14）
     *
     * @param handler
     */
    public void getAdDataList_L14(final ValdelixNetworkHandler handler) {
        // Flow: use the cached L-14 JSON if it is usable, otherwise log in, fetch L-14, and parse;
        // both routes report through _handler.
        if (!Utils.initCheck(handler)) {
            return;
        }

        // Wraps the caller's handler so the parser can call it even when the caller passed null.
        final ValdelixNetworkHandler _handler = new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object response) {
                if (handler != null) {
                    handler.onSuccess(response);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        // The cached value is cast to JSONObject, so a value of another type stored under this key
        // would throw ClassCastException here.
        JSONObject json = (JSONObject) ValdelixCache.getCache(ValdelixAdViewOwn.get_L14_AD_DATA_DISPLAY_FOR_KEY());
        LogUtils.debug("########## L-14 cache json : " + json);

        // キャッシュがある場合は、そのJSONで解析
        if (json != null && json.has("list")) {
            // The cache is used only if it contains a "list" key; a cached object without it
            // causes a fresh fetch.
            LogUtils.debug("=== get Appli list (L14_ADDATA_DISPLAY_FOR_KEY) : cached");

            // The cached route skips initCheck's follow-up steps entirely: no login and no
            // request, only parsing through AdJsonParseL14.
            ValdelixAdViewOwn.AdJsonParseL14(json, _handler);

        } else {

            // L-14コールバック
            ValdelixHttpJsonResponseHandler L14Handler = new ValdelixHttpJsonResponseHandler() {

                @Override
                protected void onSuccess(JSONObject json) {
                    ValdelixAdViewOwn.AdJsonParseL14(json, _handler);
                }

                @Override
                protected void onFailure(Throwable error, JSONObject response) {
                    if (handler != null) {
                        handler.onFailure(error);
                    }
                }
            };

            ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {

                @Override
                public void onSuccess(Object response) {
                    if (response instanceof Boolean && (Boolean) response) {
                        ValdelixHttpClient httpClient = RecommendNetworkCore.this.getHttpClient();

                        String url;
                        HashMap<String, String> map = new HashMap<>();
                        // Tracked users with a UDID use the known-user endpoint with only UA
                        // parameters; the unknown-user endpoint also needs the country code stored
                        // in settings.
                        if (!GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid())) {
                            url = ValdelixApiUrl.URL.RECOMMEND_L14_APP_DATA_FOR_DISPLAY.getUrl();
                        } else {
                            url = ValdelixApiUrl.URL.RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY.getUrl();
                            map.put("country_code", ValdelixSettings.getNewCountryCode());
                        }
                        map.putAll(ValdelixSettings.getUaParamsGET());
                        // The reply goes to L14Handler, which parses success bodies and forwards
                        // request failures to the caller's handler.
                        httpClient.get(url, map, L14Handler);
                    } else if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    if (handler != null) {
                        handler.onFailure(error);
                    }
                }
            };

            // As in the other flows, a synchronous exception from waitForLogin is only logged and
            // the handler is not called.
            try {
                // ログイン
                waitForLogin(loginHandler);
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }

        }
    }

    /**
     * 自家広告テンプレートデータ取得（L-15）
     *
     * @param handler
     */
    public void getAdDataTemplate_L15(final ValdelixNetworkHandler handler) {
        // Same cache-first flow as getAdDataList_L14, but for template data and parsed by
        // AdjsonparseL15.
        if (!Utils.initCheck(handler)) {
            return;
        }

        final ValdelixNetworkHandler _handler = new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object response) {
                if (handler != null) {
                    handler.onSuccess(response);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        JSONObject json = (JSONObject) ValdelixCache.getCache(ValdelixAdViewOwn.get_L15_AD_DATA_TEMPLATE_FOR_KEY());
        LogUtils.debug("########## L-15 cache json : " + json);

        // キャッシュがある場合は、そのJSONで解析
        if (json != null && json.has("list")) {
            // As with L-14, only a cached object holding "list" is accepted.
            LogUtils.debug("=== get Appli list (L15_ADDATA_TEMPLATE_FOR_KEY) : cached");

            ValdelixAdViewOwn.AdjsonparseL15(json, _handler);

        } else {

            ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {

                @Override
                public void onSuccess(Object response) {
                    if (response instanceof Boolean && (Boolean) response) {
                        ValdelixHttpClient httpClient = RecommendNetworkCore.this.getHttpClient();
                        // The query map starts as a copy of the UA GET parameters and gets nothing
                        // else on either endpoint.
                        HashMap<String, String> map = new HashMap<>(ValdelixSettings.getUaParamsGET());
                        String url;
                        // The endpoint choice follows the same tracking and UDID test as the other
                        // flows, but no country code is added here.
                        if (!GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid())) {
                            url = ValdelixApiUrl.URL.RECOMMEND_L15_APP_GET_DISP_TEMPLATE.getUrl();
                        } else {
                            url = ValdelixApiUrl.URL.RECOMMEND_L15_UNKNOWN_APP_GET_DISP_TEMPLATE.getUrl();
                        }
                        LogUtils.debug("=== L-15 URL : " + url);

                        // L-15コールバック
                        httpClient.get(url, map, new ValdelixHttpJsonResponseHandler() {

                            @Override
                            protected void onSuccess(JSONObject json) {
                                ValdelixAdViewOwn.AdjsonparseL15(json, _handler);
                            }

                            @Override
                            protected void onFailure(Throwable error, JSONObject response) {
                                if (handler != null) {
                                    handler.onFailure(error);
                                }
                            }
                        });
                    } else if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    if (handler != null) {
                        handler.onFailure(error);
                    }
                }
            };

            try {
                // ログイン
                waitForLogin(loginHandler);
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }

        }

    }

    /**
     * 自家広告のリスト取得＆テンプレ取得＆表示に必要なファイル（html, 画像, 動画など）のダウンロード
     */
    public void makeNativeAdDataCache() {
        // ストレージを初期化しておく
        StorageFileManager.Initialize();

        // Storage is initialized just above, before any download. After L-15 succeeds, the
        // download and load steps run in this fixed order, and setInitialized runs last; an
        // exception in any step is logged and skips every later step, setInitialized included.
        ValdelixNetworkHandler appliTemplateHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                LogUtils.debug("########## L-14 L-15 Success ##########");
                try {
                    ValdelixAdViewOwn.getTemplateFiles();
                    ValdelixAdViewOwn.loadLotteryData();
                    ValdelixAdViewOwn.getVideoPosterImages();
                    ValdelixAdViewOwn.getVideoParts();
                    ValdelixAdViewOwn.getMovieData();
                    // Marks the native ad data as ready only after templates, lottery data, poster
                    // images, video parts and movie data were all processed without throwing.
                    ValdelixAdViewOwn.setInitialized();
                } catch (Exception e) {
                    LogUtils.printStackTrace(e);
                }
            }
            @Override
            public void onFailure(Throwable error) {
                LogUtils.printStackTrace(error);
            }
        };

        // Runs after L-14 and only then requests L-15, so the template fetch depends on the list
        // fetch succeeding; an L-14 failure is only logged and the chain stops.
        ValdelixNetworkHandler listHandler = new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object response) {
                try {
                    // テンプレートのJSON取得
                    getAdDataTemplate_L15(appliTemplateHandler);
                } catch (Exception e) {
                    LogUtils.printStackTrace(e);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                LogUtils.printStackTrace(error);
            }
        };

        try {
            // Entry point of the chain: L-14 list, then L-15 template, then the file downloads;
            // this method returns before any of them finishes.
            getAdDataList_L14(listHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * 広告表示のステータスを取得します。(L13)
     *
     * @param adModel
     * @param adLocation
     * @param handler
     */
    public void getAdDisplayStatus(final AdModel adModel, final String adLocation, final ValdelixNetworkHandler handler) {
        // Unlike the other flows, this method reports a failed initCheck itself as
        // VALDELIX_NEED_TO_INITIALIZE through the handler.
        if (!Utils.initCheck()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
        } else if (adModel == null || adLocation == null) {
            // A null adModel or adLocation is rejected before login; a null handler means the
            // failure is silently dropped.
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
        } else {

            // 未読件数抽出コールバック
            ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {

                @Override
                protected void onSuccess(JSONObject json) {
                    // Each field is set only when its key is present in the reply, so a missing
                    // key leaves the AdDisplayStatus default for that field.
                    RecommendNetwork.AdDisplayStatus status = new RecommendNetwork.AdDisplayStatus();

                    try {
                        // A null JSON body is reported as VALDELIX_UNEXPECTED_ERROR, while a
                        // present key with a non-integer value throws JSONException and is
                        // reported as that exception.
                        if (json != null) {
                            if (json.has("banner_display_status")) {
                                status.setBannerDisplayStatus(json.getInt("banner_display_status"));
                            }

                            if (json.has("unread_count")) {
                                status.setUnreadCount(json.getInt("unread_count"));
                            }

                            LogUtils.debug(json.toString());
                            if (handler != null) {
                                handler.onSuccess(status);
                            }
                        } else {
                            if (handler != null) {
                                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                            }
                        }
                    } catch (JSONException e) {
                        LogUtils.printStackTrace(e);

                        if (handler != null) {
                            handler.onFailure(e);
                        }
                    }
                }

                @Override
                protected void onFailure(Throwable error, JSONObject response) {
                    if (handler != null) {
                        handler.onFailure(error);
                    }
                }
            };

            ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
                @Override
                public void onSuccess(Object response) {
                    if (response instanceof Boolean && (Boolean) response) {
                        ValdelixHttpClient httpClient = RecommendNetworkCore.this.getHttpClient();

                        String url;
                        HashMap<String, String> map = new HashMap<>();
                        // The per-user endpoint also gets ad_location; both endpoints get ad_model
                        // and the UA parameters.
                        if (!GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid())) {
                            url = ValdelixApiUrl.URL.RECOMMEND_L13_APP_GET_DISPLAYINFO.getUrl();
                            map.put("ad_location", adLocation);
                        } else {
                            url = ValdelixApiUrl.URL.RECOMMEND_L13_UNKNOWN_APP_GET_DISPLAYINFO.getUrl();
                        }

                        map.put("ad_model", adModel.getAdModelString());
                        map.putAll(ValdelixSettings.getUaParamsGET());
                        // Request failures are forwarded by checkListHandler's onFailure.
                        httpClient.get(url, map, checkListHandler);
                    } else if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    if (handler != null) {
                        handler.onFailure(error);
                    }
                }
            };

            try {
                waitForLogin(loginHandler);
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * ネイティブアプリで表示するためのインタースティシャル広告表示メソッドです
     *
     * @param activity   アプリケーション場のActivityを指定します
     * @param adLocation 広告箇所を指定します
     * @param pos        表示位置を指定します
     * @param length     表示の長さを指定します
     * @param vAlign     縦方向の配置を指定します
     * @param listener   SDKからの結果を受け取るインタフェースを指定します
     */
    public void openInterstitialNative(final Activity activity, final String adLocation, final Point pos, final int length, final AdVerticalAlign vAlign, final ValdelixListenerContainer listener) {

        // Flow: initCheck and activity check, then wait on ValdelixMutex until native ad data is
        // ready, then ask ValdelixAdViewOwn for interstitial HTML and open it on the UI thread.
        if (!Utils.initCheck(listener)) {
            return;
        }
        if (activity == null) {
            if (listener != null) {
                listener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }

        // HTML解析コールバック
        final ValdelixNetworkHandler findHandler = new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object response) {
                // Only a String response is usable; any other type is reported as
                // VALDELIX_PARAMETER_ERROR.
                if (response instanceof String) {
                    final String html = (String) response;
                    // HTML of length 0 or 1, for example "" or a single character, is treated as
                    // no ad content.
                    if (html.length() <= 1) {
                        listener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                    } else {
                        // The interstitial is created on the UI thread; an exception there is
                        // logged and the listener is not told.
                        activity.runOnUiThread(() -> {
                            try {
                                new ValdelixAdViewInterstitial(activity, _sdkType, listener).openNative(adLocation, html, pos, length, vAlign);
                            } catch (Exception e) {
                                LogUtils.printStackTrace(e);
                            }
                        });
                    }
                } else {
                    listener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
                    LogUtils.debug("########## openInterstitialNative parameter error ##########");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (listener != null) {
                    listener.OnFailedOpen(error);
                }
            }
        };

        // The first argument is passed as null; check() supplies the readiness test and onFinish
        // receives the result, where false becomes VALDELIX_NEED_TO_INITIALIZE through
        // findHandler.
        ValdelixMutex.WaitFor(null, new ValdelixMutexCheckHandler() {

            @Override
            public void onFinish(boolean isReady) {
                if (isReady) {
                    try {
                        // A synchronous exception from the lookup is only logged, so the listener
                        // gets no callback in that case.
                        ValdelixAdViewOwn.getOpenInterstitialURL(adLocation, findHandler, vAlign);
                    } catch (Exception e) {
                        LogUtils.printStackTrace(e);
                    }
                } else {
                    findHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                }
            }

            // Readiness is whatever Utils.isAdNativeInitialized reports for the cached native ad
            // data.
            @Override
            public boolean check() {
                // JSONキャッシュとデータ取得フラグをチェック（AdNative用）
                return Utils.isAdNativeInitialized();
            }
        });
    }

    /**
     * ネイティブアプリで表示するためのインタースティシャル広告動画(プレロール)表示メソッドです
     *
     * @param activity アプリケーション場のActivityを指定します
     * @param listener SDKからの結果を受け取るインタフェースを指定します
     */
    public void openInterstitialMovieNative(final Activity activity, final String adLocation, final ValdelixListenerContainer listener) {

        if (!Utils.initCheck(listener)) {
            return;
        }
        if (activity == null) {
            if (listener != null) {
                listener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }

        // 動画URL解析コールバック
        final ValdelixNetworkHandler findHandler = new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object response) {
                // The response here is a video URL or query string; any non-String value is
                // reported as VALDELIX_PARAMETER_ERROR.
                if (response instanceof String) {
                    final String url = (String) response;
                    LogUtils.debug("########## openInterstitialMovieNative ########## " + url);
                    // As with HTML, a value of length 0 or 1 counts as no content.
                    if (url.length() <= 1) {
                        listener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                    } else {
                        activity.runOnUiThread(() -> {
                            try {
                                // Opens the video Activity with autoPlay set to true, from the UI
                                // thread; an exception there is only logged.
                                openVideoActivity(activity, url, true, listener);
                            } catch (Exception e) {
                                LogUtils.printStackTrace(e);
                            }
                        });
                    }
                } else {
                    listener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
                    LogUtils.debug("########## openInterstitialNative parameter error ##########");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (listener != null) {
                    listener.OnFailedOpen(error);
                }
            }
        };

        ValdelixMutex.WaitFor(null, new ValdelixMutexCheckHandler() {

            @Override
            public void onFinish(boolean isReady) {
                if (isReady) {
                    // The tracking limit is checked only after the mutex reports ready, and a
                    // limited user gets VALDELIX_AD_TRACKING_LIMITED without any lookup.
                    if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
                        findHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
                    } else {
                        try {
                            // The vertical alignment is fixed to TOP because this method takes no
                            // alignment argument.
                            ValdelixAdViewOwn.getOpenInterstitialMovie(adLocation, findHandler, AdVerticalAlign.TOP);
                        } catch (Exception e) {
                            LogUtils.printStackTrace(e);
                        }
                    }
                } else {
                    findHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                }
            }

            @Override
            public boolean check() {
                // JSONキャッシュとデータ取得フラグをチェック（AdNative用）
                return Utils.isAdNativeInitialized();
            }
        });
    }

    /**
     * ネイティブアプリで表示する自家広告（Area）の表示メソッドです
     *
     * @param activity  アプリケーション場のActivityを指定します
     * @param viewGroup
     * @param rect      表示領域を指定します
     * @param adModel
     * @param listener  SDKからの結果を受け取るインタフェースを指定します
     */
    public void openAdAreaNative(final Activity activity, final ViewGroup viewGroup, final Rect rect, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign, final ValdelixListenerContainer listener) {

        // Flow: initCheck and activity check, reset isClosed, wait on ValdelixMutex for native
        // data, fetch the area HTML, then build the view on the UI thread; isClosed is checked at
        // each of the three steps so a close call cancels the open at whichever point it arrives.
        LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative (" + adLocation + ") ########## ");
        if (!Utils.initCheck(listener)) {
            return;
        }

        // The listener is used without a null check here and receives code, message and exception
        // together.
        if (activity == null) {
            listener.OnFailedOpen(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR.getValue(), ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage(), new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }

        // HTML解析コールバック
        final ValdelixNetworkHandler getUrlHandler = new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object response) {
                LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ValdelixNetworkHandler.onSuccess ########## ");
                if (response instanceof String) {
                    final String html = (String) response;

                    // The first isClosed check happens before work is posted to the UI thread;
                    // HTML of length 0 or 1 is treated as no content, as in the interstitial.
                    if (html.length() > 1 && !isClosed) {
                        activity.runOnUiThread(() -> {
                            // Checked again inside the UI task because a close call may arrive
                            // between posting the task and its running.
                            if (isClosed) {
                                listener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                            } else {
                                try {
                                    // Exceptions while building the view are only logged, so the
                                    // listener gets no failure callback for them.
                                    new ValdelixAdViewArea(activity, _sdkType, listener).openNative(viewGroup, rect, adModel, adLocation, vAlign, html);
                                } catch (Exception e) {
                                    LogUtils.printStackTrace(e);
                                }
                            }
                        });
                    } else {
                        listener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                    }
                } else {
                    listener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
                    LogUtils.debug("########## openAdAreaNative parameter error ##########");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (listener != null) {
                    listener.OnFailedOpen(error);
                }
            }
        };

        ValdelixMutexCheckHandler mutexCheckHandler = new ValdelixMutexCheckHandler() {

            @Override
            public void onFinish(boolean isReady) {
                LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ValdelixMutexCheckHandler.onFinish ########## ");
                if (isReady) {
                    // A close call that arrived while waiting for readiness stops the open before
                    // the HTML is requested.
                    if (isClosed) {
                        listener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                    } else {
                        try {
                            // The URL lookup receives the numeric ad model from
                            // adModel.getAdModel() and answers through getUrlHandler.
                            ValdelixAdViewOwn.getOpenAdAreaUrl(adModel.getAdModel(), adLocation, vAlign, getUrlHandler);
                        } catch (Exception e) {
                            LogUtils.printStackTrace(e);
                        }
                    }
                } else {
                    getUrlHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                }
            }

            @Override
            public boolean check() {
                // JSONキャッシュとデータ取得フラグをチェック（AdNative用）
                return Utils.isAdNativeInitialized();
            }
        };

        // The reset must come before WaitFor because the callbacks read isClosed; it also means a
        // close made before this call does not block a new open.
        isClosed = false;
        LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ValdelixMutex.WaitFor ########## ");
        ValdelixMutex.WaitFor(null, mutexCheckHandler);
    }

    /**
     * Only sets the shared flag, so it stops an open still in progress; a view that is already
     * shown is not removed here.
     */
    public void closeAdAreaNative() {
        isClosed = true;
    }

    /**
     * Sets the same shared flag as closeAdAreaNative; in this class only openAdAreaNative's
     * callbacks read it.
     */
    public void closeInterstitialNative() {
        isClosed = true;
    }

    /**
     * videoViewを用いて簡易的に動画再生を行うためのメソッドです。
     * 広告IDなどの識別はせず、Videoの再生のみを行います。
     *
     * @param activity
     * @param videoQuery
     * @param listener
     */
    public void openVideoView(Activity activity, String videoQuery, ValdelixListenerContainer listener) {
        // The new ValdelixAdViewVideo is not stored, and its SDK type is fixed to SDK_RECOMMEND
        // rather than taken from _sdkType.
        new ValdelixAdViewVideo(activity, listener, ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, videoQuery, false);

    }

    /**
     * 動画広告表示処理。Activityで広告動画を表示する
     *
     * @param activity
     * @param videoQuery
     */
    public void openVideoActivity(Activity activity, String videoQuery, boolean autoPlay, ValdelixListenerContainer listener) {
        // The video Activity receives its request code, query, SDK type name and autoPlay through
        // the Intent extras.
        Intent intent = new Intent(activity, ValdelixVideoViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // With SINGLE_TOP and CLEAR_TOP, an existing video Activity is reused and activities above
        // it are cleared instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A request code comes from ValdelixWorks for each call and ties the Activity result to
        // the listener registered below.
        int requestCode = ValdelixWorks.getRequestCode();
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("videoQuery", videoQuery);
        intent.putExtra("sdktype", ValdelixConstsForSDK.SdkType.SDK_RECOMMEND.getTypeName());
        intent.putExtra("autoPlay", autoPlay);
        // Any listener already stored for this request code is removed before the new one is
        // registered, so the result reaches only this call's listener.
        deleteWebViewListener(requestCode);
        setWebViewListener(requestCode, listener);

        LogUtils.debug("-- RecommendNetworkCore openVideo in Activity --");
        LogUtils.debug("url      :" + videoQuery);

        // The listener must be registered before this call because the result is routed by request
        // code.
        activity.startActivityForResult(intent, requestCode);
        // Passing 0 for both animations shows the video Activity without a transition.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * 【自家広告フロー】広告表示
     *
     * @param adLocation
     */
    public void showOwnAd(String adLocation, String ownAdId, String variationId) {
        // Defaults the ad model to AREA_RECTANGLE.
        showOwnAd(adLocation, AdModel.AREA_RECTANGLE, ownAdId, variationId);
    }

    /**
     * 【自家広告フロー】広告表示
     *
     * @param adLocation
     * @param adModel
     * @param ownAdId
     * @param ownAdVariationId
     */
    public void showOwnAd(final String adLocation,
                          final AdModel adModel,
                          final String ownAdId,
                          final String ownAdVariationId) {
        // Invalid input returns silently; this method has no callback.
        if (TextUtils.isEmpty(adLocation) || adModel == null) {
            return;
        }

        // Google Play Services が使えない場合は送信しない
        if (!GoogleAdvertisingId.isGooglePlayServiceAvailable()) {
            // Without Google Play services no impression ID is created and nothing is sent.
            return;
        } else {
            // イベント送信用のimpressoinIdを発行
            String impressionId = Utils.getImpressionId();

            // キャッシュする
            SharedPreferences sharedPreferences = Utils.getSDKSharedPreferences(_sdkType);
            // When the preferences are missing, the impression ID is still sent but not stored, so
            // touchOwnAd then creates a new one.
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The key is the three strings joined with no separator; for location "top", ad
                // "12" and variation "3" it is "top123", and touchOwnAd builds the same key to
                // reuse this impression ID.
                editor.putString(adLocation + ownAdId + ownAdVariationId, impressionId);
                editor.apply();
            }

            // Each list holds one entry for the single ad being shown, in the shape
            // AnalysisNetwork.showOwnAd takes.
            List<String> idList = new ArrayList<>();
            List<String> variationList = new ArrayList<>();
            List<String> coinList = new ArrayList<>();
            List<String> installedList = new ArrayList<>();

            idList.add(ownAdId);
            variationList.add(ownAdVariationId);
            // The coin list entry is fixed to "REWARD_NONE" for every shown ad.
            coinList.add("REWARD_NONE");

            // 広告タイプが取れない場合は banner 扱い
            int adTypeNum = ValdelixAdViewOwn.getAdType(adModel.getAdModel(), adLocation);
            // An ad type of 0 from getAdType is replaced by the banner type before sending.
            if (adTypeNum == 0) {
                adTypeNum = ValdelixConsts.AdType.BANNER.getType();
            }

            // インストール状態をセット
            ValdelixAdViewOwn.OwnParseList parse = ValdelixAdViewOwn.getOwnParseList(ownAdId);
            if (null != parse) {
                // installedList stays empty when no parsed entry exists for ownAdId; otherwise it
                // holds checkInstall's result as text, for example "true".
                installedList.add(String.valueOf(parse.checkInstall()));
            }

            // The event category is fixed to "ad" and the last argument is null.
            AnalysisNetwork.showOwnAd(_sdkType, "ad", adTypeNum, impressionId, adModel.getAdModel(), adLocation, idList, variationList, coinList, installedList, null);
        }
    }

    /**
     * 【自家広告フロー】広告タッチ時の処理。deep links や 遷移先URLのwebviewへの受け渡しを行う。WEB Viewあり
     *
     * @param ownAdId
     */
    public void touchOwnAd(Activity activity, String adLocation, String ownAdId, String ownAdVariationId, final ValdelixListenerContainer listener) {
        // Defaults the ad model to AREA_RECTANGLE.
        touchOwnAd(activity, adLocation, AdModel.AREA_RECTANGLE, ownAdId, ownAdVariationId, listener);
    }

    /**
     * 【自家広告フロー】広告タッチ時の処理。deep links や 遷移先URLのwebviewへの受け渡しを行う。WEB Viewあり
     *
     * @param activity
     * @param adLocation
     * @param adModel
     * @param ownAdId
     * @param ownAdVariationId
     * @param listener
     */
    public void touchOwnAd(final Activity activity,
                           String adLocation,
                           AdModel adModel,
                           String ownAdId,
                           String ownAdVariationId,
                           final ValdelixListenerContainer listener) {

        // Any missing argument is reported as VALDELIX_PARAMETER_ERROR through fireOnFailedOpen,
        // and no analytics event is sent.
        if (activity == null || TextUtils.isEmpty(adLocation) || TextUtils.isEmpty(ownAdId) || TextUtils.isEmpty(ownAdVariationId) || adModel == null) {
            fireOnFailedOpen(listener, ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR);
            return;
        }

        int adTypeNum;
        String impressionId = null;

        // Without Google Play services the tap is reported as VALDELIX_AD_TRACKING_LIMITED and
        // nothing else happens.
        if (!GoogleAdvertisingId.isGooglePlayServiceAvailable()) {
            fireOnFailedOpen(listener, ValdelixErrors.ErrorCode.VALDELIX_AD_TRACKING_LIMITED);
            return;
        } else {
            SharedPreferences sharedPreferences = Utils.getSDKSharedPreferences(_sdkType);
            if (sharedPreferences != null) {
                // Reuses the impression ID stored by showOwnAd under the same concatenated key.
                impressionId = sharedPreferences.getString(adLocation + ownAdId + ownAdVariationId, null);
                // With no stored ID a new one is created; when the preferences are missing
                // impressionId stays null and is sent as null.
                if (TextUtils.isEmpty(impressionId)) {
                    impressionId = Utils.getImpressionId();
                }
            }
        }

        ValdelixAdViewOwn.OwnParseList parse = ValdelixAdViewOwn.getOwnParseList(ownAdId);
        // Without parsed data for ownAdId the tap fails with VALDELIX_NO_AD_CONTENT and no
        // analytics event is sent.
        if (null == parse) {
            fireOnFailedOpen(listener, ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT);
            return;
        }

        // checkInstall decides the branch below and is also sent to analytics as 1 or 0.
        boolean checkInstall = parse.checkInstall();
        adTypeNum = ValdelixAdViewOwn.getAdType(adModel.getAdModel(), adLocation);
        if (adTypeNum == 0) {
            adTypeNum = ValdelixConsts.AdType.BANNER.getType();
        }

        // アプリがインストール済み
        if (checkInstall
                && !TextUtils.isEmpty(parse.getDefaultPackage())
                && !TextUtils.isEmpty(parse.getLaunchClass())) {
            // This branch is taken only when the app is installed and both a package and a launch
            // class are known; otherwise a non-empty target URL is tried next.
            try {
                LogUtils.debug("### webview client: インストール済なので起動します: " + parse.getDefaultPackage() + "." + parse.getLaunchClass());
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // An explicit component made from package and launch class starts that app
                // directly.
                intent.setClassName(parse.getDefaultPackage(), parse.getLaunchClass());
                // NEW_TASK starts the target app in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);

            } catch (ActivityNotFoundException x) {
                LogUtils.printStackTrace(x);
                // A missing launch Activity is reported as VALDELIX_APPLICATION_NOT_FOUND; any
                // other exception becomes VALDELIX_UNEXPECTED_ERROR.
                fireOnFailedOpen(listener, ValdelixErrors.ErrorCode.VALDELIX_APPLICATION_NOT_FOUND);

            } catch (Exception e) {
                LogUtils.printStackTrace(e);
                fireOnFailedOpen(listener, ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR);
            }

        }

        // アプリがインストールされていない場合の遷移先が有る場合はWebViewで開く
        else if (!TextUtils.isEmpty(parse.getTargetUrl())) {
            try {
                LogUtils.debug("### webview client: ストアに移動します: " + parse.getTargetUrl());
                // The web view is created on the UI thread; this try only covers posting the task,
                // so exceptions thrown later inside the task do not reach this catch.
                activity.runOnUiThread(() -> {
                    ValdelixAdViewCore webView = ValdelixWebViewActivity.createWebView(activity, _sdkType, listener);
                    webView.setWebViewClient(new ValdelixWebViewClient(activity, listener));
                    WebSettings settings = webView.getSettings();
                    // setDatabaseEnabled is called only on SDK versions below VANILLA_ICE_CREAM;
                    // the other settings are applied on every version.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM){
                        settings.setDatabaseEnabled(true);
                    }
                    settings.setDomStorageEnabled(true);
                    settings.setJavaScriptEnabled(true);
                    settings.setJavaScriptCanOpenWindowsAutomatically(true);
                    // The target URL is loaded after every setting is applied, so the page loads
                    // with JavaScript, DOM storage and file access already enabled.
                    settings.setAllowFileAccess(true);
                    webView.loadUrl(parse.getTargetUrl());
                });
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
                fireOnFailedOpen(listener, ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR);
            }
        } else {
            // Neither a launchable installed app nor a target URL is available, so the tap is
            // reported as VALDELIX_UNEXPECTED_ERROR.
            fireOnFailedOpen(listener, ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR);
        }

        // Every tap that passes the checks above is recorded here, including ones whose launch or
        // web view failed. ownAdId must be a decimal integer string because it is parsed with
        // Integer.parseInt, and the count is fixed to 1.
        AnalysisNetwork.touchOwnAd(_sdkType, "ad", adTypeNum, impressionId, adModel.getAdModel(), adLocation, Integer.parseInt(ownAdId), ownAdVariationId, 1, "REWARD_NONE", checkInstall ? 1 : 0, parse.getDefaultPackage(), null);
    }

    /**
     * 外部広告のステータスを取得します。
     *
     * @param handler
     */
    public void getExternalAdStatus(final ValdelixNetworkHandler handler) {
        // Returns the current display status taken from ValdelixAdViewOwn with no network request.
        if (!Utils.initCheck(handler)) {
            return;
        }

        // A tracking-limited user gets VALDELIX_AD_TRACKING_LIMITED instead of a status.
        if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
            }
        } else if (handler != null) {
            // The status is delivered synchronously, inside this call.
            handler.onSuccess(ValdelixAdViewOwn.getExternalAdDisplayStatus());
        }
    }

    /**
     * Registers a destination country with the server; after the server accepts it, the new code
     * is saved and all native ad data is cleared and rebuilt for it.
     */
    public void setDestination(String countryCode, final ValdelixNetworkHandler handler) {
        if (!Utils.initCheck(handler)) {
            return;
        }

        // A null or empty country code fails before any network use.
        if (TextUtils.isEmpty(countryCode)) {
            if (handler != null) {
                handler.onFailure(new ValdelixException("countryCode not set"));
            }
            return;
        }

        // The request is sent only when ad tracking is not limited; otherwise the handler gets
        // VALDELIX_AD_TRACKING_LIMITED.
        if (!GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
            ValdelixHttpClient httpClient = this.getHttpClient();

            // POSTデータを作る
            HashMap<String, String> params = new HashMap<>();
            params.put("country_code", countryCode);
            // The system parameter is fixed to "ad"; UA parameters added next can overwrite these
            // keys if they share names.
            params.put("system", "ad");
            params.putAll(ValdelixSettings.getUaParamsPOST());

            httpClient.post(ValdelixApiUrl.URL.DESTINATION_D1_REGIST.getUrl(), params, new ValdelixHttpJsonResponseHandler() {

                @Override
                protected void onSuccess(JSONObject json) {
                    try {
                        // Success needs status true and the exact error_code string, as in
                        // postInstallRegister.
                        if (json.getBoolean("status") && "100000000".equals(json.getString("error_code"))) {
                            // The order matters: the country code is saved first so the rebuild
                            // can use it, and old data and the JSON cache are cleared so the L-14
                            // and L-15 caches are not reused.
                            ValdelixSettings.setNewCountryCode(countryCode);
                            ValdelixAdViewOwn.clearAllData();
                            ValdelixAdViewOwn.removeJsonCache();
                            // The rebuild runs with a handler that ignores both outcomes, so
                            // setDestination reports success without waiting for new ad data.
                            RecommendNetwork.makeNativeAdDataCache(new ValdelixNetworkHandler() {
                                @Override
                                public void onSuccess(Object response) {
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                }
                            });

                            if (handler != null) {
                                handler.onSuccess("success");
                            }
                        } else {
                            if (handler != null) {
                                // A rejected request passes the server's "message" text to the
                                // handler; if that key is missing, the JSONException is caught
                                // below and passed on instead.
                                handler.onFailure(new ValdelixException(json.getString("message")));
                            }
                        }
                    } catch (JSONException e) {
                        LogUtils.printStackTrace(e);
                        if (handler != null) {
                            handler.onFailure(e);
                        }
                    }
                }

                @Override
                protected void onFailure(Throwable error, JSONObject response) {
                    if (handler != null) {
                        handler.onFailure(error);
                    }
                }
            });
        } else if (handler != null) {
            handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
        }
    }

    /**
     * Sends the error to each web-view listener the container holds, the first receiving only the
     * exception and the second also receiving the container, code and message; a null container
     * does nothing.
     */
    private void fireOnFailedOpen(ValdelixListenerContainer listener, ValdelixErrors.ErrorCode errorCode) {
        if (listener != null) {
            if (listener.getwebViewListener() != null) {
                listener.getwebViewListener().OnFailedOpen(new ValdelixException(errorCode));
            }
            if (listener.getwebViewListener2() != null) {
                listener.getwebViewListener2().onFailedOpen(listener, errorCode.getValue(), errorCode.getMessage(), new ValdelixException(errorCode));
            }
        }
    }
}
