/*
 * Follows one launch from start to finish. The launcher activity forwards to ShakerGameActivity
 * with CLEAR_TASK and finishes. The game becomes the application's active main activity, and a
 * second launch only brings it to the front. Destroying it exits the process with status 0, which
 * a SecurityManager catches.
 */
package com.jalriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import engine.Engine;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** ShakerGameActivity ends the process on finish and destroy: turn that exit into an exception. */
    private static final class ExitTrap extends SecurityManager {
        /**
         * Stays -1 until an exit is attempted.
         */
        int status = -1;

        /**
         * Allows everything else; the default check would refuse permissions the policy does not
         * grant.
         */
        @Override
        public void checkPermission(Permission perm) {}

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing stops System.exit from ending the JVM and unwinds out of the lifecycle
            // call.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void appStartsThroughTheLauncherAndQuitsOnDestroy() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, ShakerApplication.get());
        ShakerGameActivity.created = false; // a fresh process: no game activity yet

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher reads created to choose between a fresh start and bringing the game
        // forward, as the two launches here show.
        SingleTaskActivity launcher = Robolectric.buildActivity(SingleTaskActivity.class, launch).setup().get();
        Intent forwarded = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ShakerGameActivity.class.getName(), forwarded.getComponent().getClassName());
        assertTrue((forwarded.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(launcher.isFinishing());

        ActivityController<ShakerGameActivity> controller = Robolectric.buildActivity(ShakerGameActivity.class, forwarded).setup();
        ShakerGameActivity game = controller.get();
        assertTrue(ShakerGameActivity.created);
        assertSame(game, ShakerApplication.get().getMainActivity());
        assertTrue(ShakerApplication.get().isActive());
        assertFalse(ShakerApplication.get().isInBG());
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // the engine library is loaded: onStart told it the connection
        assertNotNull(Engine.last("ConnectionChangeReceiver.onNetworkChange"));
        assertTrue(ShakerApplication.getTimeSinceStart() >= 0);

        // a second launch while the game exists brings it to the front
        Intent again = shadowOf(Robolectric.buildActivity(SingleTaskActivity.class, launch).setup().get()).getNextStartedActivity();
        // Exact equality: REORDER_TO_FRONT alone, without CLEAR_TASK, so the running game is not
        // recreated.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, again.getFlags());

        ExitTrap trap = new ExitTrap();
        // Installed only around the teardown and removed in finally, so the trap never outlives
        // this test.
        System.setSecurityManager(trap);
        try {
            // The exception is expected from the exit during finish and destroy; without it,
            // status stays -1 and the assert below fails.
            controller.pause().stop().destroy();
        } catch (SecurityException expected) {
            // quitApp ended the process
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, trap.status);
        assertFalse(ShakerApplication.get().isActive());
    }
}
