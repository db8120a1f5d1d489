/*
 * Walks the real start path under Robolectric and prints what happened instead of asserting it.
 * The package manager's launch intent starts the launcher, the intent it forwards starts the game,
 * and the output shows whether the game became the application's foreground main activity and
 * lists each recorded Engine call. It fails only if a step throws, for example when there is no
 * launch intent or nothing is forwarded.
 */
package com.jalriria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (see README): Android starts the Application, then the launcher activity,
 * which forwards to the game activity; prints what the engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String launcherName = launch.getComponent().getShortClassName();
        SingleTaskActivity launcher = Robolectric.buildActivity(SingleTaskActivity.class, launch).setup().get();
        Intent forwarded = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Launcher " + launcherName + " forwards to " + forwarded.getComponent().getShortClassName());
        ShakerGameActivity game = Robolectric.buildActivity(ShakerGameActivity.class, forwarded).setup().get();
        // Runs work the activities posted to the main looper, so the engine calls it triggers are
        // recorded before they are printed.
        shadowOf(app.getMainLooper()).idle();
        // Prints true only when the application holds this very game instance as its main activity
        // and does not report itself in the background.
        System.out.println("ShakerGameActivity resumed: " + (ShakerApplication.get().getMainActivity() == game && !ShakerApplication.get().isInBG()));
        System.out.println("Engine stand-in received " + Engine.calls().size() + " call(s):");
        for (Engine.Call call : Engine.calls()) {
            System.out.println("  " + call);
        }
    }
}
