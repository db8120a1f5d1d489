/*
 * Drives FacebookHelper's static entry points under Robolectric and checks three outputs: the
 * engine callbacks recorded by Engine.last and Engine.count, the current AccessToken, and the
 * analytics events. Each test starts from a set-up ShakerGameActivity, an initialized SDK and a
 * logged-out session. The engine log is cleared last, so counts begin at zero. The answer a login
 * dialog gives is queued on LoginManager before the call that opens it; with nothing queued, the
 * login succeeds and declines nothing.
 */
package com.jalriria.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalriria.ShakerApplication;
import com.jalriria.ShakerGameActivity;

import engine.Engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine drives FacebookHelper; the user's answers are set on the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
    /**
     * Login callback arguments as checked here: position 0 follows the first answerNextLogin flag,
     * positions 2 and 3 hold the granted and declined permissions joined by commas, and position 4
     * is true only for the reauthorize call.
     */
    private static final String LOGIN = "FacebookHelper.onFacebookLogin";
    /**
     * Permission callback arguments: a status code, an empty string, the permission, the request
     * id passed in, and a flag that is false for the cancelled answer and true for the others.
     */
    private static final String PERMISSION = "FacebookHelper.onFacebookRequestPermission";

    /**
     * Engine.clear runs after fbLogOut, so nothing the set-up sends to the engine reaches the
     * counts checked below.
     */
    @Before
    public void startApp() {
        Robolectric.buildActivity(ShakerGameActivity.class).setup();
        FacebookHelper.sdkInitialize();
        FacebookHelper.fbLogOut();
        Engine.clear();
    }

    @Test
    public void loginReachesTheEngineWithGrantedAndDeclinedPermissions() {
        LoginManager.getInstance().answerNextLogin(false, "email");
        FacebookHelper.presentLoginUI();
        // The declined email is left out of the granted list, which keeps the other permissions
        // the login asked for; position 1 stays null here.
        assertArrayEquals(new Object[] {false, null, "public_profile,user_friends", "email", false}, Engine.last(LOGIN));
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), FacebookHelper.fbGetAccessTokenIfValidOnly());
        assertFalse(FacebookHelper.fbIsDataAccessExpired());

        // Reauthorizing with nothing queued declines nothing, which gives an empty string in
        // position 3, while a cancelled login gives null there.
        FacebookHelper.fbReauthorizeDataAccess();
        assertEquals(true, Engine.last(LOGIN)[4]);
        assertEquals("", Engine.last(LOGIN)[3]);

        LoginManager.getInstance().answerNextLogin(true);
        FacebookHelper.presentLoginUI();
        assertArrayEquals(new Object[] {true, null, null, null, false}, Engine.last(LOGIN));
        // Three callbacks, one per dialog: the first login, the reauthorization and the cancelled
        // login.
        assertEquals(3, Engine.count(LOGIN));
    }

    @Test
    public void permissionRequestAndStatus() {
        assertEquals(0, FacebookHelper.fbGetPermissionStatus("email")); // logged out
        FacebookHelper.presentLoginUI();

        // Status codes seen in this test: 0 without a valid token, 1 granted, 2 declined, 3 when
        // the permission sits only in the token's third list, and 4 when the request was
        // cancelled.
        FacebookHelper.fbRequestPermission("user_birthday", 42L);
        assertArrayEquals(new Object[] {1, "", "user_birthday", 42L, true}, Engine.last(PERMISSION));
        LoginManager.getInstance().answerNextLogin(false, "user_photos");
        FacebookHelper.fbRequestPermission("user_photos", 43L);
        assertArrayEquals(new Object[] {2, "", "user_photos", 43L, true}, Engine.last(PERMISSION));
        LoginManager.getInstance().answerNextLogin(true);
        FacebookHelper.fbRequestPermission("user_likes", 44L);
        assertArrayEquals(new Object[] {4, "", "user_likes", 44L, false}, Engine.last(PERMISSION));

        // The statuses outlive the requests that set them, so they can be read back afterwards.
        assertEquals(1, FacebookHelper.fbGetPermissionStatus("user_birthday"));
        assertEquals(2, FacebookHelper.fbGetPermissionStatus("user_photos"));
        assertEquals(4, FacebookHelper.fbGetPermissionStatus("user_likes"));
        Date later = new Date(System.currentTimeMillis() + 60_000);
        List<String> none = Collections.emptyList();
        AccessToken.setCurrentAccessToken(new AccessToken("t", none, none, Arrays.asList("user_likes"), later, later));
        assertEquals(3, FacebookHelper.fbGetPermissionStatus("user_likes"));
        Date past = new Date(System.currentTimeMillis() - 1);
        // Once both of the token's dates are in the past, even a permission in its first list
        // reports 0, and data access counts as expired.
        AccessToken.setCurrentAccessToken(new AccessToken("t", Arrays.asList("email"), none, none, past, past));
        assertEquals(0, FacebookHelper.fbGetPermissionStatus("email"));
        assertEquals(true, FacebookHelper.fbIsDataAccessExpired());

        FacebookHelper.presentLoginUI();
        FacebookHelper.fbLogOut();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(0, FacebookHelper.fbGetPermissionStatus("email"));
    }

    @Test
    public void appIdsAndClientTokensComeFromTheStrings() {
        // Each value comes from the app's string resources; the test only pins the lookup, not the
        // values' meaning.
        assertEquals("100000000000001", FacebookHelper.getFacebookAppID());
        assertEquals("100000000000002", FacebookHelper.getFacebookTestAppID());
        assertEquals("local-client-token", FacebookHelper.getFacebookClientToken());
        assertEquals("local-test-client-token", FacebookHelper.getFacebookTestClientToken());
    }

    @Test
    public void gameRequestsAreReportedByRecipients() {
        // nextRecipients is static and applies to the dialogs opened after it is set; setting it
        // to null makes the next dialog return no recipient list.
        GameRequestDialog.nextRecipients = Arrays.asList("friend1", "friend2");
        FacebookHelper.sendGameRequestNative("appUsers", "gift");
        FacebookHelper.sendGameRequestNative("unknown");
        GameRequestDialog.nextRecipients = null;
        FacebookHelper.sendGameRequestNative();

        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(ShakerApplication.get()).getEvents();
        // getEvents keeps every event since the app started, so only the last three are checked,
        // one per call in call order: a recipient list of two gives invite_sent with the count as
        // the string "2", the second call gives sent_zero_invites without a count, and the null
        // list gives invite_cancelled.
        events = events.subList(events.size() - 3, events.size());
        assertEquals("invite_sent", events.get(0).name);
        Bundle sent = events.get(0).params;
        assertEquals("2", sent.getString("invites_cnt_success"));
        assertEquals("invites", sent.getString("feature"));
        assertEquals("send_invite", sent.getString("context"));
        assertEquals("sent_zero_invites", events.get(1).name);
        assertFalse(events.get(1).params.containsKey("invites_cnt_success"));
        assertEquals("invite_cancelled", events.get(2).name);
    }

    @Test
    public void shareResultTellsWhetherItWasCancelled() {
        // Request code 1000 is the share result: RESULT_CANCELED (0) reports true and RESULT_OK
        // (-1) reports false.
        FacebookHelper.onActivityResult(1000, 0, null);
        assertArrayEquals(new Object[] {true}, Engine.last("FacebookHelper.onShareActivityResult"));
        FacebookHelper.onActivityResult(1000, -1, null);
        assertArrayEquals(new Object[] {false}, Engine.last("FacebookHelper.onShareActivityResult"));
        FacebookHelper.onActivityResult(7, -1, null); // not a share: goes to the callback manager
        assertEquals(2, Engine.count("FacebookHelper.onShareActivityResult"));
    }
}
