// Stand-in for the Agora RTC SDK's engine (a voice-chat service and the device's audio, not
// served): one engine at a time (create / destroy). It keeps the channel it joined, the users in it
// (uid and account), the mute states, the audio route and what each user is saying, and calls its
// handler as a channel does: the connection state (connecting and connected on join, disconnected
// on leave), join success, remote users joining and leaving, the audio route when the speakerphone
// is switched, volume reports once enableAudioVolumeIndication was called (the local player alone
// under uid 0; the remote players speaking, an empty report with total 0 when none is), leave with
// the seconds spent. What other players and the server do comes through the test-facing hooks:
// remoteUserJoined (account null while not yet known) / remoteUserAccountKnown / remoteUserLeft,
// remoteUserMuted, userSpeaks and tokenWillExpire. Handler calls run on the caller's thread.
package io.agora.rtc;

import android.content.Context;
import android.os.SystemClock;

import io.agora.rtc.models.UserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Agora, nothing here reaches a network, a server or the device's audio. The audio settings
 * are only kept as flags or ignored, and every handler callback is made from inside one of these
 * methods or the test-facing hooks.
 */
public class RtcEngine {
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_NOT_IN_CHANNEL = -7;
    private static final int ERR_ALREADY_IN_CHANNEL = -17;
    private static final int CONNECTION_STATE_DISCONNECTED = 1;
    private static final int CONNECTION_STATE_CONNECTING = 2;
    private static final int CONNECTION_STATE_CONNECTED = 3;
    private static final int CONNECTION_CHANGED_CONNECTING = 0;
    private static final int CONNECTION_CHANGED_JOIN_SUCCESS = 1;
    private static final int CONNECTION_CHANGED_LEAVE_CHANNEL = 5;
    private static final int REMOTE_AUDIO_STATE_STOPPED = 0;
    private static final int REMOTE_AUDIO_STATE_DECODING = 2;
    private static final int REMOTE_AUDIO_REASON_REMOTE_MUTED = 5;
    private static final int REMOTE_AUDIO_REASON_REMOTE_UNMUTED = 6;
    private static final int AUDIO_ROUTE_EARPIECE = 1;
    private static final int AUDIO_ROUTE_SPEAKERPHONE = 3;

    private static RtcEngine engine;

    private final IRtcEngineEventHandler handler;
    private String channel;
    private String token;
    private long joinedAt;
    /** Users in the channel, the local one included: uid to account. */
    private final Map<Integer, String> users = new LinkedHashMap<>();
    private final Set<Integer> remoteMuted = new HashSet<>();
    /** What each user is saying (volume 0..255); uid 0 is the local player. */
    private final Map<Integer, Integer> volumes = new LinkedHashMap<>();
    private boolean volumeIndication;
    private boolean speakerphone;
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

    private int elapsed() {
        return (int) (SystemClock.elapsedRealtime() - joinedAt);
    }

    private static boolean inChannel(int uid) {
        return engine != null && engine.users.containsKey(uid);
    }

    /** Test-facing: a remote user joins the engine's channel under that account (null: not yet known). */
    public static void remoteUserJoined(int uid, String account) {
        if (engine == null || engine.channel == null) return;
        engine.users.put(uid, account);
        engine.handler.onUserJoined(uid, engine.elapsed());
    }

    /** Test-facing: the account of a remote user in the channel becomes known. */
    public static void remoteUserAccountKnown(int uid, String account) {
        if (!inChannel(uid)) return;
        engine.users.put(uid, account);
        final UserInfo info = new UserInfo();
        info.uid = uid;
        info.userAccount = account;
        engine.handler.onUserInfoUpdated(uid, info);
    }

    /** Test-facing: a remote user leaves the engine's channel (reason 0: quit). */
    public static void remoteUserLeft(int uid) {
        if (!inChannel(uid)) return;
        engine.users.remove(uid);
        engine.remoteMuted.remove(uid);
        engine.volumes.remove(uid);
        engine.handler.onUserOffline(uid, 0);
    }

    /** Test-facing: a remote user in the channel stops or resumes sending its audio. */
    public static void remoteUserMuted(int uid, boolean muted) {
        if (!inChannel(uid)) return;
        engine.handler.onRemoteAudioStateChanged(uid, muted ? REMOTE_AUDIO_STATE_STOPPED : REMOTE_AUDIO_STATE_DECODING,
                muted ? REMOTE_AUDIO_REASON_REMOTE_MUTED : REMOTE_AUDIO_REASON_REMOTE_UNMUTED, engine.elapsed());
    }

    /**
     * Test-facing: a user in the channel (uid 0: the local player) speaks at that volume (0: silent).
     * With volume indication on, the local player is reported alone; the remote players that this
     * engine hears are reported together, total volume capped at 255.
     */
    public static void userSpeaks(int uid, int volume) {
        if (engine == null || engine.channel == null || (uid != 0 && !inChannel(uid))) return;
        engine.volumes.put(uid, volume);
        if (!engine.volumeIndication) return;
        final List<IRtcEngineEventHandler.AudioVolumeInfo> speakers = new ArrayList<>();
        int total = 0;
        for (Map.Entry<Integer, Integer> e : engine.volumes.entrySet()) {
            final int who = e.getKey();
            // the local report holds the local player, silent or not; the remote one the remote players heard
            if (uid == 0 ? who != 0 : who == 0 || e.getValue() == 0 || engine.isRemoteAudioMuted(who)) continue;
            final IRtcEngineEventHandler.AudioVolumeInfo info = new IRtcEngineEventHandler.AudioVolumeInfo();
            info.uid = who;
            info.volume = e.getValue();
            speakers.add(info);
            total += info.volume;
        }
        engine.handler.onAudioVolumeIndication(speakers.toArray(new IRtcEngineEventHandler.AudioVolumeInfo[0]), Math.min(total, 255));
    }

    /** Test-facing: the server warns that the channel's token is about to expire. */
    public static void tokenWillExpire() {
        if (engine == null || engine.channel == null) return;
        engine.handler.onTokenPrivilegeWillExpire(engine.token);
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    /**
     * Ignores both arguments and returns 0 without touching any audio, where Agora applies the
     * gain to that frequency band of the local voice.
     */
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
        this.speakerphone = speakerphone;
        return 0;
    }

    /**
     * Volume reports come only when userSpeaks is called, not every interval milliseconds as Agora
     * sends them, and smooth and reportVad are ignored.
     */
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        volumeIndication = interval > 0;
        return 0;
    }

    public int joinChannelWithUserAccount(String token, String channelName, String userAccount) {
        if (channel != null) return ERR_ALREADY_IN_CHANNEL;
        if (channelName == null || channelName.isEmpty() || userAccount == null || userAccount.isEmpty()) return ERR_INVALID_ARGUMENT;
        channel = channelName;
        this.token = token;
        joinedAt = SystemClock.elapsedRealtime();
        // The uid is the account's hash with the sign bit cleared, so one account always gets the
        // same uid; Agora assigns the uid for an account through its own servers.
        final int uid = userAccount.hashCode() & 0x7fffffff;
        users.put(uid, userAccount);
        handler.onConnectionStateChanged(CONNECTION_STATE_CONNECTING, CONNECTION_CHANGED_CONNECTING);
        handler.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGED_JOIN_SUCCESS);
        handler.onJoinChannelSuccess(channel, uid, 0);
        return 0;
    }

    /**
     * Only the flag changes, so userSpeaks still reports the local player while local audio is
     * off, whereas Agora stops capturing the microphone.
     */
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
        if (speakerphone != this.speakerphone) {
            this.speakerphone = speakerphone;
            handler.onAudioRouteChanged(speakerphone ? AUDIO_ROUTE_SPEAKERPHONE : AUDIO_ROUTE_EARPIECE);
        }
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        allRemoteMuted = muted;
        return 0;
    }

    /**
     * Returns 0 without changing any voice, where Agora applies the preset to the local voice.
     */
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
        volumes.clear();
        handler.onLeaveChannel(stats);
        handler.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGED_LEAVE_CHANNEL);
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

    public boolean isSpeakerphoneEnabled() {
        return speakerphone;
    }

    public boolean isRemoteAudioMuted(int uid) {
        return allRemoteMuted || remoteMuted.contains(uid);
    }
}
