// Stand-in for the Agora RTC SDK's engine (a voice-chat service and the device's audio, not
// served): one engine at a time (create / destroy). It keeps the channel it joined, the users in it
// (uid and account) and the mute states, and calls its handler as a channel does: join success,
// remote users joining and leaving, leave with the seconds spent. Remote users come and go through
// the test-facing remoteUserJoined / remoteUserLeft. Handler calls run on the caller's thread.
package io.agora.rtc;

import android.content.Context;
import android.os.SystemClock;

import io.agora.rtc.models.UserInfo;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RtcEngine {
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_NOT_IN_CHANNEL = -7;
    private static final int ERR_ALREADY_IN_CHANNEL = -17;

    private static RtcEngine engine;

    private final IRtcEngineEventHandler handler;
    private String channel;
    private String token;
    private long joinedAt;
    /** Users in the channel, the local one included: uid to account. */
    private final Map<Integer, String> users = new LinkedHashMap<>();
    private final Set<Integer> remoteMuted = new HashSet<>();
    private boolean localAudioEnabled = true;
    private boolean localMuted;
    private boolean allRemoteMuted;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (appId == null || appId.isEmpty()) throw new Exception("An app id is needed");
        if (engine == null) engine = new RtcEngine(handler);
        return engine;
    }

    public static synchronized void destroy() {
        engine = null;
    }

    /** Test-facing: a remote user joins the engine's channel under that account. */
    public static void remoteUserJoined(int uid, String account) {
        if (engine == null || engine.channel == null) return;
        engine.users.put(uid, account);
        engine.handler.onUserJoined(uid, (int) (SystemClock.elapsedRealtime() - engine.joinedAt));
    }

    /** Test-facing: a remote user leaves the engine's channel (reason 0: quit). */
    public static void remoteUserLeft(int uid) {
        if (engine == null || engine.users.remove(uid) == null) return;
        engine.remoteMuted.remove(uid);
        engine.handler.onUserOffline(uid, 0);
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    public int setLocalVoiceEqualization(int bandFrequency, int bandGain) {
        return 0;
    }

    public int adjustRecordingSignalVolume(int volume) {
        return volume < 0 || volume > 400 ? ERR_INVALID_ARGUMENT : 0;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return volume < 0 || volume > 400 ? ERR_INVALID_ARGUMENT : 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean speakerphone) {
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return 0;
    }

    public int joinChannelWithUserAccount(String token, String channelName, String userAccount) {
        if (channel != null) return ERR_ALREADY_IN_CHANNEL;
        if (channelName == null || channelName.isEmpty() || userAccount == null || userAccount.isEmpty()) return ERR_INVALID_ARGUMENT;
        channel = channelName;
        this.token = token;
        joinedAt = SystemClock.elapsedRealtime();
        final int uid = userAccount.hashCode() & 0x7fffffff;
        users.put(uid, userAccount);
        handler.onJoinChannelSuccess(channel, uid, 0);
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        localAudioEnabled = enabled;
        return 0;
    }

    public int renewToken(String token) {
        if (channel == null) return ERR_NOT_IN_CHANNEL;
        if (token.isEmpty()) return ERR_INVALID_ARGUMENT;
        this.token = token;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localMuted = muted;
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        if (!users.containsKey(uid)) return ERR_INVALID_ARGUMENT;
        if (muted) remoteMuted.add(uid); else remoteMuted.remove(uid);
        return 0;
    }

    public int setEnableSpeakerphone(boolean speakerphone) {
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        allRemoteMuted = muted;
        return 0;
    }

    public int setLocalVoiceChanger(int preset) {
        return 0;
    }

    public int leaveChannel() {
        if (channel == null) return ERR_NOT_IN_CHANNEL;
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        channel = null;
        token = null;
        users.clear();
        remoteMuted.clear();
        handler.onLeaveChannel(stats);
        return 0;
    }

    public int getUserInfoByUid(int uid, UserInfo userInfo) {
        final String account = users.get(uid);
        if (account == null) return ERR_INVALID_ARGUMENT;
        userInfo.uid = uid;
        userInfo.userAccount = account;
        return 0;
    }

    /** Test-facing state: the channel joined (null when none), its token, the audio states. */
    public String getChannel() {
        return channel;
    }

    public String getToken() {
        return token;
    }

    public boolean isLocalAudioEnabled() {
        return localAudioEnabled;
    }

    public boolean isLocalAudioMuted() {
        return localMuted;
    }

    public boolean isRemoteAudioMuted(int uid) {
        return allRemoteMuted || remoteMuted.contains(uid);
    }
}
