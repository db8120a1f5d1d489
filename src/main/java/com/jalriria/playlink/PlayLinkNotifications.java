/*
 * Activates PlayLink push notifications using the push token and the FCM sender ID. init must run
 * first, to load the sender ID from resources. Tokens are ignored until notifySdkReady marks the
 * SDK ready; notifySdkReady then fetches the current token itself. Any later token passed to
 * onNewToken activates again with the new value.
 */
package com.jalriria.playlink;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jalriria.playlinksdk.PlayLinkSDK;
import com.jalriria.AppResource;
import com.jalriria.messaging.PushTokenProvider;

import timber.log.Timber;

public class PlayLinkNotifications
{
    // The FCM sender ID used in the PlayLink Notification API.
    private static String mFCMSenderID;
    private static String TAG = "PlayLink_Notifications";
    private static boolean mIsSDKReady = false;

    public static void init(Context context)
    {
        mFCMSenderID = context.getString(AppResource.string.fcm_sender_id());
    }

    public static void notifySdkReady()
    {
        mIsSDKReady = true;
        PushTokenProvider.getToken().addOnCompleteListener(new PushTokenProvider.GetTokenTaskCompletionListener() {
            @Override public void onSuccess(String token) {
                onNewToken(token);
            }

            // A failed fetch is ignored; activation then waits for a token delivered through
            // onNewToken.
            @Override public void onFailure() { }
        });
    }

    public static void onNewToken(String token)
    {
        if (mIsSDKReady) {
            tryActivate(token);
        }
    }

    private static void tryActivate(String token)
    {
        // Null or empty tokens never reach the SDK.
        if (!TextUtils.isEmpty(token)) {
            // Activate PlayLink Notifications
            Timber.tag(TAG).d("activate notifications with token = %s", token);
            PlayLinkSDK.notifications().activate(token, mFCMSenderID);
        }
    }

    public static void notificationReceived(Intent intent)
    {
        Timber.tag(TAG).d("notificationReceived");
        PlayLinkSDK.notifications().notificationReceived(intent);
    }
}
