/*
 * Keeps one process-wide PlayLink SDK session in static fields: it activates the SDK, forwards
 * activity lifecycle events and activity results to it, and exposes the ad, payment and coupon
 * helpers. Activation starts from onCreate or reActivateAndLogin through reActivate, which begins
 * a new attempt only when none is running and none has succeeded. activate builds the options and
 * listeners; its success callback sets mIsActivated, creates mAdMon and announces readiness.
 * Lifecycle forwarding and the retry path are posted to the main looper, so those SDK calls run on
 * the main thread.
 */
package com.bridavo.playlink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jalriria.playlinksdk.PlayLinkSDK;
import com.jalriria.playlinksdk.configuration.PSActivationOptions;
import com.jalriria.playlinksdk.enums.PSAutoLoginOptions;
import com.jalriria.playlinksdk.enums.PSEnvironment;
import com.jalriria.playlinksdk.enums.PSLogLevel;
import com.jalriria.playlinksdk.enums.PSOperatingSystem;
import com.jalriria.playlinksdk.errors.PSAuthenticationError;
import com.bridavo.AppResource;
import com.bridavo.Scene53App;
import com.bridavo.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class PlayLinkSDKWrapper {
	private static String TAG = "PlayLink";
	/**
	 * Extra attempts allowed after a failed activation. At 0 the first failure ends the flow; a
	 * value of 2 would give up to three attempts, spaced DELAY_BETWEEN_ACTIVATION_RETRY_SEC apart.
	 */
	private static final int NUM_OF_ACTIVATION_RETRIES = 0;
	/**
	 * Seconds; multiplied by 1000 where the retry Timer is scheduled, so 3 becomes a 3000 ms
	 * delay.
	 */
	private static final int DELAY_BETWEEN_ACTIVATION_RETRY_SEC = 3;

	private static PlayLinkSDKAnalyticsReporter mAnalyticsReporter = new PlayLinkSDKAnalyticsReporter();

    // PlayLink components
	private static PlayLinkAdMon mAdMon = null;
	/**
	 * Supplied from outside through setPayments; until then onActivityResult drops results.
	 */
	private static PlayLinkPayments mPayments = null;
	private static PlayLinkCoupon mCoupon = new PlayLinkCoupon();

	// Activation flow related state
	private static boolean mIsLaunchedViaDeferredDeeplink = false;

	// Internal state
	private static boolean mIsGameRunning = false;
	/**
	 * Set only by the activation success callback and never cleared here, so after one success
	 * every later reActivate call returns at once.
	 */
	private static boolean mIsActivated = false;
	/**
	 * True from the start of activate until success or final failure, including the wait between
	 * retries, so reActivate cannot start an overlapping flow.
	 */
	private static boolean mIsActivationRunning = false;
	/**
	 * Count of failed attempts already retried in the current flow; reset to 0 on success, on
	 * giving up, and by reActivate.
	 */
	private static int mActivationRetryCounter = 0;

	public static PlayLinkAdMon getAdMon() { return mAdMon; }

	public static PlayLinkCoupon getCoupon() {return mCoupon;}

	public static PlayLinkPayments getPayments() { return mPayments; }

	public static void setPayments(PlayLinkPayments payments) {
		mPayments = payments;
	}

	public static void onGameReady() {
		mAnalyticsReporter.onGameReady();
	}

	/**
	 * Marks the game as running before activation so the activation event records it; activation
	 * uses the application context from Scene53App.
	 */
	public static void onCreate(Activity activity) {
		mIsGameRunning = true;

		reActivate(Scene53App.get());
	}

	public static void onDestroy() {
		mIsGameRunning = false;
		mAnalyticsReporter.onGameNotReady();
	}

	public static void onResume(Activity activity) {
		// Posting to the main looper makes the SDK calls run on the main thread after the current
		// message, whichever thread called onResume.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				PlayLinkSDK.postLifeCycleOnResumeEvent();
				PlayLinkSDK.lifecycleMonitor().onResume(activity);
			}
		});
	}

	public static void onPause(Activity activity) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				PlayLinkSDK.postLifeCycleOnPauseEvent();
				PlayLinkSDK.lifecycleMonitor().onPause(activity);
			}
		});
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPayments != null) {
			mPayments.onActivityResult(requestCode, resultCode, data);
		}
	}

	/*
	 * Returns the value of 'mIsLaunchedViaDeferredDeeplink' member.
	 * 'true' - a deferred deep link with a URL has been received during activation.
	 * 'false' - no such deferred deep link was received
	 */
	public static boolean isLaunchedViaDeferredDeeplink() { return mIsLaunchedViaDeferredDeeplink; }
	public static boolean isActivationRunning() { return mIsActivationRunning; }

    /**
     * Both steps run on the main thread in this order; reActivate does nothing when activation
     * already succeeded or is in progress, and login is issued either way.
     */
    public static void reActivateAndLogin(final HashMap<String, String> data) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				reActivate(Scene53App.get());
				PlayLinkUser.login(data);
			}
		});
	}

	public static void reActivate(Context context) {
		// exit from method in case of activation has already done or ongoing
		if (mIsActivated) {
			return;
		}
		if (mIsActivationRunning) {
			return;
		}

		// restore activation retry counter defaults
		mActivationRetryCounter = 0;

		activate(context);
	}


	/**
	 * Unlike reActivate it checks no state, which lets the retry path call it without resetting
	 * the counter; it raises mIsActivationRunning first so reActivate backs off meanwhile.
	 */
	public static void activate(Context context) {
		mIsActivationRunning = true;

		PSActivationOptions activationOptions;
		// Amazon builds use the Amazon key and secret with FireOS; every other build uses the
		// Google key and secret with Android.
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

		PlayLinkSDK.ActivationStateListener activationStateListener = new PlayLinkSDK.ActivationStateListener() {
			@Override
			public void onSuccess() {
				Timber.tag(TAG).i("PlayLink activation success");

				PlayLinkSDKActivationEvent activationEvent = new PlayLinkSDKActivationEvent(mIsGameRunning,
						mActivationRetryCounter,
						null);

				// report to analytics
				mAnalyticsReporter.reportActivationEvent(activationEvent);

				mIsActivated = true;
				mIsActivationRunning = false;
				mActivationRetryCounter = 0;

				// AdMon exists only after this point, so getAdMon returns null before activation
				// succeeds.
				mAdMon = new PlayLinkAdMon();

				PlayLinkNotifications.notifySdkReady();
			}

			@Override
			public void onFailure(final PSAuthenticationError psAuthenticationError) {
				// Decided before incrementing: with counter 0 and NUM_OF_ACTIVATION_RETRIES 0,
				// reconnect is false, the log shows attempt 1, and the error is marked final.
				boolean reconnect = (mActivationRetryCounter < NUM_OF_ACTIVATION_RETRIES);
				final int currentRetry = mActivationRetryCounter + 1;
				PlayLinkSDKActivationError activationError = new PlayLinkSDKActivationError(psAuthenticationError, !reconnect);

				PlayLinkSDKActivationEvent activationEvent = new PlayLinkSDKActivationEvent(mIsGameRunning,
						mActivationRetryCounter,
						activationError);
				mAnalyticsReporter.reportActivationEvent(activationEvent);

				Timber.tag(TAG).i("PlayLink activation failed: failed attempts counter = " + currentRetry +
						" error message = " + psAuthenticationError.getLocalizedMessage());

				if (reconnect) {
					++mActivationRetryCounter;
					// The Timer fires on its own thread, so the retry is posted back to the main
					// looper; mIsActivationRunning stays true during the wait.
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							Timber.tag(TAG).i("Playlink onFailure activation. reconnecting: currentRetry = " +
									mActivationRetryCounter);

							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Calls activate, not reActivate, so the incremented retry
									// counter is kept and the running flag does not block this
									// retry.
									activate(context);
								}
							});
						}
					}, DELAY_BETWEEN_ACTIVATION_RETRY_SEC * 1000);
				} else {
					// Final failure: clearing the running flag lets a later reActivate start a
					// fresh flow with the counter at 0.
					mIsActivationRunning = false;
					mActivationRetryCounter = 0;
				}
			}
		};

		// Launch PlayLink for the first time on the device by passing activation options
		PlayLinkSDK.activateWithOptionsAndStateListener(activationOptions,
				new PlayLinkSDK.InstallationListener() {
					@Override
					public Date newInstallDate() {
						// Every activation reports the current time as the install date and claims
						// a new install.
						return new Date();
					}

					@Override
					public boolean isNewInstall() {
						return true;
					}
				},
				activationStateListener,
				null,
				// deferred deep-link callback
				new PlayLinkSDK.DeeplinkResponseListener() {
					@Override
					public boolean launchReceivedDeeplink(HashMap<String, String> deeplinkParams) {
						Timber.tag(TAG).d("launchReceivedDeeplink");
						for (Map.Entry<String, String> entry : deeplinkParams.entrySet()) {
							Timber.tag(TAG).d("launchReceivedDeeplink Key: " + entry.getKey());
							Timber.tag(TAG).d("launchReceivedDeeplink Value: " + entry.getValue());
						}

						// Only a URL entry flags a deferred deep-link launch; the listener returns
						// true whether or not that key is present.
						String deeplink = deeplinkParams.get("URL");
						if (deeplink != null) {
							Timber.tag(TAG).i("launchReceivedDeeplink deeplink = " + deeplink);
							mIsLaunchedViaDeferredDeeplink = true;
						}
						return true;
					}
				});
	}
}
