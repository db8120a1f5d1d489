// Stand-in for the PlayLink SDK (a player-services SDK, not served): hears the rewarded-ads events.
package com.jalriria.playlinksdk.api;

import com.jalriria.playlinksdk.configuration.PSAdReward;
import com.jalriria.playlinksdk.configuration.PSAdRewardRedeemResult;

public interface PSDomainAdsModuleListener {
    void activationStatus(boolean success);

    void rewardedVideoAdDidFailToShowWithError(String errorMessage);

    void rewardedVideoAdDidStart();

    void didClickRewardedVideoAd();

    void rewardedVideoAdDidEnd();

    void didReceiveReward(PSAdReward adReward, String scene);

    void redeemRewardedAdStatus(PSAdRewardRedeemResult redeemRewardResult);

    void playerSegmentName(String segmentName);
}
