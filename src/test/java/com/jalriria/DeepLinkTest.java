/*
 * Checks that view links and notification taps end up as open-URL calls recorded by Engine. A link
 * is first run through SingleTaskActivity, and the intent that activity starts becomes the game's
 * starting intent or a new intent for it. The first URL is read back with getOpenUrl. Later URLs
 * arrive through newIntent or the notification broadcast and are counted as handleOpenUrl calls.
 * The second test lowers SDK_INT to 32 only while the game is created, then sends the same tap
 * from another package and from the app itself.
 */
package com.jalriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.jalriria.utils.NotificationUtils;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * Name under which Engine records the open-URL call; every count and last lookup below keys on
     * it.
     */
    private static final String OPEN = "ShakerGameActivity.handleOpenUrl";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Android delivers the link to the launcher activity, which forwards it to the game. */
    private static Intent throughLauncher(Intent link) {
        // Creates the launcher with the link as its starting intent and runs it through setup,
        // then returns the intent it started next, which the tests hand to the game as Android
        // would after forwarding.
        return shadowOf(Robolectric.buildActivity(SingleTaskActivity.class, link).setup().get()).getNextStartedActivity();
    }

    @Test
    public void deepLinksAndNotificationTapsReachTheEngine() {
        // The flag is static and can survive between tests in one run, so it is reset before the
        // game activity below is created.
        ShakerGameActivity.created = false;
        // The link carries both a data URI and an OPEN_URL extra with different values, so the
        // getOpenUrl assertion shows which source is read.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("popslots://store?offer=7")).putExtra("OPEN_URL", "popslots://ignored");
        // The manifest must route this view link to SingleTaskActivity and not to the game, which
        // is why every link here goes through throughLauncher.
        assertEquals(SingleTaskActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ActivityController<ShakerGameActivity> game = Robolectric.buildActivity(ShakerGameActivity.class, throughLauncher(link)).setup();
        // the engine asks for the URL it was started with: the data wins over the extra
        assertEquals("popslots://store?offer=7", game.get().getOpenUrl());

        // Drops the calls made while the game was set up, so the counts below start at zero.
        Engine.clear();
        game.newIntent(throughLauncher(new Intent(Intent.ACTION_VIEW, Uri.parse("popslots://slots/12"))));
        assertEquals("popslots://slots/12", Engine.last(OPEN)[0]);
        game.newIntent(new Intent(Intent.ACTION_MAIN));
        // A MAIN intent carries no URL, so the count stays at the one open from the link before
        // it.
        assertEquals(1, Engine.count(OPEN));

        // a tap on a notification while the game runs is handed over in the app; nothing new starts
        while (shadowOf(app).getNextStartedActivity() != null) { }
        app.sendBroadcast(new Intent(NotificationUtils.ACTION_NOTIFICATION).setPackage(app.getPackageName()).putExtra("OPEN_URL", "popslots://bonus"));
        // Broadcast delivery is queued on the paused main looper; idling runs the receiver before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("popslots://bonus", Engine.last(OPEN)[0]);
        assertEquals(2, Engine.count(OPEN));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void beforeApi33OnlyTheAppsOwnNotificationBroadcastReachesTheGame() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is 32 only while the activity is created and its receiver registered, so the
        // pre-33 path is taken; the finally block restores the real level even if setup throws, so
        // later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            Robolectric.buildActivity(ShakerGameActivity.class).setup();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Engine.clear();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        Intent tap = new Intent(NotificationUtils.ACTION_NOTIFICATION).putExtra("OPEN_URL", "popslots://bonus");
        // The other package's context becomes the sender, and with no target package the broadcast
        // is implicit; a count of 0 shows the game ignores it.
        app.createPackageContext(other.packageName, 0).sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Engine.count(OPEN));
        // setPackage changes the same intent in place, so this is the identical tap, now addressed
        // to the app, and it is delivered.
        app.sendBroadcast(tap.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("popslots://bonus", Engine.last(OPEN)[0]);
    }
}
