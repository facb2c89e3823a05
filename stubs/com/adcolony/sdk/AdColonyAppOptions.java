// Stand-in for the AdColony SDK's app options (com.adcolony.sdk.AdColonyAppOptions); the options are
// accepted and have no effect here.
package com.adcolony.sdk;

public class AdColonyAppOptions {

    /**
     * The values are dropped here, while the SDK keeps them in the options.
     */
    public AdColonyAppOptions setGDPRConsentString(String consentString) {
        return this;
    }

    public AdColonyAppOptions setGDPRRequired(boolean required) {
        return this;
    }
}
