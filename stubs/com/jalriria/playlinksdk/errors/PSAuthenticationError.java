// Stand-in for the PlayLink SDK (a player-services SDK, not served): see PSError.
package com.jalriria.playlinksdk.errors;

public class PSAuthenticationError extends PSError {
    public PSAuthenticationError(int errorCode, String message, ThirdPartyError thirdPartyError) {
        super(errorCode, message, thirdPartyError);
    }
}
