// Stand-in for Play Billing's BillingProgramAvailabilityDetails (not served): nothing of it is read.
package com.android.billingclient.api;

public final class BillingProgramAvailabilityDetails {
    BillingProgramAvailabilityDetails() {
    }
}
