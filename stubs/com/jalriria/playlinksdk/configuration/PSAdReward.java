// Stand-in for the PlayLink SDK (a player-services SDK, not served): what a rewarded-ad placement gives.
package com.jalriria.playlinksdk.configuration;

public class PSAdReward {
    private final String mName;
    private final String mAmount;

    public PSAdReward(String name, String amount) {
        mName = name;
        mAmount = amount;
    }

    public String getRewardName() { return mName; }

    public String getRewardAmount() { return mAmount; }
}
