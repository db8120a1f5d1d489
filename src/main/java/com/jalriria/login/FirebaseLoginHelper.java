/*
 * Signs a user in with the Apple provider through Firebase Auth and reports the outcome to native
 * callbacks. init must run first to store the activity and the FirebaseAuth instance.
 * firebaseLoginWithApple reuses a pending auth result when one exists and otherwise launches the
 * provider's sign-in activity, while firebaseLoginExistingUser reuses the signed-in user. Every
 * successful path ends in getTokenFromUserAsync, which stages the uid and name in static fields,
 * fetches the ID token and passes them all to onAppleLoginSuccess, or calls onAppleLoginFailed
 * with a short error string.
 */
package com.jalriria.login;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.OAuthProvider;
import com.jalriria.ShakerGameActivity;

import java.util.ArrayList;

import timber.log.Timber;

// Helper to provide C++->Java entry points

public class FirebaseLoginHelper {

    private static ShakerGameActivity s_activity;

    private static FirebaseLoginHelper s_instance;

    private static FirebaseAuth s_auth;

    private static String s_firUid;
    private static String s_firFirstName = "";
    private static String s_firLastName = "";

    private FirebaseLoginHelper() {}

    public static FirebaseLoginHelper getInstance() {
        return s_instance;
    }

    /**
     * Runs once; later calls keep the first activity.
     */
    public static void init(ShakerGameActivity activity) {
        if (null != s_instance) {
            return;
        }
        s_instance = new FirebaseLoginHelper();
        s_activity = activity;
        s_auth = FirebaseAuth.getInstance();
    }

    /**
     * Returns true when a pending result exists and listeners were attached; the outcome then
     * arrives later through the native callbacks. The scopes are set on the caller's builder
     * either way, so a later firebasePresentLoginUI call builds the provider with them.
     */
    public static boolean firebaseHandlePendingLogin(OAuthProvider.Builder provider) {
        Timber.v("firebaseHandlePendingLogin (checking pending request and performing accordingly)");

        boolean result;

        // Requesting the user's email and name
        provider.setScopes(new ArrayList<String>() {
            {
                add("email");
                add("name");
            }
        });

        Task<AuthResult> pending = s_auth.getPendingAuthResult();
        if (null != pending) { // There's a pending result already; use it.
            Timber.v("there is a pending auth result");
            pending.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        // User is signed in.
                        Timber.v("checkPending SUCCESS");

                        getTokenFromUserAsync(authResult.getUser());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Timber.v("checkPending FAIL");

                        onAppleLoginFailed("pendins_failed");
                    }
                });

            result = true;
        } else {
            Timber.v("no pending auth result exists");
            result = false;
        }

        return result;
    }

    /**
     * Returns true when a user is already signed in and a token fetch has started; false leaves
     * sign-in to the caller.
     */
    public static boolean firebaseLoginExistingUser() {
        // Reuse the signed-in user, if any.
        FirebaseUser currentUser = s_auth.getCurrentUser();

        if (null != currentUser) {
            getTokenFromUserAsync(currentUser);
            return true;
        }

        return false;
    }

    public static void firebaseLogout() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Tries the pending result first; the sign-in UI opens only when there is none.
     */
    public static void firebaseLoginWithApple() {
        String providerId = "apple.com";
        OAuthProvider.Builder provider = OAuthProvider.newBuilder(providerId);

        boolean hasBeenHandled = firebaseHandlePendingLogin(provider);
        if (!hasBeenHandled) {
            firebasePresentLoginUI(provider);
        }
    }

    // Fetches the user's ID token and reports the result to native code
    private static void getTokenFromUserAsync(FirebaseUser user) {
        Timber.v("getTokenFromUserAsync");

        // Staged in static fields so the completion listener can read them; they are cleared after
        // each report.
        s_firUid = user.getUid();

        String displayName = user.getDisplayName();
        if (null != displayName && displayName.length() > 0) {
            // Splits at the first space, so a display name "A B C" gives first name "A" and last
            // name "B C". A name without a space fills only the first name, and a null or empty
            // name leaves both fields at their current values.
            int index = displayName.indexOf(' ');
            if (index >= 0) {
                s_firFirstName = displayName.substring(0, index);
                s_firLastName = displayName.substring(index + 1);
            } else {
                s_firFirstName = displayName;
            }
        }

        // Passing false reuses the cached ID token unless it has expired.
        user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    Timber.v("getTokenFromUserAsync SUCCESS");

                    onAppleLoginSuccess(task.getResult().getToken(), s_firUid, s_firFirstName, s_firLastName);
                } else {
                    Timber.v("getTokenFromUserAsync FAIL");

                    onAppleLoginFailed("get_idtoken_failed");
                }
                // Reset after both success and failure, so the next login starts from empty names.
                s_firUid = null;
                s_firFirstName = s_firLastName = "";
            }
        });
    }

    private static void firebasePresentLoginUI(OAuthProvider.Builder provider) {
        Timber.v("firebasePresentLoginUI");

        s_auth.startActivityForSignInWithProvider(/* activity= */s_activity, provider.build())
            .addOnSuccessListener(
                new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        Timber.v("firebasePresentLoginUI SUCCESS");

                        // Sign-in successful!
                        FirebaseUser user = authResult.getUser();

                        getTokenFromUserAsync(user);
                    }
                })
            .addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Timber.v("firebasePresentLoginUI FAIL");

                        String msg = e.getLocalizedMessage();

                        // ERROR_WEB_CONTEXT_CANCELED is reported as user_canceled; any other
                        // failure passes the localized message through.
                        if (e instanceof FirebaseAuthException) {
                            String errorStr = ((FirebaseAuthException) e).getErrorCode();

                            switch (errorStr) {
                                case "ERROR_WEB_CONTEXT_CANCELED":
                                    msg = "user_canceled";
                                    break;
                            }
                        }

                        onAppleLoginFailed(msg);
                    }
                });
    }

    // Callbacks implemented in native code
    public static native void onAppleLoginFailed(String error);

    /**
     * Receives the ID token, the Firebase uid and the split name parts; either name may be an
     * empty string.
     */
    public static native void onAppleLoginSuccess(String idToken, String uid, String firstName, String lastName);
}
