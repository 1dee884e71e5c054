/*
 * Per-core state plus a static request-code allocator. Instance methods wrap an optional
 * SharedPreferences and do nothing, or return null, when none is set. Banner status and expiry are
 * kept per ad model value under the instance lock. getRequestCode returns a fixed code when one is
 * set, otherwise it rotates through a range shared by every instance.
 */
package jp.valdelix.sdk.common;

import android.content.SharedPreferences;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.Date;

/**
 * SDKコアごとの作業領域：SDK種別の SharedPreferences（コンテキストがなければ null）と、
 * 広告モデルごとのバナー表示フラグと有効期限。startActivityForResult の requestCode もここで配ります。
 */
public class ValdelixWorks {

    private static final int REQUEST_CODE_UNSET = -1;
    /**
     * -1 means no fixed code, so setRequestCode(-1) returns the allocator to rotation.
     */
    private static int requestCode = REQUEST_CODE_UNSET;
    private static int requestCodeStart = 0x5600;
    private static int requestCodeEnd = 0x56ff;
    private static int nextRequestCode = requestCodeStart;

    private SharedPreferences sharedPreferences;
    private final SparseIntArray bannerDisplayStatus = new SparseIntArray();
    private final SparseArray<Date> bannerExpireDateTime = new SparseArray<>();

    public ValdelixWorks() {
    }

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public String getSharedPrefs(String key) {
        return sharedPreferences == null ? null : sharedPreferences.getString(key, null);
    }

    public void putSharedPrefs(String key, String value) {
        if (sharedPreferences != null) {
            // commit writes synchronously on the calling thread, and its result is ignored.
            sharedPreferences.edit().putString(key, value).commit();
        }
    }

    public void putSharedPrefs(String key, boolean value) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean(key, value).commit();
        }
    }

    public void delSharedPrefs(String key) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().remove(key).commit();
        }
    }

    public synchronized Date getBannerExpireDateTime(int adModelValue) {
        return bannerExpireDateTime.get(adModelValue);
    }

    public synchronized void setBannerExpireDateTime(int adModelValue, Date expire) {
        bannerExpireDateTime.put(adModelValue, expire);
    }

    public synchronized int getBannerDisplayStatus(int adModelValue) {
        // Ad models never set read as status 0.
        return bannerDisplayStatus.get(adModelValue, 0);
    }

    public synchronized void setBannerDisplayStatus(int adModelValue, int status) {
        bannerDisplayStatus.put(adModelValue, status);
    }

    public synchronized void clearBannerDisplayStatus() {
        bannerDisplayStatus.clear();
    }

    public synchronized void clearBannerExpireDateTime() {
        bannerExpireDateTime.clear();
    }

    /**
     * setRequestCode で固定されていればその値、なければ範囲内の番号を順に配ります。
     */
    public static synchronized int getRequestCode() {
        if (requestCode != REQUEST_CODE_UNSET) {
            return requestCode;
        }
        // Wraps past the end: with the default range, once 0x56ff has been returned the next call
        // finds 0x5700, resets to 0x5600 and returns it.
        if (nextRequestCode < requestCodeStart || nextRequestCode > requestCodeEnd) {
            nextRequestCode = requestCodeStart;
        }
        return nextRequestCode++;
    }

    public static synchronized void setRequestCode(int code) {
        requestCode = code;
    }

    public static synchronized void setRequestCodeRange(int start, int end) {
        requestCodeStart = start;
        requestCodeEnd = end;
        // The next getRequestCode returns start, unless a fixed code is set.
        nextRequestCode = start;
    }
}
