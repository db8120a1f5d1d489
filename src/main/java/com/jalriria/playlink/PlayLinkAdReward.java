/*
 * Immutable pair of a reward's name and amount, read by native code through its public final
 * fields.
 */
package com.jalriria.playlink;

/**
 * A rewarded-ad placement's reward, handed to native code by PlayLinkAdMon.getAdRewardInfo.
 */
public class PlayLinkAdReward
{
    public final String name;
    public final long amount;

    public PlayLinkAdReward(String name, long amount)
    {
        this.name = name;
        this.amount = amount;
    }
}
