/*
 * Connects the app's user record to the PlayLink SDK: login, turning a guest account into a social
 * one, logout, and setters and getters for customer profile fields. Callers pass a string map of
 * user fields. login picks either a JWT path or an identity-credential path. One callback class
 * copies the profile into the SDK on success and sends the outcome to native code through
 * onLoginResultNative. A merge started with no session runs as a chain: an anonymous login whose
 * success handler calls mergeGuestToSocial again.
 */
package com.jalriria.playlink;

import androidx.collection.ArrayMap;

import com.jalriria.ShakerApplication;
import com.jalriria.playlinksdk.PlayLinkSDK;
import com.jalriria.playlinksdk.api.PSDomainAuthentication;
import com.jalriria.playlinksdk.configuration.PSUserIdentityCredentials;
import com.jalriria.playlinksdk.enums.PSGender;
import com.jalriria.playlinksdk.enums.PSUserIdentityType;
import com.jalriria.playlinksdk.errors.PSAuthenticationError;
import com.jalriria.playlinksdk.errors.PSError;
import com.jalriria.utils.DialogUtils;
import com.jalriria.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class PlayLinkUser {

    private static String TAG = "PlayLink_Player";

    //------------------ JWT ----------------------
    private static String jwt = "";

    /**
     * Handles both login and merge results. Each instance works on its own copy of the user map,
     * so the flag edits made in onSuccess do not reach the map the caller holds.
     */
    private static class PSLoginCallback
            implements PSDomainAuthentication.LoginCallback, PSDomainAuthentication.MergeCallback {
        HashMap<String, String> user_data;

        public PSLoginCallback(HashMap<String, String> user_data) {
            this.user_data = new HashMap<>(user_data);
        }

        public void onSuccess(PSUserIdentityCredentials credentials) {
            ArrayMap<String, String> successParams = new ArrayMap<>();
            // The success event is reported before any profile field is copied, so it is sent even
            // if copying fails.
            successParams.put("player_network_id", PlayLinkSDK.customer().getPlayerNetworkId());
            Utils.reportAnalytics("playlink", "login", "login_success", successParams);

            // Each setter reads a key it needs. A missing key or a number that won't parse throws,
            // which the catch below logs and reports. That skips the remaining setters but not the
            // merge or result step after the catch.
            try {
                Timber.tag(TAG).d("Login succeeded");
                PlayLinkSDK.customer().setAppVersion(user_data.get("USER_APP_VERSION"));
                PlayLinkSDK.customer().setAppSegmentationLabel(user_data.get("USER_SEG"));

                // An empty birthday leaves the SDK birth date unset. Any other value is parsed as
                // milliseconds since the epoch, as USER_INSTALL_DATE is below.
                if (!user_data.get("USER_BIRTHDAY").isEmpty()) {
                    PlayLinkSDK.customer().setBirthDate(new Date(Long.parseLong(user_data.get("USER_BIRTHDAY"))));
                }

                updateGender(user_data.get("USER_GENDER"));
                PlayLinkSDK.customer().setCountry(user_data.get("USER_COUNTRY"));
                PlayLinkSDK.customer().setPSHostEmail(user_data.get("USER_VIP_HOST_EMAIL"));
                // The support code is set only when non-empty, so an empty value never replaces
                // one the SDK already holds.
                if(!user_data.get("SUPPORT_CODE").isEmpty()){
                    PlayLinkSDK.customer().setPSSupportCode(user_data.get("SUPPORT_CODE"));
                }
                PlayLinkSDK.customer().setFirstName(user_data.get("USER_FIRST_NAME"));
                PlayLinkSDK.customer().setLastName(user_data.get("USER_LAST_NAME"));
                PlayLinkSDK.customer().setLevel(Long.valueOf(user_data.get("USER_LEVEL")));
                PlayLinkSDK.customer().setTotalPurchaseCount(Long.valueOf(user_data.get("USER_PURCHASE_COUNT")));
                // The purchase sum is always recorded in USD, whatever currency the caller used.
                PlayLinkSDK.customer().setTotalPurchaseAmount(Double.valueOf(user_data.get("USER_PURCHASE_SUM")), "USD");
                PlayLinkSDK.customer().setLPBalance(Double.valueOf(user_data.get("USER_LP_BALANCE")));
                PlayLinkSDK.customer().setCreationTime(new Date(Long.parseLong(user_data.get("USER_INSTALL_DATE"))));

            } catch (RuntimeException | Error e) {
                Timber.tag(TAG).e(e);
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("errorMsg", String.valueOf(e.getMessage()));
                Utils.reportAnalytics("playlink", "login", "customer-exception", params);
            }

            // An anonymous login done on behalf of a merge continues with the merge itself
            if (user_data.get("needToMerge") == "true") {
                // Puts back the login type that mergeGuestToSocial saved, for example Anon back to
                // Facebook, and drops the flag. The merge's own success then ends in
                // onLoginResultNative(true) instead of starting another merge.
                user_data.remove("needToMerge");
                String currentType = user_data.get("ORIG_USER_LOGIN_TYPE");
                user_data.remove("ORIG_USER_LOGIN_TYPE");
                user_data.put("USER_LOGIN_TYPE", currentType);
                mergeGuestToSocial(user_data);
            } else {
                // Plain logins and completed merges both end here, with success sent to native
                // code.
                onLoginResultNative(true);
            }
        }

        public void onFailure(PSAuthenticationError e) {
            Timber.tag(TAG).i("onLoginFailure code = %d, message = %s",
                    e.getErrorCode(),
                    e.getLocalizedMessage()
            );

            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("errorCode", Integer.toString(e.getErrorCode()));
            params.put("errorMsg", e.getLocalizedMessage());

            // Only for this exact message does the report also note whether a JWT was held, as
            // "empty" or "present", never its value.
            if(e.getLocalizedMessage().equals("Invalid or expired Login JWT in Authorization")) {
                params.put("jwt", jwt.isEmpty() ? "empty" : "present");
            }
            PSError.ThirdPartyError tpError = e.getThirdPartyError();
            // Only the first third-party error entry is reported, together with the HTTP code
            // stored on the third-party error.
            if(tpError != null && !tpError.getErrorInfos().isEmpty()) {
                PSError.ThirdPartyError.ErrorInfo firstError = tpError.getErrorInfos().get(0);
                params.put("ThirdParty_errorCode", firstError.code);
                params.put("ThirdParty_errorMsg", firstError.message);
                params.put("ThirdParty_httpCode", Integer.toString(tpError.mErrorCode));
            }

            // Develop builds also show an alert listing every reported param except jwt, built by
            // appending key(value) pairs.
            if(Utils.isDevelopVersion() ) {
                String message = "PlayLink onLoginFailure - ";
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if(entry.getKey().equals("jwt")) {
                        continue;
                    }
                    message += entry.getKey() + "(" + entry.getValue() + ") ";
                }
                DialogUtils.showSimpleAlert(ShakerApplication.get().getMainActivity(), "ALERT", message, "OK");
            }
            Utils.reportAnalytics("playlink", "login", "login_failed", params);
            // Every failure, including one during the anonymous step of a merge, sends false to
            // native code and ends the merge chain there.
            onLoginResultNative(false);
        }
    }

    /**
     * Implemented in native code. It receives the single final outcome of each login, or of each
     * whole merge chain.
     */
    private static native void onLoginResultNative(boolean result);

    /**
     * Uses loginWithJWT when a JWT is held and no merge is pending. Otherwise it builds identity
     * credentials from the map and logs in anonymously or by player identity.
     */
    public static void login(HashMap<String, String> user_data) {
        Utils.reportAnalytics("playlink", "login", "login_attempt", null);

        PSLoginCallback callback = new PSLoginCallback(user_data);

        // If needToMerge is present, the credential path is forced, so the anonymous step of a
        // merge never goes through a JWT login.
        if (!jwt.isEmpty() && user_data.get("needToMerge") == null) {
            PlayLinkSDK.auth().loginWithJWT(jwt, callback);
        } else {
            Utils.reportAnalytics("playlink", "login", "login_jwt_empty", null);

            // USER_ID and USER_INSTALL_DATE must be present and the date must be numeric. Email is
            // added only when non-empty.
            PSUserIdentityCredentials credentials = PSUserIdentityCredentials.newIdentity();
            credentials.addUserIdentityOfType(PSUserIdentityType.PlayerID, user_data.get("USER_ID"));
            credentials.setUserCreationDate(new Date(Long.parseLong(user_data.get("USER_INSTALL_DATE"))));

            if (!user_data.get("USER_EMAIL").isEmpty()) {
                credentials.addUserIdentityOfType(PSUserIdentityType.Email, user_data.get("USER_EMAIL"));
            }

            // Anon logs in anonymously and returns early. Facebook and Firebase add USER_AUTH_ID
            // as FacebookID or AppleID. Any other type logs in with just the player ID, creation
            // date and email.
            if (user_data.get("USER_LOGIN_TYPE").equals("Anon")) {

                PlayLinkSDK.auth().loginWithAnonymousUser(credentials, callback);

                return;
            } else if (user_data.get("USER_LOGIN_TYPE").equals("Facebook")) {
                credentials.addUserIdentityOfType(PSUserIdentityType.FacebookID, user_data.get("USER_AUTH_ID"));
            } else if (user_data.get("USER_LOGIN_TYPE").equals("Firebase")) {
                credentials.addUserIdentityOfType(PSUserIdentityType.AppleID, user_data.get("USER_AUTH_ID"));
            }

            PlayLinkSDK.auth().login(credentials, callback);
        }
    }

    /**
     * Mutates the caller's map when no one is logged in. With a session, it merges that anonymous
     * account into the social identity named by USER_LOGIN_TYPE.
     */
    public static void mergeGuestToSocial(HashMap<String, String> user_data) {
        // With no session there is no anonymous account to merge into, so an anonymous login is
        // done first and the callback comes back here.
        if (!PlayLinkSDK.customer().isLoggedIn()) {
            Timber.tag(TAG).d("Merge non logged-in user");

            // Log in anonymously first; the login callback then resumes the merge
            user_data.put("needToMerge", "true");
            // Example: a type of Facebook becomes Anon for the login, and Facebook is kept under
            // ORIG_USER_LOGIN_TYPE for onSuccess to restore.
            String currentType = user_data.get("USER_LOGIN_TYPE");
            user_data.remove("USER_LOGIN_TYPE");
            user_data.put("USER_LOGIN_TYPE", "Anon");
            user_data.put("ORIG_USER_LOGIN_TYPE", currentType);
            login(user_data);
        } else {
            Utils.reportAnalytics("playlink", "login", "login_merge_attempt", null);

            // Unlike login, merge credentials carry no player ID or creation date, only email and
            // the social identity.
            PSUserIdentityCredentials credentials = PSUserIdentityCredentials.newIdentity();

            if (!user_data.get("USER_EMAIL").isEmpty()) {
                credentials.addUserIdentityOfType(PSUserIdentityType.Email, user_data.get("USER_EMAIL"));
            }

            PSLoginCallback callback = new PSLoginCallback(user_data);

            if (user_data.get("USER_LOGIN_TYPE").equals("Facebook")) {
                credentials.addUserIdentityOfType(PSUserIdentityType.FacebookID, user_data.get("USER_AUTH_ID"));
            } else if (user_data.get("USER_LOGIN_TYPE").equals("Firebase")) {
                credentials.addUserIdentityOfType(PSUserIdentityType.AppleID, user_data.get("USER_AUTH_ID"));
            }

            // Its callback reports the merge result through the same onSuccess and onFailure as a
            // login.
            PlayLinkSDK.auth().mergeAnonymousAccount(credentials, callback);
        }
    }

    /**
     * The outcome is only logged and reported to analytics. Nothing is sent to native code.
     */
    public static void logout() {
        PlayLinkSDK.auth().logout(new PSDomainAuthentication.LogoutCallback() {
            public void onSuccess() {
                Timber.tag(TAG).d("Logout succeeded");
                Utils.reportAnalytics("playlink", "login", "logout_success", null);
            }

            public void onFailure(PSAuthenticationError error) {
                Timber.tag(TAG).e("Logout failed! reason = " + error.getLocalizedMessage());
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("errorMsg", String.valueOf(error.getMessage()));
                Utils.reportAnalytics("playlink", "login", "Logout_failed", params);
            }
        });
    }

    //------------------- END LOGIN API ------------------------

    public static void updateEmail(String email) {
    }

    /**
     * The whole if-else chain sits under the login check, so nothing is set while logged out.
     * Matching is case-sensitive, so "Male" becomes UNKNOWN. gender must be non-null.
     */
    public static void updateGender(String gender) {
        if (PlayLinkSDK.customer().isLoggedIn())
            if (gender.equals("male")) {
                PlayLinkSDK.customer().setGender(PSGender.MALE);

            } else if (gender.equals("female")) {
                PlayLinkSDK.customer().setGender(PSGender.FEMALE);

            } else
                PlayLinkSDK.customer().setGender(PSGender.UNKNOWN);

    }


    /**
     * Ignored while logged out, so a balance sent before login is not kept here.
     */
    public static void updateLP(double balance) {
        if (PlayLinkSDK.customer().isLoggedIn())
            PlayLinkSDK.customer().setLPBalance(balance);

    }

    /**
     * Ignored while logged out, like the other profile updates.
     */
    public static void updateMyVipTier(int vipTier) {
        if (PlayLinkSDK.customer().isLoggedIn()) {
            PlayLinkSDK.customer().setMyVIPTier(vipTier);
        }
    }


    /**
     * Exceptions from the SDK are printed rather than rethrown, so callers never see a failure.
     */
    public static void setCustomCustomerAttribute(String key, String value) {

        try {
            PlayLinkSDK.customer().setCustomAppAttribute(key, value);

        }catch(Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Failures are only logged with their message, so removing an absent key is silent for the
     * caller.
     */
    public static void removeCustomCustomerAttribute(String key) {


        try{

            PlayLinkSDK.customer().removeCustomAppAttribute(key);

        }catch(Exception e) {
            Timber.tag(TAG).e(e.getMessage());
        }

    }

    /**
     * Returns null when the lookup throws, including when the stored value is not a String and the
     * cast fails.
     */
    public static String getCustomCustomerAttribute(String key) {
       String retValue = null;

       try {
           retValue = (String)PlayLinkSDK.customer().getCustomAppAttribute(key);

       }catch(Exception e) {
           Timber.tag(TAG).e(e.getMessage());
       }

       return retValue;
    }


    /**
     * Returns the literal "NA" instead of asking the SDK when no one is logged in.
     */
    public static String getPlayerNetworkId() {
        if (PlayLinkSDK.customer().isLoggedIn()) {
            return PlayLinkSDK.customer().getPlayerNetworkId();
        } else {
            return "NA";
        }
    }





}
