// Stand-in for the PlayLink SDK (a player-services SDK, not served): coupons. A coupon link
// (?coupon=ID&reward=name:amount...) is delivered to the listener, with an error when no customer
// is logged in; redeeming gives its rewards and a payload for the game server, once per coupon id.
package com.jalriria.playlinksdk.api;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.jalriria.playlinksdk.errors.PSCouponError;
import com.jalriria.playlinksdk.errors.PSError;
import com.jalriria.playlinksdk.system.services.network.network_helper.data.coupon.PSCouponDataModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PSDomainCoupon {
    public interface CouponCallback<T, E> {
        void onSuccess(T couponModel);

        void onFailure(T couponModel, E error);
    }

    private final PSDomainCustomer mCustomer;
    private final Set<String> mRedeemed = new HashSet<>();
    private PSDomainCouponListener mListener;
    private PSCouponDataModel mReceived;

    public PSDomainCoupon(PSDomainCustomer customer) {
        mCustomer = customer;
    }

    public void setListener(PSDomainCouponListener listener) {
        mListener = listener;
    }

    void receive(Uri link) {
        List<JsonObject> rewards = new ArrayList<>();
        for (String reward : link.getQueryParameters("reward")) {
            String[] nameAmount = reward.split(":");
            JsonObject json = new JsonObject();
            json.addProperty("name", nameAmount[0]);
            json.addProperty("amount", Long.parseLong(nameAmount[1]));
            rewards.add(json);
        }
        mReceived = new PSCouponDataModel(link.getQueryParameter("coupon"), rewards, null);
        if (mListener != null) {
            mListener.didReceiveCoupon(mReceived, mCustomer.isLoggedIn() ? null
                    : new PSCouponError(401, "No logged-in customer for coupon " + mReceived.getCouponId(), null));
        }
    }

    public void redeemCoupon(CouponCallback<PSCouponDataModel, PSCouponError> callback) {
        PSCouponDataModel coupon = mReceived;
        if (coupon == null) {
            callback.onFailure(null, new PSCouponError(404, "No coupon to redeem", null));
        } else if (!mRedeemed.add(coupon.getCouponId())) {
            callback.onFailure(coupon, new PSCouponError(409, "Coupon already redeemed",
                    new PSError.ThirdPartyError(409).add("coupon_redeemed", "Coupon " + coupon.getCouponId() + " was already redeemed")));
        } else {
            JsonObject payload = new JsonObject();
            payload.addProperty("coupon_id", coupon.getCouponId());
            payload.addProperty("player_network_id", mCustomer.getPlayerNetworkId());
            callback.onSuccess(new PSCouponDataModel(coupon.getCouponId(), coupon.getRewardsInfo(), payload.toString()));
        }
    }
}
