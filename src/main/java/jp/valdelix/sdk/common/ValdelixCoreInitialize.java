/*
 * Initializes the SDK in two phases: synchronous setup of settings, the Play services check and
 * cookies, then a chain of asynchronous network steps. The chain creates the UDID, reads the
 * environment setting, registers the destination only when a country code is set, and finally
 * reads the app setting and stores its flags in shared preferences. Each step's success callback
 * starts the next step. The first failure is passed to the caller's handler and ends the chain.
 * The caller's handler and environment sit in instance fields shared by every callback, and the
 * caller's onSuccess receives the UDID.
 */
package jp.valdelix.sdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.util.HashMap;

import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.reward.RewardNetworkConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each initialize call builds its own instance, so the fields below belong to one initialization
 * run and are read by the anonymous callbacks long after initialize has returned.
 */
class ValdelixCoreInitialize {

    /**
     * SDK初期化メイン処理のステップを表します.<br>
     */
    private enum MainRoutineStep {
        /**
         * The steps run in declaration order, except that STEP_SET_DESTINATION is skipped when no
         * country code is stored.
         */
        STEP_START, STEP_GET_APP_ENV_SETTING, STEP_SET_DESTINATION, STEP_GET_APP_SETTING
    }

    /** SDK初期化の際に使用された実行環境. */
    private Environment initializeEnvironment;

    /** SDK初期化の際に使用された通信ハンドラ. */
    private ValdelixNetworkHandler initializeHandler;

    /**
     * SDK初期化処理.<br>
     * 実際の処理はこのクラスのインスタンスから実行する.<br>
     *
     * @param context
     *            Context
     * @param valdelixId
     *            アプリケーションID
     * @param environment
     *            実行環境
     * @param handler
     *            通信ハンドラ
     */
    public static void initialize(Context context, String valdelixId, Environment environment,
            ValdelixNetworkHandler handler) {
        // 設定の初期化
        ValdelixSettings.init(context, valdelixId, environment);

        // Google Play Service 有効チェック
        GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(context);

        // Cookie 初期化
        try {
            // The cookie work is posted to the main looper, so it runs later on the UI thread; the
            // catch below only covers creating the Handler and posting, not failures inside run().
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    CookieManager cm = CookieManager.getInstance();
                    // Cookies are reset only when they are not yet accepted; when acceptance is
                    // already on, existing cookies are left untouched.
                    if (!cm.acceptCookie()) {
                        cm.setAcceptCookie(true);
                        cm.removeSessionCookies(null);
                        cm.removeAllCookies(null);
                        // The null callbacks mean neither removal reports completion, and flush
                        // writes the new state to persistent storage.
                        cm.flush();
                    }
                }
            });
        } catch (Exception e) {
            // Failing here reports an unexpected error and returns before any network step starts.
            LogUtils.printStackTrace(e);
            handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
            return; // SDK初期化失敗
        }

        // The handler and environment must be stored before the first step, because every later
        // callback reads them from these fields.
        ValdelixCoreInitialize initializer = new ValdelixCoreInitialize();
        initializer.initializeEnvironment = environment;
        initializer.initializeHandler = handler;

        // SDK初期化メイン処理
        initializer.initializeMainRoutine(MainRoutineStep.STEP_START);
    }

    /**
     * SDK初期化メイン処理.<br>
     * 引数のステップだけを実行し隣のステップを再帰的に呼び出すことで処理を連続させる.<br>
     * 失敗時は停止して呼び出し元に結果を返す.<br>
     * 
     * @param step
     *            MainRoutineStep
     */
    private void initializeMainRoutine(MainRoutineStep step) {
        // Each case only starts an asynchronous request and returns; the next step is invoked from
        // inside that request's callback. The recursion therefore does not build up on one call
        // stack.
        switch (step) {
        case STEP_START:
            LogUtils.debug("########## valdelix initialize started. ##########");
            // UDID生成リクエスト
            Udid.createUdid(new ValdelixNetworkHandler() {

                @Override
                public void onSuccess(Object result) {
                    LogUtils.debug("########## valdelix env setting start. ##########");

                    // The UDID step must deliver a String; any other result type, null included,
                    // ends the chain with a contents server error.
                    if (result instanceof String) {
                        initializeMainRoutine(MainRoutineStep.STEP_GET_APP_ENV_SETTING);
                    } else {
                        if (initializeHandler != null) {
                            initializeHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (initializeHandler != null) {
                        initializeHandler.onFailure(throwable);
                    }
                }
            });
            break;
        case STEP_GET_APP_ENV_SETTING:
            getAppEnvSetting(new ValdelixNetworkHandler() {

                @Override
                public void onSuccess(Object result) {
                    LogUtils.debug("########## valdelix initialize finished. ##########");

                    // A stored country code sends the flow through setDestination. In that branch
                    // the result is not type-checked, so a null UDID here is caught later by
                    // setDestination's own empty check.
                    if (ValdelixSettings.getCountryCode() != null) {
                        // 国コードが設定済みの場合
                        initializeMainRoutine(MainRoutineStep.STEP_SET_DESTINATION);
                    } else {
                        // The result here is ValdelixSettings.getUdid() from getAppEnvSetting, so
                        // a missing UDID fails this check.
                        if (result instanceof String) {
                            initializeMainRoutine(MainRoutineStep.STEP_GET_APP_SETTING);
                        } else {
                            if (initializeHandler != null) {
                                initializeHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (initializeHandler != null) {
                        initializeHandler.onFailure(throwable);
                    }
                }
            }, initializeEnvironment);
            break;
        case STEP_SET_DESTINATION:
            setDestination(new ValdelixNetworkHandler() {

                @Override
                public void onSuccess(Object result) {
                    // setDestination reports 0 on success, which is ignored; only its failure
                    // changes the flow.
                    initializeMainRoutine(MainRoutineStep.STEP_GET_APP_SETTING);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (initializeHandler != null) {
                        initializeHandler.onFailure(throwable);
                    }
                }
            });
            break;
        case STEP_GET_APP_SETTING:
            getAppSetting(initializeHandler);
            break;
        }
    }

    /**
     * 送客先設定リクエスト.<br>
     *
     * @param handler
     *            通信ハンドラ
     */
    private void setDestination(final ValdelixNetworkHandler handler) {
        // All three values come from ValdelixSettings, so the earlier steps must have stored the
        // UDID and country code before this runs.
        String appliId = ValdelixSettings.getAppliId();
        String udid = ValdelixSettings.getUdid();
        String countryCode = ValdelixSettings.getCountryCode();

        // Both checks fail fast without any request, and TextUtils.isEmpty treats null and ""
        // alike.
        if (TextUtils.isEmpty(udid)) {
            // UDIDが設定されていない場合
            if (handler != null) {
                handler.onFailure(new ValdelixException("UDID not set"));
            }
            return;
        }

        if (TextUtils.isEmpty(countryCode)) {
            // CountryCode が未設定の場合
            if (handler != null) {
                handler.onFailure(new ValdelixException("CountryCode not set"));
            }
            return;
        }

        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_VALDELIX);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("udid", udid);
        params.put("country_code", countryCode);
        // appli_id is optional and is left out of the query when empty, while udid and
        // country_code are always sent.
        if (!TextUtils.isEmpty(appliId)) {
            params.put("appli_id", appliId);
        }

        // SDKリクエスト変数
        params.putAll(ValdelixSettings.getUaParamsGET());

        // Only the HTTP or JSON failure path reaches the caller's onFailure; any JSON body counts
        // as success here, whatever its status field says.
        client.get(ValdelixApiUrl.URL.DESTINATION_D1_REGIST.getUrl(), params, new ValdelixHttpJsonResponseHandler() {

            @Override
            protected void onSuccess(JSONObject json) {
                if (handler != null) {
                    handler.onSuccess(0);
                }
            }

            @Override
            protected void onFailure(Throwable throwable, JSONObject json) {
                if (handler != null) {
                    handler.onFailure(throwable);
                }
            }
        });
    }

    /**
     * アプリ情報取得リクエスト.<br>
     *
     * @param handler
     *            通信ハンドラ
     */
    private void getAppSetting(final ValdelixNetworkHandler handler) {
        LogUtils.debug("########## get App Setting started. ##########");
        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_VALDELIX);

        HashMap<String, String> getParams = new HashMap<String, String>();

        // SDKリクエスト変数
        getParams.putAll(ValdelixSettings.getUaParamsGET());

        client.get(ValdelixApiUrl.URL.APP_A2_APP_SETTING.getUrl(), getParams, new ValdelixHttpJsonResponseHandler() {

            @Override
            protected void onSuccess(JSONObject json) {
                try {
                    // getBoolean and getString throw JSONException when a key is missing or of the
                    // wrong type, and that sends the flow to the catch below. error_code is read
                    // only after status is true.
                    boolean status = json.getBoolean("status");
                    String error_code = null;
                    if (status) {
                        error_code = json.getString("error_code");
                    }
                    // The API counts as successful only when status is true and error_code is
                    // exactly "100000000". For example, status true with error_code "100000001"
                    // gives false.
                    boolean success = status && "100000000".equals(error_code);

                    // API通信結果が失敗の場合は無効フラグのまま
                    String strReward = "0";
                    String strinit = "0";
                    if (success) {
                        if (json.has("reward")) {
                            strReward = json.getString("reward");
                        }

                        if (json.has("init")) {
                            strinit = json.getString("init");
                        }
                    }

                    // RewardSDK用アプリ使用フラグ
                    Utils.setSharedPreferenceDataString(SdkType.SDK_REWARD, RewardNetworkConsts.getSharedPrefKeyUseFlg(),
                            strReward);

                    // 情報取得済みフラグ
                    Utils.setSharedPreferenceDataString(SdkType.SDK_VALDELIX,
                            ValdelixConstsForSDK.getSharedPrefKeyInitFlg(), strinit);

                    // onSuccess is called whether or not the status check passed, so the caller
                    // sees success as long as the JSON could be read; it receives the stored UDID.
                    if (handler != null) {
                        handler.onSuccess(ValdelixSettings.getUdid());
                    }
                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable throwable, JSONObject json) {
                if (handler != null) {
                    handler.onFailure(throwable);
                }
            }
        });
    }

    /**
     * 実行環境情報取得リクエスト.<br>
     *
     * @param handler
     *            通信ハンドラ
     * @param appEnv
     *            実行環境
     */
    private void getAppEnvSetting(final ValdelixNetworkHandler handler, final Environment appEnv) {
        LogUtils.debug("########## get App Env Setting started. ##########");

        // 管理画面側設定を取得するため一旦リリース環境に設定
        ValdelixSettings.setEnvironment(Environment.RELEASE);

        // The environment is forced to RELEASE here and must be set again on every callback path
        // (onSuccess, its catch and onFailure). A path that skipped this would leave the SDK on
        // RELEASE whatever the caller asked for.
        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_VALDELIX);
        // No step-specific parameters are added; the request carries only the common user-agent
        // parameters.
        HashMap<String, String> params = new HashMap<String, String>();

        // SDKリクエスト変数
        params.putAll(ValdelixSettings.getUaParamsGET());

        client.get(ValdelixApiUrl.URL.APP_A3_APP_ENV_DETAIL.getUrl(), params, new ValdelixHttpJsonResponseHandler() {

            @Override
            protected void onSuccess(JSONObject json) {
                // setEnv starts as the caller's environment and changes only when the response
                // overrides it, so every path below can restore it.
                Environment setEnv = appEnv;
                try {
                    boolean status = json.getBoolean("status");

                    // 成功
                    if (status && "100000000".equals(json.getString("error_code"))) {
                        // The server may override the environment only when the caller asked for
                        // RELEASE and both keys are present. A caller passing STAGING keeps
                        // STAGING whatever the response holds.
                        if (setEnv == Environment.RELEASE && json.has("env_setting_flg") && json.has("env")) {
                            if (json.getInt("env_setting_flg") == 1) {
                                // 開発ステージ設定有効時
                                switch (json.getInt("env")) {
                                case 0:
                                    setEnv = Environment.RELEASE;
                                    break;
                                case 1:
                                    setEnv = Environment.STAGING;
                                    break;
                                case 2:
                                    setEnv = Environment.DEVELOP;
                                    break;
                                case 3:
                                    setEnv = Environment.SANDBOX;
                                    break;
                                default:
                                    setEnv = Environment.RELEASE;
                                    break;
                                }
                            }
                        }
                    }
                    // This replaces the temporary RELEASE set before the request. It runs even
                    // when the status check failed, leaving the caller's environment in place.
                    ValdelixSettings.setEnvironment(setEnv);

                    if (handler != null) {
                        handler.onSuccess(ValdelixSettings.getUdid());
                    }

                } catch (JSONException e) {
                    // The JSON reads that throw all come before setEnv is reassigned, so this
                    // restores the caller's environment.
                    ValdelixSettings.setEnvironment(setEnv);
                    LogUtils.printStackTrace(e);
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable throwable, JSONObject json) {
                // A network failure restores the requested environment before reporting. The
                // server setting is then never applied, and the chain stops.
                ValdelixSettings.setEnvironment(appEnv);

                if (handler != null) {
                    handler.onFailure(throwable);
                }
            }
        });
    }

}
