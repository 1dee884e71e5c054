/*
 * Stand-in for Google Play services' advertising-id client (a device service these machines lack).
 * Only the members the SDK calls. The id and the limit-ad-tracking flag come from the system
 * properties gms.adid and gms.limitAdTracking, read at each call.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(System.getProperty("gms.adid", "6f1c2a9e-0b7d-4c55-9a3e-5d2f8e1b7c40"),
                Boolean.parseBoolean(System.getProperty("gms.limitAdTracking", "false")));
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
