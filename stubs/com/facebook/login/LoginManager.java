// Stand-in for the Facebook SDK (a sign-in service, not served): a login completes locally. The
// user grants the requested permissions except those declined (answerNextLogin, one login only),
// or cancels; a completed login makes the current access token and the result goes to the
// callback registered on the app's CallbackManager.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 1;
    private static final LoginManager instance = new LoginManager();

    private CallbackManager callbackManager;
    private boolean cancelNext;
    private final Set<String> declineNext = new HashSet<>();

    public static LoginManager getInstance() {
        return instance;
    }

    /** What the user does at the next login: cancel it, or decline these permissions. */
    public void answerNextLogin(boolean cancel, String... declined) {
        cancelNext = cancel;
        declineNext.clear();
        declineNext.addAll(Arrays.asList(declined));
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        callbackManager = manager;
        manager.register(LOGIN_REQUEST_CODE, callback);
    }

    public void unregisterCallback(CallbackManager manager) {
        manager.unregister(LOGIN_REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // In this stub the login answers at once, with no activity started; the real SDK opens the
        // Facebook login screen and answers through CallbackManager.onActivityResult.
        FacebookCallback<LoginResult> callback = callbackManager != null ? callbackManager.get(LOGIN_REQUEST_CODE) : null;
        boolean cancel = cancelNext;
        Set<String> granted = new LinkedHashSet<>(permissions);
        granted.removeAll(declineNext);
        Set<String> denied = new LinkedHashSet<>(permissions);
        denied.retainAll(declineNext);
        answerNextLogin(false);
        if (cancel) {
            if (callback != null) callback.onCancel();
            return;
        }
        AccessToken old = AccessToken.getCurrentAccessToken();
        Set<String> perms = new HashSet<>(old != null ? old.getPermissions() : Collections.emptySet());
        Set<String> declined = new HashSet<>(old != null ? old.getDeclinedPermissions() : Collections.emptySet());
        Set<String> expired = new HashSet<>(old != null ? old.getExpiredPermissions() : Collections.emptySet());
        perms.addAll(granted);
        perms.removeAll(denied);
        declined.addAll(denied);
        declined.removeAll(granted);
        expired.removeAll(permissions);
        AccessToken token = AccessToken.issue(perms, declined, expired);
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) callback.onSuccess(new LoginResult(token, granted, denied));
    }

    /** A login asking again for the permissions the current token holds, renewing data access. */
    public void reauthorizeDataAccess(Activity activity) {
        AccessToken current = AccessToken.getCurrentAccessToken();
        logInWithReadPermissions(activity, current != null ? current.getPermissions() : Collections.emptySet());
    }

    public void logOut() {
        // Clears only the access token; the real logOut also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
