/*
 * Connects the game's native code to the Facebook Android SDK for login, permission requests,
 * token checks, app ID setup, game request invites and one analytics event. init stores the
 * activity once, and sdkInitialize must run after it, before any login or invite call, because it
 * creates the shared CallbackManager and the GameRequestDialog. Login and permission flows
 * register a LoginManager callback on that manager and open the SDK UI; the result comes back
 * through onActivityResult, and the callback clears the registration before reporting to a native
 * method. All state lives in static fields, so one copy serves the whole process.
 */
package com.jalriria.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.jalriria.AppBuildConfig;
import com.jalriria.AppResource;
import com.jalriria.ShakerApplication;
import com.jalriria.ShakerGameActivity;
import com.jalriria.popslots.BuildConfig;
import com.jalriria.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class FacebookHelper {
    /**
     * Holds no state of its own; it only marks that init has run, so getInstance returns null
     * until then.
     */
    private static FacebookHelper s_instance;
    /**
     * Used to initialise the SDK, build the dialog, open login screens and read string resources,
     * and it also serves as the monitor that fbGetAccessTokenIfValidOnly waits on.
     */
    private static ShakerGameActivity s_activity;
    /**
     * Created only in sdkInitialize, and sendGameRequestNative calls show on it, so invites need
     * sdkInitialize to have run first.
     */
    private static GameRequestDialog requestDialog;
    /**
     * Feature, context and event names that the invite dialog callback passes to
     * Utils.reportAnalytics, one event name for each outcome.
     */
    private static final String ANL_FEATURE_INVITES = "invites";
    private static final String ANL_CONTEXT_SEND_INVITE = "send_invite";
    private static final String ANL_INVITES_INVITE_SENT = "invite_sent";
    private static final String ANL_INVITES_INVITE_CANCELLED = "invite_cancelled";
    private static final String ANL_INVITES_SENT_ZERO_INVITES = "sent_zero_invites";

    // Facebook CallBack
    private static CallbackManager fbCallbackManager;

    //Callback functions
    public static native void onFacebookRequestPermission(int status, String errorMsg, String permission, long container, boolean permissionsChanged);
    /**
     * Implemented in native code; granted and denied permissions arrive as comma-joined strings,
     * and isReAuthorize separates a data-access reauthorization from a normal login.
     */
    public static native void onFacebookLogin(boolean canceled, String errorMsg, String recentlyGrantedPermissions, String recentlyDeniedPermissions, boolean isReAuthorize);
    /**
     * Reports only whether the share activity came back canceled.
     */
    public static native void onShareActivityResult(boolean canceled);

    private FacebookHelper() {}

    public static FacebookHelper getInstance() {
        return s_instance;
    }

    public static void init(ShakerGameActivity activity){
        // Any later call keeps the first activity and ignores the new one.
        if (s_instance != null) {
            return;
        }
        s_instance = new FacebookHelper();

        s_activity = activity;
    }

    public static void sdkInitialize() {
        // Without init this logs and returns, so the callback manager and dialog stay null.
        if (s_instance == null || s_activity == null) {
            Timber.e("FacebookHelper Could not sdkInitialize");
            return;
        }
        // The SDK is initialised before the callback manager and dialog are created, because both
        // depend on it.
        FacebookSdk.sdkInitialize(s_activity);
        fbCallbackManager = CallbackManager.Factory.create();

        BuildConfig config = AppBuildConfig.config; // force AppBuildConfig static initialisation
        requestDialog = new GameRequestDialog(s_activity);
        // Dialog results reach this callback only when onActivityResult forwards them to
        // fbCallbackManager.
        requestDialog.registerCallback(fbCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                Timber.i("GameRequestDialog:onSuccess id=%s", result.getRequestId());
                // The recipient count picks the event: for example, 3 recipients send invite_sent
                // with invites_cnt_success "3", while 0 recipients send sent_zero_invites with no
                // extra fields.
                int count = result.getRequestRecipients().size();
                if (count > 0) {
                    ArrayMap<String, String> extraField = new ArrayMap<>();
                    extraField.put("invites_cnt_success", String.valueOf(count));
                    Utils.reportAnalytics(ANL_FEATURE_INVITES, ANL_CONTEXT_SEND_INVITE, ANL_INVITES_INVITE_SENT, extraField);
                } else {
                    Utils.reportAnalytics(ANL_FEATURE_INVITES, ANL_CONTEXT_SEND_INVITE, ANL_INVITES_SENT_ZERO_INVITES, null);
                }
            }

            @Override
            public void onCancel() {
                Timber.i("GameRequestDialog:onCancel");
                Utils.reportAnalytics(ANL_FEATURE_INVITES, ANL_CONTEXT_SEND_INVITE, ANL_INVITES_INVITE_CANCELLED, null);
            }

            @Override
            public void onError(FacebookException error) {
                // The localized message goes both to the log and to the errorMsg field of the
                // analytics error event.
                String msg = error.getLocalizedMessage();
                Timber.e(error, "GameRequestDialog:onError %s", msg);

                ArrayMap<String, String> extraField = new ArrayMap<>();
                extraField.put("errorMsg", msg);
                Utils.reportAnalytics("error", "error", "gameRequestDialogError", extraField);
            }
        });
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        // 1000: share request code
        if (requestCode == 1000){
            // Request code 1000 is handled here without the SDK; every other code goes to the
            // callback manager, which hands it to the registered login or dialog callback.
            onShareActivityResult(resultCode == Activity.RESULT_CANCELED);
        } else {
            // The null check covers results that arrive before sdkInitialize has created the
            // manager.
            if (fbCallbackManager != null) {
                fbCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private static void onFacebookLoginResult(boolean canceled, String errorMsg, String recentlyGrantedPermissions, String recentlyDeniedPermissions, boolean isReAuthorize){
        // The login callback is removed from the shared manager before native code hears the
        // result, and the next flow then registers its own.
        LoginManager.getInstance().unregisterCallback(fbCallbackManager);
        onFacebookLogin(canceled, errorMsg, recentlyGrantedPermissions, recentlyDeniedPermissions, isReAuthorize);
    }

    /**
     * Asks for a single read permission and reports its status, together with the caller's
     * container value, to onFacebookRequestPermission. A current access token must exist, because
     * its string is read before the login screen opens.
     */
    public static void fbRequestPermission(String facebookPermission, long container){
        Timber.v("fbRequestPermission");
        class MyRequestPermissionCallback implements FacebookCallback<LoginResult> {
            private long container = 0;
            private String permission = "";
            private String currAccessToken = null;

            public MyRequestPermissionCallback(String permission, long container, String accessToken){
                this.container = container;
                this.permission = permission;
                this.currAccessToken = accessToken;
            }

            /**
             * permissionsChanged is true when the token string after the flow differs from the one
             * captured at the start, so reading it needs a current token here as well.
             */
            private void callOnFacebookRequestPermission(int status, String errorMsg){
                LoginManager.getInstance().unregisterCallback(fbCallbackManager);
                String newAccessToken = AccessToken.getCurrentAccessToken().getToken();
                onFacebookRequestPermission(status, errorMsg, permission, container, !currAccessToken.equals(newAccessToken));
            }

            @Override
            public void onSuccess(LoginResult loginResult){
                // Status codes: 1 granted, 2 denied, 0 neither or error, 4 canceled. For example,
                // a permission in neither the granted nor the denied set reports 0 with an empty
                // message.
                int status = 0;
                if (loginResult.getRecentlyGrantedPermissions().contains(permission)) {
                    status = 1;
                } else if (loginResult.getRecentlyDeniedPermissions().contains(permission)) {
                    status = 2;
                }
                callOnFacebookRequestPermission(status, "");
            }

            @Override
            public void onCancel(){ callOnFacebookRequestPermission(4, ""); }

            @Override
            public void onError(FacebookException e){
                String msg = e.getLocalizedMessage();
                Timber.e(e, "fbRequestPermission:onError %s", msg);
                callOnFacebookRequestPermission(0, msg);
            }
        }

        // The token is captured before registering and launching, so the callback can compare it
        // with the one present afterward.
        String currAccessToken = AccessToken.getCurrentAccessToken().getToken();
        LoginManager.getInstance().registerCallback(fbCallbackManager, new MyRequestPermissionCallback(facebookPermission, container, currAccessToken));
        List<String> permissions = new ArrayList<>();
        permissions.add(facebookPermission);
        LoginManager.getInstance().logInWithReadPermissions(s_activity, permissions);
    }

    /**
     * Checks the cached token without any network call, in the order granted, declined, expired: 0
     * means no active token, then 1, 2 or 3 for each set, and 4 when the permission is in none of
     * them.
     */
    public static int fbGetPermissionStatus(String facebookPermission){
        Timber.v("fbGetPermissionStatus");

        if (!AccessToken.isCurrentAccessTokenActive()){
            return 0;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken.getPermissions().contains(facebookPermission)) {
            return 1;
        } else if (accessToken.getDeclinedPermissions().contains(facebookPermission)) {
            return 2;
        } else if(accessToken.getExpiredPermissions().contains(facebookPermission)){
            return 3;
        }
        return 4;
    }

    public static void presentLoginUI(){
        Timber.v("presentLoginUI");
        // The result goes to MyFacebookLoginCallback with false, so native code sees it as a
        // normal login.
        LoginManager.getInstance().registerCallback(fbCallbackManager, new MyFacebookLoginCallback(false));

        // The requested permissions come from a resource array, so changing them needs no code
        // change.
        String [] permissionsArray = s_activity.getResources().getStringArray(AppResource.array.fb_permissions_classic());

        List<String> permissionsList = Arrays.asList(permissionsArray);
        LoginManager.getInstance().logInWithReadPermissions(s_activity, permissionsList);
    }

    public static void fbReauthorizeDataAccess(){
        Timber.v("fbReauthorizeDataAccess");
        // Passing true marks the result as a data-access reauthorization when it reaches native
        // code.
        LoginManager.getInstance().registerCallback(fbCallbackManager, new MyFacebookLoginCallback(true));
        LoginManager.getInstance().reauthorizeDataAccess(s_activity);
    }

    public static void fbLogOut(){
        Timber.v("fbLogOut");
        LoginManager.getInstance().logOut();
    }

    public static void fbRefreshToken(){
        Timber.v("fbRefreshToken");
        // The refresh runs asynchronously, and its outcome is not reported through this class.
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    public static String getFacebookAppID(){
        // Returns null and logs which cause applies when init has not stored an activity; the
        // other three getters follow the same pattern.
        String result = (s_activity != null) ? s_activity.getString(AppResource.string.facebook_app_id()) : null;

        if (result == null){
            Timber.tag("FacebookHelper").e("getFacebookAppID error, %s", s_activity != null ? "facebook_app_id not found" : "s_activity null");
        }

        return result;
    }

    public static String getFacebookTestAppID(){
        String result = (s_activity != null) ? s_activity.getString(AppResource.string.facebook_test_app_id()) : null;

        if (result == null){
            Timber.tag("FacebookHelper").e("getFacebookTestAppID error, %s", s_activity != null ? "facebook_test_app_id not found" : "s_activity null");
        }

        return result;
    }

    public static String getFacebookClientToken() {
        String result = (s_activity != null) ? s_activity.getString(AppResource.string.facebook_client_token()) : null;

        if (result == null){
            Timber.tag("FacebookHelper").e("getFacebookClientToken error, %s", s_activity != null ? "facebook_client_token not found" : "s_activity null");
        }

        return result;
    }

    public static String getFacebookTestClientToken() {
        String result = (s_activity != null) ? s_activity.getString(AppResource.string.facebook_test_client_token()) : null;

        if (result == null){
            Timber.tag("FacebookHelper").e("getFacebookTestClientToken error, %s", s_activity != null ? "facebook_test_client_token not found" : "s_activity null");
        }

        return result;
    }

    public static void fbSetAppId(String appId, String clientToken){
        Timber.v("fbSetAppId %s", appId);
        // Sets both the app ID and the client token together in the SDK.
        FacebookSdk.setApplicationId(appId);
        FacebookSdk.setClientToken(clientToken);
    }

    public static boolean fbIsDataAccessExpired(){
        // True when data access is no longer active for the current token.
        return !AccessToken.isDataAccessActive();
    }

    public static void fbReportFirstPurchaseEvent(){
        Timber.v("fbReportFirstPurchaseEvent");
        // Uses the application context from ShakerApplication, so it does not depend on
        // s_activity.
        AppEventsLogger logger = AppEventsLogger.newLogger(ShakerApplication.get());
        logger.logEvent("firstPurchase");
    }

    /**
     * Shared by the normal login and the reauthorization flows; the flag passes unchanged to
     * native code as isReAuthorize.
     */
    private static class MyFacebookLoginCallback implements FacebookCallback<LoginResult> {
        private final boolean isDataReauthorizeType;
        public MyFacebookLoginCallback(boolean isDataReauthorizeType) {
            this.isDataReauthorizeType = isDataReauthorizeType;
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            Timber.v("FacebookLogin:onSuccess");

            // canceled is false on every path here: an active token sends the joined permission
            // lists, for example "email,public_profile"; an inactive token sends
            // "expired_access_token"; a missing token sends "missing_access_token".
            AccessToken token = loginResult.getAccessToken();
            if (token != null)
            {
                if (AccessToken.isCurrentAccessTokenActive()) {
                    onFacebookLoginResult(false, null, TextUtils.join(",", loginResult.getRecentlyGrantedPermissions()), TextUtils.join(",", loginResult.getRecentlyDeniedPermissions()), isDataReauthorizeType);
                } else {
                    onFacebookLoginResult(false, "expired_access_token", null, null, isDataReauthorizeType);
                }
            }
            else // for now just let C++ handle that
            {
                onFacebookLoginResult(false, "missing_access_token", null, null, isDataReauthorizeType);
            }
        }

        @Override
        public void onCancel() {
            Timber.v("FacebookLogin:onCancel");
            LoginManager.getInstance().unregisterCallback(fbCallbackManager);
            onFacebookLoginResult(true, null, null, null, isDataReauthorizeType);
        }

        @Override
        public void onError(FacebookException e) {
            String msg = e.getLocalizedMessage();
            Timber.e(e, "FacebookLogin:onError %s", msg);
            onFacebookLoginResult(false, msg, null, null, isDataReauthorizeType);
        }
    }

    public static void getPermissions(List<String> permissions, List<String> permissionsGlobal){
        // Appends the configured classic permissions to the list the caller supplies.
        Collections.addAll(permissions, s_activity.getResources().getStringArray(AppResource.array.fb_permissions_classic()));
    }

    /**
     * Returns the token string only when a token exists and is active, and null otherwise.
     */
    public static String fbGetAccessTokenIfValidOnly(){
        Timber.v("fbGetAccessTokenIfValidOnly");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            // When no token is cached yet, this polls up to 20 times with a 100 ms wait each,
            // blocking the calling thread for about 2 seconds at most, and an interrupted wait
            // still counts as an attempt.
            int attemptsLeft = 20;
            do {
                // Object.wait needs its monitor held, so the wait runs inside a block synchronized
                // on the activity.
                synchronized (s_activity) {
                    try {
                        s_activity.wait(100);
                    } catch (InterruptedException e) {
                        // ignore exception
                    }
                }
                token = AccessToken.getCurrentAccessToken();
            } while ((token == null) && (--attemptsLeft > 0));
        }
        return ((token != null) && AccessToken.isCurrentAccessTokenActive()) ? token.getToken() : null;
    }

    /**
     * The shorter overloads pass null for the filter and then for the data.
     */
    public static void sendGameRequestNative() {
        sendGameRequestNative(null);
    }

    public static void sendGameRequestNative(String filters) {
        sendGameRequestNative(filters, null);
    }

    public static void sendGameRequestNative(String filters, String data) {
        Timber.d("sendGameRequestNative filter=%s dataStr=%s", filters, data);

        GameRequestContent.Filters f = null;
        // "appUsers" maps to APP_USERS and "appNonUsers" to APP_NON_USERS; any other string is
        // logged and treated as no filter, the same as null.
        if (filters != null) {
            if (filters.equals("appUsers")) {
                f = GameRequestContent.Filters.APP_USERS;
            } else if (filters.equals("appNonUsers")) {
                f = GameRequestContent.Filters.APP_NON_USERS;
            } else {
                Timber.e("Invalid filter string value: %s", filters);
            }
        }

        // Title and message come from string resources, while the data string passes to the
        // request unchanged.
        String title = s_activity.getString(AppResource.string.GAME_REQUEST_TITLE());
        String message = s_activity.getString(AppResource.string.GAME_REQUEST_MESSAGE());
        GameRequestContent.Builder builder = new GameRequestContent.Builder().setTitle(title).setMessage(message);
        builder.setFilters(f);
        builder.setData(data);
        GameRequestContent content = builder.build();

        // The outcome reaches the callback registered in sdkInitialize through onActivityResult.
        requestDialog.show(content);
    }
}
