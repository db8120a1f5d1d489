/*
 * Drives FirebaseLoginHelper's Sign in with Apple flow and checks the success and failure
 * callbacks the engine records. The answer the next sign-in gives is queued on FirebaseAuth before
 * the login call. The sign-in result is delivered through the main looper, so each test idles it
 * before reading the engine log.
 */
package com.jalriria.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.jalriria.ShakerGameActivity;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine drives FirebaseLoginHelper; the user's answers are set on the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseLoginHelperTest {
    /**
     * Success arguments: position 1 is the user's uid, positions 2 and 3 are the given and family
     * names taken from the display name.
     */
    private static final String SUCCESS = "FirebaseLoginHelper.onAppleLoginSuccess";
    /**
     * Failure arguments: a single reason string.
     */
    private static final String FAILED = "FirebaseLoginHelper.onAppleLoginFailed";

    /**
     * The logout runs before Engine.clear, so its effects leave no entries in the log the tests
     * read.
     */
    @Before
    public void startApp() {
        Robolectric.buildActivity(ShakerGameActivity.class).setup();
        FirebaseLoginHelper.firebaseLogout();
        Engine.clear();
    }

    @Test
    public void signInWithAppleReachesTheEngineAndTheUserStays() {
        // A display name with several words is split at the first space: the first word becomes
        // the given name and the rest, spaces kept, the family name.
        FirebaseAuth.getInstance().answerNextSignIn(false, "Ada Lovelace King");
        FirebaseLoginHelper.firebaseLoginWithApple();
        // The second call joins the pending sign-in rather than starting a new one, and both calls
        // report success, which makes the count 2.
        FirebaseLoginHelper.firebaseLoginWithApple(); // while the first is pending: resumes it
        shadowOf(Looper.getMainLooper()).idle();
        Object[] login = Engine.last(SUCCESS);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Position 0 is compared with itself, so only positions 1 to 3 are pinned.
        assertArrayEquals(new Object[] {login[0], uid, "Ada", "Lovelace King"}, login);
        assertEquals(2, Engine.count(SUCCESS));

        // An already signed-in user is reported again with the same arguments, which makes a third
        // success.
        assertTrue(FirebaseLoginHelper.firebaseLoginExistingUser());
        assertArrayEquals(new Object[] {login[0], uid, "Ada", "Lovelace King"}, Engine.last(SUCCESS));

        FirebaseLoginHelper.firebaseLogout();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(FirebaseLoginHelper.firebaseLoginExistingUser());
        // After logout, no user is found and no further success is sent, so the count stays at 3.
        assertEquals(3, Engine.count(SUCCESS));
    }

    @Test
    public void cancelledSignInFails() {
        FirebaseAuth.getInstance().answerNextSignIn(true, null);
        FirebaseLoginHelper.firebaseLoginWithApple();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled sign-in sends user_canceled, and no success is ever recorded.
        assertArrayEquals(new Object[] {"user_canceled"}, Engine.last(FAILED));
        assertNull(Engine.last(SUCCESS));

        FirebaseAuth.getInstance().answerNextSignIn(false, "Grace");
        FirebaseLoginHelper.firebaseLoginWithApple();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Grace", Engine.last(SUCCESS)[2]);
        // A one-word display name gives an empty family name, not null.
        assertEquals("", Engine.last(SUCCESS)[3]);
    }
}
