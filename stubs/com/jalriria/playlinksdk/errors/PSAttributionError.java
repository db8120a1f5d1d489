// Stand-in for the PlayLink SDK (a player-services SDK, not served): why a launch has no attribution.
package com.jalriria.playlinksdk.errors;

public class PSAttributionError {
    private final String mKitID;
    private final String mMessage;

    public PSAttributionError(String kitID, String message) {
        mKitID = kitID;
        mMessage = message;
    }

    public String getKitID() { return mKitID; }

    public String getAttributionErrorMessage() { return mMessage; }
}
