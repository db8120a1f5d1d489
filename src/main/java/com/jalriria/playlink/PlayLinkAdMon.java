/*
 * Bridges PlayLink rewarded video ads to native code. activate registers this object as the SDK
 * delegate, so SDK callbacks arrive here and are forwarded to the matching native methods. Rewards
 * are accepted only for placements registered through addValidPlacement_HACK. An accepted reward
 * triggers redeemReward, and redeemRewardedAdStatus forwards the redemption result and payload to
 * native. Any other reward is reported to native as not received.
 */
package com.jalriria.playlink;

import android.app.Activity;
import android.text.TextUtils;

import com.jalriria.playlinksdk.PlayLinkSDK;
import com.jalriria.playlinksdk.api.PSDomainAdsModuleListener;
import com.jalriria.playlinksdk.configuration.PSAdReward;
import com.jalriria.playlinksdk.configuration.PSAdRewardRedeemResult;

import java.util.ArrayList;

import timber.log.Timber;

public class PlayLinkAdMon implements PSDomainAdsModuleListener
{
    private static String TAG = "PlayLink_AdMon";

    // Placements the game accepts rewards for.
    // Set this for every valid placement, otherwise any reward from any placement is treated as invalid
    private ArrayList<String> validPlacements_HACK = null;

    void activate(Activity activity, String token)
    {
        // The delegate is set before activate, so any callbacks raised during activation already
        // have this object as their target.
        PlayLinkSDK.rewardedAds().setDelegate(this);
        PlayLinkSDK.rewardedAds().activate(activity, token);
    }

    boolean isVideoAdUnitAvailable()
    {
        return PlayLinkSDK.rewardedAds().isRewardedAdAvailable();
    }

    // Returns true when the placement has not reached its cap
    boolean isVideoPlacementAvailable(String placement)
    {
        return !PlayLinkSDK.rewardedAds().isRewardedAdCapped(placement);
    }

    // Returns the name and amount of the placement's reward, or null if it has none
    PlayLinkAdReward getAdRewardInfo(String placementId)
    {
        PSAdReward psReward = PlayLinkSDK.rewardedAds().getAdRewardInfo(placementId);
        PlayLinkAdReward adReward = null;
        if (psReward != null) {
            // The SDK gives the amount as a string and Long.parseLong converts it: "10" becomes
            // 10, while a non-integer such as "2.5" throws NumberFormatException.
            adReward = new PlayLinkAdReward(psReward.getRewardName(), Long.parseLong(psReward.getRewardAmount()));
        }

        return adReward;
    }

    void showVideo(String token)
    {
        PlayLinkSDK.rewardedAds().showRewardedVideo(token);
    }

    void redeemReward()
    {
        PlayLinkSDK.rewardedAds().redeemRewardedAd();
    }

    /**
     * The list is created on first use, and adding the same placement twice keeps a single entry.
     */
    void addValidPlacement_HACK(String placement)
    {
        if (validPlacements_HACK == null) {
            validPlacements_HACK = new ArrayList<>();
        }

        if (!validPlacements_HACK.contains(placement)) {
            validPlacements_HACK.add(placement);
        }
    }

    @Override
    public void activationStatus(boolean success)
    {
        activationStatusNative(success);
    }

    @Override
    public void rewardedVideoAdDidFailToShowWithError(String errorMessage)
    {
        rewardedVideoAdDidFailToShowWithErrorNative(errorMessage);
    }

    @Override
    public void rewardedVideoAdDidStart()
    {
        rewardedVideoAdDidStartNative();
    }

    @Override
    public void didClickRewardedVideoAd()
    {
        didClickRewardedVideoAdNative();
    }

    @Override
    public void rewardedVideoAdDidEnd()
    {
        rewardedVideoAdDidEndNative();
    }

    @Override
    public void didReceiveReward(PSAdReward adReward, String scene)
    {
        // For example, after addValidPlacement_HACK("shop"), a non-null reward for scene "shop" is
        // redeemed, while one for scene "daily" goes to didNotReceiveRewardNative.
        if (adReward != null && validPlacements_HACK != null && validPlacements_HACK.contains(scene)) {
            Timber.tag(TAG).d("didReceiveReward - " + adReward.getRewardAmount() + " " + adReward.getRewardName() + " for placement " + scene);
            redeemReward();
        } else {
            Timber.tag(TAG).d("didReceiveReward - no reward for placement " + scene);
            didNotReceiveRewardNative();
        }
    }

    @Override
    public void redeemRewardedAdStatus(PSAdRewardRedeemResult redeemRewardResult)
    {
        String payload = redeemRewardResult.getPayload();
        // The payload is logged only when non-empty, but it is forwarded to native even when null
        // or empty.
        if (!TextUtils.isEmpty(payload)) {
            Timber.tag(TAG).d("redeemRewardedAdStatus - payload = " + payload);
        }

        redeemRewardedAdStatusNative(redeemRewardResult.success, payload);
    }

    @Override
    public void playerSegmentName(String segmentName)
    {
        // Segment names are only logged, never forwarded to native.
        Timber.tag(TAG).d("playerSegmentName - " + segmentName);
    }

    private native void activationStatusNative(boolean success);
    private native void rewardedVideoAdDidFailToShowWithErrorNative(String errorMessage);
    private native void rewardedVideoAdDidStartNative();
    private native void didClickRewardedVideoAdNative();
    private native void rewardedVideoAdDidEndNative();
    private native void didNotReceiveRewardNative();
    private native void redeemRewardedAdStatusNative(boolean success, String payload);
}
