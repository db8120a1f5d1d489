/*
 * Checks that ShakerGameActivity starts SmartFoxService when the user leaves while
 * Engine.smartFoxConnected is true. It then checks that the service runs in the foreground with
 * the data-sync type and a notification that reopens the game, and that coming back stops the
 * service. startGame builds the activity and drains the started-service and stopped-service
 * queues, so each test sees only what its own actions cause. disconnect resets the static flag,
 * which would otherwise carry into later tests.
 */
package com.jalriria.smartfox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.helpshift.Helpshift;
import com.jalriria.ShakerGameActivity;
import com.jalriria.popslots.R;
import com.xsolla.store.Store;

import engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * SDK 35: leaving the game while the engine is connected keeps the app alive in the foreground;
 * the game's start initialises support and the rewards store.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartFoxServiceTest {
    private Application app;
    private ShadowApplication shadowApp;
    private ActivityController<ShakerGameActivity> controller;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        controller = Robolectric.buildActivity(ShakerGameActivity.class).setup();
        // getNextStartedService and getNextStoppedService each remove the entry they return, so
        // these loops empty both queues left by activity setup.
        while (shadowApp.getNextStartedService() != null) { }
        while (shadowApp.getNextStoppedService() != null) { }
    }

    @After
    public void disconnect() {
        Engine.smartFoxConnected = false;
    }

    @Test
    public void leavingWhileConnectedRunsTheForegroundServiceUntilTheGameIsBack() {
        Engine.smartFoxConnected = true;
        // The service is started somewhere along userLeaving, pause and stop, and only while the
        // flag is true.
        controller.userLeaving().pause().stop();
        Intent started = shadowApp.getNextStartedService();
        assertEquals(SmartFoxService.class.getName(), started.getComponent().getClassName());

        // The service is built from the captured intent, and startCommand runs onStartCommand,
        // which is where it enters the foreground.
        SmartFoxService service = Robolectric.buildService(SmartFoxService.class, started).create().startCommand(0, 1).get();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.STR_TITLE_APP_IS_RUNNING), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.STR_DESC_TAP_RETURN_TO_GAME), notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel must be registered with NotificationManager.
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()) != null);
        // Tapping the notification fires a PendingIntent whose saved intent targets the game
        // activity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ShakerGameActivity.class.getName(), tap.getComponent().getClassName());

        controller.restart().start().resume();
        // Restarting and resuming the activity stops the service again.
        assertEquals(SmartFoxService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void leavingWhileNotConnectedStartsNothing() {
        controller.userLeaving().pause().stop();
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void supportAndRewardsStoreAreInitialisedWithTheConfiguredIds() {
        assertSame(app, Helpshift.application());
        assertEquals(app.getString(R.string.helpshift_app_id_android), Helpshift.appId());
        assertEquals(app.getString(R.string.helpshift_domain), Helpshift.domain());
        // a release build uses the production store project
        assertEquals(app.getResources().getInteger(R.integer.xsolla_project_id_prod), Store.projectId());
        assertEquals(app.getString(R.string.xsolla_login_project_id), Store.loginProjectId());
    }
}
