// Stand-in for Play Billing's LaunchExternalLinkParams (not served): the billing program and the link to open
// (link type and launch mode are accepted, not modelled).
package com.android.billingclient.api;

import android.net.Uri;

public final class LaunchExternalLinkParams {
    int program;
    Uri linkUri;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final LaunchExternalLinkParams p = new LaunchExternalLinkParams();

        public Builder setBillingProgram(int program) {
            p.program = program;
            return this;
        }

        public Builder setLinkUri(Uri linkUri) {
            p.linkUri = linkUri;
            return this;
        }

        public Builder setLinkType(int linkType) {
            return this;
        }

        public Builder setLaunchMode(int launchMode) {
            return this;
        }

        public LaunchExternalLinkParams build() {
            return p;
        }
    }
}
