/*
 * Holds process-wide SDK state in static fields. init stores the application context, app id and
 * environment, and other code reads and writes the rest through plain getters and setters. The
 * user id is the one value also persisted, through SharedPreferences; the others live only as long
 * as the process. Fields written from several threads are volatile, and the login set is guarded
 * by locking on itself.
 */
package jp.valdelix.sdk.common;

import android.content.Context;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.network.ValdelixConnectionUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * SDK全体の設定と状態（すべて static）。
 * UDID は null = 未作成、"" = 広告トラッキング制限中、それ以外は広告ID です。
 */
public class ValdelixSettings {

    /**
     * init sets this to the application context, but setContext stores whatever context it is
     * given, unchanged.
     */
    private static Context context;
    private static String appliId;
    private static Environment environment;
    private static boolean debug;
    private static volatile boolean initialized;
    private static volatile boolean udidReset;
    /**
     * Read and written with no locking; volatile makes each write visible to other threads.
     */
    private static volatile String udid;
    private static volatile String userId;
    private static volatile String categoryId;
    private static volatile String countryCode;
    /**
     * EnumSet is not thread-safe, so every access below synchronizes on this set.
     */
    private static final Set<SdkType> loginTypes = EnumSet.noneOf(SdkType.class);

    public static void init(Context context, String appliId, Environment environment) {
        // getApplicationContext keeps the static field from holding an Activity; a null context
        // throws here.
        ValdelixSettings.context = context.getApplicationContext();
        ValdelixSettings.appliId = appliId;
        ValdelixSettings.environment = environment;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ValdelixSettings.context = context;
    }

    public static String getAppliId() {
        return appliId;
    }

    public static String getUdid() {
        return udid;
    }

    public static void setUdid(String udid) {
        ValdelixSettings.udid = udid;
    }

    /**
     * ユーザーIDは ValdelixConstsForSDK.PrefKeyUserId で保存され、次の起動でも使えます。
     */
    public static String getUserId() {
        // Lazy load. If nothing is stored, the field stays null and each later call reads the
        // preferences again.
        if (userId == null) {
            userId = Utils.getSharedPreferenceDataString(SdkType.SDK_VALDELIX, ValdelixConstsForSDK.PrefKeyUserId);
        }
        return userId;
    }

    public static void setUserId(String userId) {
        // Memory is set first, then preferences, so getUserId returns the new id at once and after
        // a restart.
        ValdelixSettings.userId = userId;
        Utils.setSharedPreferenceDataString(SdkType.SDK_VALDELIX, ValdelixConstsForSDK.PrefKeyUserId, userId);
    }

    public static String getAppVersion() {
        return Utils.getAppVersion();
    }

    public static String getSDKName() {
        return ValdelixConstsForSDK.SDK_NAME;
    }

    public static String getSDKVersion() {
        return ValdelixConstsForSDK.SDK_VERSION;
    }

    public static String getSDKRevision() {
        return ValdelixConstsForSDK.SDK_REVISION;
    }

    public static int getConnectionTimeout() {
        return ValdelixConstsForSDK.defaultConnectionTimeout;
    }

    public static int getSocketTimeout() {
        return ValdelixConstsForSDK.defaultSocketTimeout;
    }

    public static Map<String, String> getUaParamsGET() {
        return ValdelixConnectionUtils.getUserAgentParameters(true);
    }

    public static Map<String, String> getUaParamsPOST() {
        return ValdelixConnectionUtils.getUserAgentParameters(false);
    }

    public static String getCategoryId() {
        return categoryId;
    }

    public static void setCategoryId(String categoryId) {
        ValdelixSettings.categoryId = categoryId;
    }

    /**
     * L3 で受け取った国コード（setDestination が成功すればその国）。送客先登録（初期化の D1）も同じ値を使います。
     */
    public static String getNewCountryCode() {
        // Same field as getCountryCode; setNewCountryCode is the only writer here.
        return countryCode;
    }

    public static void setNewCountryCode(String countryCode) {
        ValdelixSettings.countryCode = countryCode;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    /**
     * 未設定のときは RELEASE として扱われます（URL と LogUtils）。
     */
    public static Environment getEnvironment() {
        return environment;
    }

    public static void setEnvironment(Environment environment) {
        ValdelixSettings.environment = environment;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        ValdelixSettings.debug = debug;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setIsInitialized(boolean initialized) {
        ValdelixSettings.initialized = initialized;
    }

    /**
     * Types never set, or removed by clearIsLogin, read as not logged in.
     */
    public static boolean isLogin(SdkType sdkType) {
        synchronized (loginTypes) {
            return loginTypes.contains(sdkType);
        }
    }

    /**
     * Adding a type already present, or removing one that is absent, changes nothing.
     */
    public static void setIsLogin(SdkType sdkType, boolean login) {
        synchronized (loginTypes) {
            if (login) {
                loginTypes.add(sdkType);
            } else {
                loginTypes.remove(sdkType);
            }
        }
    }

    public static void clearIsLogin() {
        synchronized (loginTypes) {
            loginTypes.clear();
        }
    }

    public static boolean isUdidReset() {
        return udidReset;
    }

    public static void setIsUdidReset(boolean udidReset) {
        ValdelixSettings.udidReset = udidReset;
    }
}
