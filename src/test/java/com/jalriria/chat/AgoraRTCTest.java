/*
 * Drives AgoraRTC's static API with a game activity and checks both the RtcEngine state it leaves
 * and the MyAgoraEventHandler callbacks recorded by Engine. RtcEngine's static methods such as
 * remoteUserJoined, userSpeaks and tokenWillExpire replay remote events. The main looper's clock,
 * moved by spend, supplies the times reported in callbacks. The engine lives in the static
 * m_rtc_engine, so each test starts with destroyEngine and a cleared log and ends with
 * leaveChannel. Microphone permission is granted per test or left out to exercise the request
 * path.
 */
package com.jalriria.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jalriria.ShakerApplication;
import com.jalriria.ShakerGameActivity;

import engine.Engine;

import io.agora.rtc.RtcEngine;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The engine's calls into AgoraRTC, with the game activity it passes. */
@RunWith(RobolectricTestRunner.class)
public class AgoraRTCTest {
    /**
     * Prefix of every handler callback name recorded in Engine.
     */
    private static final String H = "MyAgoraEventHandler.";
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    private ShakerGameActivity activity;

    /**
     * Joins table_7 as player_1 with token-1 and returns whether AgoraRTC accepted; only
     * localMuted varies, so channel, token and account can be asserted as fixed values.
     */
    private boolean join(boolean localMuted) {
        return AgoraRTC.joinChannel(activity, "app-id", "table_7", "token-1", "player_1", localMuted, false, true, 200, 100, 100);
    }

    /**
     * The main looper is paused under Robolectric, so its clock moves only here; elapsed times in
     * callbacks come from it, for example 3 s spent gives 3000 in onRemoteUserJoined.
     */
    private static void spend(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Before
    public void setUp() {
        // Clears any engine a previous test left behind; without it the join below would be
        // refused as a second join.
        AgoraRTC.destroyEngine(); // the engine is static: start without one
        activity = Robolectric.buildActivity(ShakerGameActivity.class).setup().get();
        Engine.clear();
    }

    @After
    public void tearDown() {
        // Runs after every test so no engine carries over; if the test already left, it only
        // returns false.
        AgoraRTC.leaveChannel();
    }

    @Test
    public void playersJoinTalkAndLeave() {
        // With RECORD_AUDIO granted, the join switches local audio on;
        // withoutTheMicrophoneTheChatListensAndAsks covers the other case.
        shadowOf(ShakerApplication.get()).grantPermissions(MIC);
        assertTrue(join(false));
        assertEquals(1, Engine.count(H + "onJoinChannelSuccessfully"));
        RtcEngine rtc = AgoraRTC.m_rtc_engine;
        assertEquals("table_7", rtc.getChannel());
        assertTrue(rtc.isLocalAudioEnabled());
        assertFalse(rtc.isLocalAudioMuted());

        spend(3);
        RtcEngine.remoteUserJoined(1001, "player_1001");
        assertArrayEquals(new Object[]{"player_1001", 3000}, Engine.last(H + "onRemoteUserJoined"));
        RtcEngine.remoteUserLeft(1001);
        assertArrayEquals(new Object[]{"player_1001", 0}, Engine.last(H + "onRemoteUserOffline"));

        spend(60);
        assertTrue(AgoraRTC.leaveChannel());
        // 63 is the 3 + 60 seconds spent since the join, reported in whole seconds, while the join
        // time above was in milliseconds.
        assertArrayEquals(new Object[]{63}, Engine.last(H + "onLeaveChannelSuccessfully"));
        assertNull(AgoraRTC.m_rtc_engine);
        // With the engine gone, a second leave returns false and adds no second leave callback.
        assertFalse(AgoraRTC.leaveChannel());
        assertEquals(1, Engine.count(H + "onLeaveChannelSuccessfully"));
    }

    @Test
    public void channelEventsReachTheEngine() {
        shadowOf(ShakerApplication.get()).grantPermissions(MIC);
        assertTrue(join(false));
        String state = H + "onConnectionStateChanged";
        // The whole log is compared as one string, so it pins both the order (connection state 0,
        // then 1, then join success) and the absence of any other call.
        assertEquals("[" + state + "[0], " + state + "[1], " + H + "onJoinChannelSuccessfully[]]", Engine.calls().toString());

        RtcEngine.remoteUserJoined(1001, "player_1001");
        RtcEngine.remoteUserMuted(1001, true);
        assertArrayEquals(new Object[]{"player_1001", true}, Engine.last(H + "onRemoteUserMuteStateChanged"));
        RtcEngine.remoteUserMuted(1001, false);
        assertArrayEquals(new Object[]{"player_1001", false}, Engine.last(H + "onRemoteUserMuteStateChanged"));

        String remote = H + "onRemoteVolumeIndication";
        RtcEngine.userSpeaks(1001, 80);
        assertArrayEquals(new Object[]{new Object[][]{{"player_1001", 80}}, 1}, Engine.last(remote));
        RtcEngine.userSpeaks(1001, 0);
        // Going silent after speech reports the speaker at 0 followed by a null pair, with the
        // same trailing 1; the next silent report is dropped, so the count stops at 2.
        assertArrayEquals(new Object[]{new Object[][]{{"player_1001", 0}, {null, null}}, 1}, Engine.last(remote));
        RtcEngine.userSpeaks(1001, 0);
        assertEquals(2, Engine.count(remote)); // one silent report after speech, no more
        // uid 0 is the local user, whose level goes to onLocalVolumeIndication instead, including
        // a level of 0.
        RtcEngine.userSpeaks(0, 40);
        assertArrayEquals(new Object[]{40}, Engine.last(H + "onLocalVolumeIndication"));
        RtcEngine.userSpeaks(0, 0);
        assertArrayEquals(new Object[]{0}, Engine.last(H + "onLocalVolumeIndication"));

        // a player whose account is not known yet joins once it is
        RtcEngine.remoteUserJoined(1002, null);
        // A join with no account yet is held back, so the count stays at the earlier join;
        // remoteUserAccountKnown reports it with 0 as its second value.
        assertEquals(1, Engine.count(H + "onRemoteUserJoined"));
        RtcEngine.remoteUserAccountKnown(1002, "player_1002");
        assertArrayEquals(new Object[]{"player_1002", 0}, Engine.last(H + "onRemoteUserJoined"));

        RtcEngine.tokenWillExpire();
        // The warning carries the token the channel was joined with, token-1.
        assertArrayEquals(new Object[]{"token-1"}, Engine.last(H + "onTokenIsAboutToExpire"));
        AgoraRTC.leaveChannel();
        // Leaving reports connection state 5 as the last state change.
        assertArrayEquals(new Object[]{5}, Engine.last(state));
    }

    @Test
    public void muteUnmuteAndRenewWhileOneEngineExists() {
        shadowOf(ShakerApplication.get()).grantPermissions(MIC);
        assertTrue(join(true));
        RtcEngine rtc = AgoraRTC.m_rtc_engine;
        assertTrue(rtc.isLocalAudioMuted());
        assertTrue(AgoraRTC.localMute(false));
        assertFalse(rtc.isLocalAudioMuted());

        RtcEngine.remoteUserJoined(1001, "player_1001");
        assertTrue(AgoraRTC.remoteMute(1001, true));
        assertTrue(rtc.isRemoteAudioMuted(1001));
        assertTrue(AgoraRTC.remoteMute(1001, false));
        assertFalse(rtc.isRemoteAudioMuted(1001));
        // False for a uid that never joined: only known remote users can be muted one by one.
        assertFalse(AgoraRTC.remoteMute(4242, true)); // nobody with that uid in the channel
        assertTrue(AgoraRTC.muteAllRemoteUsers(true));
        assertTrue(rtc.isRemoteAudioMuted(1001));

        assertTrue(AgoraRTC.switchSpeaker(false));
        assertFalse(rtc.isSpeakerphoneEnabled());
        assertTrue(AgoraRTC.switchSpeaker(true));
        assertTrue(rtc.isSpeakerphoneEnabled());

        assertTrue(AgoraRTC.renewToken("token-2"));
        assertEquals("token-2", rtc.getToken());
        // A null token is refused, and the stored token stays token-2.
        assertFalse(AgoraRTC.renewToken(null));

        // a second join while the engine exists is refused and leaves the first one as it is
        assertFalse(AgoraRTC.joinChannel(activity, "app-id", "table_9", "t", "player_1", false, false, false, 0, 100, 100));
        assertSame(rtc, AgoraRTC.m_rtc_engine);
        assertEquals("table_7", rtc.getChannel());
        assertEquals(1, Engine.count(H + "onJoinChannelSuccessfully"));

        // once left, nothing is muted or renewed any more
        AgoraRTC.leaveChannel();
        // With no engine, every call returns false instead of acting.
        assertFalse(AgoraRTC.localMute(true));
        assertFalse(AgoraRTC.remoteMute(1001, true));
        assertFalse(AgoraRTC.renewToken("token-3"));
    }

    @Test
    public void aJoinThatFailsLeavesNoEngineBehind() {
        // a setup call refused (recording volume out of range), then the channel refused (no name)
        assertFalse(AgoraRTC.joinChannel(activity, "app-id", "table_7", "token-1", "player_1", true, false, false, 0, 100, 500));
        assertNull(AgoraRTC.m_rtc_engine);
        assertFalse(AgoraRTC.joinChannel(activity, "app-id", "", "token-1", "player_1", true, false, false, 0, 100, 100));
        assertNull(AgoraRTC.m_rtc_engine);
        // Each refused join destroyed the engine it had created, so a normal join right after
        // still succeeds.
        assertTrue(join(true));
    }

    @Test
    public void withoutTheMicrophoneTheChatListensAndAsks() {
        // joined muted: the chat goes on with the microphone off
        assertTrue(join(true));
        RtcEngine rtc = AgoraRTC.m_rtc_engine;
        // Joining muted without the permission is allowed, but local audio stays off.
        assertFalse(rtc.isLocalAudioEnabled());
        assertEquals("table_7", rtc.getChannel());

        // unmuting asks for the permission (code 22); the denial comes back through the activity
        assertFalse(AgoraRTC.localMute(false));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AgoraRTC.PERMISSION_REQ_ID_RECORD_AUDIO, asked.requestCode);
        assertArrayEquals(new String[]{MIC}, asked.requestedPermissions);
        // The result goes to the activity, which hands it to AgoraRTC; a denial leaves the
        // microphone off and the same engine in place.
        activity.onRequestPermissionsResult(22, new String[]{MIC}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(AgoraRTC.localMute(false));
        assertSame(rtc, AgoraRTC.m_rtc_engine);
        // asked again, the player grants it: the microphone goes on and unmuting works
        activity.onRequestPermissionsResult(22, new String[]{MIC}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant turns local audio on at once, and only after it does unmuting succeed.
        assertTrue(rtc.isLocalAudioEnabled());
        assertTrue(AgoraRTC.localMute(false));
        AgoraRTC.leaveChannel();

        // joining unmuted without the permission asks for it, leaves the channel at once and fails
        assertFalse(join(false));
        assertEquals(2, Engine.count(H + "onJoinChannelSuccessfully"));
        assertEquals(2, Engine.count(H + "onLeaveChannelSuccessfully"));
        assertNull(AgoraRTC.m_rtc_engine);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(AgoraRTC.PERMISSION_REQ_ID_RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
