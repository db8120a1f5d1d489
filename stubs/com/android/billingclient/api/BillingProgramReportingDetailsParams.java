// Stand-in for Play Billing's BillingProgramReportingDetailsParams (not served): the billing program to report for.
package com.android.billingclient.api;

public final class BillingProgramReportingDetailsParams {
    int program;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingProgramReportingDetailsParams p = new BillingProgramReportingDetailsParams();

        public Builder setBillingProgram(int program) {
            p.program = program;
            return this;
        }

        public BillingProgramReportingDetailsParams build() {
            return p;
        }
    }
}
