/*
 * createUdid waits on ValdelixMutex with a check on whether GoogleAdvertisingId is still fetching
 * the ad ID. In onFinish it takes one of three outcomes: no Play services is a failure, limited ad
 * tracking sets the UDID to "", and otherwise the advertising ID becomes the UDID. Whenever the
 * stored UDID changes, caches and login state are cleared and the reset flag is set before the new
 * value is stored. The caller learns the result only through the handler, which may be null.
 */
package jp.valdelix.sdk.common.util;

import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.Objects;

import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * Keeps ValdelixSettings' UDID in step with the Google advertising ID.
 */
public class Udid implements BaseColumns {

    /**
     * UDIDを作成する。
     * @param handler ValdelixNetworkHandler
     */
    public static void createUdid(ValdelixNetworkHandler handler) {
        // Without a context, this fails at once with VALDELIX_NEED_TO_INITIALIZE.
        if (ValdelixSettings.getContext() == null) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }

        ValdelixMutex.WaitFor(null, new ValdelixMutexCheckHandler() {
            @Override
            public boolean check() {
                // Reports true once no ad ID fetch is in progress.
                return !GoogleAdvertisingId.isProcessingAdId();
            }

            @Override
            public void onFinish(boolean successed) {
                // Missing Play services is reported as VALDELIX_AD_TRACKING_LIMITED, and the
                // stored UDID is left as it is.
                if (!GoogleAdvertisingId.isGooglePlayServiceAvailable()) {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
                    }
                } else if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
                    // Caches and login are cleared only if a UDID was stored, so repeated calls
                    // while tracking stays limited just store "" again.
                    if (!TextUtils.isEmpty(ValdelixSettings.getUdid())) {
                        LogUtils.debug("##### udid was changed: " + ValdelixSettings.getUdid() + " => ");

                        ValdelixCache.removeAllCache();
                        ValdelixSettings.clearIsLogin();
                        ValdelixSettings.setIsUdidReset(true);

                        // ValdelixAdViewOwn のキャッシュを消す
                        ValdelixAdViewOwn.clearAllData();
                        ValdelixAdViewOwn.removeJsonCache();
                    }
                    ValdelixSettings.setUdid("");
                    if (handler != null) {
                        handler.onSuccess("");
                    }
                } else {
                    String udid = GoogleAdvertisingId.getAdId();
                    if (!TextUtils.isEmpty(udid)) {
                        LogUtils.debug("### get udid from adid. udid="  + udid);
                        String oldUdid = ValdelixSettings.getUdid();
                        // A never-set UDID becomes "NULL" here, so a first advertising ID counts
                        // as a change and clears caches and login.
                        if (oldUdid == null) oldUdid = "NULL";
                        if (!Objects.equals(udid, oldUdid)){
                            LogUtils.debug("##### udid was changed: " + oldUdid + " => " + udid);

                            ValdelixCache.removeAllCache();
                            ValdelixSettings.clearIsLogin();
                            ValdelixSettings.setIsUdidReset(true);

                            // ValdelixAdViewOwn のキャッシュを消す
                            if (!oldUdid.equals("NULL") && ValdelixSettings.getUdid().equals("")) {
                                ValdelixAdViewOwn.clearAllData();
                                ValdelixAdViewOwn.removeJsonCache();
                            }
                        }
                        ValdelixSettings.setUdid(udid);
                        if (handler != null) {
                            handler.onSuccess(udid);
                        }
                    } else {
                        // An empty advertising ID fails with VALDELIX_UNEXPECTED_ERROR and keeps
                        // the stored UDID.
                        if (handler != null) {
                            handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        }
                    }
                }
            }
        });
    }

}
