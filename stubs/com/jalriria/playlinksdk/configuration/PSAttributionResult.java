// Stand-in for the PlayLink SDK (a player-services SDK, not served): the link a launch came from.
package com.jalriria.playlinksdk.configuration;

import java.util.Map;

public class PSAttributionResult {
    private final String mKitId;
    private final String mLink;
    private final Map<String, String> mParameters;

    public PSAttributionResult(String kitId, String link, Map<String, String> parameters) {
        mKitId = kitId;
        mLink = link;
        mParameters = parameters;
    }

    public String getKitId() { return mKitId; }

    public String getLink() { return mLink; }

    public Map<String, String> getParameters() { return mParameters; }
}
