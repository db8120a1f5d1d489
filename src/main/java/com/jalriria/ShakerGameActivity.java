package com.jalriria;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.app.ActivityCompat;

import com.facebook.applinks.AppLinkData;
import com.getkeepsafe.relinker.ReLinker;
import com.google.androidgamesdk.GameActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalriria.chat.AgoraRTC;
import com.jalriria.crashlytics.Crashlytics;
import com.jalriria.friendsList.PubnubWrapper;
import com.jalriria.login.FacebookHelper;
import com.jalriria.login.FirebaseLoginHelper;
import com.jalriria.messaging.MessagingUtils;
import com.jalriria.net.NetworkMonitor;
import com.jalriria.net.NetworkStatus;
import com.jalriria.playlink.PlayLinkGooglePayments;
import com.jalriria.playlink.PlayLinkNotifications;
import com.jalriria.playlink.PlayLinkSDKWrapper;
import com.jalriria.purchase.PurchaseHelper;
import com.jalriria.rewardsStore.RewardsStoreSDKWrapper;
import com.jalriria.smartfox.SmartFoxImpl;
import com.jalriria.smartfox.SmartFoxService;
import com.jalriria.utils.HelpshiftWrapper;
import com.jalriria.utils.NotificationUtils;
import com.jalriria.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.fmod.FMOD;

import timber.log.Timber;

public class ShakerGameActivity extends GameActivity
{
	private static final String TAG = "SHAKER_ENGINE";

	/**
	 * Must match the case in onRequestPermissionsResult; the result for this code is forwarded to
	 * native code only when granted.
	 */
	private static final int POST_NOTIFICATION_PERMISSION_CODE = 23;

	public static boolean created = false;

	private FirebaseAnalytics mFirebaseAnalytics;

	//per app preferences
	private SharedPreferences m_prefs;
	//default preferences container
	private SharedPreferences m_prefsOld;
	private boolean stopped = false;

	private final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

	// Variables for Custom Tabs.
	private CustomTabsSession customTabsSession = null;
	private CustomTabsServiceConnection connection = null;

	/**
	 * Both fields are set together while a close check is pending and both are null otherwise;
	 * onNewIntent and the runnable itself reset them as a pair.
	 */
	private Handler closeCheckHandler = null;
	private Runnable closeCheckRunnable = null;

	/**
	 * Registered as a field initializer because result launchers must be registered before the
	 * activity is started. When the tab returns, a close check is scheduled rather than run at
	 * once; a URL intent arriving within 500 ms cancels it in onNewIntent, otherwise the tab is
	 * treated as closed by the user.
	 */
	private final ActivityResultLauncher<Intent> customTabLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		Timber.tag("Webview").i( "CustomTabs closed");
		// Set up a handler to check if the user manually closed the tab after a short delay.
		closeCheckRunnable = () -> {
			checkIfManualClose();
			closeCheckRunnable	= null;
			closeCheckHandler	= null;
		};
		closeCheckHandler = new Handler(Looper.getMainLooper());
		closeCheckHandler.postDelayed(closeCheckRunnable, 500);
	});

	/**
	 * Native code must be loaded before any native method of this class is called.
	 * NullPointerException and SecurityException are caught and logged here, but
	 * UnsatisfiedLinkError is an Error, not an Exception, so a failed required load escapes the
	 * class initializer.
	 */
	static
	{
		try {
			// The main library is required, so its failure is rethrown. The FMOD libraries are
			// optional and a missing one is only logged.
			loadLibrary("BigCasino", false);
			for (String fmodLib : com.jalriria.popslots.BuildConfig.FMOD_LIBS) {
				loadLibrary(fmodLib, true);
			}
		} catch (Exception e) {
			Timber.tag(TAG).e(e, "Critical error during static initialization.");
		}
	}

	// Optional libraries only log failures; required ones rethrow them.
	private static void loadLibrary(@Nullable String name, boolean optional) {
		if (name == null) {
			if (!optional) {
				throw new NullPointerException("No library name provided.");
			}
			Timber.tag(TAG).e("Attempting to load a null library name.");
			return;
		}

		try {
			ReLinker.force().loadLibrary(
					ShakerApplication.get(),
					name);
			Timber.tag(TAG).i("%s library loaded successfully.", name);
		} catch (Throwable e) {
			Timber.tag(TAG).w(e, "Failed to load library using ReLinker, attempting System.loadLibrary.");
			try {
				System.loadLibrary(name);
			} catch (UnsatisfiedLinkError | SecurityException ex) {
				Timber.tag(TAG).e(ex, "Failed to load library: %s.", name);

				if (!optional) {
					throw ex;
				}
			}
		}
	}

	/**
	 * Sets the static activity reference that copyToClipboard and other static callers depend on.
	 */
	public ShakerGameActivity()
	{
		Timber.v("Creating ShakerGameActivity");
		SmartFoxImpl.s_activity = this;
	}

	private void initFmodJavaComponent() {
		FMOD.init(this);
		Timber.d("FMOD java component initialized.");
	}

	private void closeFmodJavaComponent() {
		FMOD.close();
		Timber.d("FMOD java component closed.");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ShakerGameActivity.created = true;
		Timber.i("ShakerGameActivity onCreate!");

		// Set the Activity to keep the Screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Creating Android preferences.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From API N both files live in device-protected storage. "_preferences" is the legacy
			// file and "default_prefs" is the current one.
			m_prefsOld = ShakerGameActivity.this.createDeviceProtectedStorageContext().getSharedPreferences(getPackageName()+"_preferences", Context.MODE_PRIVATE);
			m_prefs = ShakerGameActivity.this.createDeviceProtectedStorageContext().getSharedPreferences("default_prefs", Context.MODE_PRIVATE);

		} else {
			m_prefsOld = getSharedPreferences(getPackageName()+"_preferences", Context.MODE_PRIVATE);
			m_prefs = getSharedPreferences("default_prefs", Context.MODE_PRIVATE);
		}

		// Initialize Firebase Analytics in general
		FirebaseAnalytics.getInstance(this);

		FacebookHelper.init(this);
		FirebaseLoginHelper.init(this);
		MessagingUtils.init(this);
		PurchaseHelper.init(this);
		PlayLinkSDKWrapper.setPayments(new PlayLinkGooglePayments());
		RewardsStoreSDKWrapper.init(this);

		Intent intent = getIntent();
		if(intent != null)
		{
			Timber.i("Intent action: %s", intent.getAction());
			Timber.d("Intent data: %s", intent.getDataString());
			Bundle extras = intent.getExtras();
			if(extras != null)
			{
				for(String key : extras.keySet()){
					Timber.d("Intent Extra: %s=%s", key, extras.get(key));
				}
			}
		}
		else
		{
			Timber.e("Failed to get intent");
		}

		// Immersive flags are cleared when the system bars appear, so they are reapplied on every
		// insets or visibility change.
		runWithFullScreen();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
			Objects.requireNonNull(getWindow().getInsetsController()).addOnControllableInsetsChangedListener(
					new WindowInsetsController.OnControllableInsetsChangedListener() {
						@Override
						public void onControllableInsetsChanged(@NonNull WindowInsetsController controller, int typeMask) {
							runWithFullScreen();
						}
					});
		}
		else{
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					runWithFullScreen();
				}
			});
		}

		PlayLinkSDKWrapper.onCreate(this);

		// PlayLink is notified on launch only when the intent carries an action.
		if(intent!=null && intent.getAction() != null)
		{
			PlayLinkNotifications.notificationReceived(intent);
		}

		HelpshiftWrapper.initializeSDK(this);
		IntentFilter filter = new IntentFilter(NotificationUtils.ACTION_NOTIFICATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 the receiver is registered as not exported, so only broadcasts from
			// inside the app reach it.
			this.registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else
		{
			// Before API 33 the app's own signature permission keeps other apps' broadcasts out.
			this.registerReceiver(notificationReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		Crashlytics.installCrashlyticsHandlers();
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning false lets the system handle volume keys instead of the game consuming them.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	/**
	 * onNewIntent is called when the app is already opened and comes back to the foreground by clicking
	 * a deep link/push notification
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later calls to getOpenUrl() and getIntent() see this deep
		// link rather than the launch intent.
		setIntent(intent);

		String openUrl = getOpenUrl(intent);
		Timber.i("onNewIntent: handling URL intent (new intent): %s", openUrl);

		if (!TextUtils.isEmpty(openUrl)) {
			// An open/close URL intent has arrived. We can cancel any pending close check.
			if (closeCheckRunnable != null && closeCheckHandler != null) {
				closeCheckHandler.removeCallbacks(closeCheckRunnable);
				closeCheckRunnable = null;
				closeCheckHandler = null;
			}
			Crashlytics.setCustomValue("openUrl", openUrl);
			handleOpenUrl(openUrl);
		}

		//check if it's playlink deep link and notify the playlink sdk
		String dataString = intent.getDataString();
		// Any data string containing "playlink" is forwarded, including ones already handled as
		// open URLs above.
		if (dataString != null && dataString.contains("playlink")) {
			PlayLinkNotifications.notificationReceived(intent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Timber.i("onRequestPermissionsResult " + (grantResults.length > 0 ? grantResults[0] : -1) + " " + requestCode);
		// Every permission request made by this activity needs a case here; any other request code
		// throws.
		switch (requestCode) {
			case POST_NOTIFICATION_PERMISSION_CODE:
				// Check if the request was granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Timber.i("Post notifications permission granted");
					onNotificationPermissionGranted();
				}
				break;
			// Agora's request code must not collide with POST_NOTIFICATION_PERMISSION_CODE.
			case AgoraRTC.PERMISSION_REQ_ID_RECORD_AUDIO:
				AgoraRTC.onRequestPermissionsResult(permissions, grantResults);
				break;
			default:
				throw new IllegalStateException("Invalid permission request code: " + requestCode);
		}
	}

	public int getRotation() {
		return getWindowManager().getDefaultDisplay().getRotation();
	}

	/**
	 * If the activity is stopped, the task whose base activity belongs to the hard-coded package
	 * is brought to the front first. The intent is then handled exactly like one delivered through
	 * onNewIntent.
	 */
	private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle notification intent here
			if(stopped){
				ActivityManager am = (ActivityManager) ShakerGameActivity.this.getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> runningTaskInfoList = am.getRunningTasks(Integer.MAX_VALUE);

				for (ActivityManager.RunningTaskInfo runningTask : runningTaskInfoList) {
					String packageName = runningTask.baseActivity.getPackageName();
					if (packageName.equals("com.jalriria.popslots")) {
						am.moveTaskToFront(runningTask.id, ActivityManager.MOVE_TASK_WITH_HOME);
						break;
					}
				}
			}
			onNewIntent(intent);
		}
	};

	private void runWithFullScreen() {
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
						View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Check if the user manually closed the tab.
	 */
	private void checkIfManualClose() {
		Timber.tag("Webview").i("User manually closed the tab");
		handleCloseUrl();
	}

	/**
	 * Returns the package of a CustomTabService if it exists. It will return
	 * null if there was no CustomTabService found.
	 */
	@SuppressLint("QueryPermissionsNeeded")
	private String getCustomTabsPackage() {
			// A null or empty package name both mean that no Custom Tabs provider was found.
			String customTabsPackage = CustomTabsClient.getPackageName(getApplicationContext(), Collections.emptyList());
			return (customTabsPackage == null || customTabsPackage.isEmpty()) ? null : customTabsPackage;

	}

	/**
	 * Binds to the service if available or opens the URL with any available browser
	 * app.
	 *
	 * @param url URL to open.
	 */
	private void bindCustomTabsService(final String url) {
		Timber.tag("Webview").i( "bindCustomTabsService");
		String packageName = getCustomTabsPackage();
				if (packageName != null) {
					// Reuses a live session when both objects exist; otherwise it binds and opens
					// the URL once the service connects. The URL is captured by that connection's
					// callback, and a binding still pending is dropped first, with its URL.
					if (connection!= null && customTabsSession != null) {
						openWithCustomTabs(url, packageName);
					} else {
						unbindCustomTabsService();
						Timber.tag("Webview").i("CustomTabsServiceConnection: %s", packageName);
						connection = new CustomTabsServiceConnection() {
							@Override
							public void onCustomTabsServiceConnected(@NonNull ComponentName name,
																	 @NonNull CustomTabsClient client) {
								// Warms up the browser before the session is created.
								client.warmup(0L);
								customTabsSession = client.newSession(new CustomTabsCallback() {
									@Override
									public void onNavigationEvent(int navigationEvent, @Nullable Bundle extras) {
									}
								});
								openWithCustomTabs(url, packageName);
							}

							@Override
							public void onServiceDisconnected(ComponentName name) {
								// Clearing both fields makes the next launch bind again instead of
								// using a dead session.
								customTabsSession = null;
								connection = null;
							}
						};
						CustomTabsClient.bindCustomTabsService(this, packageName, connection);
					}
				} else {
					Timber.tag("Webview").i( "No CustomTabsService -> openWithFallback");
					openWithFallback(url);
				}
	}

	/**
	 * Unbinds the Activity from the Custom Tabs Service if it is bound
	 * and resets the connection objects to null.
	 */
	private void unbindCustomTabsService() {
		if (connection != null) {
			Timber.tag("Webview").i( "unbindCustomTabsService.");
			unbindService(connection);
			customTabsSession = null;
			connection = null;
		}
	}

	public void launchURLinWebBrowser(String url) {
		Timber.tag("Webview").i( "launchURLinWebBrowser");
		// Callers may be on any thread; binding and launching run on the UI thread.
		runOnUiThread(
				() -> bindCustomTabsService(url));
	}

	public void closeWebBrowser()
	{
		Timber.tag("Webview").i( "closeWebBrowser");
		unbindCustomTabsService();
	}


	/**
	 * Opens the URL on a Custom Tab of the given browser package, using the
	 * current Custom Tabs session.
	 *
	 * @param url     URL to be opened.
	 */
	private void openWithCustomTabs(final String url, final String packageName) {
		Timber.tag("Webview").i("openWithCustomTabs: [%s]", packageName);
		// Builds Custom Tabs Intent.
		CustomTabsIntent.Builder customTabsIntentBuilder = new CustomTabsIntent.Builder(customTabsSession);
		customTabsIntentBuilder.setShowTitle(true);
		CustomTabsIntent customTabsIntent = customTabsIntentBuilder.build();
		// Pins the intent to the provider the session was created with.
		customTabsIntent.intent.setPackage(packageName);
		customTabsIntent.intent.setData(Uri.parse(url));
		// Opens the URL inside a Custom Tab.
		customTabLauncher.launch(customTabsIntent.intent);
	}

	/**
	 * Fallback in the case that no Custom Tabs Provider is found (user has no
	 * browser installed or their default browser is not yet supporting Custom
	 * Tabs).
	 *
	 * @param url URL to be opened.
	 */
	private void openWithFallback(final String url) {
		Timber.tag("Webview").i("openWithFallback");
			Utils.openUrl(this, url);
	}

	@Override
	protected void onUserLeaveHint() {
		// From API 34 the foreground service keeps the SmartFox connection alive while the app is
		// backgrounded. onResume stops it again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			if (SmartFoxImpl.getInstance().isConnected()) {
				SmartFoxService.start(this);
			}
		}
		super.onUserLeaveHint();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			SmartFoxService.stop(this);
		}

		runWithFullScreen();

		PubnubWrapper.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		NetworkMonitor.onNetworkChanged(this);
		// The notification receiver reads this flag to decide whether the task must be brought to
		// the front.
		stopped = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		stopped = true;
	}

	@Override
	public void finish()
	{
		// System.exit ends the whole process, so anything meant to run on finish has to come
		// before this call.
		super.finish();
		quitApp();
	}


	void quitApp()
	{
		Timber.v("ShakerGameActivity quitApp");
		System.exit(0);
	}

	@Override
	protected void onDestroy()
	{

		// Listeners and services are released before super.onDestroy and the process exit in
		// quitApp.
		PurchaseHelper.destroy();
		PlayLinkSDKWrapper.onDestroy();
		unregisterReceiver(notificationReceiver);
		SmartFoxService.stop(this);

		// Unbind from Custom Tabs service
		unbindCustomTabsService();


		super.onDestroy();
		quitApp();
	}

	/**
	 * Returns the URL the activity was opened with, taken from the intent data or the
	 * "OPEN_URL" extra, falling back to Facebook app link data.
	 *
	 * @return the open URL, or an empty string when no deep link is present.
	 */
	public String getOpenUrl()
	{
		// Returns an empty string, never null, when no deep link is present. The Facebook fallback
		// reads the current intent only.
		String openUrl = getOpenUrl(getIntent());

		//we fall back to facebook deep link to handle old fb push notifications as well
		if (TextUtils.isEmpty(openUrl)) {
			AppLinkData applinkData = AppLinkData.createFromAlApplinkData(getIntent());
			Uri targetUrl = ((applinkData != null) ? applinkData.getTargetUri() : null);
			if (targetUrl != null) {
				openUrl = targetUrl.toString();
			}
		}

		Timber.i("handling URL intent : %s", openUrl);
		Crashlytics.setCustomValue("openUrl", openUrl);
		return openUrl;
	}

	/**
	 * Intent data takes precedence over the "OPEN_URL" extra. The intent must be non-null.
	 */
	public String getOpenUrl(Intent intent) {
		Uri data = intent.getData();
		if (data != null) {
			Timber.d("Got openUrl from Intent data %s", data);
			return data.toString();
		} else {
			String url = intent.getStringExtra("OPEN_URL");
			if (url != null) {
				Timber.d("Got openUrl from Intent extra %s", url);
				return url;
			} else {
				Timber.d("Got openUrl NULL");
				return "";
			}
		}
	}

	public static native void handleOpenUrl(String url);

	public static native void handleCloseUrl();


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Timber.d("onActivityResult: %d / %d / %s", requestCode, resultCode, data);

		FacebookHelper.onActivityResult(requestCode, resultCode, data);

		PlayLinkSDKWrapper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the current file is checked. A key present only in the legacy file is overwritten in
	 * both files.
	 */
	public void setBoolPrefDefault(String preference_key, final boolean value)
	{
		//only set default pref if it wasn't set already
		if(m_prefs.contains(preference_key))
		{

			return;
		}
		setBoolPref(preference_key, value);
	}

	public void setBoolPref(String preference_key, final boolean value)
	{
		// Writes go to both files so the legacy file stays in step. Reads prefer the current file
		// and fall back to the legacy one.
		m_prefs.edit().putBoolean(preference_key, value).apply();
		//default files (for backwards compatability), remove later
		m_prefsOld.edit().putBoolean(preference_key, value).apply();
	}

	/**
	 * A key in the current file wins even if the legacy file holds a different value.
	 */
	public boolean getBoolPref(String preference_key, final boolean value)
	{
		//default files (for backwards compatability), remove later
		if (m_prefs.contains(preference_key)) {
			return m_prefs.getBoolean(preference_key, value);
		}
		return m_prefsOld.getBoolean(preference_key, value);
	}

	public void setBoolPref(String container, String preference_key, final boolean value)
	{
		// Uses regular app storage, not device-protected storage, and is not mirrored. For
		// example, container "audio" reads and writes "audio_preferences".
		getSharedPreferences(container+"_preferences", Context.MODE_PRIVATE).edit().putBoolean(preference_key, value).apply();
	}

	public boolean getBoolPref(String container, String preference_key, final boolean value)
	{
        return getSharedPreferences(container + "_preferences", Context.MODE_PRIVATE).getBoolean(preference_key, value);
	}

	public boolean containsKeyPref(String preference_key)
	{
		return m_prefs.contains(preference_key) || m_prefsOld.contains(preference_key);
	}

	public void removePref(String preference_key)
	{
		m_prefs.edit().remove(preference_key).apply();
		//default files (for backwards compatability), remove later
		m_prefsOld.edit().remove(preference_key).apply();
	}

	public void setStringPref(String preference_key, final String value)
	{
		m_prefs.edit().putString(preference_key, value).apply();
		//default files (for backwards compatability), remove later
		m_prefsOld.edit().putString(preference_key, value).apply();
	}

	public String getStringPref(String preference_key)
	{
		//default files (for backwards compatability), remove later
		if (m_prefs.contains(preference_key)) {
			// Returns null when the key is in neither file.
			return m_prefs.getString(preference_key, null);
		}
		return m_prefsOld.getString(preference_key, null);
	}
	public void setLongPref(String preference_key, final long value)
	{
		m_prefs.edit().putLong(preference_key, value).apply();
		//default files (for backwards compatability), remove later
		m_prefsOld.edit().putLong(preference_key, value).apply();
	}
	public long getLongPref(String preference_key)
	{
		//default files (for backwards compatability), remove later
		if (m_prefs.contains(preference_key)) {
			// 0 is returned both for a missing key and a stored 0; use containsKeyPref to tell
			// them apart.
			return m_prefs.getLong(preference_key,0);
		}
		return m_prefsOld.getLong(preference_key,0);
	}

	public void setIntPref(String preference_key, final int value)
	{
		m_prefs.edit().putInt(preference_key, value).apply();
		//default files (for backwards compatability), remove later
		m_prefsOld.edit().putInt(preference_key, value).apply();
	}
	public int getIntPref(String preference_key)
	{
		//default files (for backwards compatability), remove later
		if (m_prefs.contains(preference_key)) {
			// Same default rule as getLongPref: 0 means missing or stored 0.
			return m_prefs.getInt(preference_key,0);
		}
		return m_prefsOld.getInt(preference_key,0);
	}

	/**
	 * Clears both files, so legacy values cannot reappear through the read fallback.
	 */
	public void resetPrefs()
	{
		m_prefs.edit().clear().apply();
		//default files (for backwards compatability), remove later
		m_prefsOld.edit().clear().apply();
	}

	//memory
	public long getTotalMemory() {
		// The shared MemoryInfo instance is refilled on every call, so concurrent callers
		// overwrite each other's buffer.
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.totalMem;
	}

	public long getFreeMemory() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}

	public long getUsedMemory() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.totalMem - memoryInfo.availMem;
	}


	/**
	 * The meta-data entry holds a string resource id. An id of 0 or a missing key yields an empty
	 * string.
	 */
	public String getMetaDataString(String key)
	{
		String value = "";
		try {
			ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;

			int resId = aBundle.getInt(key);
			if(resId > 0) value = getResources().getString(resId);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Timber.e(e, "Unable to load metadata");
		}
		return value;
	}

	/**
	 * Native code receives the enum ordinal, so reordering NetworkStatus changes the values it
	 * sees. Any connected non-Wi-Fi network counts as WWAN.
	 */
	public static int getNetworkReachabilityStatus() {
		ConnectivityManager cm =
				(ConnectivityManager) ShakerApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				return NetworkStatus.ReachableViaWiFi.ordinal();
			} else {
				return NetworkStatus.ReachableViaWWAN.ordinal();
			}
		} else {
			return NetworkStatus.NotReachable.ordinal();
		}
	}

	/**
	 * True as soon as any network reports CONNECTED, whether or not it is the active network.
	 */
	public static boolean isConnectedToTheInternet() {
		ConnectivityManager cm =
				(ConnectivityManager) ShakerApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
		if (allNetworkInfo != null) {
			for (NetworkInfo networkInfo : allNetworkInfo) {
				if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
					return true;
			}
		}
		return false;
	}

	public static native void setIsNetworkEnabledOnPause(boolean isNetworkEnabledOnPause);

	/**
	 * Opens the device settings for the application's notification configuration.
	 *
	 * <p>The {@code Intent} used depends on the Android version:</p>
	 * <ul>
	 *     <li>For devices running Android 8.0 (API level 26) or higher, the {@code Intent} uses
	 *     {@link android.provider.Settings#ACTION_APP_NOTIFICATION_SETTINGS} and includes the app's package name
	 *     through {@link android.provider.Settings#EXTRA_APP_PACKAGE}.</li>
	 *     <li>For devices running versions below Android 8.0, the {@code Intent} passes the package name
	 *     and uid through the "app_package" and "app_uid" extras.</li>
	 * </ul>
	 */
	private void openAppNotificationSettings() {
		Intent intent = new Intent();
		// Before API 26 the settings screen reads the package and uid from plain string extras.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, this.getPackageName());
		} else {
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("app_package", this.getPackageName());
			intent.putExtra("app_uid", this.getApplicationInfo().uid);
		}
		startActivity(intent);
	}


	// This is a function which is available from the C++ code
	@SuppressWarnings("unused")
	private void requestPostNotificationPermission() {
		// Check if the Android version is Tiramisu or above, as this permission is relevant only from this version onwards
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Check if notifications permission is already granted
			if (!NotificationUtils.areNotificationPermissionsGranted(this)) {
				// The answer arrives in onRequestPermissionsResult under
				// POST_NOTIFICATION_PERMISSION_CODE.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATION_PERMISSION_CODE);
			}
		}
	}

	public static void copyToClipboard(String copyStr)
	{
		// Works only after an activity has been constructed. The copy runs on the UI thread, and
		// failures there are logged, not thrown.
		if(SmartFoxImpl.s_activity != null)
		{
			SmartFoxImpl.s_activity.runOnUiThread(() -> {
				try {
					ClipboardManager clipboard = (ClipboardManager)SmartFoxImpl.s_activity.getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard != null) {
						ClipData clip = ClipData.newPlainText("Copied Text", copyStr);
						clipboard.setPrimaryClip(clip);
						Timber.tag(TAG).i("String copied to clipboard successfully.");
					}
				} catch (Exception e) {
					Timber.tag(TAG).e(e, "Failed to copy string to clipboard.");
				}
			});
		}
		else
		{
			Timber.tag(TAG).e("Cannot copy to clipboard: SmartFoxImpl.s_activity is null.");
		}
	}

	/**
	 * Called only after the notification permission is granted; a denial is not reported.
	 */
	private native void onNotificationPermissionGranted();

}
