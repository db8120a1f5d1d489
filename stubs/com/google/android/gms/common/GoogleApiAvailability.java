// Stand-in for Google Play services' GoogleApiAvailability (not served to this build): only the
// version code of the services library the app is built against.
package com.google.android.gms.common;

public class GoogleApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;
}
