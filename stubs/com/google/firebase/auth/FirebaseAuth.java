// Stand-in for Firebase Authentication (a sign-in service, not served): a sign-in with a provider
// completes locally on the main looper, while its result is pending; the user signs in with the
// name given to answerNextSignIn (one sign-in only) or cancels, which fails the sign-in with
// ERROR_WEB_CONTEXT_CANCELED. A sign-in makes a local user with an id token.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;
    private Task<AuthResult> pending;
    private boolean cancelNext;
    private String nextName;

    public static synchronized FirebaseAuth getInstance() {
        // Needs no FirebaseApp in this stub; the real getInstance uses the default FirebaseApp and
        // fails without one.
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** What the user does on the next sign-in page: cancel it, or sign in with that display name. */
    public void answerNextSignIn(boolean cancel, String displayName) {
        cancelNext = cancel;
        nextName = displayName;
    }

    public Task<AuthResult> getPendingAuthResult() {
        return pending;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        Task<AuthResult> task = new Task<>();
        boolean cancel = cancelNext;
        String name = provider.getScopes().contains("name") ? nextName : null;
        answerNextSignIn(false, null);
        pending = task;
        new Handler(Looper.getMainLooper()).post(() -> {
            pending = null;
            if (cancel) {
                task.setException(new FirebaseAuthException("ERROR_WEB_CONTEXT_CANCELED", "The sign-in was cancelled by the user."));
            } else {
                currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), name);
                task.setResult(new AuthResult(currentUser));
            }
        });
        return task;
    }
}
