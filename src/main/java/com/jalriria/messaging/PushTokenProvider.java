/*
 * Wraps the Firebase Messaging token request so callers get a plain success/failure callback
 * instead of a Task. Each call to getToken starts a new request. The wrapped task then delivers
 * either the token string or a failure, after logging the exception.
 */
package com.jalriria.messaging;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import timber.log.Timber;

public class PushTokenProvider
{
    public static class GetTokenTask
    {
        private Task<String> mTask;

        /**
         * Package-private, so outside this package only getToken creates these.
         */
        GetTokenTask(Task<String> task)
        {
            mTask = task;
        }

        public void addOnCompleteListener(GetTokenTaskCompletionListener listener)
        {
            mTask.addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task)
                {
                    // A failed or cancelled task goes only to onFailure; onSuccess is not called
                    // for it.
                    if (!task.isSuccessful()) {
                        Timber.w(task.getException(), "Firebase get token failed");
                        listener.onFailure();
                        return;
                    }

                    listener.onSuccess(task.getResult());
                }
            });
        }
    }

    public abstract static class GetTokenTaskCompletionListener
    {
        public abstract void onSuccess(String token);
        public abstract void onFailure();
    }

    public static GetTokenTask getToken()
    {
        return new GetTokenTask(FirebaseMessaging.getInstance().getToken());
    }
}
