/*
 * Runs PubnubWrapper as alice against a PubNubServer started for each test, with a separate PubNub
 * client, bob, acting on the same channel. The wrapper answers through Engine calls made on the
 * main looper, so await idles the looper and scans the call log until a matching call appears or
 * 15 s pass. start builds a game activity before starting the server. stop resets the wrapper,
 * destroys bob and stops the server, so no client or connection outlives a test.
 */
package com.jalriria.friendsList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.jalriria.ShakerGameActivity;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.UserId;

import engine.Engine;

import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pubnubserver.PubNubServer;

/** The engine drives PubnubWrapper (alice) against the local PubNub server; bob is a second client. */
@RunWith(RobolectricTestRunner.class)
public class PubnubWrapperTest {
    private static final String[] FRIENDS = {"friends"};
    /**
     * One server per test, so a test can stop it to simulate an outage without affecting the next.
     */
    private PubNubServer server;
    private PubNub bob;

    @Before
    public void start() throws Exception {
        Robolectric.buildActivity(ShakerGameActivity.class).setup();
        server = PubNubServer.start();
        Engine.clear();
    }

    @After
    public void stop() {
        PubnubWrapper.reset();
        if (bob != null) bob.forceDestroy();
        server.stop();
    }

    /** Waits, running the main looper (where the client answers), for an engine call that matches. */
    private static Object[] await(String name, Predicate<Object[]> match) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Engine.Call c : Engine.calls()) {
                if (c.name.equals("PubnubWrapper." + name) && match.test(c.args)) return c.args;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " in " + Engine.calls());
    }

    private void initAlice(int maxRetries, int maxRetriesForSession) throws InterruptedException {
        // Points alice at the local server's origin; only the two retry limits change between
        // tests.
        PubnubWrapper.init("pub", "sub", "auth", "alice", server.origin(), false, -1, 0, maxRetries, maxRetriesForSession, false);
        PubnubWrapper.subscribeToChannels(FRIENDS);
        // A status with true in slot 1 marks the subscribe as successful; it lists the channel and
        // its presence channel, and its error text is empty.
        Object[] status = await("statusCallback", a -> a[1].equals(true));
        assertEquals("subscribe", status[0]);
        assertArrayEquals(new String[] {"friends", "friends-pnpres"}, (String[]) status[2]);
        assertEquals("", status[3]);
    }

    @Test
    public void friendsMeetPublishAndShareState() throws Exception {
        initAlice(3, 10);
        PNConfiguration conf = new PNConfiguration(new UserId("bob"));
        conf.setSubscribeKey("sub");
        conf.setPublishKey("pub");
        conf.setSecure(false);
        conf.setOrigin(server.origin());
        bob = new PubNub(conf);
        bob.subscribe().channels(Arrays.asList(FRIENDS)).withPresence().execute();
        // Bob's join arrives as a presence event with empty state, which also shows alice's
        // presence subscription is live.
        await("presenceCallback", a -> Arrays.equals(a, new Object[] {"bob", "friends", "join", ""}));

        JsonObject gift = new JsonObject();
        gift.addProperty("gift", 5);
        bob.publish().channel("friends").message(gift).async((r, s) -> { });
        await("messageCallback", a -> Arrays.equals(a, new Object[] {"{\"gift\":5}", "friends", "bob"}));

        PubnubWrapper.publish("{\"hello\":\"bob\"}", "friends", 1L, 2L);
        // The two longs given to publish come back unchanged at the end of the callback, which
        // ties the reply to its request; true and empty strings mean success.
        await("genericCallback", a -> Arrays.equals(a, new Object[] {true, "", "", 1L, 2L}));
        // Alice is subscribed too, so her own message comes back to her with her name as sender.
        await("messageCallback", a -> a[2].equals("alice"));

        PubnubWrapper.setState("{\"level\":7}", "alice", "friends", 3L, 4L);
        await("genericCallback", a -> Arrays.equals(a, new Object[] {true, "", "", 3L, 4L}));
        await("presenceCallback", a -> Arrays.equals(a, new Object[] {"alice", "friends", "state-change", "{\"level\":7}"}));

        PubnubWrapper.getState("alice", "friends", 5L, 6L);
        // The state JSON comes back in slot 1, followed by empty error fields and the echoed pair
        // 5 and 6.
        await("rapidjsonCallback", a -> Arrays.equals(a, new Object[] {true, "{\"level\":7}", "", "", 5L, 6L}));
        PubnubWrapper.getChannelsSubscribers(FRIENDS, 7L, 8L);
        // Slot 4 holds the first echoed long, which tells this reply apart from the getState one
        // above.
        Object[] here = await("rapidjsonCallback", a -> a[4].equals(7L));
        assertEquals("{\"friends\":{\"uuids\":[{\"uuid\":\"alice\",\"state\":{\"level\":7}},{\"uuid\":\"bob\"}],\"occupancy\":2}}", here[1]);

        bob.unsubscribe().channels(Arrays.asList(FRIENDS)).execute();
        await("presenceCallback", a -> Arrays.equals(a, new Object[] {"bob", "friends", "leave", ""}));
        PubnubWrapper.unsubscribeFromChannels(FRIENDS);
        Object[] left = await("statusCallback", a -> a[0].equals("unsubscribe"));
        assertEquals(true, left[1]);
        assertArrayEquals(FRIENDS, (String[]) left[2]); // the channel just left
        // A clean run never reconnected, so the retry counter is still 0.
        assertEquals(0, PubnubWrapper.getCurrentRetry());
    }

    @Test
    public void lostServerIsRetriedUntilTheSessionRunsOut() throws Exception {
        // A session limit of 1 means a single reconnect attempt uses up the session.
        initAlice(3, 1);
        server.stop();
        // Stopping the server makes the subscribe report failure with a non-empty error text.
        Object[] lost = await("statusCallback", a -> a[1].equals(false));
        assertEquals("subscribe", lost[0]);
        assertFalse(((String) lost[3]).isEmpty());

        PubnubWrapper.publish("{\"hello\":1}", "friends", 9L, 10L);
        Object[] failed = await("genericCallback", a -> a[0].equals(false));
        assertEquals("PNUnexpectedDisconnectCategory", failed[1]);
        // Even a failed publish echoes its two longs, at slots 3 and 4.
        assertArrayEquals(new Object[] {9L, 10L}, Arrays.copyOfRange(failed, 3, 5));

        await("killDuringSession", a -> true); // after one reconnect, 2 s later
        assertEquals(1, PubnubWrapper.getCurrentRetry());
        assertEquals(1, PubnubWrapper.getCurrentRetryInSession());
        assertEquals(1, Engine.count("PubnubWrapper.killDuringSession"));
        // At least three statuses: the successful subscribe, the loss, and at least one more from
        // the reconnect.
        assertTrue(Engine.count("PubnubWrapper.statusCallback") >= 3);
    }
}
