/*
 * Fetches the Google Play services advertising id and its limit-ad-tracking flag on a background
 * thread and keeps them in static fields. checkIsGooglePlayServiceAvailable raises processing, and
 * the worker clears it when done. Readers should therefore wait until isProcessingAdId is false
 * before trusting the other getters. The fields are volatile, so values written by the worker are
 * visible to other threads.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * Google Play 開発者サービスの広告IDを非同期に取得して覚えます。取得中は isProcessingAdId() が true です。
 */
public class GoogleAdvertisingId {

    private static volatile boolean processing = false;
    private static volatile boolean serviceAvailable = false;
    private static volatile boolean limitAdTracking = false;
    /**
     * Stays "" until a fetch succeeds, and keeps its last value if a later fetch fails or the
     * service is unavailable.
     */
    private static volatile String adId = "";

    public static void checkIsGooglePlayServiceAvailable() {
        checkIsGooglePlayServiceAvailable(ValdelixSettings.getContext());
    }

    public static void checkIsGooglePlayServiceAvailable(final Context context) {
        // Set before the thread starts, so a caller that polls right after this call already sees
        // processing as true.
        processing = true;
        // getAdvertisingIdInfo はメインスレッドでは呼べない
        new Thread(() -> {
            try {
                // A null context counts as no service, and then no id is fetched.
                serviceAvailable = context != null && GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                if (serviceAvailable) {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    limitAdTracking = info.isLimitAdTrackingEnabled();
                    adId = info.getId() == null ? "" : info.getId();
                }
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
                // Any failure, including one from getAdvertisingIdInfo, marks the service
                // unavailable while limitAdTracking and adId keep their earlier values.
                serviceAvailable = false;
            } finally {
                // Cleared in every outcome, so polling on isProcessingAdId ends.
                processing = false;
            }
        }).start();
    }

    public static boolean isGooglePlayServiceAvailable() {
        return serviceAvailable;
    }

    public static boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }

    public static boolean isProcessingAdId() {
        return processing;
    }

    public static String getAdId() {
        return adId;
    }
}
