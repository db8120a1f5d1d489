// Stand-in for the PlayLink SDK (a player-services SDK, not served): rewarded ads. Activation needs an
// activity and a token; placements holds the ad network's set-up (placement -> reward; none until
// set); each placement shows at most VIEWS_PER_PLACEMENT videos; a shown video starts, ends and gives
// the placement's reward (null for a placement without one), which can then be redeemed once.
package com.jalriria.playlinksdk.api;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.jalriria.playlinksdk.configuration.PSAdReward;
import com.jalriria.playlinksdk.configuration.PSAdRewardRedeemResult;

import java.util.HashMap;
import java.util.Map;

public class PSDomainRewardedAds {
    public static final int VIEWS_PER_PLACEMENT = 3;
    public final Map<String, PSAdReward> placements = new HashMap<>();
    private final Map<String, Integer> mViews = new HashMap<>();
    private PSDomainAdsModuleListener mDelegate;
    private boolean mActive;
    private PSAdReward mReward;
    private String mRewardPlacement;

    public void setDelegate(PSDomainAdsModuleListener delegate) {
        mDelegate = delegate;
    }

    public void activate(Activity activity, String token) {
        mActive = activity != null && !TextUtils.isEmpty(token);
        mDelegate.activationStatus(mActive);
    }

    public boolean isRewardedAdAvailable() {
        return mActive;
    }

    public boolean isRewardedAdCapped(String placement) {
        return views(placement) >= VIEWS_PER_PLACEMENT;
    }

    public PSAdReward getAdRewardInfo(String placement) {
        return placements.get(placement);
    }

    public void showRewardedVideo(String placement) {
        if (!mActive || isRewardedAdCapped(placement)) {
            mDelegate.rewardedVideoAdDidFailToShowWithError(mActive ? "Placement " + placement + " is capped" : "Rewarded ads are not active");
            return;
        }
        mViews.put(placement, views(placement) + 1);
        mDelegate.rewardedVideoAdDidStart();
        mDelegate.rewardedVideoAdDidEnd();
        mReward = placements.get(placement);
        mRewardPlacement = placement;
        mDelegate.didReceiveReward(mReward, placement);
    }

    public void redeemRewardedAd() {
        if (mReward == null) {
            mDelegate.redeemRewardedAdStatus(new PSAdRewardRedeemResult(false, ""));
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("placement", mRewardPlacement);
        payload.addProperty("reward", mReward.getRewardName());
        payload.addProperty("amount", mReward.getRewardAmount());
        mReward = null;
        mDelegate.redeemRewardedAdStatus(new PSAdRewardRedeemResult(true, payload.toString()));
    }

    private int views(String placement) {
        Integer views = mViews.get(placement);
        return views == null ? 0 : views;
    }
}
