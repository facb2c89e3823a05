// Stand-in for the AdColony ads SDK entry point (com.adcolony.sdk.AdColony): configure once, then
// interstitial requests for a configured zone fill; without configure they are not filled.
package com.adcolony.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class AdColony {

    static Context sContext;
    private static List<String> sZoneIds;
    private static boolean sFailNextRequest;

    public static void configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        sContext = activity.getApplicationContext();
        sZoneIds = Arrays.asList(zoneIds);
    }

    /**
     * Answers on the main looper: onRequestFilled when configured with this zone, otherwise
     * onRequestNotFilled.
     */
    public static void requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        // Here a fill depends only on the configured zone list and failNextRequest, a test hook
        // the SDK lacks, while the SDK asks its servers for an ad.
        final boolean fill = sZoneIds != null && sZoneIds.contains(zoneId) && !sFailNextRequest;
        sFailNextRequest = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    listener.onRequestFilled(new AdColonyInterstitial(listener));
                } else {
                    listener.onRequestNotFilled(new AdColonyZone());
                }
            }
        });
    }

    /** For tests: the next requestInterstitial is not filled, even when configured. */
    public static void failNextRequest() {
        sFailNextRequest = true;
    }
}
