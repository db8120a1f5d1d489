/*
 * Bridges a native game layer to the Facebook SDK for login, permission requests, token queries,
 * game-request invites and an app event. init must run first: it stores the activity, creates the
 * shared CallbackManager and builds the invite dialog, whose outcomes are reported to analytics.
 * Each login or permission call registers a one-shot LoginManager callback on that shared manager
 * and starts the SDK flow; the callback later unregisters itself and hands the outcome to a native
 * method. The activity's results must be fed to onActivityResult so the manager can complete those
 * flows.
 */
package com.bridavo.login;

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
import com.jalriria.popslots.BuildConfig;
import com.bridavo.AppBuildConfig;
import com.bridavo.AppResource;
import com.bridavo.Scene53App;
import com.bridavo.Scene53NativeActivity;
import com.bridavo.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class FacebookHelper {

    /**
     * Set by init and used to start SDK flows, to load resources, and as the lock monitor for the
     * token poll in fbGetAccessTokenIfValidOnly.
     */
    private static Scene53NativeActivity s_activity;
    /**
     * Shared by the invite dialog and every LoginManager callback; each login-style call registers
     * its callback here, and onActivityResult forwards activity results into it.
     */
    private static CallbackManager fbCallbackManager;
    private static GameRequestDialog requestDialog;

    private static FacebookHelper s_instance;

    // ANALYTICS
    private static final String ANL_FEATURE_INVITES = "invites";
    /**
     * Feature and context tags that go with every invite outcome reported below.
     */
    private static final String ANL_CONTEXT_SEND_INVITE = "send_invite";

    private static final String ANL_INVITES_SENT_ZERO_INVITES = "sent_zero_invites";
    private static final String ANL_INVITES_INVITE_SENT = "invite_sent";
    private static final String ANL_INVITES_INVITE_CANCELLED = "invite_cancelled";

    private FacebookHelper() {}

    /**
     * Returns null until init has run.
     */
    public static FacebookHelper getInstance() {
        return s_instance;
    }

    /**
     * Runs once; later calls return at once and keep the first activity and callbacks.
     */
    public static void init(Scene53NativeActivity activity) {
        if (null != s_instance) {
            return;
        }
        s_instance = new FacebookHelper();

        s_activity = activity;

        FacebookSdk.sdkInitialize(s_activity);

        fbCallbackManager = CallbackManager.Factory.create();

        BuildConfig config = AppBuildConfig.config;

        requestDialog = new GameRequestDialog(s_activity);
        // This callback stays registered for the app's lifetime, while the login callbacks remove
        // themselves after one result.
        requestDialog.registerCallback(fbCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                String requestId = result.getRequestId();
                List<String> requestRecipients = result.getRequestRecipients();

                Timber.i("GameRequestDialog:onSuccess id=%s", requestId);

                int sentCount = requestRecipients.size();

                // An invite sent to 3 friends reports invite_sent with invites_cnt_success set to
                // "3"; an empty recipient list reports sent_zero_invites with no context instead.
                if (sentCount > 0) {
                    ArrayMap<String, String> context = new ArrayMap<>();
                    context.put("invites_cnt_success", String.valueOf(sentCount));
                    Utils.reportAnalytics(ANL_FEATURE_INVITES, ANL_CONTEXT_SEND_INVITE, ANL_INVITES_INVITE_SENT, context);
                } else { // Reported zero requests selected to send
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
                String errorMsg = error.getLocalizedMessage();
                Timber.e(error, "GameRequestDialog:onError %s", errorMsg);

                ArrayMap<String, String> context = new ArrayMap<>();
                context.put("errorMsg", errorMsg);
                // Errors go to a generic error event rather than to the invites feature, with the
                // localized message as context.
                Utils.reportAnalytics("error", "error", "gameRequestDialogError", context);
            }
        });
    }

    /**
     * Common exit for login flows. The callback is removed first, so a later login or permission
     * call starts with only its own callback registered; then the outcome goes to native code.
     */
    private static void onFacebookLoginResult(boolean wasCancelled, String msg,
        String permissionsGrantedRecently, String permissionsDeniedRecently, boolean isDataReauthorize) {
        LoginManager.getInstance().unregisterCallback(fbCallbackManager);
        onFacebookLogin(wasCancelled, msg, permissionsGrantedRecently, permissionsDeniedRecently, isDataReauthorize);
    }

    /**
     * Asks for one extra read permission and requires a current access token. The token string is
     * captured before the flow so the callback can tell native code whether the token changed.
     */
    public static void fbRequestPermission(String permission, long container) {
        Timber.v("fbRequestPermission");

        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        String currAccessTokenUUID = currentAccessToken.getToken();

        LoginManager.getInstance().registerCallback(fbCallbackManager, new fbRequestPermissionCallback(permission, container, currAccessTokenUUID));

        List<String> permissions = new ArrayList<String>();
        permissions.add(permission);

        LoginManager.getInstance().logInWithReadPermissions(s_activity, permissions);
    }

    /**
     * Maps the permission's state on the active token to an int for native code: 0 means no active
     * token, 1 granted, 2 declined, 3 expired, 4 none of these. The lists are checked in that
     * order, so a permission that appears in several lists gets the first match.
     */
    public static int fbGetPermissionStatus(String permission) {
        Timber.v("fbGetPermissionStatus");

        int result;

        if (AccessToken.isCurrentAccessTokenActive()) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            if (accessToken.getPermissions().contains(permission)) {
                result = 1;
            } else if (accessToken.getDeclinedPermissions().contains(permission)) {
                result = 2;
            } else if (accessToken.getExpiredPermissions().contains(permission)) {
                result = 3;
            } else {
                result = 4;
            }
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Starts a classic login with the read permissions from the fb_permissions_classic array. The
     * false flag marks the result as a normal login rather than a data-access reauthorization.
     */
    public static void presentLoginUI() {
        Timber.v("presentLoginUI");

        LoginManager.getInstance().registerCallback(fbCallbackManager, new MyFacebookLoginCallback(false));

        String[] array = s_activity.getResources().getStringArray(AppResource.array.fb_permissions_classic());
        List<String> permissions = Arrays.asList(array);

        LoginManager.getInstance().logInWithReadPermissions(s_activity, permissions);
    }

    /**
     * Same flow as presentLoginUI, but the callback carries true so native code can tell a
     * data-access reauthorization result apart.
     */
    public static void fbReauthorizeDataAccess() {
        Timber.v("fbReauthorizeDataAccess");

        LoginManager.getInstance().registerCallback(fbCallbackManager, new MyFacebookLoginCallback(true));
        LoginManager.getInstance().reauthorizeDataAccess(s_activity);
    }

    public static void fbLogOut() {
        Timber.v("fbLogOut");
        LoginManager.getInstance().logOut();
    }

    /**
     * Returns at once; the SDK refreshes the token in the background.
     */
    public static void fbRefreshToken() {
        Timber.v("fbRefreshToken");
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    /**
     * Changes the app id that the SDK uses for later requests.
     */
    public static void fbSetAppId(String appId) {
        Timber.v("fbSetAppId %s", appId);
        FacebookSdk.setApplicationId(appId);
    }

    /**
     * True when the SDK reports that data access is no longer active.
     */
    public static boolean fbIsDataAccessExpired() {
        return !AccessToken.isDataAccessActive();
    }

    /**
     * Logs the firstPurchase app event against the application context rather than the activity.
     */
    public static void fbReportFirstPurchaseEvent() {
        Timber.v("fbReportFirstPurchaseEvent");

        AppEventsLogger.newLogger(Scene53App.get()).logEvent("firstPurchase");
    }

    /**
     * Appends each name from the classic permission array to allFacebookPermissions; the list is
     * changed in place and nothing is returned.
     */
    public static void getPermissions(List<String> allFacebookPermissions, List<String> extraFacebookPermissions) {
        for (String permission : s_activity.getResources().getStringArray(AppResource.array.fb_permissions_classic())) {
            allFacebookPermissions.add(permission);
        }
    }

    /**
     * Returns the current token string, or null when no token appears within the wait or the
     * current token is not active. Blocks the calling thread for up to about two seconds when no
     * token exists yet.
     */
    public static String fbGetAccessTokenIfValidOnly() {
        Timber.v("fbGetAccessTokenIfValidOnly");

        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();

        // Wait up to 20 x 100 ms for the token to become available
        if (null == currentAccessToken) {
            int count = 20;

            do {
                // Waits on the activity's monitor, so a notify on that object ends a poll early;
                // an interrupt just moves on to the next check.
                synchronized (s_activity) {
                    try {
                        s_activity.wait(100);
                    } catch (InterruptedException e) {
                        // Thread was interrupted.
                    }
                }

                currentAccessToken = AccessToken.getCurrentAccessToken();

                if (null != currentAccessToken) {
                    break;
                }
                // Counts down from 20, so at most 20 polls run before giving up.
                --count;
            } while (count > 0);
        }

        String tokenStr = null;
        // A token found after waiting is still rejected if the SDK does not treat the current
        // token as active.
        if (null != currentAccessToken && AccessToken.isCurrentAccessTokenActive()) {
            tokenStr = currentAccessToken.getToken();
        }
        return tokenStr;
    }

    public static void sendGameRequestNative() {
        sendGameRequestNative(null);
    }

    public static void sendGameRequestNative(String filterStr) {
        sendGameRequestNative(filterStr, null);
    }

    /**
     * Builds the invite from the localized title and message and shows the dialog created in init;
     * the outcome arrives in that dialog's callback. dataStr is attached as the request's data
     * payload and may be null.
     */
    public static void sendGameRequestNative(String filterStr, String dataStr) {
        Timber.d("sendGameRequestNative filter=%s dataStr=%s", filterStr, dataStr);

        GameRequestContent.Filters filterEnum = null;

        // Only the exact strings appUsers and appNonUsers select a filter; any other value is
        // logged and the dialog opens unfiltered.
        if (null != filterStr) { // Filters can be set to APP_USERS or APP_NON_USERS (or default of null)
            if (filterStr.equals("appUsers")) {
                filterEnum = GameRequestContent.Filters.APP_USERS;
            } else if (filterStr.equals("appNonUsers")) {
                filterEnum = GameRequestContent.Filters.APP_NON_USERS;
            } else {
                Timber.e("Invalid filter string value: %s", filterStr);
            }
        }

        String gameRequestTitle = s_activity.getString(AppResource.string.GAME_REQUEST_TITLE());
        String gameRequestMessage = s_activity.getString(AppResource.string.GAME_REQUEST_MESSAGE());

        GameRequestContent gameRequestContent = new GameRequestContent.Builder()
            .setTitle(gameRequestTitle)
            .setMessage(gameRequestMessage)
            .setFilters(filterEnum)
            .setData(dataStr)
            .build();

        requestDialog.show(gameRequestContent);
    }

    /**
     * Must be called from the activity's result handler. Request code 1000 is answered directly
     * through onShareActivityResult, marked cancelled when the result code is RESULT_CANCELED;
     * every other code goes to the shared callback manager, and is skipped if init has not run.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1000) { // share request
            onShareActivityResult(resultCode == Activity.RESULT_CANCELED);
        } else {
            if (null != fbCallbackManager) {
                fbCallbackManager.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Implemented in native code. The permission lists arrive comma-joined, and error is null on
     * success or cancel.
     */
    public static native void onFacebookLogin(boolean wasCancelled, String error,
        String listString, String deniedListString, boolean isDataAccessReauthorize);

    /**
     * Implemented in native code; result uses the codes set in fbRequestPermissionCallback.
     */
    public static native void onFacebookRequestPermission(int result, String error,
        String perm, long container, boolean isStale);

    public static native void onShareActivityResult(boolean wasCancelled);

    /**
     * Login callback shared by presentLoginUI and fbReauthorizeDataAccess; its flag is passed
     * through to native code unchanged.
     */
    private static class MyFacebookLoginCallback implements FacebookCallback<LoginResult> {
        private final boolean isDataReauthorizeType;

        public MyFacebookLoginCallback(boolean isDataAccessReauthorize) {
            isDataReauthorizeType = isDataAccessReauthorize;
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            Timber.v("FacebookLogin:onSuccess");

            // A result without a token reports missing_access_token, and a token the SDK does not
            // treat as current and active reports expired_access_token. Otherwise the granted and
            // denied names are comma-joined, so [email, public_profile] becomes
            // email,public_profile.
            if (null != loginResult.getAccessToken()) {
                if (AccessToken.isCurrentAccessTokenActive()) {
                    onFacebookLoginResult(false, null,
                        TextUtils.join(",", loginResult.getRecentlyGrantedPermissions()),
                        TextUtils.join(",", loginResult.getRecentlyDeniedPermissions()),
                        isDataReauthorizeType);
                } else {
                    onFacebookLoginResult(false, "expired_access_token", null, null, isDataReauthorizeType);
                }
            } else {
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
        public void onError(FacebookException error) {
            String msg = error.getLocalizedMessage();

            Timber.e(error, "FacebookLogin:onError %s", msg);
            // Errors report wasCancelled as false, with the localized message and no permission
            // lists.
            onFacebookLoginResult(false, msg, null, null, isDataReauthorizeType);
        }
    }

    /**
     * One-shot callback for fbRequestPermission that holds the permission, the native container
     * handle and the token string from before the request.
     */
    private static class fbRequestPermissionCallback implements FacebookCallback<LoginResult> {
        private long container;
        private String permission;
        private String currAccessToken;

        public fbRequestPermissionCallback(String permissionToRequest, long container, String accessTokenUUID) {
            this.container = container;
            permission = permissionToRequest;
            currAccessToken = accessTokenUUID;
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            int result;

            List<String> permissionsGrantedRecently = loginResult.getRecentlyGrantedPermissions();

            // Result codes: 1 when the permission was just granted, 2 when it was just denied, 0
            // when neither list names it. A cancel reports 4, and an error reports 0 with a
            // message.
            if (permissionsGrantedRecently.contains(permission)) {
                result = 1;
            } else {
                List<String> permissionsDeniedRecently = loginResult.getRecentlyDeniedPermissions();

                if (permissionsDeniedRecently.contains(permission)) {
                    result = 2;
                } else {
                    result = 0;
                }
            }
            callOnFacebookRequestPermission(result, "");
        }

        @Override
        public void onCancel() {
            callOnFacebookRequestPermission(4, "");
        }

        @Override
        public void onError(FacebookException error) {
            String msg = error.getLocalizedMessage();
            Timber.e(error, "fbRequestPermission:onError %s", msg);

            callOnFacebookRequestPermission(0, msg);
        }

        /**
         * Unregisters before calling native code so this callback cannot fire for a later flow.
         */
        private void callOnFacebookRequestPermission(int result, String msg) {
            LoginManager.getInstance().unregisterCallback(fbCallbackManager);

            String newAccessToken = AccessToken.getCurrentAccessToken().getToken();
            // isStale is true when the token string after the flow differs from the one captured
            // at request time, for example when the SDK has issued a new token.
            boolean isStale = !currAccessToken.equals(newAccessToken);
            onFacebookRequestPermission(result, msg, permission, container, isStale);
        }
    }
}
