// Stand-in for the PlayLink SDK (a player-services SDK, not served): the outcome of redeeming an ad reward.
package com.jalriria.playlinksdk.configuration;

public class PSAdRewardRedeemResult {
    public final boolean success;
    private final String mPayload;

    public PSAdRewardRedeemResult(boolean success, String payload) {
        this.success = success;
        mPayload = payload;
    }

    public String getPayload() { return mPayload; }
}
