/*
 * Drives PlayLink SDK activation from the app's lifecycle and keeps the results in static state
 * shared by all callers. onCreate marks the game as running and starts activation unless one is
 * already done or in progress. activate builds store-specific options and a set of listeners, then
 * hands them all to the SDK in one call. The listeners time each attempt from its own start, send
 * events to the shared analytics reporter, and record deeplink and device attribution data. On
 * success they create the ad-monetisation object and notify that the SDK is ready; a failure
 * either schedules another attempt or ends the run.
 */
package com.jalriria.playlink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.jalriria.AppResource;
import com.jalriria.ShakerApplication;
import com.jalriria.playlinksdk.PlayLinkSDK;
import com.jalriria.playlinksdk.configuration.PSActivationOptions;
import com.jalriria.playlinksdk.configuration.PSAttributionResult;
import com.jalriria.playlinksdk.enums.PSAutoLoginOptions;
import com.jalriria.playlinksdk.enums.PSEnvironment;
import com.jalriria.playlinksdk.enums.PSLogLevel;
import com.jalriria.playlinksdk.enums.PSOperatingSystem;
import com.jalriria.playlinksdk.errors.PSAttributionError;
import com.jalriria.playlinksdk.errors.PSAuthenticationError;
import com.jalriria.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Game class - Main PlayLink SDK entry (activation).
 */
public class PlayLinkSDKWrapper {
    private static String TAG = "PlayLink";
    /**
     * With 0, a failure never retries: the first failure tests counter 0 < 0, gets false, and ends
     * the run. With 2, attempts would run at counter 0, 1 and 2, and the third failure would end
     * it.
     */
    private static final int NUM_OF_ACTIVATION_RETRIES = 0;
    /**
     * Multiplied by 1000 for Timer, so 3 gives a 3000 ms wait before the next attempt.
     */
    private static final int DELAY_BETWEEN_ACTIVATION_RETRY_SEC = 3;

    /**
     * Shared by every activation; onGameReady and onDestroy switch it between sending events and
     * caching them.
     */
    private static PlayLinkSDKAnalyticsReporter mAnalyticsReporter = new PlayLinkSDKAnalyticsReporter();

    /**
     * Null until an activation succeeds; each success replaces it with a new instance.
     */
    private static PlayLinkAdMon mAdMon = null;
    private static PlayLinkPayments mPayments = null;
    private static PlayLinkCoupon mCoupon = new PlayLinkCoupon();
    public static PlayLinkAdMon getAdMon() {
        return mAdMon;
    }
    public static PlayLinkCoupon getCoupon() { return mCoupon; }
    public static PlayLinkPayments getPayments() {
        return mPayments;
    }
    public static void setPayments(PlayLinkPayments playLinkPayments) {
        mPayments = playLinkPayments;
    }

    /**
     * Set by the deeplink listener when a received deeplink has a URL entry; nothing in this class
     * sets it back to false.
     */
    private static boolean mIsLaunchedViaDeferredDeeplink = false;
    /**
     * Copied into each activation event as its isAfterGameLaunched value.
     */
    private static boolean mIsGameRunning = false;
    /**
     * Nothing in this class sets this back to false, so after one success reActivate always
     * returns early.
     */
    private static boolean mIsActivated = false;
    private static boolean mIsActivationRunning = false; //is activation running now?
    /**
     * Counts failed attempts in the current run; reset to 0 on success, on a final failure and in
     * reActivate.
     */
    private static int mActivationRetryCounter = 0;

    // device attributions
    private static Map<String, String> mAttributions = new HashMap<>();
    /**
     * JSON of the last device attribution map; null until one is received, and null again after
     * resetAttributions.
     */
    private static String mAttributionString = null;

    // Game states callback functions:

    // Called when the game is ready
    public static void onGameReady() {
        // Sends the newest activation event that was cached before the game was ready.
        mAnalyticsReporter.onGameReady();
    }

    // Called when a new activity is created
    public static void onCreate(final Activity activity) {
        mIsGameRunning = true;
        // Repeated onCreate calls start at most one activation at a time, because reActivate
        // returns early while one is running or done.
        reActivate(ShakerApplication.get());
    }

    // Called when the activity is destroyed
    public static void onDestroy() {
        mIsGameRunning = false;
        // Activation events that arrive after this are cached until the next onGameReady.
        mAnalyticsReporter.onGameNotReady();
    }

    // Called when an activity/the app returns to the state of being active
    public static void onResume(final Activity activity) {
        // Posting to the main looper runs the SDK lifecycle calls on the main thread, after the
        // current message, whichever thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                PlayLinkSDK.postLifeCycleOnResumeEvent();
                PlayLinkSDK.lifecycleMonitor().onActivityResumed(activity);
            }
        });
    }

    // Called when an activity/the app transition from being active to pause
    public static void onPause(final Activity activity) {
        // Same main-thread posting as onResume, sending the pause events instead.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                PlayLinkSDK.postLifeCycleOnPauseEvent();
                PlayLinkSDK.lifecycleMonitor().onActivityPaused(activity);
            }
        });
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dropped while no payments object has been set.
        if (mPayments != null) {
            mPayments.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static boolean isLaunchedViaDeferredDeeplink() {
        return mIsLaunchedViaDeferredDeeplink;
    }

    public static boolean isActivationRunning() {
        return mIsActivationRunning;
    }

    // Re-activates the PS SDK immediately on the main thread and logs the user in.
    public static void reActivateAndLogin(final HashMap<String,String> data) {
        // The posted task calls reActivate and then login on the main thread; reActivate is
        // skipped while activation is done or running.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                PlayLinkSDKWrapper.reActivate(ShakerApplication.get());
                PlayLinkUser.login(data);
            }
        });
    }

    public static void reActivate(Context context) {
        if (mIsActivated || mIsActivationRunning){
            return;
        }
        // A fresh run always starts at attempt 0; retries call activate directly so that the count
        // is kept.
        mActivationRetryCounter = 0;
        activate(context);
    }

    private static void setAttributionString(String attrString) {
        mAttributionString = attrString;
        // Logs an empty string in place of null.
        Timber.tag(TAG).i("PlayLinkSDK setAttributionString: %s", mAttributionString == null ? "" : mAttributionString );

    }

    private static void resetAttributions() {
        mAttributionString = null;
        if (mAttributions != null) {
            mAttributions.clear();
        }
    }

    private static void addAttribution(String key, String value) {
        // Null keys are ignored; null values are stored.
        if (key == null) {
            return;
        }
        mAttributions.put(key, value);
    }

    public static String getAttributionString() {
        // Gives an empty string in place of null when no attribution was received.
        return mAttributionString != null ? mAttributionString : "";
    }

    public static String getAttribution(String key) {
        // Returns null for a null key, an unknown key, or a key stored with a null value.
        if (key == null || !mAttributions.containsKey(key)) {
            return null;
        }
        return mAttributions.get(key);
    }


    public static void activate(final Context context) {
        // Stays true through the retry delay, so reActivate returns early until a success or a
        // final failure clears it.
        mIsActivationRunning = true;
        // Each call, every retry included, measures durations from its own start.
        final long startTime = SystemClock.elapsedRealtime();

        PSActivationOptions activationOptions;
        // The build flavor picks both the app key and secret resources and the operating system
        // reported to the SDK.
        if (Utils.isAmazonFlavor()) {
            activationOptions = PSActivationOptions.optionsWithAppKeyAndSecret(
                    context.getString(AppResource.string.playlink_amazon_api_key()),
                    context.getString(AppResource.string.playlink_amazon_secret()));
            activationOptions.setOperatingSystem(PSOperatingSystem.FireOS);
        } else {
            activationOptions = PSActivationOptions.optionsWithAppKeyAndSecret(
                    context.getString(AppResource.string.playlink_google_api_key()),
                    context.getString(AppResource.string.playlink_google_secret()));
            activationOptions.setOperatingSystem(PSOperatingSystem.Android);
        }

        activationOptions.setLogLevel(PSLogLevel.Verbose);
        activationOptions.setEnvironment(PSEnvironment.Production);
        activationOptions.setAutoLoginType(PSAutoLoginOptions.NewUser);

        // The whole deeplink map is logged, but only an entry under URL sets the deeplink flag and
        // sends the analytics event.
        PlayLinkSDK.DeeplinkResponseListener deeplinkResponseListener = new PlayLinkSDK.DeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(HashMap<String, String> deeplink) {
                Timber.tag(TAG).d("launchReceivedDeeplink");
                for (Map.Entry<String, String> entry : deeplink.entrySet()) {
                    Timber.tag(TAG).d("launchReceivedDeeplink Key: " + entry.getKey());
                    Timber.tag(TAG).d("launchReceivedDeeplink Value: " + entry.getValue());
                }
                String deeplinkURL = deeplink.get("URL");
                if (deeplinkURL != null) {
                    Timber.tag(TAG).i("launchReceivedDeeplink deeplink = " + deeplinkURL);
                    mIsLaunchedViaDeferredDeeplink = true;
                    ArrayMap<String, String> deeplinkActivationEventParams = new ArrayMap<>();
                    deeplinkActivationEventParams.put("deeplink", deeplinkURL);
                    deeplinkActivationEventParams.put("duration", String.valueOf(SystemClock.elapsedRealtime()-startTime));


                    Utils.reportAnalytics("playlink", "activation", "deeplink", deeplinkActivationEventParams);
                }
                // Returns true whether or not a URL was present.
                return true;
            }
        };

        PlayLinkSDK.ActivationStateListener activationStateListener = new PlayLinkSDK.ActivationStateListener() {
            @Override
            public void onSuccess() {
                Timber.tag(TAG).i("PlayLink activation success");
                // The retry count is the number of failures before this success in the current
                // run, which is 0 when the first attempt succeeds.
                PlayLinkSDKActivationEvent activationEvent = new PlayLinkSDKActivationEvent(mIsGameRunning, mActivationRetryCounter, null);
                activationEvent.setDuration(SystemClock.elapsedRealtime()-startTime);

                mAnalyticsReporter.reportActivationEvent(activationEvent);
                // These flags are updated after the event is reported; the report uses only the
                // event built above.
                mIsActivated = true;
                mIsActivationRunning = false;
                mActivationRetryCounter = 0;

                mAdMon = new PlayLinkAdMon();

                PlayLinkNotifications.notifySdkReady();
            }

            @Override
            public void onFailure(final PSAuthenticationError error) {
                // The attempt number in the log is 1-based; the counter is 0-based.
                int currentAttemptCount = mActivationRetryCounter + 1;
                // isReconnect decides between retrying and ending the run; the error is built with
                // its negation, so an error that ends the run carries true and one that leads to a
                // retry carries false.
                boolean isReconnect = mActivationRetryCounter < NUM_OF_ACTIVATION_RETRIES;
                PlayLinkSDKActivationError activationError = new PlayLinkSDKActivationError(error, !isReconnect);
                PlayLinkSDKActivationEvent activationEvent = new PlayLinkSDKActivationEvent(mIsGameRunning, mActivationRetryCounter, activationError);
                activationEvent.setDuration(SystemClock.elapsedRealtime()-startTime);

                mAnalyticsReporter.reportActivationEvent(activationEvent);

                Timber.tag(TAG).i("PlayLink activation failed: failed attempts counter = " + currentAttemptCount + " error message = " + error.getLocalizedMessage());
                if (isReconnect) {
                    // Incremented before the retry is scheduled, so the events of the next attempt
                    // carry the new count.
                    mActivationRetryCounter++;
                    // A new Timer is created for each retry; its task only posts activate to the
                    // main looper, so the next attempt runs on the main thread after the delay.
                    Timer activationTimer = new Timer();
                    activationTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Timber.tag(TAG).i("Playlink onFailure activation. reconnecting: currentRetry = " + mActivationRetryCounter);
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    PlayLinkSDKWrapper.activate(context);
                                }
                            });

                        }
                    }, DELAY_BETWEEN_ACTIVATION_RETRY_SEC * 1000L);

                } else {
                    // Ending the run lets the next reActivate start again from attempt 0.
                    mIsActivationRunning = false;
                    mActivationRetryCounter = 0;
                }
            }

        };

        // On every activation this listener tells the SDK that the install is new and dated at the
        // time of the call.
        PlayLinkSDK.InstallationListener installationListener = new PlayLinkSDK.InstallationListener() {
            @Override
            public Date newInstallDate() {
                return new Date();
            }

            @Override
            public boolean isNewInstall() {
                return true;
            }
        };

        // Attribution results and errors are only logged; they are neither stored nor reported.
        PlayLinkSDK.AttributionListener attributionListener = new PlayLinkSDK.AttributionListener() {

            @Override
            public void onSuccess(PSAttributionResult psAttributionResult) {
                // Attribution success
                Timber.tag(TAG).i("attribution onSuccess");

                Timber.tag(TAG).i("KitID: " + psAttributionResult.getKitId());
                Timber.tag(TAG).i("Link: " + psAttributionResult.getLink());
                Timber.tag(TAG).i("Parameters: " + psAttributionResult.getParameters());
            }

            @Override
            public void onFailure(PSAttributionError psAttributionError) {
                // Attribution error
                Timber.tag(TAG).i("attribution onFailure");

                Timber.tag(TAG).i("KitID: " + psAttributionError.getKitID());
                Timber.tag(TAG).i("Error message: " + psAttributionError.getAttributionErrorMessage());

            }
        };

        PlayLinkSDK.DeviceAttributionInfoListener deviceAttributionInfo = new PlayLinkSDK.DeviceAttributionInfoListener() {

            @Override
            public boolean launchReceivedDeviceAttributionInfo(Map<String, Object> map) {
                Timber.tag(TAG).i("attribution launchReceivedDeviceAttributionInfo");
                // Each call replaces the previous attributions; when map is null, the string stays
                // null and only the duration is reported.
                resetAttributions();
                ArrayMap<String, String> deviceAttributionInfoEventParams = new ArrayMap<>();

                if (map != null) {
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        // A null value stays null, as addAttribution expects.
                        String value = Objects.toString(entry.getValue(), null);
                        Timber.tag(TAG).i("attribution Info [" + entry.getKey() + "=" + value + "]" );
                        addAttribution(entry.getKey(), value);
                        deviceAttributionInfoEventParams.put(entry.getKey(), value);
                    }

                    String tmpAttributions = null;
                    try {
                        // Serialises the original map rather than the string values, so nested
                        // values keep their JSON structure.
                        tmpAttributions = new Gson().toJson(map);
                    } catch (Exception ex) {
                        Timber.tag(TAG).e("attribution parse error: %s", ex);
                    }
                    // If serialisation fails, both the analytics parameter and the stored string
                    // become empty.
                    deviceAttributionInfoEventParams.put("sdkAttributions", tmpAttributions != null ? tmpAttributions : "");
                    setAttributionString(tmpAttributions != null ? tmpAttributions : "");
                }

                // Measured from the start of the activate call that built this listener.
                deviceAttributionInfoEventParams.put("duration", String.valueOf(SystemClock.elapsedRealtime()-startTime));
                Utils.reportAnalytics("playlink", "activation", "device_attribution", deviceAttributionInfoEventParams);

                return true;
            }
        };

        // All listeners capture startTime and context from this call, so each activation attempt
        // has its own set of listeners.
        PlayLinkSDK.activateWithOptionsAndStateListener(activationOptions, installationListener, activationStateListener, attributionListener, deeplinkResponseListener, deviceAttributionInfo);
    }
}
