// Stand-in for the Facebook SDK (a sign-in service, not served): a game request completes locally
// with the recipients the user picks (nextRecipients, one dialog only; null cancels it) and goes to
// the callback registered on the app's CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GameRequestDialog {
    private static final int REQUEST_CODE = 2;

    /** The recipients the user picks in the next dialog; null cancels it. */
    public static List<String> nextRecipients = new ArrayList<>();

    private final Activity activity;
    private CallbackManager callbackManager;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<Result> callback) {
        callbackManager = manager;
        manager.register(REQUEST_CODE, callback);
    }

    /**
     * In this stub the dialog answers at once with a random request id; the real one shows
     * Facebook's request screen and answers through CallbackManager.onActivityResult.
     */
    public void show(GameRequestContent content) {
        List<String> recipients = nextRecipients;
        nextRecipients = new ArrayList<>();
        FacebookCallback<Result> callback = callbackManager != null ? callbackManager.get(REQUEST_CODE) : null;
        if (callback == null) return;
        if (recipients == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new Result(UUID.randomUUID().toString(), new ArrayList<>(recipients)));
        }
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
