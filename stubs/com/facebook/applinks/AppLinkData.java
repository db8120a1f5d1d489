// Stand-in for the Facebook SDK's app links (a sign-in service, not served): reads the app-link
// bundle ("al_applink_data") an intent carries and its target URL.
package com.facebook.applinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AppLinkData {
    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public static AppLinkData createFromAlApplinkData(Intent intent) {
        Bundle appLink = intent != null ? intent.getBundleExtra("al_applink_data") : null;
        if (appLink == null) {
            return null;
        }
        String target = appLink.getString("target_url");
        return new AppLinkData(target != null ? Uri.parse(target) : null);
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
