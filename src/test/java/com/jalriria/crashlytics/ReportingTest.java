/*
 * Checks the reporting paths into Firebase Crashlytics and Analytics, read back through getters
 * such as getLogs, getRecordedExceptions, getCustomKeys and getEvents. The paths are Timber
 * logging through the tree ShakerApplication plants, the Crashlytics wrapper's setters and
 * native-exception builder, an ANR watchdog that fires while the main looper is held, and
 * Utils.reportAnalytics. The Crashlytics and Analytics instances are shared across tests, so
 * assertions check the newest entries instead of totals.
 */
package com.jalriria.crashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import androidx.collection.ArrayMap;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalriria.ShakerApplication;
import com.jalriria.ShakerGameActivity;
import com.jalriria.utils.Utils;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import timber.log.Timber;

/** Crash reports and analytics events, as the app and the engine send them. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    /**
     * Newest recorded exception; throws IndexOutOfBoundsException when nothing was recorded.
     */
    private static Throwable last(List<Throwable> recorded) {
        return recorded.get(recorded.size() - 1);
    }

    @Test
    public void logsAndExceptionsReachCrashlytics() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // ShakerApplication planted the Crashlytics tree: INFO and above go to the Crashlytics log
        Timber.d("debug line");
        Timber.i("info line");
        assertTrue(crashlytics.getLogs().contains("info line"));
        // DEBUG is below INFO, so that line never reaches the Crashlytics log.
        assertFalse(crashlytics.getLogs().contains("debug line"));

        IllegalStateException failure = new IllegalStateException("bad state");
        Timber.tag("Shop").e(failure, "purchase failed");
        // An error logged with a throwable records that same object, and its priority, tag and
        // message go into custom keys.
        assertSame(failure, last(crashlytics.getRecordedExceptions()));
        Map<String, Object> keys = crashlytics.getCustomKeys();
        assertEquals(Log.ERROR, keys.get("priority"));
        assertEquals("Shop", keys.get("tag"));
        // Only the start is checked, because the stored message may carry more text after the
        // given one.
        assertTrue(((String) keys.get("message")).startsWith("purchase failed"));

        Crashlytics.setUserId("user-7");
        Crashlytics.setCustomValue("level", "12");
        assertEquals("user-7", crashlytics.getUserId());
        assertEquals("12", crashlytics.getCustomKeys().get("level"));

        // Arguments are the signal name, the backtrace text, then the function, file and line used
        // for the top frame.
        Crashlytics.logNativeException("SIGSEGV", "frame0\nframe1", "spin", "Slot.cpp", 42);
        Throwable nativeException = last(crashlytics.getRecordedExceptions());
        assertEquals("SIGSEGV", nativeException.getMessage());
        assertEquals("NativeException::SIGSEGV\n\tBacktrace::frame0\nframe1", nativeException.toString());
        StackTraceElement[] stack = nativeException.getStackTrace();
        // The top frame is built from the function, file and line, with an empty class name; the
        // backtrace's lines follow as later frames, which puts frame1 at index 2.
        assertEquals(new StackTraceElement("", "spin", "Slot.cpp", 42), stack[0]);
        assertEquals("frame1", stack[2].getMethodName());
        assertFalse(Crashlytics.didCrashDuringPreviousExecution());
    }

    @Test
    public void blockedMainThreadIsReportedAsAnAnrWithTheEngineTimings() throws Exception {
        Robolectric.buildActivity(ShakerGameActivity.class).setup();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The main looper runs nothing until the test idles it: the main thread is blocked now.
        Throwable anr = null;
        // Polls every 50 ms for up to 15 s, because the watchdog reports from another thread while
        // this test thread, the main thread, sits outside the looper.
        for (long end = System.currentTimeMillis() + 15_000; anr == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            for (Throwable t : crashlytics.getRecordedExceptions())
                if (t.getClass().getSimpleName().equals("ANRException")) anr = t;
        }
        assertTrue("no ANR reported", anr != null);
        // its message is the watchdog's report: the main thread's stack, down to this test
        assertTrue(anr.getMessage().contains("Application Not Responding, thread " + Thread.currentThread().getName()));
        assertTrue(anr.getMessage().contains("blockedMainThreadIsReportedAsAnAnrWithTheEngineTimings"));
        Map<String, Object> keys = crashlytics.getCustomKeys();
        // The engine timings arrive as strings holding numbers, so they are parsed before their
        // ranges are checked.
        assertTrue(Double.parseDouble((String) keys.get("TimeSinceStart")) > 0);
        assertTrue(Double.parseDouble((String) keys.get("TimeSinceLastFrame")) >= 0);
        assertTrue(Double.parseDouble((String) keys.get("LastLoopTimeSpent")) >= 0);
        // the engine runs no function while asked, so that key is left out
        assertNull(keys.get("CurrentFunctionTimeSpent"));
        // (an earlier test's watchdog may have reported first: the engine's values are of that moment)
        assertTrue(((String) keys.get("FrameMetaData")).startsWith("calls="));
        assertTrue(keys.containsKey("LastUserData"));
    }

    @Test
    public void analyticsEventsReachFirebaseAnalytics() {
        ShakerGameActivity game = Robolectric.buildActivity(ShakerGameActivity.class).setup().get();
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("sku", "coins_100");
        Utils.reportAnalytics("sale", "debug", "purchase_already_owned", params);
        Utils.reportAnalytics("sale", "debug", "billing_service_disconnected", null);

        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(game).getEvents();
        // Both calls append in order, so the first report is second to last and the second is
        // last.
        FirebaseAnalytics.Event owned = events.get(events.size() - 2);
        assertEquals("purchase_already_owned", owned.name);
        assertEquals("sale", owned.params.getString("feature"));
        assertEquals("debug", owned.params.getString("context"));
        assertEquals("coins_100", owned.params.getString("sku"));
        FirebaseAnalytics.Event disconnected = events.get(events.size() - 1);
        assertEquals("billing_service_disconnected", disconnected.name);
        // With no parameter map the event carries only feature and context.
        assertEquals(2, disconnected.params.size());
    }
}
