// Stand-in for Firebase Authentication (a sign-in service, not served): a signed-in user and its
// id token (a new one when refreshed).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private String idToken = UUID.randomUUID().toString();

    FirebaseUser(String uid, String displayName) {
        this.uid = uid;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh) idToken = UUID.randomUUID().toString();
        return Task.forResult(new GetTokenResult(idToken));
    }
}
