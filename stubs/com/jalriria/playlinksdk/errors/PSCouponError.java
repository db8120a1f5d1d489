// Stand-in for the PlayLink SDK (a player-services SDK, not served): see PSError.
package com.jalriria.playlinksdk.errors;

public class PSCouponError extends PSError {
    public PSCouponError(int errorCode, String message, ThirdPartyError thirdPartyError) {
        super(errorCode, message, thirdPartyError);
    }
}
