/*
 * Manages a login session with the remote API, keyed by SDK type. startSession waits on a shared
 * static lock until no login is in progress. It then asks the server whether the session is still
 * valid, but only when ad tracking is not limited and a UDID is stored, and logs in when the check
 * reports no session. Outcomes pass through nested ValdelixNetworkHandler callbacks, and each one
 * updates the login flag stored in ValdelixSettings. makeLoginParams builds the login POST body
 * and adds a SHA-256 signature for the reward SDK.
 */
package jp.valdelix.sdk.common.network;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/*********************************************************************
 * オファーウォール/レコメンドウィジェット用に インターナルで使う部分
 * ログイン処理が与えられた引数で実行される
 *
 */
public class ValdelixSession {

    /**
     * Selects the login and check URLs, and which of the login flags in ValdelixSettings this
     * session reads and writes.
     */
    private final SdkType _sdkType;

    public ValdelixSession(SdkType sdkType) {
        super();
        this._sdkType = sdkType;
    }

    /**
     * handler may be null, in which case outcomes only update the stored login flag. With limited
     * ad tracking or no stored UDID, the server is never contacted and the caller gets
     * onSuccess(true).
     */
    public void startSession(final ValdelixNetworkHandler handler) {
        LogUtils.debug("########## startSession called. ##########");

        // ログインする手順
        final ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object data) {
                // Final step of the chain: marks the session logged in and forwards startLogin's
                // result, which is true, to the caller.
                LogUtils.debug("########## session start successful. ##########");
                ValdelixSettings.setIsLogin(_sdkType, true);
                if (handler != null) {
                    handler.onSuccess(data);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                LogUtils.debug(error.getMessage());
                // Clearing the flag makes a later checkLoginStatus answer false at once, which
                // leads to a fresh login.
                ValdelixSettings.setIsLogin(_sdkType, false);
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        // ログイン状態をチェックして、ログインする必要があればログインする
        final ValdelixNetworkHandler checkLoginHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object data) {
                // Only a Boolean true counts as a live session. False, or any other value, starts
                // a new login whose result reaches the caller through loginHandler.
                if (data instanceof Boolean && (Boolean)data == true) {
                    LogUtils.debug("########## session already started. ##########");
                    ValdelixSettings.setIsLogin(_sdkType, true);
                    if (handler != null) {
                        handler.onSuccess(data);
                    }
                }
                else {
                    LogUtils.debug("########## no session found. create new session ##########");
                    ValdelixSettings.setIsLogin(_sdkType, false);
                    startLogin(loginHandler);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed check leaves the stored flag untouched and goes straight to the caller
                // without trying a login.
                LogUtils.debug("########## session check failed. ##########");
                if (handler != null) {
                    handler.onFailure(error );
                }
            }
        };

        // まずこのチェックパスしたら次に進む
        final ValdelixMutexCheckHandler mutexCheckHandler = new ValdelixMutexCheckHandler() {
            @Override
            public void onFinish(boolean wasSuccessful) {
                // Runs once ValdelixMutex.WaitFor on loginLocker sees check() return true.
                if (!GoogleAdvertisingId.isLimitAdTrackingEnabled() && TextUtils.isEmpty(ValdelixSettings.getUdid()) == false) {
                    checkLoginStatus(checkLoginHandler);
                }
                else if (handler != null) {
                    handler.onSuccess(true);
                }
            }
            @Override
            public boolean check() {
                // The wait lasts while another login request is outstanding, as tracked by
                // onLoginOnProcess.
                return !ValdelixSession.IsLoginProcess();
            }
        };

        // ログインしているか確認する
        ValdelixMutex.WaitFor(loginLocker, mutexCheckHandler);
    }

    /**
     * Answers onSuccess with a Boolean for session validity, or onFailure for a null UDID, a
     * reward SDK without a user ID, an unsupported SDK type, or a network or JSON error. The tests
     * run in order, so the server is asked only when the local flag already says logged in.
     */
    protected void checkLoginStatus(final ValdelixNetworkHandler handler) {
        final ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);

        // Only null fails here; an empty UDID passes on to the later checks.
        if (ValdelixSettings.getUdid() == null) {
            // UID is still not set
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
        }
        else if (this._sdkType == SdkType.SDK_REWARD
                && TextUtils.isEmpty(ValdelixSettings.getUserId()) == true) {
            // UserID is required
            if (handler != null) {
                // Reward logins need a user ID, and a null or empty one fails here.
                handler.onFailure(new ValdelixException("userid required for reward login"));
            }
        }
        else if (ValdelixSettings.isLogin(_sdkType) == false) {
            // login status is not valid (probably not logged in)
            if (handler != null) {
                // A false local flag skips the network round trip, and the caller treats false as
                // a need to log in.
                handler.onSuccess(false);
            }
        }
        else {
            // login status might be valid

            // determine check login path
            String loginCehckUrl = null;
            // Only the reward and recommend types have a check URL. Any other type leaves the URL
            // null and fails below.
            if (_sdkType == SdkType.SDK_REWARD) {
                loginCehckUrl = ValdelixApiUrl.URL.REWARD_RA3_LOGIN_CHECK.getUrl();
            } else if (_sdkType == SdkType.SDK_RECOMMEND) {
                loginCehckUrl = ValdelixApiUrl.URL.RECOMMEND_LA2_LOGIN_CHECK.getUrl();
            } else {
                // SdkType mismatch
            }

            if (loginCehckUrl != null) {
                // do login check process
                client.get(loginCehckUrl, null, new ValdelixHttpJsonResponseHandler() {
                    @Override
                    protected void onSuccess(JSONObject json) {
                        try {
                            LogUtils.debug(json.toString(4));
                            // Both keys must be true. A missing key throws, and the catch reports
                            // it as a failure rather than as false.
                            if (json.getBoolean("status") && json.getBoolean("login_status")) {
                                // session is available
                                if (handler != null) {
                                    handler.onSuccess(true);
                                }
                            }
                            else {
                                // session is not available
                                if (handler != null) {
                                    handler.onSuccess(false);
                                }
                            }
                        }
                        catch (Exception e) {
                            if (handler != null) {
                                handler.onFailure(e);
                            }
                        }
                    }

                    @Override
                    protected void onFailure(Throwable error, JSONObject json) {
                        if (handler != null) {
                            handler.onFailure(error);
                        }
                    }
                });
            }
            else {
                // SDK type mismatch
                if (handler != null) {
                    handler.onFailure(new ValdelixException("SDK type mismatch"));
                }
            }
        }

    }

    /**
     * Empty class whose one static instance serves only as the lock object passed to
     * ValdelixMutex.WaitFor.
     */
    private static class Locker {
    }

    private final static Locker loginLocker = new Locker();

    /**
     * Static, so it is shared by every ValdelixSession whatever its SDK type; a login of one type
     * makes callers of the other type wait too. It is set just before the login POST and cleared
     * on every response path and on a type mismatch.
     */
    private static boolean onLoginOnProcess = false;
    private static void SetLoginProcess(boolean isOn) {
        onLoginOnProcess = isOn;
    }

    private static boolean IsLoginProcess() {
        return onLoginOnProcess;
    }

    /**
     * AES key used in makeLoginParams to decrypt the secret that ends the reward signature string.
     */
    private final static String lsk = "AES_KEY_PLACEHOLDER";
    /**
     * Unlike startSession, this method calls handler without a null check, so handler must be
     * non-null.
     */
    public void startLogin(final ValdelixNetworkHandler handler) {

        final ValdelixHttpJsonResponseHandler responseHandler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject json) {
                // Cleared before parsing, so waiting callers resume even when the JSON turns out
                // malformed.
                SetLoginProcess(false);
                try {
                    // Success needs status true and an exact error_code match. The next two
                    // branches map a second code and a parameter_error kind to specific ErrorCode
                    // values, and anything else becomes VALDELIX_UNEXPECTED_ERROR.
                    if (json.getBoolean("status") && "100000000".equals(json.getString("error_code"))) {
                        // success login
                        ValdelixSettings.setIsLogin(_sdkType, true);
                        LogUtils.debug("<<<<< login completed (" + _sdkType.getTypeName() + ")");
                        handler.onSuccess(true);    // finish login procedure
                    }
                    else if ("202403001".equals(json.getString("error_code"))) {
                        LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
                        handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
                    }
                    else if ("parameter_error".equals(json.getString("kind"))) {
                        LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
                        handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
                    }
                    else {
                        LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
                        handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                    }
                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                    LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
                    handler.onFailure(e);
                }
            }

            @Override
            protected void onFailure(Throwable error, JSONObject json) {
                SetLoginProcess(false);
                handler.onFailure(error);
            }
        };

        final ValdelixMutexCheckHandler mutexCheckHandler = new ValdelixMutexCheckHandler() {
            @Override
            public void onFinish(boolean flg){
                LogUtils.debug(">>>>> start login (" + _sdkType.getTypeName() + ")");
                // Set before the request is posted, so any startSession or startLogin reaching the
                // mutex meanwhile waits for this response.
                SetLoginProcess(true);
                String loginUrl;
                if (_sdkType == SdkType.SDK_REWARD) {
                    loginUrl = ValdelixApiUrl.URL.REWARD_RA1_LOGIN.getUrl();
                }
                else if (_sdkType == SdkType.SDK_RECOMMEND) {
                    loginUrl = ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN.getUrl();
                }
                else {
                    LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
                    // A mismatch sends no request, so the flag is released here to keep other
                    // callers from waiting forever.
                    ValdelixNetworkHandler.sendFailure(handler, "SDK type mismatch");
                    SetLoginProcess(false);
                    return;
                }
                String udid = ValdelixSettings.getUdid();
                String userId = ValdelixSettings.getUserId();

                // No return URL is passed for login, so no rturl parameter is added.
                HashMap<String, String> params = makeLoginParams(_sdkType, udid, userId, null);

                ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType).post(loginUrl, params, responseHandler);
            }
            @Override
            public boolean check(){
                return !ValdelixSession.IsLoginProcess();
            }
        };
        // Checked before waiting, so a missing UDID fails at once and never takes the in-progress
        // flag.
        if (ValdelixSettings.getUdid() == null) {
            // UID is not set yet
            handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
        }
        else {
            ValdelixMutex.WaitFor(ValdelixSession.loginLocker, mutexCheckHandler);
        }
    }

    /**
     * Builds the POST parameters: optional udid, user_id and rturl, then a signature for the
     * reward SDK, then the UA parameters from ValdelixSettings.
     */
    public static HashMap<String, String> makeLoginParams(SdkType sdkType, String udid, String userId, String returnUrl) {

        HashMap<String, String> params;
        {
            params = new HashMap<String, String>();

            // Reward always sends udid. Other types send it only with ad tracking not limited and
            // a non-empty stored UDID. The stored value is tested, but the udid argument is what
            // gets put.
            if (sdkType == SdkType.SDK_REWARD
                    || !GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid())) {
                params.put("udid", udid);
            }

            if(userId != null) {
                params.put("user_id", userId);
            }

            if (returnUrl != null) {
                params.put("rturl", returnUrl);
            }

            if (sdkType == SdkType.SDK_REWARD) {
                // Copies the UA parameter entries into a list so they can be sorted. Only these
                // entries, not udid or user_id, enter the signature.
                final List<Map.Entry<String, String>> paramList = new ArrayList<Map.Entry<String, String>>(ValdelixSettings.getUaParamsPOST().entrySet());

                // The decrypted text is passed through rot13 and appended after the sorted pairs.
                String s = EncryptionUtils.decryptAES128ECB(lsk, "0A78FEBE1D4E2EC01E98BBD19FBAC492DAEFD8B0949E9120E411C0E9EE9F8C945860C07105FFB90A5AE8CD5310C13C800BFBDD65C2F65076D05B43F923FEC6183D197DB4F1A1AA4D186C05D067F6A8CD401745818217165C43292CE44034CA16A39FAD3184FF463E2787183461C0936EE29974FB57B61F6323F0E56B3E1049D16051E97D1E46F027987BB3B1151AB132");

                // sort by "key=value" so the signature does not depend on map order
                Collections.sort(paramList, (n, m) -> (n.getKey() + "=" + n.getValue()).compareTo(m.getKey() + "=" + m.getValue()));

                // Example: UA params {b=2, a=1} sort to "a=1&b=2&", and the secret follows
                // directly after the last ampersand.
                final StringBuilder str = new StringBuilder();
                for (Map.Entry<String, String> ent : paramList) {
                    str.append(ent.getKey() + "=" + ent.getValue() + "&");
                }
                str.append(EncryptionUtils.rot13(s));

                // The SHA-256 hash of the whole string is sent as the signature parameter.
                String signature = Utils.getHashSHA256(str.toString());
                params.put("signature", signature);
            }

        }
        {
            // Added last, so a UA key named udid, user_id or rturl would overwrite the value put
            // earlier. Every SDK type gets these parameters.
            params.putAll(ValdelixSettings.getUaParamsPOST());
        }
        return params;
    }
}
