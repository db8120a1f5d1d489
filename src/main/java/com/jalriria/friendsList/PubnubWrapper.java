/*
 * Wraps a single static PubNub client and connects it to native code. init builds the client and
 * one listener; the subscribe, publish and presence methods send requests, and each request result
 * returns through the static native callbacks together with the two pointer values the caller
 * passed in. The listener's status handler drives reconnection: certain error categories call
 * handleStatusError, which schedules one reconnect at a time after 2^(retry+1) seconds. While the
 * app is in the background, that call is deferred until onResume. s_currentRetry counts attempts
 * since the last successful callback and s_currentRetryInSession counts attempts since init; once
 * either limit is reached and no reconnect is pending, killDuringSession is called.
 */
package com.jalriria.friendsList;

import androidx.collection.ArrayMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.UserId;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNOperationType;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult;
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult;
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult;
import com.pubnub.api.models.consumer.presence.PNGetStateResult;
import com.pubnub.api.models.consumer.presence.PNHereNowChannelData;
import com.pubnub.api.models.consumer.presence.PNHereNowOccupantData;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;
import com.pubnub.api.models.consumer.presence.PNSetStateResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.jalriria.ShakerApplication;
import com.jalriria.crashlytics.Crashlytics;
import com.jalriria.utils.Utils;

import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public class PubnubWrapper {

    /**
     * Operation names sent to statusCallback for subscribe and unsubscribe statuses; other
     * operations send the enum's string form.
     */
    private static final String PUBNUB_SUBSCRIBE_ACTION_TYPE = "subscribe";
    private static final String PUBNUB_UNSUBSCRIBE_ACTION_TYPE = "unsubscribe";

    /**
     * Created by init. Every other method dereferences it, so init must have run first.
     */
    private static PubNub s_pubnub;
    /**
     * Kept so that reset can detach it from the client.
     */
    private static SubscribeCallback callbacksListener;
    /**
     * Non-null only while a reconnect is scheduled. handleStatusError schedules nothing while it
     * is set.
     */
    private static Timer s_timer;

    /**
     * Consecutive reconnect attempts. Any successful callback resets it to 0.
     */
    private static Integer s_currentRetry;
    /** Locked by the retry accessors: s_currentRetry itself changes with every update. */
    private static final Object s_retryLock = new Object();
    /**
     * Limit on s_currentRetry, the attempts since the last successful callback.
     */
    private static int s_maxRetries;
    /**
     * Limit on s_currentRetryInSession, which only init resets.
     */
    private static int s_maxRetriesForSession;
    private static int s_currentRetryInSession;
    /**
     * A bad-request status triggers a reconnect only while s_currentRetry is below this value.
     * init sets it to 1, so only a bad request arriving right after a success is retried.
     */
    private static int s_maxRetriesForBadCategory;
    /**
     * Set when a reconnect-worthy status arrives in the background; onResume then runs the
     * deferred handleStatusError.
     */
    private static boolean s_needToHandleStatusError;
    /**
     * Turns on analytics reports for each status and each reconnect.
     */
    private static boolean s_enableVerbosity;

    /**
     * Calling init again resets all counters and cancels any pending reconnect; the earlier client
     * is detached only through reset. If the configuration throws PubNubException, the exception
     * is logged and recorded, and no new client or listener is installed.
     */
    public static void init(String publishKey, String subscribeKey, String authKey, String uuid, String origin, boolean enableSSL, int presenceHeartbeatSec,
                            int presenceHeartbeatInterval, int maxRetries, int maxRetriesForSession, boolean enableVerbosity) {

        // Cancels any pending reconnect timer of the old client and drops the reference so that a
        // new one can be scheduled.
        if (s_timer != null) {
            s_timer.cancel();
        }
        s_timer = null;
        s_enableVerbosity = enableVerbosity;
        s_maxRetries = maxRetries;
        s_currentRetry = 0;
        s_maxRetriesForSession = maxRetriesForSession;
        s_currentRetryInSession = 0;
        s_maxRetriesForBadCategory = 1;
        s_needToHandleStatusError = false;

        try {
            PNConfiguration pnConfiguration = new PNConfiguration(new UserId(uuid));
            pnConfiguration.setPublishKey(publishKey);
            pnConfiguration.setSubscribeKey(subscribeKey);
            pnConfiguration.setAuthKey(authKey);
            pnConfiguration.setSecure(enableSSL);

            // optional origin config
            if (!origin.equals("")) {
                // An empty origin keeps PubNub's default host. origin must not be null, because
                // equals is called on it.
                pnConfiguration.setOrigin(origin);
            }

            // Passing -1 for presenceHeartbeatSec keeps PubNub's default presence timeout and
            // interval.
            if (presenceHeartbeatSec != -1) {
                pnConfiguration.setPresenceTimeoutWithCustomInterval(presenceHeartbeatSec, presenceHeartbeatInterval);
            }

            s_pubnub = new PubNub(pnConfiguration);
            callbacksListener = new SubscribeCallback() {
                @Override
                public void status(PubNub pubnub, PNStatus status) {

                    // Read once per status, so the log, the analytics and the deferral below
                    // agree.
                    boolean isAppInBg = ShakerApplication.get().isInBG();

                    String str = "pubnub status callback. received" +
                                 " operation = " + status.getOperation().toString() +
                                 ", category =  " + status.getCategory().toString() +
                                 ", isAppInBg = " + isAppInBg;

                    Timber.i(str);
                    if (s_enableVerbosity) {
                        ArrayMap<String, String> parameters = new ArrayMap<>();
                        parameters.put("operation", status.getOperation().toString());
                        parameters.put("category", status.getCategory().toString());
                        parameters.put("is_app_in_bg", String.valueOf(isAppInBg));
                        Utils.reportAnalytics("pubnub","pubnub_status", "received_status", parameters);
                    }

                    // A status counts as a success only for a connected subscribe, or a
                    // disconnected or acknowledged unsubscribe. A success resets s_currentRetry
                    // and sends the affected channels with empty category and info. Any other
                    // status sends no channels, its category and its error text.
                    boolean fSuccessfullyEstablishedConnection = false;
                    String[] channels = {};
                    String operation = "";

                    if (status.getOperation() == PNOperationType.PNSubscribeOperation) {
                        operation = PUBNUB_SUBSCRIBE_ACTION_TYPE;
                        if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
                            channels = status.getAffectedChannels().toArray(new String[0]); // channel list for which we just successfully subscribed
                            resetCurrentRetry();
                            fSuccessfullyEstablishedConnection = true;
                        }
                    } else if (status.getOperation() == PNOperationType.PNUnsubscribeOperation) {
                        operation = PUBNUB_UNSUBSCRIBE_ACTION_TYPE;
                        if (status.getCategory() == PNStatusCategory.PNDisconnectedCategory ||
                            status.getCategory() == PNStatusCategory.PNAcknowledgmentCategory) {

                            // As on connect, the affected channels are the ones just left.
                            channels = status.getAffectedChannels().toArray(new String[0]); // channel list for which we just successfully unsubscribed
                            resetCurrentRetry();
                            fSuccessfullyEstablishedConnection = true;
                        }
                    } else {
                        operation = status.getOperation().toString();
                    }

                    String category = "";
                    String info = "";
                    if (!fSuccessfullyEstablishedConnection) {
                        category = status.getCategory().toString();
                        if (status.getErrorData() != null) {
                            info = status.getErrorData().getInformation();
                        }
                    }

                    statusCallback(operation, fSuccessfullyEstablishedConnection, channels, category, info);

                    // Runs after native code has the status. Example: with s_currentRetry at 0, a
                    // bad request schedules a reconnect. Once that attempt raises the count to 1,
                    // further bad requests are ignored, while timeouts and access denials keep
                    // retrying up to the limits.
                    if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory ||
                        status.getCategory() == PNStatusCategory.PNTimeoutCategory ||
                        status.getCategory() == PNStatusCategory.PNAccessDeniedCategory ||
                        (status.getCategory() == PNStatusCategory.PNBadRequestCategory && getCurrentRetry() < s_maxRetriesForBadCategory)) {

                        if (isAppInBg) {
                            s_needToHandleStatusError = true;
                        }
                        else {
                            handleStatusError();
                        }
                    }
                }
                @Override
                public void message(PubNub pubnub, PNMessageResult message) {

                    // An incoming message or presence event counts as a working connection and
                    // resets the attempt counter.
                    messageCallback(message.getMessage().toString(), message.getChannel(), message.getPublisher());
                    resetCurrentRetry();
                }

                @Override
                public void presence(PubNub pubnub, PNPresenceEventResult pnPresenceEventResult) {

                    // Only state-change events carry state; other events send an empty string.
                    String stateAsJSONStr = "";
                    if (pnPresenceEventResult.getEvent().equals("state-change")) {
                        stateAsJSONStr = pnPresenceEventResult.getState().toString();
                    }
                    presenceCallback(pnPresenceEventResult.getUuid(), pnPresenceEventResult.getChannel(), pnPresenceEventResult.getEvent(), stateAsJSONStr);
                    resetCurrentRetry();
                }

                // All other event kinds are ignored.
                @Override public void file(PubNub pubnub, PNFileEventResult pnFileEventResult) { }
                @Override public void channel(PubNub pubnub, PNChannelMetadataResult pnChannelMetadataResult) { }
                @Override public void uuid(PubNub pubnub, PNUUIDMetadataResult pnUUIDMetadataResult) { }
                @Override public void signal(PubNub pubnub, PNSignalResult pnSignalResult) { }
                @Override public void messageAction(PubNub pubnub, PNMessageActionResult pnMessageActionsResult) { }
                @Override public void membership(PubNub pubnub, PNMembershipResult pnMembershipsResult) { }
            };

            s_pubnub.addListener(callbacksListener);

        } catch (PubNubException pubnubException) {
            Timber.e(pubnubException);
            Crashlytics.logException(pubnubException);
        }
    }

    /**
     * Checks both limits, then either schedules one reconnect or, with no reconnect pending, gives
     * up through killDuringSession. While a timer is pending, further errors are dropped, so
     * several errors within one delay add a single attempt.
     */
    public static void handleStatusError() {

        s_needToHandleStatusError = false;
        
        if ((getCurrentRetry() < s_maxRetries) && (getCurrentRetryInSession() < s_maxRetriesForSession)) {
            if (s_timer == null) {
                // The local copy lets the task cancel its own Timer even if init has replaced
                // s_timer by the time the task runs.
                final Timer timer = s_timer = new Timer();
                // The delay grows with attempts since the last success: s_currentRetry 0 waits 2
                // s, 1 waits 4 s, 2 waits 8 s. The value is fixed when the task is scheduled.
                final int waitingInterval = (int) Math.pow(2, s_currentRetry + 1);
                s_timer.schedule(new TimerTask() {
                    public void run() {
                        // reconnect
                        Timber.i("pubnub status callback. reconnecting: currentRetry = " + s_currentRetry +
                                ", currentRetryInSession =  " + getCurrentRetryInSession() +
                                " waitingInterval = " + waitingInterval);
                        // The count rises when an attempt starts, not when it fails. A later
                        // success resets s_currentRetry, but s_currentRetryInSession keeps
                        // growing.
                        incrementCurrentRetry();
                        // Cleared before reconnecting so that an error of this attempt can schedule
                        // the next one; the cancel ends this timer's thread once the task returns.
                        timer.cancel();
                        s_timer = null;
                        s_pubnub.reconnect();

                        if (s_enableVerbosity) {
                            ArrayMap<String, String> parameters = new ArrayMap<>();
                            parameters.put("current_retry", String.valueOf(getCurrentRetry()));
                            parameters.put("current_retry_in_session", String.valueOf(getCurrentRetryInSession()));
                            parameters.put("waiting_interval", String.valueOf(waitingInterval));
                            parameters.put("epoch_time", String.valueOf(System.currentTimeMillis()));
                            Utils.reportAnalytics("pubnub","pubnub_status", "reconnecting_pubnub", parameters);
                        }
                    }
                }, waitingInterval*1000);
            }
        }
        else {
            // While a reconnect is pending, giving up waits until that attempt fails and a new
            // error status arrives.
            if (s_timer == null) {
                // retries used up and no reconnect pending: notify the native side
                killDuringSession();
            }
        }
    }

    /**
     * Runs the reconnect decision the listener held back while the app was in the background;
     * otherwise it does nothing.
     */
    public static void onResume() {
        if (s_needToHandleStatusError) {
            handleStatusError();
        }
    }

    /**
     * All counter accessors share s_retryLock, so updates from the timer thread and from PubNub
     * callbacks do not interleave.
     */
    public static int getCurrentRetry() {
        synchronized (s_retryLock) {
            return s_currentRetry;
        }
    }

    public static int getCurrentRetryInSession() {
        synchronized (s_retryLock) {
            return s_currentRetryInSession;
        }
    }

    /**
     * Clears only the count since the last success; the session count keeps limiting total
     * reconnects.
     */
    public static void resetCurrentRetry() {
        synchronized (s_retryLock) {
            s_currentRetry = 0;
        }
    }

    public static void incrementCurrentRetry() {
        synchronized (s_retryLock) {
            s_currentRetry++;
            s_currentRetryInSession++;
        }
    }

    /**
     * The listener is removed before unsubscribing, so the resulting unsubscribe status is not
     * forwarded to native code. After forceDestroy the client must be rebuilt by init before
     * further use.
     */
    public static void reset() {

        if (callbacksListener != null) {
            s_pubnub.removeListener(callbacksListener);
        }

        s_pubnub.unsubscribeAll();
        s_pubnub.forceDestroy();
    }

    public static void unsubscribeFromChannels(String[] channels) {
        s_pubnub.unsubscribe()
                .channels(Arrays.asList(channels))
                .execute();
    }

    /**
     * withPresence also subscribes to the presence events that reach presenceCallback.
     */
    public static void subscribeToChannels(String[] channels) {
        s_pubnub.subscribe()
                .channels(Arrays.asList(channels))
                .withPresence()
                .execute();
    }

    public static void publish(String data, String channel, long ptrCallback, long ptrOnCallback) {

        // data must be a JSON object string. Parsing happens before the request, so malformed or
        // non-object data throws to the caller and nothing is sent.
        JsonObject msg = JsonParser.parseString(data).getAsJsonObject();

        s_pubnub.publish()
                .message(msg)
                .channel(channel)
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        // Both outcomes reach genericCallback with the caller's pointers. A
                        // failure carries the status category and error text; a success carries
                        // empty strings and also resets s_currentRetry.
                        if (status.isError()) {
                            // error handling
                            Timber.i("publish failed");
                            String info = "";
                            if (status.getErrorData() != null) {
                                info = status.getErrorData().getInformation();
                            }
                            genericCallback(false, status.getCategory().toString(), info, ptrCallback, ptrOnCallback);

                        } else {
                            // Message successfully published to specified channel.
                            Timber.i("publish succeeded");
                            genericCallback(true, "", "", ptrCallback, ptrOnCallback);
                            resetCurrentRetry();
                        }
                    }
                });
    }

    public static void setState(String data, String uuid, String channel, long ptrCallback, long ptrOnCallback) {

        // Follows the same parsing rule as publish: the data must be a JSON object, or the call
        // throws before any request.
        JsonObject state = JsonParser.parseString(data).getAsJsonObject();

        // State is set on one channel only, for the given uuid rather than necessarily the
        // client's own.
        s_pubnub.setPresenceState()
                .channels(Arrays.asList(channel)) // apply state to these channels
                .uuid(uuid) // on behalf of the given UUID
                .state(state) // state to assign
                .async(new PNCallback<PNSetStateResult>() {
                    @Override
                    public void onResponse(PNSetStateResult result, PNStatus status) {
                        if (status.isError()) {

                            Timber.i("setState failed");
                            String info = "";
                            if (status.getErrorData() != null) {
                                info = status.getErrorData().getInformation();
                            }
                            genericCallback(false, status.getCategory().toString(), info, ptrCallback, ptrOnCallback);

                        } else {

                            Timber.i("setState succeeded");
                            genericCallback(true, "", "", ptrCallback, ptrOnCallback);
                            resetCurrentRetry();
                        }
                    }
                });
    }

    public static void getState(final String uuid, final String channel, long ptrCallback, long ptrOnCallback) {

        // Pubnub Presence state for the given channel
        s_pubnub.getPresenceState()
                .channels(Arrays.asList(channel))
                .uuid(uuid)
                .async(new PNCallback<PNGetStateResult>() {
                    @Override
                    public void onResponse(PNGetStateResult result, PNStatus status) {
                        if (status.isError()) {
                            // error handling
                            Timber.i("getState failed");
                            String info = "";
                            if (status.getErrorData() != null) {
                                info = status.getErrorData().getInformation();
                            }
                            rapidjsonCallback(false, "", status.getCategory().toString(), info, ptrCallback, ptrOnCallback);

                        } else {
                            // state obtained for the specified channel
                            Timber.i("getState succeeded");

                            String stateAsJSONStr = "";
                            // The result is keyed by channel. A channel missing from it yields an
                            // empty string and still reports success.
                            Map<String, JsonElement> state = result.getStateByUUID();

                            if (state.containsKey(channel)) {
                                stateAsJSONStr = state.get(channel).toString();
                            }

                            rapidjsonCallback(true, stateAsJSONStr, "", "", ptrCallback, ptrOnCallback);
                            resetCurrentRetry();
                        }
                    }
                });
    }

    /**
     * Example of the JSON sent on success:
     * {"lobby":{"uuids":[{"uuid":"u1","state":{"x":1}}],"occupancy":1}}. The state field is left
     * out for occupants without state.
     */
    public static void getChannelsSubscribers(String[] channels, long ptrCallback, long ptrOnCallback) {

        s_pubnub.hereNow()
                .channels(Arrays.asList(channels)) // channels to return subscribed UUIDs for
                .includeUUIDs(true)
                .includeState(true)
                .async(new PNCallback<PNHereNowResult>() {
                    @Override
                    public void onResponse(PNHereNowResult result, PNStatus status) {
                        if (status.isError()) {

                            Timber.i("getChannelsSubscribers failed");
                            String info = "";
                            if (status.getErrorData() != null) {
                                info = status.getErrorData().getInformation();
                            }
                            rapidjsonCallback(false, "", status.getCategory().toString(), info, ptrCallback, ptrOnCallback);

                        } else {

                            Timber.i("getChannelsSubscribers succeeded");

                            // Built fresh for each response; an empty channel map gives "{}".
                            JsonObject channelsJson = new JsonObject();

                            for (PNHereNowChannelData channelData : result.getChannels().values()) { // per channel i know which uuids for that

                                JsonObject channelJson = new JsonObject();
                                JsonArray uuids = new JsonArray();

                                for (PNHereNowOccupantData occupantData : channelData.getOccupants()) {
                                    JsonObject item = new JsonObject();
                                    item.addProperty("uuid", occupantData.getUuid());
                                    if (occupantData.getState() != null) {
                                        item.add("state", occupantData.getState());
                                    }
                                    uuids.add(item);
                                }

                                channelJson.add("uuids", uuids);
                                channelJson.addProperty("occupancy", channelData.getOccupancy());

                                channelsJson.add(channelData.getChannelName(), channelJson); // there should be no collision. channel name is unique
                            }
                            rapidjsonCallback(true, channelsJson.toString(), "", "", ptrCallback, ptrOnCallback);
                            resetCurrentRetry();
                        }
                    }
                });
    }

    /**
     * Implemented natively. ptrCb and ptrOnCb are the caller's values, handed back unchanged with
     * the result.
     */
    public static native void genericCallback(boolean success, String category, String info, long ptrCb, long ptrOnCb);
    public static native void rapidjsonCallback(boolean success, String data, String category, String info, long ptrCb, long ptrOnCb);
    public static native void messageCallback(String data, String channel, String publisher);
    public static native void presenceCallback(String uuid, String channel, String action, String stateAsJSONStr);
    public static native void statusCallback(String operation, boolean successful, String[] channels, String category, String info);
    /**
     * Called from handleStatusError once a retry limit is reached with no reconnect pending.
     */
    public static native void killDuringSession();
}
