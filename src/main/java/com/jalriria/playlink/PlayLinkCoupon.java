/*
 * Handles PlayLink coupons and reports each outcome to native code. setListener registers this
 * object with the SDK coupon module, which then calls didReceiveCoupon. A coupon received without
 * an error is redeemed at once. On success, native gets the server payload and one JSON string per
 * reward. Any error, whether on receipt or on redemption, sends native a single error message.
 */
package com.jalriria.playlink;

import com.google.gson.JsonObject;
import com.jalriria.playlinksdk.PlayLinkSDK;
import com.jalriria.playlinksdk.api.PSDomainCoupon;
import com.jalriria.playlinksdk.api.PSDomainCouponListener;
import com.jalriria.playlinksdk.errors.PSCouponError;
import com.jalriria.playlinksdk.errors.PSError;
import com.jalriria.playlinksdk.system.services.network.network_helper.data.coupon.PSCouponDataModel;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PlayLinkCoupon implements PSDomainCouponListener
{
    private static String TAG = "PlayLink_Coupon";

    public void setListener()
    {
        PlayLinkSDK.coupon().setListener(this);
    }

    private String getErrorMessage(PSCouponError error)
    {
        String errorMessage = error.getMessage();
        final PSError.ThirdPartyError thirdPartyError = error.getThirdPartyError();
        // With third-party infos A and B, A's message replaces the SDK message, even when A's
        // message is null or empty. With no infos, the SDK message is kept.
        if (thirdPartyError != null && !thirdPartyError.getErrorInfos().isEmpty()) {
            // Prefer the message of the first third party error
            final PSError.ThirdPartyError.ErrorInfo errorInfo = thirdPartyError.getErrorInfos().get(0);
            Timber.tag(TAG).d("coupon third party error: " + errorInfo.message);
            errorMessage = errorInfo.message;
        }

        return errorMessage;
    }

    @Override
    public void didReceiveCoupon(PSCouponDataModel couponModel, final PSCouponError error)
    {
        // The coupon model may be null and is only used for logging; the error alone decides which
        // path runs.
        if (couponModel != null) {
            Timber.tag(TAG).i("didReceiveCupon: couponId = " + couponModel.getCouponId());
        }

        if (error != null) {
            final String errorMessage = getErrorMessage(error);
            Timber.tag(TAG).d("Coupon error message: " + errorMessage + ", error code: " + error.getErrorCode());
            onCouponFailureNative(errorMessage);
        } else {
            // No data from the received coupon is passed here; the redeem call takes only the
            // callback.
            PlayLinkSDK.coupon().redeemCoupon(new PSDomainCoupon.CouponCallback<PSCouponDataModel, PSCouponError>()
            {
                @Override
                public void onSuccess(PSCouponDataModel couponModel)
                {
                    Timber.tag(TAG).i("Coupon redemption successfull");

                    final List<String> jsonRewards = new ArrayList<>();
                    // Each reward JsonObject is turned into its JSON text, so native gets one
                    // string per reward, in the SDK's order.
                    for (JsonObject reward : couponModel.getRewardsInfo()) {
                        jsonRewards.add(reward.toString());
                    }

                    final String payload = couponModel.getServerPayload();
                    onCouponSuccessNative(payload, jsonRewards);
                }

                @Override
                public void onFailure(PSCouponDataModel couponModel, PSCouponError error)
                {
                    Timber.tag(TAG).i("Coupon redemption failed");

                    // Redemption failures report only the message chosen by getErrorMessage,
                    // without the error code that the receipt path logs.
                    final String errorMessage = getErrorMessage(error);
                    onCouponFailureNative(errorMessage);
                }
            });
        }
    }

    private native void onCouponSuccessNative(String payload, List<String> rewardsInfo);
    private native void onCouponFailureNative(String errorMessage);
}
