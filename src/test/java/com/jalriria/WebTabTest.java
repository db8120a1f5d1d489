/*
 * Tests how launchURLinWebBrowser opens a URL. With no Custom Tabs browser installed, it sends a
 * plain VIEW intent. With a browser and its tabs service registered in the shadow package manager,
 * the activity binds BrowserTabs through a fixed binder, warms it up, opens one session and starts
 * the tab for a result. A cancelled result is reported to Engine as handleCloseUrl 500 ms later,
 * unless a link reaches the activity first. closeWebBrowser then unbinds the service.
 */
package com.jalriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import engine.Engine;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WebTabTest {
    /**
     * The query string is part of the URL so the assertions show it is passed through whole.
     */
    private static final String URL = "https://pay.example.com/checkout?order=5";
    private static final String CLOSE = "ShakerGameActivity.handleCloseUrl";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The Custom Tabs service of an installed browser. */
    static class BrowserTabs extends CustomTabsService {
        int warmups, sessions;
        @Override protected boolean warmup(long flags) { warmups++; return true; }
        @Override protected boolean newSession(CustomTabsSessionToken token) { sessions++; return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken t, Uri url, Bundle extras, List<Bundle> others) { return false; }
        @Override protected Bundle extraCommand(String name, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken t, Bundle bundle) { return false; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken t, Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken t, String message, Bundle extras) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken t, int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken t, Uri uri, int purpose, Bundle extras) { return false; }
    }

    @Test
    public void withoutACustomTabsBrowserTheUrlOpensInTheBrowser() {
        // Nothing in the package manager answers the Custom Tabs action here, so only the plain
        // browser path is open.
        ShakerGameActivity game = Robolectric.buildActivity(ShakerGameActivity.class).setup().get();
        game.launchURLinWebBrowser(URL);
        // Runs anything the launch posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URL, opened.getDataString());
    }

    @Test
    public void aTabClosedByTheUserReachesTheEngineButNotOneThatReturnsAUrl() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        ComponentName tabsService = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // A default-category VIEW filter registers com.example.browser's activity as a browser for
        // web links.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, web);
        pm.addServiceIfNotPresent(tabsService);
        // The service answers the Custom Tabs connection action, so the browser is also found as a
        // Custom Tabs provider.
        pm.addIntentFilterForService(tabsService, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(browser.getPackageName());
        BrowserTabs tabs = new BrowserTabs();
        // Any bind with this intent is answered with the binder of the tabs object built here, so
        // the activity's warm-up and session calls land on its counters.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, tabsService, tabs.onBind(bind));

        ActivityController<ShakerGameActivity> controller = Robolectric.buildActivity(ShakerGameActivity.class).setup();
        ShakerGameActivity game = controller.get();
        // Clears the calls from setup, so the CLOSE counts below start at zero.
        Engine.clear();
        game.launchURLinWebBrowser(URL);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult tab = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(browser.getPackageName(), tab.intent.getPackage());
        assertEquals(URL, tab.intent.getDataString());
        assertEquals(1, tabs.warmups);
        assertEquals(1, tabs.sessions);

        // the user closes the tab: after the 500 ms close check the engine hears it
        shadowOf(game).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        // Moves the clock to 499 ms, one short of the close check; the next millisecond reaches
        // 500 ms, and it reports exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, Engine.count(CLOSE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, Engine.count(CLOSE));

        // the checkout ends with a redirect to the app: the live session is reused and no close is reported
        game.launchURLinWebBrowser(URL);
        tab = shadowOf(game).getNextStartedActivityForResult();
        // Still one session: the second launch reuses the session the first one opened instead of
        // asking for another.
        assertEquals(1, tabs.sessions);
        shadowOf(game).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        // The redirect reaches the activity as a new intent before the close check runs; a full
        // second later CLOSE is still 1, so the pending check stayed silent, while the URL went to
        // handleOpenUrl.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("popslots://purchase/done")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, Engine.count(CLOSE));
        assertEquals("popslots://purchase/done", Engine.last("ShakerGameActivity.handleOpenUrl")[0]);

        game.closeWebBrowser();
        // Exactly one connection is unbound: the one service binding made for the tabs.
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() == 1);
    }
}
