/*
 * Fetches the push token at startup and passes non-empty tokens to native code through
 * setDeviceToken. init starts the asynchronous fetch and sets the initialized flag at once, before
 * the token arrives. A failed fetch is only remembered; reportIfFailedToGetToken later turns it
 * into an analytics error event.
 */
package com.jalriria.messaging;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.jalriria.utils.Utils;

import timber.log.Timber;

public class MessagingUtils
{
    private static boolean mIsInitialized = false;
    private static boolean mFailedToGetToken = false;

    public static void init(Context context)
    {
        PushTokenProvider.getToken().addOnCompleteListener(new PushTokenProvider.GetTokenTaskCompletionListener() {
            @Override public void onSuccess(String token) {
                onNewToken(token);
            }

            @Override public void onFailure() {
                mFailedToGetToken = true;
            }
        });

        // This is set before the fetch completes, so isInitialized only means the request was
        // issued.
        mIsInitialized = true;
    }

    public static void onNewToken(String token)
    {
        // Null or empty tokens are ignored.
        if (!TextUtils.isEmpty(token)) {
            Timber.d("onNewToken token=%s", token);
            setDeviceToken(token);
        }
    }

    public static boolean isInitialized()
    {
        return mIsInitialized;
    }

    public static void reportIfFailedToGetToken()
    {
        if (mFailedToGetToken) {
            final ArrayMap<String, String> params = new ArrayMap<>();
            params.put("error_msg", "Get token failed");
            Utils.reportAnalytics("error", "error", "notif_init_error", params);
        }
    }

    // JNI
    private static native void setDeviceToken(String token);
}
