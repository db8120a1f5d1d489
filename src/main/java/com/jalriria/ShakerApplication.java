/*
 * Sets up the process when it starts: it publishes itself as a static singleton, initialises
 * Firebase and logging, activates PlayLink SDK and notification helpers, and initialises file
 * storage. Because it registers itself for activity lifecycle callbacks, it tracks the game
 * activity as the main activity, records the first activity created and keeps a background flag.
 * Each time a game activity is created, an ANR watchdog is started or replaced. When the main
 * thread stalls, the watchdog reads timing data from the native methods at the end and sends it to
 * Crashlytics with the stall stack trace.
 */
package com.jalriria;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalriria.crashlytics.Crashlytics;
import com.jalriria.log.CrashlyticsTree;
import com.jalriria.playlink.PlayLinkNotifications;
import com.jalriria.playlink.PlayLinkSDKWrapper;
import com.jalriria.utils.ANRWatchDog;
import com.jalriria.utils.FileUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import timber.log.Timber;

public class ShakerApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Remains null until onCreate runs, so get() returns null for any caller that runs earlier.
     */
    private static ShakerApplication _instance = null;
    public static ShakerApplication get() {
        return _instance;
    }

    private Activity mainActivity = null;
    public Activity getMainActivity()
    {
        return this.mainActivity;
    }

    /**
     * When true, Crashlytics collection is turned off and no Timber tree is planted.
     */
    static final boolean CRASHLYTICS_DEBUG = false;
    private static final boolean STRICT_MODE = false;
    private final static boolean ENABLE_ANR_WATCHDOG = true;

    private ANRWatchDog mANRWatchDog = null;
    private boolean m_isAppInBG = false;


    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so anything called later in this method can already reach the instance through
        // get().
        _instance = this;

        // The policies below install only when STRICT_MODE is true; the thread policy logs slow
        // calls, disk writes and network use, and network use on the main thread also kills the
        // app.
        if (STRICT_MODE) {
            StrictMode.ThreadPolicy.Builder threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder()
                    .detectCustomSlowCalls()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyDeathOnNetwork()
                    .penaltyLog();

            threadPolicyBuilder.detectResourceMismatches();

            // Android Studio suggests to call detectUnbufferedIo first from API 26 so Java doesn't find this method
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                threadPolicyBuilder.detectUnbufferedIo();
            }

            StrictMode.setThreadPolicy(threadPolicyBuilder.build());

            // Loosens the thread policy just installed so disk reads on this thread are allowed.
            StrictMode.allowThreadDiskReads();

                // The VM policy both logs and kills the process on leaked activities, closables,
                // registrations or SQLite objects.
                StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder()
                        .detectActivityLeaks()
                        .detectFileUriExposure()
                        .detectLeakedClosableObjects()
                        .detectLeakedRegistrationObjects()
                        .detectLeakedSqlLiteObjects()
                        .penaltyLog()
                        .penaltyDeath();

                // Android Studio suggests to call detectContentUriWithoutPermission first from API 26 so Java doesn't find this method
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    vmPolicyBuilder.detectContentUriWithoutPermission();
                }

                StrictMode.setVmPolicy(vmPolicyBuilder.build());
        }

        // Registered before any activity is created, so the first activity and the game activity
        // are both seen by the callbacks below.
        registerActivityLifecycleCallbacks(this);

        // Firebase has to be initialised before the Crashlytics calls below and the
        // Crashlytics-backed tree can report.
        FirebaseApp.initializeApp(this);
        if (CRASHLYTICS_DEBUG)
        {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        }
        else
        {
            Timber.plant(new CrashlyticsTree());
        }

        PlayLinkSDKWrapper.activate(this);
        PlayLinkNotifications.init(this);

        FileUtils.oneTimeInitStorageType(this);

        // Pre-initialize WebView on Samsung devices running API 36 or newer
        if (Build.VERSION.SDK_INT >= 36 // Build.VERSION_CODES.BAKLAVA, newer than the SDK this build compiles against
                && "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            // Any failure is logged and swallowed so that app startup continues without the
            // warmed-up WebView.
            try {
                WebView webView = new WebView(this);
                webView.destroy();
            } catch (Throwable e) {
                Timber.e(e, "Failed to pre-initialize WebView");
            }
        }
    }

    private void StartANRWatchDog()
    {
        // Each call interrupts the previous watchdog before creating a new one, so only one stays
        // active for the current game activity.
        if (ENABLE_ANR_WATCHDOG)
        {
            // A recreated game activity replaces the watchdog; the old one stops.
            if (mANRWatchDog != null)
                mANRWatchDog.interrupt();
            mANRWatchDog = new ANRWatchDog();

            mANRWatchDog
                    .setReportMainThreadOnly()
                    .setANRListener(error -> {
                        // The stall's stack trace is turned into text here and becomes the message
                        // of the exception logged below.
                        StringWriter errors = new StringWriter();
                        error.printStackTrace(new PrintWriter(errors));
                        double currentFunctionTimeSpent = ShakerApplication.getCurrentFunctionTimeSpent();
                        double lastLoopTimeSpent = ShakerApplication.getLastLoopTimeSpent();
                        double timeSinceStart = ShakerApplication.getTimeSinceStart();
                        double timeSinceLastFrame = ShakerApplication.getTimeSinceLastFrame();
                        String frameMetaData = ShakerApplication.getFrameMetaData();
                        String lastUserData = ShakerApplication.getLastUserData();

                        Crashlytics.setCustomValue("TimeSinceStart", String.valueOf(timeSinceStart));
                        Crashlytics.setCustomValue("TimeSinceLastFrame", String.valueOf(timeSinceLastFrame));
                        Crashlytics.setCustomValue("LastLoopTimeSpent", String.valueOf(lastLoopTimeSpent));
                        // The current-function time is sent only when it is positive; zero or
                        // negative values leave any earlier key unchanged.
                        if (currentFunctionTimeSpent > 0)
                            Crashlytics.setCustomValue("CurrentFunctionTimeSpent", String.valueOf(currentFunctionTimeSpent));
                        Crashlytics.setCustomValue("FrameMetaData", String.valueOf(frameMetaData));
                        Crashlytics.setCustomValue("LastUserData", String.valueOf(lastUserData));

                        // The local exception class gives reported stalls their own type name, so
                        // they group apart from other logged exceptions.
                        class ANRException extends RuntimeException{
                            public ANRException(String detailMessage) {
                                super(detailMessage);
                            }
                        }

                        Crashlytics.logException(new ANRException(errors.toString()));
                    })
                    .start();
        }
    }

    public boolean isActive()
    {
        // True only while a game activity is held and it is neither finishing nor destroyed.
        return this.mainActivity!=null && !this.mainActivity.isDestroyed() && !this.mainActivity.isFinishing();
    }

    /**
     * Makes sure only the first activity created after startup is recorded; later ones skip the
     * block.
     */
    private boolean firstActivityFlag = false;
    @Override public void onActivityCreated(Activity activity, Bundle bundle) {
        if (activity instanceof ShakerGameActivity)
        {
            this.mainActivity = activity;
            StartANRWatchDog();
        }

        if (!firstActivityFlag) {
            firstActivityFlag = true;
            String firstActivityClassName = activity.getLocalClassName();
            Crashlytics.setCustomValue("firstActivity", firstActivityClassName);
            Timber.i("firstActivity: %s", firstActivityClassName);
        }
    }

    @Override public void onActivityDestroyed(Activity activity) {
        // Compares by identity, so destroying an older game activity does not clear a newer one
        // that has already replaced it.
        if (activity == this.mainActivity)
        {
            this.mainActivity = null;
        }
    }
    @Override public void onActivityPaused(Activity activity)
    {
        // Any activity pausing sets the flag, so it is briefly true while one activity hands over
        // to another, until the next one resumes.
        m_isAppInBG = true;
    }

    @Override public void onActivityResumed(Activity activity) {
        m_isAppInBG = false;
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity){}

    public boolean isInBG()
    {
        return m_isAppInBG;
    }

    /**
     * These are declared native, so a native library defining them has to be loaded before the
     * watchdog listener calls them; otherwise the call throws an UnsatisfiedLinkError.
     */
    static public native String getFrameMetaData();
    static public native double getLastLoopTimeSpent();
    static public native double getCurrentFunctionTimeSpent();
    static public native double getTimeSinceStart();
    static public native double getTimeSinceLastFrame();
    static public native String getLastUserData();
}
