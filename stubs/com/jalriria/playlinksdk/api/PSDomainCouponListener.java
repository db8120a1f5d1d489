// Stand-in for the PlayLink SDK (a player-services SDK, not served): hears of received coupons.
package com.jalriria.playlinksdk.api;

import com.jalriria.playlinksdk.errors.PSCouponError;
import com.jalriria.playlinksdk.system.services.network.network_helper.data.coupon.PSCouponDataModel;

public interface PSDomainCouponListener {
    void didReceiveCoupon(PSCouponDataModel couponModel, PSCouponError error);
}
