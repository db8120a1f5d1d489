/*
 * Connects the app to the PlayLink SDK: it turns a string map of player properties into SDK
 * identity credentials and runs a login or a guest-to-social merge, then pushes customer
 * attributes to the SDK once the login succeeds. A login or merge that arrives before
 * notifySdkReady is parked in one static slot and replayed when that method runs, with sdkLock
 * making the ready check and the parking atomic. Most steps report their outcome through
 * Utils.reportAnalytics. The gender, LP and network-id helpers do nothing, or return "NA", until
 * the SDK is ready.
 */
package com.bridavo.playlink;

import androidx.collection.ArrayMap;

import com.jalriria.playlinksdk.PlayLinkSDK;
import com.jalriria.playlinksdk.api.PSDomainAuthentication;
import com.jalriria.playlinksdk.done_dev.PSUserIdentityCredentials;
import com.jalriria.playlinksdk.enums.PSGender;
import com.jalriria.playlinksdk.enums.PSUserIdentityType;
import com.jalriria.playlinksdk.errors.PSAuthenticationError;
import com.jalriria.playlinksdk.errors.PSError;
import com.bridavo.utils.Utils;

import java.util.Date;
import java.util.HashMap;

import timber.log.Timber;

public class PlayLinkPlayer {

    private static String TAG = "PlayLink_Player";
    /**
     * Set to true only in notifySdkReady and never reset, so once the SDK is ready every later
     * login or merge goes straight to the SDK.
     */
    private static Boolean isSdkInitialized = false;
    // isSdkInitialized is reassigned, so the login and the ready notification lock this instead.
    private static final Object sdkLock = new Object();
    /**
     * Holds at most one deferred request, so a later halted call overwrites an earlier one. A
     * merge is told apart from a login by its "isMerged" key, and the slot is null whenever
     * nothing is pending.
     */
    private static HashMap<String, String> loginData = null;


    /**
     * The replay runs while sdkLock is held, and login or mergeGuestToSocial lock it again. Java
     * monitors are reentrant, so this does not deadlock, and because the flag is already true the
     * replayed call goes to the SDK instead of being parked again.
     */
    public static void notifySdkReady(){
        synchronized (sdkLock) {
            isSdkInitialized = true;

            // check if a login attempt has occured before sdk init and process it.
            if (loginData != null) {
                if (loginData.containsKey("isMerged"))
                    mergeGuestToSocial(loginData);
                else
                    login(loginData);

                // Clearing the slot after the replay keeps a second notifySdkReady call from
                // sending the same request twice.
                loginData = null;
            }
        }
    }

    /**
     * Expects the keys USER_ID, USER_INSTALL_DATE (epoch milliseconds as a decimal string),
     * USER_EMAIL (empty means none), USER_LOGIN_TYPE and USER_AUTH_ID. A missing key or a
     * non-numeric date throws back to the caller before any SDK call. For example, "Facebook" adds
     * a FacebookID, "Firebase" adds an AppleID, and any type other than "Anon" logs in through
     * login() with whatever identities were added.
     */
    public static void login(HashMap<String,String> data){

        // if sdk not yet initialized, halt login and try again when notified SDK is ready.
        synchronized (sdkLock) {
            // Only the check and the parking are done under the lock; the credential building and
            // the SDK call run outside it.
            if (!isSdkInitialized) {
                Utils.reportAnalytics("playlink", "login", "login_halted", null);
                loginData = data;
                return;
            }
        }

        Utils.reportAnalytics("playlink","login","login_attempt", null);

        PSUserIdentityCredentials credentials = PSUserIdentityCredentials.newIdentity();

        // add playerID
        credentials.addUserIdentityOfType(PSUserIdentityType.PlayerID, data.get("USER_ID"));

        // add user creation date
        credentials.setUserCreationDate(new Date(Long.parseLong(data.get("USER_INSTALL_DATE"))));


        // add email, if available
        if (!data.get("USER_EMAIL").isEmpty())
            credentials.addUserIdentityOfType(PSUserIdentityType.Email, data.get("USER_EMAIL"));

        // The callback takes a snapshot of the map now, so the customer attributes set on success
        // come from the values at the time of the call.
        PSLoginCallback loginCallback = new PSLoginCallback(data);

        // anon user login
        if (data.get("USER_LOGIN_TYPE").equals("Anon"))
            PlayLinkSDK.auth().loginWithAnonymousUser(credentials, loginCallback);

        else {

            // facebook auth id
            if (data.get("USER_LOGIN_TYPE").equals("Facebook"))
                credentials.addUserIdentityOfType(PSUserIdentityType.FacebookID, data.get("USER_AUTH_ID"));

            // apple auth id
            if (data.get("USER_LOGIN_TYPE").equals("Firebase"))
                credentials.addUserIdentityOfType(PSUserIdentityType.AppleID, data.get("USER_AUTH_ID"));

            PlayLinkSDK.auth().login(credentials, loginCallback);
        }
    }

    /**
     * merges player anonymous data with social account
     *
     * @param data hashmap containing player properties
     */
    public static void mergeGuestToSocial(HashMap<String,String> data)
    {

        // if sdk not yet initialized, halt login and try again when notified SDK is ready.
        synchronized (sdkLock) {
            // The caller's own map is marked and stored, not a copy, so notifySdkReady finds
            // "isMerged" and sends the request back here rather than to login.
            if (!isSdkInitialized) {
                data.put("isMerged","true"); // add indicator to know it was a merge request.

                Utils.reportAnalytics("playlink", "login", "login_merge_halted", null);
                loginData = data;
                return;
            }
        }

        Utils.reportAnalytics("playlink","login","login_merge_attempt",null);

        // Unlike login, these merge credentials carry no player ID and no creation date, only the
        // email and the social auth ID.
        PSUserIdentityCredentials credentials = PSUserIdentityCredentials.newIdentity();


        // add email, if available
        if (!data.get("USER_EMAIL").isEmpty())
            credentials.addUserIdentityOfType(PSUserIdentityType.Email, data.get("USER_EMAIL"));

        PSLoginCallback loginCallback = new PSLoginCallback(data);


        // facebook auth id
        if (data.get("USER_LOGIN_TYPE").equals("Facebook"))
            credentials.addUserIdentityOfType(PSUserIdentityType.FacebookID, data.get("USER_AUTH_ID"));

        // apple auth id
        if (data.get("USER_LOGIN_TYPE").equals("Firebase"))
            credentials.addUserIdentityOfType(PSUserIdentityType.AppleID, data.get("USER_AUTH_ID"));

        // The same callback class serves merges, so a successful merge also applies the customer
        // attributes and is reported as "login_success" or "login_failed".
        PlayLinkSDK.auth().mergeAnonymousAccount(credentials, loginCallback);

    }

    /**
     * Does not check the ready flag; the result is only logged and reported.
     */
    public static void logout()
    {
        PlayLinkSDK.auth().logout(new PSDomainAuthentication.LogoutCallback() {
            @Override
            public void onSuccess() {
                Timber.tag(TAG).d("Logout succeeded");
                Utils.reportAnalytics("playlink", "login", "logout_success", null);
            }

            @Override
            public void onFailure(PSAuthenticationError error) {
                Timber.tag(TAG).e("Logout failed! reason = " + error.getLocalizedMessage());

                ArrayMap<String,String> data = new ArrayMap<>();
                // String.valueOf stores the text "null" when the error has no message.
                data.put("errorMsg", String.valueOf(error.getMessage()));

                Utils.reportAnalytics("playlink", "login", "Logout_failed", data);
            }
        });
    }

    public static void updateEmail(String email)
    {

    }

    /**
     * Matching is case-sensitive, so "Male" sets UNKNOWN. Before the SDK is ready the call is
     * dropped, not queued.
     */
    public static void updateGender(String gender)
    {
        if (!isSdkInitialized)
            return;

        if (gender.equals("male"))
            PlayLinkSDK.customer().setGender(PSGender.MALE);
        else if (gender.equals("female"))
            PlayLinkSDK.customer().setGender(PSGender.FEMALE);
        else
            PlayLinkSDK.customer().setGender(PSGender.UNKNOWN);

    }

    /**
     * Like updateGender, the balance is discarded rather than deferred if the SDK is not ready
     * yet.
     */
    public static void updateLP(double balance){

        if (!isSdkInitialized)
            return;

        PlayLinkSDK.customer().setLPBalance(balance);
    }


    /**
     * The custom-attribute helpers do not check the ready flag; any exception from the SDK is
     * printed and swallowed.
     */
    public static void setCustomCustomerAttribute(String key, String value)
    {
        try {
            PlayLinkSDK.customer().setCustomAppAttribute(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeCustomCustomerAttribute(String key)
    {
        try {
            PlayLinkSDK.customer().removeCustomAppAttribute(key);
        }
        catch(Exception e){
            Timber.tag(TAG).e(e.getMessage());
        }
    }

    public static String getCustomCustomerAttribute(String key)
    {
        try {
            // A stored value that is not a String makes the cast throw, and that case, like any
            // other exception, returns null.
            return (String) PlayLinkSDK.customer().getCustomAppAttribute(key);
        }
        catch(Exception e){
            Timber.tag(TAG).e(e.getMessage());
            return null;
        }
    }

    /**
     * "NA" is returned before notifySdkReady has run.
     */
    public static String getPlayerNetworkId(){

        if (isSdkInitialized)
            return PlayLinkSDK.customer().getPlayerNetworkId();
        else
            return "NA";
    }

    private static class PSLoginCallback implements PSDomainAuthentication.LoginCallback, PSDomainAuthentication.MergeCallback {
        HashMap<String, String> user_data;

        public PSLoginCallback(HashMap<String, String> instanceData) {
            this.user_data = new HashMap<>(instanceData);
        }

        @Override
        public void onSuccess(PSUserIdentityCredentials psUserIdentityCredentials) {


            ArrayMap<String,String> reportData = new ArrayMap<>();
            // Success is reported before the attributes are applied, so "login_success" is sent
            // even if the setters below fail.
            reportData.put("player_network_id", PlayLinkSDK.customer().getPlayerNetworkId());
            Utils.reportAnalytics("playlink","login","login_success", reportData);

            // The first failure stops all later setters while earlier ones stay applied. For
            // example, USER_LEVEL "12a" makes Long.valueOf throw, so the purchase count, purchase
            // amount and LP balance are skipped and "customer-exception" is reported.
            try {
                Timber.tag(TAG).d("Login succeeded");

                // set customer attributes
                PlayLinkSDK.customer().setAppVersion(this.user_data.get("USER_APP_VERSION"));
                PlayLinkSDK.customer().setAppSegmentationLabel(this.user_data.get("USER_SEG"));
                // USER_BIRTHDAY is epoch milliseconds; an empty string skips it, and a missing key
                // throws into the catch.
                if (!this.user_data.get("USER_BIRTHDAY").isEmpty())
                    PlayLinkSDK.customer().setBirthDate(new Date(Long.parseLong(this.user_data.get("USER_BIRTHDAY"))));
                updateGender(this.user_data.get("USER_GENDER"));
                PlayLinkSDK.customer().setCountry(this.user_data.get("USER_COUNTRY"));
                PlayLinkSDK.customer().setPSHostEmail(this.user_data.get("USER_VIP_HOST_EMAIL"));
                if (!this.user_data.get("SUPPORT_CODE").isEmpty())
                    PlayLinkSDK.customer().setPSSupportCode(this.user_data.get("SUPPORT_CODE"));
                PlayLinkSDK.customer().setFirstName(this.user_data.get("USER_FIRST_NAME"));
                PlayLinkSDK.customer().setLastName(this.user_data.get("USER_LAST_NAME"));
                PlayLinkSDK.customer().setLevel(Long.valueOf(this.user_data.get("USER_LEVEL")));
                PlayLinkSDK.customer().setTotalPurchaseCount(Long.valueOf(this.user_data.get("USER_PURCHASE_COUNT")));
                // The purchase sum is always sent with the currency "USD".
                PlayLinkSDK.customer().setTotalPurchaseAmount(Double.valueOf(this.user_data.get("USER_PURCHASE_SUM")),"USD");
                PlayLinkSDK.customer().setLPBalance(Double.valueOf(this.user_data.get("USER_LP_BALANCE")));
            }
            catch (RuntimeException | Error exception) {
                Timber.tag(TAG).e(exception);

                ArrayMap<String, String> data = new ArrayMap<>();
                data.put("errorMsg", String.valueOf(exception.getMessage()));

                Utils.reportAnalytics("playlink", "login", "customer-exception", data);

            }
        }

        @Override
        public void onFailure(PSAuthenticationError error) {

            ArrayMap<String,String> data = new ArrayMap<>();

            // try to handle as a third party error
            try {
                // Any exception while reading the first third-party error info, such as get(0) on
                // an empty list, falls to the catch, which records only the localized message.
                PSError.ThirdPartyError.ErrorInfo info = error.getThirdPartyError().getErrorInfos().get(0);
                data.put("errorCode", info.code);
                data.put("errorMsg", info.message);

                Timber.tag(TAG).i("code = " + info.code + ", message = " + info.message);
            }
            catch(Exception e){
                Timber.tag(TAG).e("Playlink login failed! reason = " + error.getLocalizedMessage());
                data.put("errorMsg", error.getLocalizedMessage());
            }

            // The event is sent on both paths, but "errorCode" is present only when third-party
            // info was read.
            Utils.reportAnalytics("playlink", "login", "login_failed", data);
        }
    }

}
