// Stand-in for the PlayLink SDK (a player-services SDK, not served): logs the customer in (anonymous
// guest or with identities: a player id is required; or with a JWT whose unexpired "sub" claim is the
// player id; the signature is not checked), merges a logged-in guest into a social identity, logs out.
package com.jalriria.playlinksdk.api;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalriria.playlinksdk.configuration.PSUserIdentityCredentials;
import com.jalriria.playlinksdk.enums.PSUserIdentityType;
import com.jalriria.playlinksdk.errors.PSAuthenticationError;
import com.jalriria.playlinksdk.errors.PSError;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PSDomainAuthentication {
    public interface LoginCallback {
        void onSuccess(PSUserIdentityCredentials credentials);

        void onFailure(PSAuthenticationError error);
    }

    public interface MergeCallback {
        void onSuccess(PSUserIdentityCredentials credentials);

        void onFailure(PSAuthenticationError error);
    }

    public interface LogoutCallback {
        void onSuccess();

        void onFailure(PSAuthenticationError error);
    }

    private final PSDomainCustomer mCustomer;

    public PSDomainAuthentication(PSDomainCustomer customer) {
        mCustomer = customer;
    }

    public void loginWithAnonymousUser(PSUserIdentityCredentials credentials, LoginCallback callback) {
        logIn(credentials, true, callback);
    }

    public void login(PSUserIdentityCredentials credentials, LoginCallback callback) {
        logIn(credentials, false, callback);
    }

    public void loginWithJWT(String jwt, LoginCallback callback) {
        String playerId = null;
        try {
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (claims.get("exp").getAsLong() * 1000 > System.currentTimeMillis()) {
                playerId = claims.get("sub").getAsString();
            }
        } catch (RuntimeException e) {
            // not a JWT
        }
        if (playerId == null) {
            callback.onFailure(new PSAuthenticationError(401, "Invalid or expired Login JWT in Authorization", null));
            return;
        }
        PSUserIdentityCredentials credentials = PSUserIdentityCredentials.newIdentity();
        credentials.addUserIdentityOfType(PSUserIdentityType.PlayerID, playerId);
        logIn(credentials, false, callback);
    }

    private void logIn(PSUserIdentityCredentials credentials, boolean guest, LoginCallback callback) {
        if (TextUtils.isEmpty(credentials.identities.get(PSUserIdentityType.PlayerID))) {
            callback.onFailure(new PSAuthenticationError(400, "Missing player id",
                    new PSError.ThirdPartyError(400).add("player_id", "A PlayerID identity is required")));
            return;
        }
        mCustomer.logIn(credentials, guest);
        callback.onSuccess(credentials);
    }

    public void mergeAnonymousAccount(PSUserIdentityCredentials credentials, MergeCallback callback) {
        if (!mCustomer.isLoggedIn() || !mCustomer.guest) {
            callback.onFailure(new PSAuthenticationError(409, "No logged-in guest to merge", null));
        } else if (!credentials.identities.containsKey(PSUserIdentityType.FacebookID)
                && !credentials.identities.containsKey(PSUserIdentityType.AppleID)) {
            callback.onFailure(new PSAuthenticationError(400, "No social identity to merge into", null));
        } else {
            mCustomer.credentials.identities.putAll(credentials.identities);
            mCustomer.guest = false;
            callback.onSuccess(mCustomer.credentials);
        }
    }

    public void logout(LogoutCallback callback) {
        if (!mCustomer.isLoggedIn()) {
            callback.onFailure(new PSAuthenticationError(401, "No logged-in customer", null));
            return;
        }
        mCustomer.logOut();
        callback.onSuccess();
    }
}
