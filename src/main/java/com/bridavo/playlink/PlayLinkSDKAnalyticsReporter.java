/*
 * Sends PlayLink activation outcomes to analytics, holding them back until the game reports it is
 * ready. Events that arrive while the game is not ready are queued. onGameReady logs an activation
 * attempt, reports only the newest queued event and drops the rest. Each reported event becomes
 * either a success event or a failure/retry event. Failures also carry the third-party HTTP code
 * and indexed code/message pairs, and a definitive failure after game launch is also sent to
 * Crashlytics.logException.
 */
package com.bridavo.playlink;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.jalriria.playlinksdk.errors.PSAuthenticationError;
import com.jalriria.playlinksdk.errors.PSError;
import com.bridavo.crashlytics.Crashlytics;
import com.bridavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PlayLinkSDKAnalyticsReporter
{
    private static String TAG = "PlayLink";

    private boolean mIsGameReady = false;
    /**
     * Events received while the game is not ready; onGameReady drains and clears them.
     */
    private List<PlayLinkSDKActivationEvent> mUnreportedEvents = new ArrayList<>();

    public void onGameReady()
    {
        mIsGameReady = true;

        // Report that an activation has been attempted
        Utils.reportAnalytics("playlink", "activation", "activation_attempt", null);

        // With three queued events, only the third is sent; the clear below discards the first
        // two.
        if (!mUnreportedEvents.isEmpty()) {
            // NOTE: Report only the latest event
            reportActivationEventInternal(mUnreportedEvents.get(mUnreportedEvents.size()-1));
        }

        // Because the queue is emptied here, an event is never reported twice across
        // onGameNotReady/onGameReady cycles.
        mUnreportedEvents.clear();
    }

    public void onGameNotReady()
    {
        mIsGameReady = false;
    }

    public void reportActivationEvent(PlayLinkSDKActivationEvent event)
    {
        // Until onGameReady runs, and again after onGameNotReady, events are buffered instead of
        // sent.
        if (!mIsGameReady) {
            mUnreportedEvents.add(event);
            return;
        }

        reportActivationEventInternal(event);
    }

    private void reportActivationEventInternal(PlayLinkSDKActivationEvent event)
    {
        // A null error means success; any error, even a retryable one, takes the failure path.
        if (event.getError() != null) {
            reportActivationFailureInternal(event);
        } else {
            reportActivationSuccesssInternal(event);
        }
    }

    private void reportActivationSuccesssInternal(PlayLinkSDKActivationEvent event)
    {
        final ArrayMap<String, String> eventParams = new ArrayMap<>();
        eventParams.put("is_after_launch", Boolean.toString(event.isAfterGameLaunched()));
        eventParams.put("nb_retries", Integer.toString(event.getNbRetries()));
        eventParams.put("is_retry", Boolean.toString(event.isRetry()));

        Utils.reportAnalytics("playlink", "activation", "activation_success", eventParams);
    }

    private void reportActivationFailureInternal(PlayLinkSDKActivationEvent event)
    {
        final PlayLinkSDKActivationError error = event.getError();

        final ArrayMap<String, String> eventParams = new ArrayMap<>();
        eventParams.put("is_after_launch", Boolean.toString(event.isAfterGameLaunched()));
        eventParams.put("nb_retries", Integer.toString(event.getNbRetries()));
        eventParams.put("is_retry", Boolean.toString(event.isRetry()));

        // The message is the localized message of the underlying authentication error.
        eventParams.put("error_msg", error.toString());

        // Log also error information from the third party error
        final PSAuthenticationError underlyingError = error.getUnderlyingError();
        final PSError.ThirdPartyError thirdPartyError = underlyingError.getThirdPartyError();
        if (thirdPartyError != null) {
            eventParams.put("third_party_http_code", Integer.toString(thirdPartyError.mErrorCode));

            final ArrayList<PSError.ThirdPartyError.ErrorInfo> errorInfos = thirdPartyError.getErrorInfos();
            // Keys carry the info's index, so two infos give third_party_error_code_0/_msg_0 and
            // _1. An info whose code and message are both empty is skipped, but its index is still
            // used up, which leaves a gap in the keys.
            for (int i=0; i<errorInfos.size(); ++i) {
                final PSError.ThirdPartyError.ErrorInfo errorInfo = errorInfos.get(i);
                if (!TextUtils.isEmpty(errorInfo.code) || !TextUtils.isEmpty(errorInfo.message)) {
                    Timber.tag(TAG).i("PlayLink activation failed: Third party error message = " + errorInfo.message + " Third party error code = " + errorInfo.code);
                    eventParams.put("third_party_error_code_" + i, errorInfo.code);
                    eventParams.put("third_party_error_msg_" + i, errorInfo.message);
                }
            }
        }

        // An error whose getFailedActivation is false is reported as a retry, not a failure.
        String eventName = error.getFailedActivation() ? "activation_failure" : "activation_retry";
        Utils.reportAnalytics("playlink", "activation", eventName, eventParams);

        // Only a definitive failure after launch reaches Crashlytics; retries and failures before
        // launch go to analytics only.
        if (error.getFailedActivation() && event.isAfterGameLaunched()) {
            Crashlytics.logException(new Exception("playlink_activation_failed"));
        }
    }
}
