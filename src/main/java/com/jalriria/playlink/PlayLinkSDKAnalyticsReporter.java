/*
 * Turns PlayLink activation events into analytics calls and holds them back while the game is not
 * ready. Events reported before onGameReady are kept in a list. onGameReady sends only the newest
 * of them and drops the rest. Events that arrive after that are sent at once, until onGameNotReady
 * switches back to caching. Success and failure events share the same base parameters; failures
 * add error details and can also log an exception to Crashlytics.
 */
package com.jalriria.playlink;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.jalriria.crashlytics.Crashlytics;
import com.jalriria.playlinksdk.errors.PSError;
import com.jalriria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Logs PlayLink activation events.
 *
 * Handles early initialization of the PlayLinkSDK (in warm boot) in the following way:
 * early PlayLink init -> app is created -> app calls onGameReady -> logs the last cached activation event.
 * regular PlayLink init -> app is created -> logs activation event
 */
public class PlayLinkSDKAnalyticsReporter {
    private static String TAG = "PlayLink";

    /**
     * Events received while the game is not ready; only the last element is ever sent, on the next
     * onGameReady.
     */
    private List<PlayLinkSDKActivationEvent> mUnreportedEvents;

    /**
     * Starts false, so events from an activation that finishes before the game is ready wait for
     * onGameReady.
     */
    private boolean mIsGameReady;

    public PlayLinkSDKAnalyticsReporter() {
        mIsGameReady = false;
        mUnreportedEvents = new ArrayList<>();
    }

    public void onGameReady() {
        mIsGameReady = true;
        // The attempt event is sent on every call, even when nothing was cached.
        Utils.reportAnalytics("playlink", "activation", "activation_attempt", null);
        if (!mUnreportedEvents.isEmpty()) {
            // Only the newest cached event is sent; for example, a cached retry event followed by
            // a cached success event reports just the success.
            reportActivationEventInternal( mUnreportedEvents.get(mUnreportedEvents.size()-1));
        }
        // Clearing drops the older cached events for good and keeps a later onGameReady from
        // sending the same event twice.
        mUnreportedEvents.clear();
    }

    public void onGameNotReady() {
        // Cached events are kept, and new events join them until the next onGameReady.
        mIsGameReady = false;
    }

    public void reportActivationEvent(PlayLinkSDKActivationEvent event) {
        if (!mIsGameReady) {
            // Caching activation events until the game will be ready.
            // If the game is not ready yet we will only log one activation event which has
            // the last state update.
            mUnreportedEvents.add(event);
        } else {
            reportActivationEventInternal(event);
        }
    }

    private void reportActivationEventInternal(PlayLinkSDKActivationEvent event) {
        // A null error is the only thing that marks an event as a success.
        if (event.getError() != null) {
            reportActivationFailureInternal(event);
        } else {
            reportActivationSuccesssInternal(event);
        }
    }

    private void reportActivationSuccesssInternal(PlayLinkSDKActivationEvent event) {
        ArrayMap<String, String> eventParams = new ArrayMap<>();
        eventParams.put("is_after_launch", Boolean.toString(event.isAfterGameLaunched()));
        eventParams.put("nb_retries", Integer.toString(event.getNbRetries()));
        eventParams.put("is_retry", Boolean.toString(event.isRetry()));
        // Duration is -1 unless setDuration was called on the event.
        eventParams.put("duration", String.valueOf(event.duration()));
        Utils.reportAnalytics("playlink", "activation", "activation_success", eventParams);
    }

    private void reportActivationFailureInternal(PlayLinkSDKActivationEvent event) {
        PlayLinkSDKActivationError error = event.getError();
        ArrayMap<String, String> eventParams = new ArrayMap<>();

        eventParams.put("is_after_launch", Boolean.toString(event.isAfterGameLaunched()));
        eventParams.put("nb_retries", Integer.toString(event.getNbRetries()));
        eventParams.put("is_retry", Boolean.toString(event.isRetry()));
        eventParams.put("error_msg", error.toString());
        eventParams.put("duration", String.valueOf(event.duration()));

        // getUnderlyingError is dereferenced without a check, so the activation error must carry
        // one.
        PSError.ThirdPartyError thirdPartyError = error.getUnderlyingError().getThirdPartyError();
        if(thirdPartyError != null){
            eventParams.put("third_party_http_code", Integer.toString(thirdPartyError.mErrorCode));

            ArrayList<PSError.ThirdPartyError.ErrorInfo> errorInfos = thirdPartyError.getErrorInfos();
            for(int i = 0; i < errorInfos.size(); i++){
                PSError.ThirdPartyError.ErrorInfo errorInfo = errorInfos.get(i);
                // Entries whose code and message are both empty are skipped, but the index keeps
                // counting, so keys can have gaps: infos [empty, {code E1}] yield only
                // third_party_error_code_1 and third_party_error_msg_1.
                if(!TextUtils.isEmpty(errorInfo.code) || !TextUtils.isEmpty(errorInfo.message)){
                    Timber.tag(TAG).i("PlayLink activation failed: Third party error message = " + errorInfo.message + " Third party error code = " + errorInfo.code );
                    eventParams.put("third_party_error_code_"+i, errorInfo.code);
                    eventParams.put("third_party_error_msg_"+i, errorInfo.message);
                }
            }
        }

        // The error's failed-activation flag picks the event name: true gives activation_failure
        // and false gives activation_retry.
        Utils.reportAnalytics(
                "playlink",
                "activation",
                error.getFailedActivation() ? "activation_failure" : "activation_retry",
                eventParams);
        // A Crashlytics exception is logged only for a failed activation whose event has
        // isAfterGameLaunched true; retry events and events with isAfterGameLaunched false are not
        // logged.
        if (error.getFailedActivation() && event.isAfterGameLaunched()) {
            Crashlytics.logException(new Exception("playlink_activation_failed"));
        }
    }
}
