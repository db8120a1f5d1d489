// Stand-in for the Facebook SDK (a sign-in service, not served): holds the callbacks the app
// registers for logins and dialogs, by request code. Logins and dialogs complete locally and start
// no activity, so no activity result belongs to it.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private final Map<Integer, FacebookCallback<?>> callbacks = new HashMap<>();

    public void register(int requestCode, FacebookCallback<?> callback) {
        callbacks.put(requestCode, callback);
    }

    public void unregister(int requestCode) {
        callbacks.remove(requestCode);
    }

    @SuppressWarnings("unchecked")
    public <T> FacebookCallback<T> get(int requestCode) {
        return (FacebookCallback<T>) callbacks.get(requestCode);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false in this stub. The real manager hands the result to the callback registered
        // for that request code.
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
