/*
 * Sets up crash reporting, the PlayLink SDK and the storage type when the process starts, then
 * follows activities through lifecycle callbacks it registers on itself. When a
 * Scene53NativeActivity is created, it becomes the main activity and a new ANR watchdog starts. If
 * the watchdog reports a stall, its listener reads timing and frame data from native methods and
 * sends it, with the stall's stack trace, to Crashlytics. Resume and pause events flip a flag that
 * isInBG returns.
 */
package com.bridavo;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridavo.crashlytics.Crashlytics;
import com.bridavo.log.CrashlyticsTree;
import com.bridavo.playlink.PlayLinkNotifications;
import com.bridavo.playlink.PlayLinkSDKWrapper;
import com.bridavo.utils.ANRError;
import com.bridavo.utils.ANRWatchDog;
import com.bridavo.utils.FileUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import timber.log.Timber;

public class Scene53App extends Application implements Application.ActivityLifecycleCallbacks {
    // When true, Crashlytics collection is disabled instead of planting the Crashlytics log tree
    static final boolean CRASHLYTICS_DEBUG = false;

    /**
     * Set in onCreate, so get() returns null until the process has created the application.
     */
    private static Scene53App _instance = null;
    /**
     * Holds only Scene53NativeActivity instances and is cleared when that same activity is
     * destroyed.
     */
    private Activity mainActivity = null;
    private static final boolean STRICT_MODE = false;
    private static final boolean ENABLE_ANR_WATCHDOG = true;
    private ANRWatchDog mANRWatchDog = null;

    /**
     * Follows the last resume or pause of any activity, not only the main one.
     */
    private boolean m_isAppInBG = false;

    public static Scene53App get() {
        return _instance;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    /**
     * These are implemented in native code, so calling one before that code is loaded throws
     * UnsatisfiedLinkError. They are read only when an ANR is reported.
     */
    public static native double getCurrentFunctionTimeSpent();
    public static native double getLastLoopTimeSpent();
    public static native double getTimeSinceStart();
    public static native double getTimeSinceLastFrame();
    public static native String getFrameMetaData();
    public static native String getLastUserData();

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;

        // Registering here, before any activity exists, lets the callbacks below see the very
        // first activity.
        registerActivityLifecycleCallbacks(this);

        if (STRICT_MODE) {
            // strict mode checks
            android.os.StrictMode.ThreadPolicy.Builder threadDetecter = new android.os.StrictMode.ThreadPolicy.Builder()
                            .detectCustomSlowCalls()
                            .detectDiskWrites()
                            .detectNetwork()
                            .penaltyDeathOnNetwork()
                            .penaltyLog();
            // Builder methods that are missing on older API levels are called only behind these
            // version checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                threadDetecter.detectResourceMismatches();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    threadDetecter.detectUnbufferedIo();
                }
            }

            android.os.StrictMode.setThreadPolicy(threadDetecter.build());

            // Disk read is allowed in onCreate()
            android.os.StrictMode.allowThreadDiskReads();

            // Apply VM policy using VmPolicy.Builder
            android.os.StrictMode.VmPolicy.Builder vmDetecter =  new android.os.StrictMode.VmPolicy.Builder()
                            .detectActivityLeaks()
                            .detectFileUriExposure()
                            .detectLeakedClosableObjects()
                            .detectLeakedRegistrationObjects()
                            .detectLeakedSqlLiteObjects()
                            .penaltyLog()
                            .penaltyDeath();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vmDetecter.detectContentUriWithoutPermission();
                }
            }

            android.os.StrictMode.setVmPolicy(vmDetecter.build());
        }

        // Firebase is initialised before FirebaseCrashlytics.getInstance is called in the branch
        // below.
        FirebaseApp.initializeApp(this);
        if (CRASHLYTICS_DEBUG) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        } else {
            // Timber log calls made after this point also go to CrashlyticsTree.
            Timber.plant(new CrashlyticsTree());
        }

        PlayLinkSDKWrapper.activate(this);
        PlayLinkNotifications.init(this);

        FileUtils.oneTimeInitStorageType(this);
    }

    /**
     * Runs on each creation of a native activity, so a recreated activity gets a new watchdog with
     * a new listener.
     */
    private void StartANRWatchDog() {
        if (ENABLE_ANR_WATCHDOG) {
            // A recreated native activity replaces the watchdog; the old one stops.
            if (mANRWatchDog != null) {
                mANRWatchDog.interrupt();
            }
            mANRWatchDog = new ANRWatchDog();
            // The listener is attached before start so that the first report reaches it.
            mANRWatchDog.setReportMainThreadOnly()
                    .setANRListener(new ANRWatchDog.ANRListener() {
                        @Override
                        public void onAppNotResponding(ANRError error) {
                            // The ANR stack trace is written into a string so it can become the
                            // message of the exception logged below.
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            error.printStackTrace(pw);

                            double funcTimeSpent = getCurrentFunctionTimeSpent();
                            double loopTimeSpent = getLastLoopTimeSpent();
                            double timeSinceStart = getTimeSinceStart();
                            double timeSinceLastFrame = getTimeSinceLastFrame();
                            String frameMetaData = getFrameMetaData();
                            String lastUserData = getLastUserData();

                            Crashlytics.setCustomValue("TimeSinceStart", String.valueOf(timeSinceStart));
                            Crashlytics.setCustomValue("TimeSinceLastFrame", String.valueOf(timeSinceLastFrame));
                            Crashlytics.setCustomValue("LastLoopTimeSpent", String.valueOf(loopTimeSpent));
                            // This key is set only when the time is positive. For example, 0.0 or
                            // -1.0 leaves it unset for this report.
                            if (funcTimeSpent > 0) {
                                Crashlytics.setCustomValue("CurrentFunctionTimeSpent", String.valueOf(funcTimeSpent));
                            }
                            // String.valueOf turns a null native string into the text "null"
                            // instead of throwing.
                            Crashlytics.setCustomValue("FrameMetaData", String.valueOf(frameMetaData));
                            Crashlytics.setCustomValue("LastUserData", String.valueOf(lastUserData));

                            // A local exception class gives the logged ANR its own class name,
                            // apart from other RuntimeExceptions.
                            class ANRException extends RuntimeException {
                                public ANRException(String str) { super(str); }
                            }
                            Crashlytics.logException(new ANRException(sw.toString()));
                        }
                    })
                    .start();
        }
    }

    /**
     * Returns false before any native activity is created, after it is destroyed, and while it is
     * finishing.
     */
    public boolean isActive() {
        return (mainActivity != null && !mainActivity.isDestroyed() && !mainActivity.isFinishing());
    }

    // Methods of ActivityLifecycleCallbacks interface
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only the native activity counts as main; other activities leave mainActivity and the
        // watchdog as they are.
        if (activity instanceof Scene53NativeActivity) {
            mainActivity = activity;
            StartANRWatchDog();
        }

        // The flag makes this block run once per process, recording whichever activity is created
        // first, native or not.
        if (!firstActivityFlag) {
            firstActivityFlag = true;
            final String className = activity.getLocalClassName();
            Crashlytics.setCustomValue("firstActivity", className);
            Timber.i("firstActivity: %s", className);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // When moving between activities, the old one is paused before the new one is resumed, so
        // the flag ends up false.
        m_isAppInBG=false;  //means running
    }

    @Override
    public void onActivityPaused(Activity activity) {
        m_isAppInBG=true;   //means running in background
    }

    /**
     * Read and set only in onActivityCreated; stays false until the first activity is created.
     */
    private boolean firstActivityFlag = false;
    @Override
    public void onActivityStopped(Activity activity) {
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override
    public void onActivityDestroyed(Activity activity) {
        // drop the reference to the main activity once it is destroyed
        if (activity == mainActivity) {
            mainActivity = null;
        }
    }
    //check if app running in background or not
    public boolean isInBG() {
        // Returns false before any activity has been paused.
        return m_isAppInBG;
    }
}
