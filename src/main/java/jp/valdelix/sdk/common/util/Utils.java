/*
 * Gathers static helpers for the SDK: package and version lookups through PackageManager,
 * initialization checks that report failures to an optional network handler and listener
 * container, SharedPreferences access keyed by SDK type, date and time strings, SHA-256 and hex
 * conversion, and a persisted map from app id to click id. The click-id map lives in the static
 * _commonJsonData cache. putAppliIdAndClickId and getClickIdFromAppliId reload that cache from
 * preferences at most every five minutes and prune entries older than thirty days; puts then write
 * the whole map back as one JSON string. Private readers and writers for the same JSON through
 * MediaStore files and BlobStoreManager share that cache and its timestamp. Apart from
 * getAppVersion(Context), these helpers take their Context from ValdelixSettings.
 */
package jp.valdelix.sdk.common.util;

import android.app.blob.BlobHandle;
import android.app.blob.BlobStoreManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String ALGO_USING = "SHA-256";
    /**
     * Algorithm name handed to MessageDigest.getInstance in getHashByteSHA256.
     */
    private static final String ALGO_SHA256 = "SHA-256";


    /**
     * Name of the click-id JSON: the preferences key it is stored under, the MediaStore display
     * name searched for and created, and the input whose SHA-256 digest identifies the blob.
     */
    private static String _commonJsonFilename = "valdelix_click_ids.json";
    /**
     * Label and tag passed with the digest to BlobHandle.createWithSha256 whenever a blob session
     * is created; both form part of the handle.
     */
    private static String _commonJsonLabel = "valdelix clicks";
    private static String _commonJsonTag = "1.0.0.0";
    /**
     * Cached click-id document, shaped as {"data": [{"appli_id", "click_id", "created_at"}, ...]}.
     * Null means nothing has been loaded, the load failed, or pruning emptied the array;
     * putAppliIdAndClickId then starts a fresh document.
     */
    private static JSONObject _commonJsonData;
    /**
     * Id of the BlobStoreManager session in use; 0 means none, so the blob reader and writer
     * create one before opening it, and a completed blob write resets it to 0.
     */
    private static long _sessionId = 0;
    /**
     * Wall-clock millis of the last successful load or store of the click-id JSON; together with
     * the interval below it decides whether a reader may reuse the cache.
     */
    private static long _modifiedTime = 0;
    /**
     * Cache lifetime of 1000 * 60 * 5 = 300,000 ms, five minutes. If data was loaded at t = 0, a
     * read at t = 200,000 reuses it (0 + 300,000 > 200,000), while a read at t = 300,000 reloads.
     */
    private static long _modifiedTimeInterval = 1000 * 60 * 5;
    /**
     * Click-id lifetime of thirty days, 2,592,000,000 ms. The L on the first factor makes the
     * product long; in int arithmetic it would pass Integer.MAX_VALUE (2,147,483,647) and
     * overflow.
     */
    private static long _clickIdLimitTime = 1000L * 60 * 60 * 24 * 30;

    /**
     * Check to use External Storage.
     *
     * @return Boolean value
     */
    public static boolean canUseExternalStorage() {
        // Only the mounted state counts as usable; a read-only mount and every other state report
        // false.
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Is installed App
     *
     * @param pkg App package
     * @return Boolean value
     */
    public static boolean isInstalledAppli(String pkg) {
        if (pkg == null) {
            return false;
        }
        // Existence is judged by whether getPackageInfo throws. A NameNotFoundException for an
        // absent package, or any other exception, including one from a null context, yields false.
        try {
            // API 33 and above take the PackageInfoFlags overload; older levels use the int-flag
            // form of the same query.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageManager.PackageInfoFlags flags = PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA);
                ValdelixSettings.getContext().getPackageManager().getPackageInfo(pkg, flags);
            } else {
                ValdelixSettings.getContext().getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * External Storage Directory Handler.
     *
     * @param sDir SD directory
     * @return File object
     */
    public static File getExternalStorageDirectoryHandle(String sDir) {
        // The path is resolved under the shared external storage root; nothing is created or
        // checked here.
        return new File(Environment.getExternalStorageDirectory(), sDir);
    }

    /**
     * Return the version of your application
     *
     * @return
     */
    public static String getAppVersion() {
        // Delegates with the SDK's stored context; a null stored context gives an empty string.
        return getAppVersion(ValdelixSettings.getContext());
    }

    public static String getAppVersion(Context context) {
        // Both a null context and a lookup failure for the app's own package give "" rather than
        // throwing.
        if (context == null)
            return "";
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageManager.PackageInfoFlags flags = PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES);
                pi = pm.getPackageInfo(context.getPackageName(), flags);
            } else {
                pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.printStackTrace(e);
            return "";
        }

        // From API 28 the long version code is used, which also carries the major version in its
        // upper bits; older levels read the int versionCode. A versionCode of 42 with no major
        // part gives "42".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return String.valueOf(pi.getLongVersionCode());
        }
        return String.valueOf(pi.versionCode);
    }

    /**
     * The version of your android is Supported.
     *
     * @return
     */
    public static boolean isSupportedAndroidVersion() {
        // Returns true unconditionally, so the version-not-supported branches in initCheckSDK and
        // initCheck are not taken while this stays as it is.
        return true;
    }

    /**
     * Check whether Our SDK is initialized.
     *
     * @return Boolean
     */
    public static boolean isSDKInitialized() {
        return ValdelixSettings.isInitialized();
    }

    /**
     * Check whether our AdNative SDK is initialized.
     *
     * @return Boolean
     */
    public static boolean isAdNativeInitialized() {
        return ValdelixAdViewOwn.IsInitialize();
    }

    /**
     * Check whether Our SDK is initialized with handler.
     *
     * @param handler API handler
     * @return Boolean
     */
    public static boolean initCheckSDK(ValdelixNetworkHandler handler) {
        // Failures go to the handler only when one is given; the boolean return carries the result
        // either way.
        if (!isSupportedAndroidVersion()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return false;
        }

        // This variant treats a missing UDID as uninitialized. initCheck instead asks
        // ValdelixSettings.isInitialized().
        if (ValdelixSettings.getUdid() == null) {
            LogUtils.debug("##### initCheckSDK failed (no UDID).");
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return false;
        }
        return true;
    }


    /**
     * Check whether Our SDK is initialized .
     *
     * @return Boolean
     */
    public static boolean initCheck() {
        // Every initCheck overload funnels into initCheck(handler, container). The casts are
        // needed because initCheck(null, null) would match both two-argument overloads and not
        // compile.
        return initCheck(null, (ValdelixWebViewListener) null);
    }

    /**
     * Check whether Our SDK is initialized with handler.
     *
     * @param handler API handler
     * @return Boolean
     */
    public static boolean initCheck(ValdelixNetworkHandler handler) {
        return initCheck(handler, (ValdelixWebViewListener) null);
    }

    /**
     * Check whether Our SDK is initialized with application callback.
     *
     * @param appliListener Valdelix listener
     * @return Boolean
     */
    public static boolean initCheck(ValdelixWebViewListener appliListener) {
        return initCheck(null, appliListener);
    }

    /**
     * Check whether Our SDK is initialized with ValdelixListenerContainer callback.
     *
     * @param container ValdelixListenerContainer callback
     * @return Boolean
     */
    public static boolean initCheck(ValdelixListenerContainer container) {
        return initCheck(null, container);
    }

    /**
     * Check whether Our SDK is initialized.
     *
     * @param handler       API handler
     * @param appliListener Valdelix Listener
     * @return Boolean
     */
    public static boolean initCheck(ValdelixNetworkHandler handler, ValdelixWebViewListener appliListener) {
        // A lone listener becomes the fourth argument of a new container whose first three are
        // null, so the failure path below always receives a non-null container here.
        return initCheck(handler, new ValdelixListenerContainer(null, null, null, appliListener));
    }

    /**
     * Check whether Our SDK is initialized.
     *
     * @param handler   API handler
     * @param container ValdelixListenerContainer callback
     * @return Boolean
     */
    public static boolean initCheck(ValdelixNetworkHandler handler, ValdelixListenerContainer container) {
        // Checks run in order, version support first and then initialization. The first failure is
        // reported to the handler and to the container, each only when non-null, and ends the call
        // with false.
        if (!Utils.isSupportedAndroidVersion()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }

            if (container != null) {
                // OnFailedOpen receives the error code's value, its message and an exception built
                // from the same code.
                container.OnFailedOpen(
                        ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getValue(),
                        ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getMessage(),
                        new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return false;
        }
        if (!Utils.isSDKInitialized()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }

            if (container != null) {
                container.OnFailedOpen(
                        ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getValue(),
                        ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getMessage(),
                        new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }

            return false;
        }
        return true;
    }


    /**
     * Get SharedPreferences by sdkType.
     *
     * @param sdkType sdkType
     * @return SharedPreferences
     */
    public static SharedPreferences getSDKSharedPreferences(SdkType sdkType) {
        // One private preferences file per SDK type, named by its type name. A missing context
        // yields null, which every caller here turns into a silent no-op or a default value.
        if (ValdelixSettings.getContext() == null) {
            return null;
        }

        return ValdelixSettings.getContext().getSharedPreferences(sdkType.getTypeName(), Context.MODE_PRIVATE);
    }

    /**
     * Store SharedPreference for Valdelix SDK.
     *
     * @param key   Key string
     * @param state Boolean value
     */
    public static void setSharedPreferenceDataBool(String key, boolean state) {
        SharedPreferences sharedPreferences = getSDKSharedPreferences(SdkType.SDK_VALDELIX);
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean(key, state);
        // commit writes synchronously on the calling thread and returns a success flag, which is
        // ignored here.
        editor.commit();

    }

    /**
     * Get SharedPreference string for Valdelix SDK.
     *
     * @param sdkType SDK type
     * @param key     Key string
     * @return String
     */
    public static String getSharedPreferenceDataString(SdkType sdkType, String key) {
        // A null sdkType falls back to the Valdelix preferences. The click-id JSON passes null to
        // use this default.
        if (sdkType == null) {
            sdkType = SdkType.SDK_VALDELIX;
        }

        SharedPreferences sharedPreferences = getSDKSharedPreferences(sdkType);
        if (sharedPreferences == null) {
            return null;
        }

        return sharedPreferences.getString(key, null);
    }

    /**
     * Store SharedPreference for Valdelix SDK.
     *
     * @param sdkType SDK type
     * @param key     Key string
     * @param value   Value string
     */
    public static void setSharedPreferenceDataString(SdkType sdkType, String key, String value) {
        // Same null-type fallback as the getter, so the click-id JSON is written to the same file
        // it is read from.
        if (sdkType == null) {
            sdkType = SdkType.SDK_VALDELIX;
        }
        SharedPreferences sharedPreferences = getSDKSharedPreferences(sdkType);
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        LogUtils.debug("########## ShaPref Finish. ##########");
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Get SharedPreference boolean for Valdelix SDK.
     *
     * @param key Key string
     * @return Boolean value
     */
    public static boolean getSharedPreferenceDataBool(String key) {
        SharedPreferences sharedPreferences = getSDKSharedPreferences(SdkType.SDK_VALDELIX);
        if (sharedPreferences == null) {
            return false;
        }

        // An absent key reads as false, the same as a stored false.
        return sharedPreferences.getBoolean(key, false);
    }


    /**
     * Remove SharedPreference for Valdelix SDK.
     * @param key
     *   Key value in preference.
     */
    public static void removeSharedPreferenceData(String key) {
        SharedPreferences sharedPreferences = getSDKSharedPreferences(SdkType.SDK_VALDELIX);
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }

        // Removing a key that is not present is not an error.
        editor.remove(key);
        editor.commit();
    }

    /**
     * Get the date format with "yyyy-MM-dd"
     *
     * @return string
     */
    public static String getDateString() {
        // A new formatter is built on each call because a SimpleDateFormat instance is not safe to
        // share between threads. Locale.US keeps ASCII digits, and Calendar.getInstance uses the
        // device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        return format.format(date);
    }

    /**
     * get the time string is "HH:mm:ss"
     *
     * @return string
     */
    public static String getTimeString() {
        return getTimeStringMills(false);
    }

    /**
     * get the time string is "HH:mm:ss", or "HH:mm:ss.SSS" with milliseconds
     *
     * @param isMills
     * @return string
     */
    public static String getTimeStringMills(boolean isMills) {
        SimpleDateFormat format;
        // isMills picks between the two patterns: the same instant prints as 13:05:09 or
        // 13:05:09.123, in 24-hour local time.
        if (isMills)
            format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        else
            format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        return format.format(date);
    }

    /**
     * Convert a byte to String.
     *
     * @param b byte
     * @return string
     */
    public static String toHexString(byte b) {
        // Uses uppercase digits. The & 0x0F after the shift removes sign extension: for (byte)
        // 0xA7, which is -89, b >> 4 is -6 (0xFFFFFFFA), masked to 0xA giving 'A', and b & 0x0F is
        // 7, so the result is "A7".
        String hex = "0123456789ABCDEF";
        char[] hexChar = new char[2];
        hexChar[0] = hex.charAt((b >> 4) & 0x0F);
        hexChar[1] = hex.charAt(b & 0x0F);
        return new String(hexChar);
    }

    /**
     * Returns the SHA-256 hash of the source string as a lowercase hex string.
     *
     * @param src source string
     * @return string
     */
    public static String getHashSHA256(String src) {
        // Hex is lowercase here, unlike toHexString, and the 32-byte digest gives 64 characters. A
        // null digest, from a null source or an unavailable algorithm, passes through as null.
        byte[] byteSHA256 = getHashByteSHA256(src);
        if (byteSHA256 == null)
            return null;
        return bytesToHex(byteSHA256);
    }

    public static byte[] getHashByteSHA256(String src) {
        try {
            // The string is hashed as UTF-8, so the digest does not depend on the device charset.
            // A null src throws NullPointerException inside the try and comes back as null like
            // any other failure.
            MessageDigest digest = MessageDigest.getInstance(ALGO_SHA256);
            return digest.digest(src.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so -1 prints as "ff" rather
            // than as a sign-extended int. Values below 0x10 get a leading zero, so 0x0A becomes
            // "0a" and each byte always takes two characters.
            int val = b & 0xFF;
            if (val < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(val));
        }
        return sb.toString();
    }

    public static SdkType getSdkType(String sdkName) {
        SdkType type = SdkType.SDK_UNKNOWN;

        // Linear scan over all SdkType constants. The first whose type name equals sdkName wins;
        // no match, null included, leaves SDK_UNKNOWN.
        for (SdkType t : SdkType.values()) {
            if (t.getTypeName().equals(sdkName)) {
                type = t;
                break;
            }
        }

        return type;
    }

    /**
     * Get Uuid.
     *
     * @return random UUID string
     */
    public static String getImpressionId() {
        // A random version 4 UUID in its 36-character hyphenated form, new on every call.
        return UUID.randomUUID().toString();
    }

    public static String getClickIdFromAppliId(long appli_id) {
        // Reload (when the cache is absent or older than five minutes) comes before pruning, and
        // pruning before the lookup, so an expired click id is never returned. Pruning here
        // changes only the cache; preferences keep expired entries until the next put writes the
        // document back.
        readJsonFromSharedPref();
        removeClickIdByTimeout();
        if (_commonJsonData == null) {
            return null;
        }
        JSONArray jsonArray = _commonJsonData.optJSONArray("data");

        // Returns the click id of the first entry whose appli_id matches. An entry without
        // appli_id reads as 0 through optLong, and no match gives null.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);

            long jsonAppliId = jsonObject.optLong("appli_id");
            if (jsonAppliId == appli_id) {
                return jsonObject.optString("click_id");
            }
        }

        return null;
    }

    public static void putAppliIdAndClickId(long appli_id, String click_id) {
        // Same reload-then-prune order as the getter, so expired entries are dropped before the
        // new one is stored, and the write below persists the pruned list.
        readJsonFromSharedPref();
        removeClickIdByTimeout();
        // A null cache, from no stored JSON, unparsable JSON or all entries expired, is replaced
        // by an empty document in memory.
        if (_commonJsonData == null) {
            try {
                _commonJsonData = new JSONObject();
                _commonJsonData.put("data", new JSONArray());
            } catch (JSONException e) {
                return;
            }
        }

        JSONArray jsonArray = _commonJsonData.optJSONArray("data");
        boolean isExisted = false;

        // An existing entry for the id is updated with the new click id and a fresh created_at,
        // restarting its thirty-day lifetime, so putting the same id twice keeps a single entry.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            long jsonAppliId = jsonObject.optLong("appli_id");
            if (jsonAppliId == appli_id) {
                // update
                try {
                    jsonObject.put("click_id", click_id);
                    jsonObject.put("created_at", System.currentTimeMillis());
                    jsonArray.put(i, jsonObject);
                } catch (JSONException e) {
                    return;
                }
                isExisted = true;
                break;
            }
        }

        // A new entry is appended at the end only when no existing entry matched.
        if (!isExisted) {
            // add new appliId
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("appli_id", appli_id);
                jsonObject.put("click_id", click_id);
                jsonObject.put("created_at", System.currentTimeMillis());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                return;
            }
        }

        try {
            // Re-stores the array under "data" before the whole document is serialized and saved.
            _commonJsonData.put("data", jsonArray);
        } catch (JSONException e) {
            return;
        }

        // Writing also refreshes _modifiedTime, so calls over the next five minutes use this cache
        // without rereading preferences.
        writeJsonToSharedPref();
    }

    private static void readJsonFromCommonfile() {
        LogUtils.debug("[COMMON JSON FILE] readJsonFromCommonfile");
        // read common File ...
        long now = System.currentTimeMillis();
        // Skips the MediaStore query while the cache is non-null and younger than
        // _modifiedTimeInterval.
        if (_commonJsonData != null && ((_modifiedTime + _modifiedTimeInterval) > now)) {
            LogUtils.debug("[COMMON JSON FILE] not need to update common data");
            return;
        }
        // Searches the external Files collection by display name alone. Each pass of the loop
        // below either returns or breaks, so only the first matching row is read.
        Uri extUri = MediaStore.Files.getContentUri("external");
        LogUtils.debug("[COMMON JSON FILE] RSTEP 1");
        ContentResolver resolver = ValdelixSettings.getContext().getContentResolver();
        LogUtils.debug("[COMMON JSON FILE] RSTEP 2");
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME};
        String[] args = {_commonJsonFilename};
        LogUtils.debug("[COMMON JSON FILE] RSTEP 3");
        // A null cursor, a missing _ID column or no rows all clear the cache to null, so later
        // callers treat the document as absent.
        Cursor cursor = resolver.query(extUri, projection, MediaStore.Files.FileColumns.DISPLAY_NAME + " = ?", args, null);
        if (cursor == null) {
            _commonJsonData = null;
            LogUtils.debug("[COMMON JSON FILE] file not found : " + _commonJsonFilename);
            return;
        }
        LogUtils.debug("[COMMON JSON FILE] RSTEP 4");
        int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
        if (columnIndex == -1) {
            LogUtils.debug("[COMMON JSON FILE] failed to make uri");
            _commonJsonData = null;
            return;
        }
        while (true) {
            boolean hasNext = cursor.moveToNext();
            if (!hasNext) {
                _commonJsonData = null;
                LogUtils.debug("[COMMON JSON FILE] file not found : " + _commonJsonFilename);
                return;
            }
            LogUtils.debug("[COMMON JSON FILE] RSTEP 5");
            long fileId = cursor.getLong(columnIndex);
            LogUtils.debug("[COMMON JSON FILE] RSTEP 6");
            // Builds the row's content URI from its _ID so the file can be opened through the
            // resolver.
            Uri fileUri = ContentUris.withAppendedId(extUri, fileId);
            LogUtils.debug("[COMMON JSON FILE] Uri : " + fileUri.toString());
            InputStream is = null;
            try {
                is = resolver.openInputStream(fileUri);
            } catch (Exception e) {
                _commonJsonData = null;
                LogUtils.debug("[COMMON JSON FILE] failed to open the file.");
                return;
            }
            try {
                // Bytes are decoded with the platform default charset, matching data.getBytes() in
                // the writer. A parse failure leaves the cache null and _modifiedTime unchanged,
                // so the next call tries again.
                byte[] bytes = is.readAllBytes();
                String json = new String(bytes);
                LogUtils.debug("[COMMON JSON FILE] finish = " + json);
                _commonJsonData = new JSONObject(json);
                _modifiedTime = System.currentTimeMillis();
                LogUtils.debug("[COMMON JSON FILE] RSTEP 7");
            } catch (Exception e) {
                _commonJsonData = null;
                LogUtils.debug("[COMMON JSON FILE] RSTEP 8");
            }
            try {
                // The stream is closed whether parsing worked or not; a failing close is ignored.
                is.close();
            } catch (Exception e) {
            }
            break;
        }
    }

    private static void writeJsonToCommonfile() {
        LogUtils.debug("[COMMON JSON FILE] writeJsonToCommonfile");
        // isNewFile is set when the query gives no cursor, no _ID column or no matching row; a new
        // row with the same display name is then inserted.
        boolean isNewFile = false;
        // write common File...
        LogUtils.debug("[COMMON JSON FILE] WSTEP 1");
        Uri extUri = MediaStore.Files.getContentUri("external");
        LogUtils.debug("[COMMON JSON FILE] WSTEP 2");
        ContentResolver resolver = ValdelixSettings.getContext().getContentResolver();
        LogUtils.debug("[COMMON JSON FILE] WSTEP 3");
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME};
        String[] args = {_commonJsonFilename};
        Cursor cursor = resolver.query(extUri, projection, MediaStore.Files.FileColumns.DISPLAY_NAME + " = ?", args, null);
        LogUtils.debug("[COMMON JSON FILE] WSTEP 4");
        Uri fileUri = null;
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            LogUtils.debug("[COMMON JSON FILE] WSTEP 5");
            if (columnIndex == -1) {
                isNewFile = true;
                LogUtils.debug("[COMMON JSON FILE] failed to make uri");
            } else {
                boolean hasNext = cursor.moveToNext();
                if (!hasNext) {
                    isNewFile = true;
                    LogUtils.debug("[COMMON JSON FILE] file not found : " + _commonJsonFilename);
                } else {
                    LogUtils.debug("[COMMON JSON FILE] WSTEP 6");
                    long fileId = cursor.getLong(columnIndex);
                    LogUtils.debug("[COMMON JSON FILE] WSTEP 7");
                    fileUri = ContentUris.withAppendedId(extUri, fileId);
                }
            }
        } else {
            isNewFile = true;
        }

        if (isNewFile) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, _commonJsonFilename);
            LogUtils.debug("[COMMON JSON FILE] WSTEP 8");
            // insert may return null, which ends the write without touching the cache or the
            // timestamp.
            fileUri = resolver.insert(extUri, values);
            LogUtils.debug("[COMMON JSON FILE] WSTEP 9");
        }
        if (fileUri == null) {
            LogUtils.debug("[COMMON JSON FILE] failed to create new file : " + _commonJsonFilename);
            return;
        }
        LogUtils.debug("[COMMON JSON FILE] Uri : " + fileUri.toString());
        OutputStream os = null;
        try {
            // "wt" opens the file for writing and truncates it, so a shorter document does not
            // leave the tail of an older, longer one behind.
            os = resolver.openOutputStream(fileUri, "wt");
        } catch (Exception e) {
            LogUtils.debug("[COMMON JSON FILE] failed to open the file.");
            return;
        }
        try {
            String data = _commonJsonData.toString();
            os.write(data.getBytes());
            // _modifiedTime moves only after the bytes were written, which keeps the cache window
            // tied to a successful store.
            _modifiedTime = System.currentTimeMillis();
            LogUtils.debug("[COMMON JSON FILE] finish = " + data);
        } catch (Exception e) {
            LogUtils.debug("[COMMON JSON FILE] WSTEP 10");
        }
        try {
            os.close();
        } catch (Exception e) {
        }
    }

    private static void readJsonFromBlob() {
        LogUtils.debug("[COMMON JSON FILE] readJsonFromBlob");
        // read common File ...
        long now = System.currentTimeMillis();
        // Same five-minute reuse check as the other readers; all three share _commonJsonData and
        // _modifiedTime.
        if (_commonJsonData != null && ((_modifiedTime + _modifiedTimeInterval) > now)) {
            LogUtils.debug("[COMMON JSON FILE] not need to update common data");
            return;
        }
        LogUtils.debug("[COMMON JSON FILE] RSTEP 1");
        // BlobStoreManager is a system service available from API 30; a null manager clears the
        // cache.
        BlobStoreManager blobStoreManager = (BlobStoreManager) ValdelixSettings.getContext().getSystemService(Context.BLOB_STORE_SERVICE);
        LogUtils.debug("[COMMON JSON FILE] RSTEP 2");
        if (blobStoreManager == null) {
            _commonJsonData = null;
            return;
        }
        LogUtils.debug("[COMMON JSON FILE] RSTEP 3");
        if (_sessionId == 0) {
            try {
                // The handle is built from the SHA-256 digest of the filename, the label, an
                // expiry time of 0, which BlobHandle treats as never expiring, and the tag. The
                // new session's id is kept for openSession below and for later calls.
                BlobHandle handle = BlobHandle.createWithSha256(getHashByteSHA256(_commonJsonFilename), _commonJsonLabel, 0, _commonJsonTag);
                _sessionId = blobStoreManager.createSession(handle);
            } catch (Exception e) {
                _commonJsonData = null;
                return;
            }
        }

        LogUtils.debug("[COMMON JSON FILE] RSTEP 4");
        BlobStoreManager.Session session = null;
        try {
            // Any failure to open the stored session id clears the cache and ends the call;
            // _sessionId keeps its value.
            session = blobStoreManager.openSession(_sessionId);
            LogUtils.debug("[COMMON JSON FILE] RSTEP 5");
        } catch (Exception e) {
            _commonJsonData = null;
            LogUtils.debug("[COMMON JSON FILE] RSTEP 6");
            return;
        }
        LogUtils.debug("[COMMON JSON FILE] RSTEP 7");
        InputStream is = null;
        // AutoCloseInputStream closes the ParcelFileDescriptor from openRead when the stream
        // itself is closed.
        try {
            is = new ParcelFileDescriptor.AutoCloseInputStream(session.openRead());
        } catch (Exception e) {
            _commonJsonData = null;
            LogUtils.debug("[COMMON JSON FILE] RSTEP 8");
            return;
        }
        try {
            byte[] bytes = is.readAllBytes();
            String json = new String(bytes);
            LogUtils.debug("[COMMON JSON FILE] finish = " + json);
            _commonJsonData = new JSONObject(json);
            _modifiedTime = System.currentTimeMillis();
            LogUtils.debug("[COMMON JSON FILE] RSTEP 9");
            // The session is closed only after a successful parse; on failure the cache becomes
            // null and the session stays open.
            session.close();
        } catch (Exception e) {
            _commonJsonData = null;
            LogUtils.debug("[COMMON JSON FILE] RSTEP 10");
        }
    }

    private static void writeJsonToBlob() {
        LogUtils.debug("[COMMON JSON FILE] writeJsonToBlob");
        // write common File...
        LogUtils.debug("[COMMON JSON FILE] WSTEP 1");
        BlobStoreManager blobStoreManager = (BlobStoreManager) ValdelixSettings.getContext().getSystemService(Context.BLOB_STORE_SERVICE);
        LogUtils.debug("[COMMON JSON FILE] WSTEP 2");
        if (blobStoreManager == null) {
            return;
        }
        LogUtils.debug("[COMMON JSON FILE] WSTEP 3");
        // Shares _sessionId with readJsonFromBlob: whichever runs first with no session creates it
        // from the same handle.
        if (_sessionId == 0) {
            try {
                BlobHandle handle = BlobHandle.createWithSha256(getHashByteSHA256(_commonJsonFilename), _commonJsonLabel, 0, _commonJsonTag);
                _sessionId = blobStoreManager.createSession(handle);
            } catch (Exception e) {
                return;
            }
        }

        LogUtils.debug("[COMMON JSON FILE] WSTEP 4");
        BlobStoreManager.Session session = null;
        try {
            session = blobStoreManager.openSession(_sessionId);
            LogUtils.debug("[COMMON JSON FILE] WSTEP 5");
        } catch (Exception e) {
            LogUtils.debug("[COMMON JSON FILE] WSTEP 6");
            return;
        }
        OutputStream os = null;
        try {
            // Opens the session for writing at offset 0 with a length of 1024 * 64 = 65,536 bytes.
            os = new ParcelFileDescriptor.AutoCloseOutputStream(session.openWrite(0, 1024 * 64));
        } catch (Exception e) {
            LogUtils.debug("[COMMON JSON FILE] failed to open the file.");
            return;
        }

        LogUtils.debug("[COMMON JSON FILE] WSTEP 7");
        try {
            String data = _commonJsonData.toString();
            os.write(data.getBytes());
            _modifiedTime = System.currentTimeMillis();
            LogUtils.debug("[COMMON JSON FILE] finish = " + data);
        } catch (Exception e) {
            LogUtils.debug("[COMMON JSON FILE] WSTEP 8");
        }
        try {
            // The session is closed, given public access and committed, in that order. The commit
            // result goes to a no-op callback on the main executor, and _sessionId drops to 0 so
            // the next blob read or write creates a new session. Any exception in this sequence is
            // ignored and leaves _sessionId as it was.
            session.close();
            session.allowPublicAccess();
            session.commit(ValdelixSettings.getContext().getMainExecutor(), new Consumer<Integer>() {
                @Override
                public void accept(Integer t) {
                }
            });
            _sessionId = 0;
        } catch (Exception e) {
        }
    }

    private static void readJsonFromSharedPref() {
        LogUtils.debug("[COMMON JSON FILE] readJsonFromSharedPref");
        // read common File ...
        long now = System.currentTimeMillis();
        // This is the reader the public click-id methods use: the stored string is parsed again
        // only when the cache is null or older than five minutes.
        if (_commonJsonData != null && ((_modifiedTime + _modifiedTimeInterval) > now)) {
            LogUtils.debug("[COMMON JSON FILE] not need to update common data");
            return;
        }
        LogUtils.debug("[COMMON JSON FILE] RSTEP 1");
        // The null type selects the Valdelix preferences, and the filename doubles as the key. No
        // stored string, or one that fails to parse, clears the cache.
        String json = getSharedPreferenceDataString(null, _commonJsonFilename);
        if (json == null) {
            _commonJsonData = null;
            return;
        }

        try {
            _commonJsonData = new JSONObject(json);
            _modifiedTime = System.currentTimeMillis();
            LogUtils.debug("[COMMON JSON FILE] finish = " + json);
        } catch (Exception e) {
            _commonJsonData = null;
            LogUtils.debug("[COMMON JSON FILE] RSTEP 2");
        }
    }

    private static void writeJsonToSharedPref() {
        LogUtils.debug("[COMMON JSON FILE] writeJsonToSharedPref");
        // _commonJsonData must be non-null here; putAppliIdAndClickId ensures this by creating an
        // empty document when none is loaded.
        String json = _commonJsonData.toString();
        setSharedPreferenceDataString(null, _commonJsonFilename, json);
        // The timestamp is refreshed even when the preferences were unavailable and nothing was
        // saved, so the in-memory cache alone serves the next five minutes.
        _modifiedTime = System.currentTimeMillis();
        LogUtils.debug("[COMMON JSON FILE] finish = " + json);
    }

    private static void removeClickIdByTimeout() {
        if (_commonJsonData == null) {
            return;
        }
        long now = System.currentTimeMillis();
        JSONArray jsonArray = _commonJsonData.optJSONArray("data");
        boolean isDeleted = false;

        // Walks from the end so that removing index i does not shift entries not yet visited. An
        // entry expires once created_at plus thirty days is at or before now: one created at
        // 1,000,000,000,000 ms goes when now reaches 1,002,592,000,000. A missing created_at reads
        // as 0 and is removed.
        for (int i = jsonArray.length() - 1; i >= 0; i--) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            long createdAt = jsonObject.optLong("created_at");
            if ((createdAt + _clickIdLimitTime) <= now) {
                long appli_id = jsonObject.optLong("appli_id");
                String click_id = jsonObject.optString("click_id");
                Date date = new Date(createdAt);
                // The log shows created_at with Japanese locale formatting and a numeric zone
                // offset taken from the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);
                LogUtils.debug(String.format("[COMMON JSON FILE] remove item : appli_id = %d, click_id = %s, created_at = %s", appli_id, click_id, sdf.format(date)));
                jsonArray.remove(i);
                isDeleted = true;
            }
        }

        if (isDeleted) {
            // An array emptied by pruning sets the cache to null, so getClickIdFromAppliId returns
            // null and putAppliIdAndClickId builds a fresh document.
            if (jsonArray.length() == 0) {
                _commonJsonData = null;
            } else {
                try {
                    _commonJsonData.put("data", jsonArray);
                } catch (JSONException e) {
                    return;
                }
            }
        }
    }

    public static void printInstalledPackages() {
        PackageManager pm = ValdelixSettings.getContext().getPackageManager();
        // Flags of 0 request the basic PackageInfo. Each package is logged with its first install
        // time, formatted in the device's default time zone.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo info : packages) {
            long created = info.firstInstallTime;
            Date date = new Date(created);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);
            LogUtils.debug(String.format("[PM LIST] : PackageName = %s, InstalledTime = %s", info.packageName, sdf.format(date)));
        }
    }

}
