// Stand-in for Play Billing's BillingProgramAvailabilityListener (not served).
package com.android.billingclient.api;

public interface BillingProgramAvailabilityListener {
    void onBillingProgramAvailabilityResponse(BillingResult result, BillingProgramAvailabilityDetails details);
}
