// Stand-in for the AdColony SDK's zone (com.adcolony.sdk.AdColonyZone), handed to onRequestNotFilled.
package com.adcolony.sdk;

public class AdColonyZone {

    /**
     * The SDK's zone has getters such as getZoneID, and this one has none.
     */
    AdColonyZone() {
    }
}
