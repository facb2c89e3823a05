// Stand-in for the AdColony SDK's interstitial ad (com.adcolony.sdk.AdColonyInterstitial): show()
// opens AdColonyAdActivity once; a shown or destroyed ad does not show again.
package com.adcolony.sdk;

import android.content.Intent;

public class AdColonyInterstitial {

    final AdColonyInterstitialListener mListener;
    private boolean mUsed;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        mListener = listener;
    }

    public void show() {
        if (mUsed) {
            return;
        }
        mUsed = true;
        AdColonyAdActivity.sAd = this;
        Intent intent = new Intent(AdColony.sContext, AdColonyAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AdColony.sContext.startActivity(intent);
    }

    /**
     * Here it only blocks later show() calls, while the SDK also frees the ad.
     */
    public void destroy() {
        mUsed = true;
    }
}
