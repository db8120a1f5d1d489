// Stand-in for Play Billing's LaunchExternalLinkResponseListener (not served).
package com.android.billingclient.api;

public interface LaunchExternalLinkResponseListener {
    void onLaunchExternalLinkResponse(BillingResult result);
}
