/*
 * Checks the preference, device, connectivity, haptics, image and permission calls that the engine
 * makes on ShakerGameActivity and the utility classes. Robolectric shadows set the device state:
 * network info, memory, clock and vibrator. Each call is then checked against those values. Every
 * test builds a fresh game activity and takes its ConnectivityManager, which the network tests
 * reconfigure before each call.
 */
package com.jalriria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.view.Surface;

import com.jalriria.ShakerGameActivity;
import com.jalriria.popslots.R;

import engine.Engine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Preferences, device facts and connectivity, as the engine asks the game activity for them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    private ShakerGameActivity game;
    private ConnectivityManager cm;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(ShakerGameActivity.class).setup().get();
        cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The detailed and coarse states both follow the connected flag. The subtype is 0 and the
        // network is always marked available.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** The amplitude (0..255) of the last one-shot vibration, as the vibrator received it. */
    private static int lastAmplitude() {
        // Reads ShadowVibrator's static segment list by reflection. The last step segment holds
        // the amplitude as a fraction 0..1, which is scaled back by 255. Force 50 reads back as
        // 127 rather than 128, so the fraction below 0.5 shows the half was dropped before the
        // vibrator got it.
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        return Math.round(((StepSegment) segments.get(segments.size() - 1)).getAmplitude() * 255);
    }

    @Test
    public void preferencesKeepBothFilesAndFallBackToTheLegacyOne() {
        // The legacy file sits in device-protected storage under the package name plus
        // "_preferences".
        SharedPreferences legacy = game.createDeviceProtectedStorageContext().getSharedPreferences(game.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        legacy.edit().putString("name", "old").putInt("level", 7).commit();
        // Reads fall back to the legacy file when the current file lacks the key.
        assertEquals("old", game.getStringPref("name"));
        assertEquals(7, game.getIntPref("level"));

        // a default only fills a missing key; the current file wins over the legacy one
        game.setBoolPrefDefault("sound", true);
        game.setBoolPrefDefault("sound", false);
        // The first default sets true. The second is ignored because the key now exists.
        assertTrue(game.getBoolPref("sound", false));
        game.setStringPref("name", "new");
        game.setLongPref("coins", 1234567890123L);
        assertEquals("new", game.getStringPref("name"));
        // setStringPref writes the legacy file as well, so both files agree.
        assertEquals("new", legacy.getString("name", null));
        assertEquals(1234567890123L, game.getLongPref("coins"));
        assertNull(game.getStringPref("missing"));

        // The overload that takes a file name writes to "<name>_preferences".
        game.setBoolPref("audio", "mute", true);
        assertTrue(game.getSharedPreferences("audio_preferences", Context.MODE_PRIVATE).getBoolean("mute", false));
        assertTrue(game.getBoolPref("audio", "mute", false));
        // The default file does not see that key.
        assertFalse(game.getBoolPref("mute", false));

        game.removePref("name");
        assertNull(game.getStringPref("name"));
        game.resetPrefs();
        // resetPrefs also clears level, which was only ever written to the legacy file.
        assertFalse(game.containsKeyPref("level") || game.containsKeyPref("coins"));
    }

    @Test
    public void deviceFactsComeFromTheDevice() throws Exception {
        assertTrue(ShakerGameActivity.isConnectedToTheInternet());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        // Reachability codes: 1 for connected wifi, 2 for connected mobile, 0 for a disconnected
        // network.
        assertEquals(1, ShakerGameActivity.getNetworkReachabilityStatus());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(2, ShakerGameActivity.getNetworkReachabilityStatus());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, false));
        assertEquals(0, ShakerGameActivity.getNetworkReachabilityStatus());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        // Once the active wifi and the mobile entry are both disconnected, the result is false.
        assertFalse(ShakerGameActivity.isConnectedToTheInternet());
        assertEquals(Surface.ROTATION_0, game.getRotation());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4_000_000_000L;
        memory.availMem = 1_500_000_000L;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(4_000_000_000L, game.getTotalMemory());
        assertEquals(1_500_000_000L, game.getFreeMemory());
        // Used memory is total minus available: 4,000,000,000 − 1,500,000,000 = 2,500,000,000.
        assertEquals(2_500_000_000L, game.getUsedMemory());

        ShakerGameActivity.copyToClipboard("FRIEND-42");
        // The clipboard write is posted to the main looper, so it lands only after idling.
        shadowOf(game.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("FRIEND-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(game.getString(R.string.meta_SceneId), game.getMetaDataString("SceneId"));
        // A missing key returns an empty string, not null.
        assertEquals("", game.getMetaDataString("NoSuchKey"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        // Uptime is elapsedRealtime converted to seconds as a float.
        assertEquals(SystemClock.elapsedRealtime() / 1000f, CPUUtils.getSystemUptime(), 0.001f);
        float usage = CPUUtils.getCPUUsage();
        assertTrue(usage >= 0 && usage <= 100);

        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vibrator).setHasAmplitudeControl(true);
        assertTrue(HapticUtils.hasHapticFeedbackSupport());
        HapticUtils.vibrateStart(50, 200);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        assertEquals(127, lastAmplitude());
        HapticUtils.vibrateStart(100, 200);
        assertEquals(255, lastAmplitude());
        HapticUtils.vibrateStop();
        assertTrue(shadowOf(vibrator).isCancelled());
        HapticUtils.vibrateStart(0, 200); // no force: nothing vibrates
        assertFalse(shadowOf(vibrator).isVibrating());

        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] bytes = png.toByteArray();
        // Returns [pixels, height, width]. With 0, 0 the decoded size is kept: 3×2 pixels at 4
        // bytes each is 24 bytes.
        Object[] decoded = ImageUtils.createImageFromMemory(bytes, bytes.length, 0, 0);
        assertEquals(2, decoded[1]);
        assertEquals(3, decoded[2]);
        assertEquals(3 * 2 * 4, ((byte[]) decoded[0]).length);
        // A non-zero target size resizes the image: 6×4 pixels at 4 bytes each is 96 bytes.
        assertEquals(6 * 4 * 4, ((byte[]) ImageUtils.createImageFromMemory(bytes, bytes.length, 6, 4)[0]).length);
    }

    @Test
    public void notificationPermissionIsAskedAndOnlyAGrantReachesTheEngine() throws Exception {
        Method request = ShakerGameActivity.class.getDeclaredMethod("requestPostNotificationPermission");
        request.setAccessible(true); // the engine calls it through JNI
        request.invoke(game);
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        // The activity asks with request code 23, and a result is handled only when it carries the
        // same code.
        assertEquals(23, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        int granted = Engine.count("ShakerGameActivity.onNotificationPermissionGranted");
        game.onRequestPermissionsResult(23, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial leaves the grant count unchanged.
        assertEquals(granted, Engine.count("ShakerGameActivity.onNotificationPermissionGranted"));
        game.onRequestPermissionsResult(23, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(granted + 1, Engine.count("ShakerGameActivity.onNotificationPermissionGranted"));

        // once granted, nothing is asked again
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A new activity is built after the grant so that its request finds the permission already
        // held.
        ShakerGameActivity other = Robolectric.buildActivity(ShakerGameActivity.class).setup().get();
        request.invoke(other);
        assertNull(shadowOf(other).getLastRequestedPermission());
    }

    @Test
    public void connectivityChangesReachTheEngine() {
        // onStart told the engine the connection it found
        assertEquals(2, Engine.last("ConnectionChangeReceiver.onNetworkChange")[0]);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        // The receiver re-reads the active network whenever CONNECTIVITY_ACTION arrives, and the
        // looper has to be drained before the engine hears of it.
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(game.getMainLooper()).idle();
        assertEquals(1, Engine.last("ConnectionChangeReceiver.onNetworkChange")[0]);
        shadowOf(cm).setActiveNetworkInfo(null);
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(game.getMainLooper()).idle();
        // No active network at all is reported as 0.
        assertEquals(0, Engine.last("ConnectionChangeReceiver.onNetworkChange")[0]);
    }
}
