/*
 * Receives Agora voice engine callbacks and passes them to native code through the static native
 * methods at the end, turning numeric Agora uids into the account strings that native code works
 * with. The Hashtable maps each remote uid to its user account, or to the marker "-1" while the
 * account is still unknown. onUserJoined and onUserInfoUpdated add entries, onUserOffline and
 * onLeaveChannel remove them, and onAudioVolumeIndication reads them to build volume rows per
 * account. A remote join is reported right away when the engine already knows the account;
 * otherwise it is reported later from onUserInfoUpdated, when the marker is replaced. Two flags
 * record whether local or remote speech was reported last, so silence is reported after speech
 * rather than on every silent indication.
 */
package com.jalriria.chat;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.models.UserInfo;

import java.util.Hashtable;

import timber.log.Timber;

public class MyAgoraEventHandler extends IRtcEngineEventHandler {
    /**
     * Keys are Agora uids. Values are account strings, or "-1" when getUserInfoByUid failed at
     * join time.
     */
    private Hashtable<Integer, String> m_agora_to_popslot_map = new Hashtable<Integer, String>();
    /**
     * Set after a local-only volume report. The next silent indication with exactly one entry then
     * sends a single zero to native code and clears the flag.
     */
    private boolean m_local_speak_last_time = false;
    /**
     * Set after a remote volume report. The next silent indication sends zero for every known
     * account and clears the flag.
     */
    private boolean m_remote_speak_last_time = false;

    /**
     * Returns the live map itself, so callers see the handler's later changes and can change its
     * state.
     */
    public Hashtable<Integer, String> getAgoraUserMap() {
        return m_agora_to_popslot_map;
    }

    /**
     * Does nothing while the engine is null. If the engine resolves the uid, the entry is replaced
     * and the join is reported with that account. Otherwise the uid is stored with "-1", and the
     * join is reported only when onUserInfoUpdated supplies the account.
     */
    public void onUserJoined(int uid, int elapsed) {
        AgoraRTC.showLongToast("Remote user (" + uid + ") joined to chat");
        if (AgoraRTC.m_rtc_engine != null)
        {
            UserInfo remote_user_info = new UserInfo();
            int res_val = AgoraRTC.m_rtc_engine.getUserInfoByUid(uid, remote_user_info);
            if (res_val == 0)
            {
                if (m_agora_to_popslot_map.containsKey(remote_user_info.uid)) {
                    m_agora_to_popslot_map.remove(remote_user_info.uid);
                }
                m_agora_to_popslot_map.put(remote_user_info.uid, remote_user_info.userAccount);

                onRemoteUserJoined(m_agora_to_popslot_map.get(uid), elapsed); // can return null
            }
            else
            {
                m_agora_to_popslot_map.put(uid, "-1");
            }
        }
    }

    public void onUserOffline(int uid, int reason) {
        AgoraRTC.showLongToast("Remote user (" + uid + ") is offline, reason = " + reason);
        // A user whose account never became known was never reported as joined.
        if (m_agora_to_popslot_map.containsKey(uid) && !"-1".equals(m_agora_to_popslot_map.get(uid))) {
            onRemoteUserOffline(m_agora_to_popslot_map.get(uid), reason); // can return null
        }
        // The entry is removed whether or not an offline report went out, so a later join of the
        // same uid starts fresh.
        m_agora_to_popslot_map.remove(uid);
    }

    /**
     * Completes a deferred join: if the uid was stored with "-1", the join is reported now with
     * elapsed 0, because this callback has no join time. A uid not yet in the map is added without
     * any join report. In every case the entry ends up holding the new account.
     */
    public void onUserInfoUpdated(int uid, UserInfo userInfo) {
        AgoraRTC.showLongToast("Remote user (" + userInfo.uid + ") user account = " + userInfo.userAccount);
        if (m_agora_to_popslot_map.containsKey(userInfo.uid)) {
            if (m_agora_to_popslot_map.get(userInfo.uid).equals("-1"))
            {
                onRemoteUserJoined(userInfo.userAccount, 0);
            }
            m_agora_to_popslot_map.remove(userInfo.uid);
        }
        m_agora_to_popslot_map.put(userInfo.uid, userInfo.userAccount);
    }

    /**
     * Handles three cases. Silence (total 0 or no speakers) resets whichever side was reported
     * last. A single entry with uid 0 is treated as the local user. Anything else is a remote
     * report, in which every known account gets its listed volume or 0.
     */
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        if (((totalVolume == 0) || (speakers.length == 0)))
        {
            // No volume (activity) would be heard in the channel
            if (m_remote_speak_last_time)
            {
                m_remote_speak_last_time = false;
                // send info only in case remote users talked
                Object[][] array_data = new Object[m_agora_to_popslot_map.size() + 1][2];   // local + remote users
                int i = 0;
                for (Integer key: m_agora_to_popslot_map.keySet()) {
                    if ("-1".equals(m_agora_to_popslot_map.get(key))) continue; // account not known yet
                    array_data[i][0] = m_agora_to_popslot_map.get(key);
                    array_data[i][1] = 0;
                    i++;
                }
                // Sent even when i is 0, unlike the remote report below, so native code learns
                // that remote talk stopped.
                onRemoteVolumeIndication(array_data, i);
            }
            if (m_local_speak_last_time)
            {
                // With zero speakers the local zero is not sent and the flag stays true, so a
                // later silent report with one entry sends it.
                if (speakers.length == 1)
                {
                    // sendinforegarding the local user only in case he talked
                    onLocalVolumeIndication(0);
                    m_local_speak_last_time = false;
                }
            }
            return;
        }
        // A report listing only the local user leaves the remote flag and rows untouched.
        if ((speakers.length == 1) && (speakers[0].uid == 0))
        {
            // check for volume activity of local user
            onLocalVolumeIndication(speakers[0].volume);
            m_local_speak_last_time = true;
            return;
        }
        // Set even when no account is known and nothing is sent, so the next silence still sends a
        // zero-row report.
        m_remote_speak_last_time = true;
        // get all the remote users and getvolume indication if given in the list
        Object[][] array_data = new Object[m_agora_to_popslot_map.size()][2];
        int i = 0;
        for (Integer key: m_agora_to_popslot_map.keySet()) {
            if ("-1".equals(m_agora_to_popslot_map.get(key))) continue; // account not known yet
            array_data[i][0] = m_agora_to_popslot_map.get(key);
            // in case we do not have data about this user in the volume info array
            array_data[i][1] = 0;
            // Each known uid is matched linearly against the speakers list, and speakers missing
            // from the map are ignored. Example: map {7:"a", 9:"b"} with speakers [{uid 9, volume
            // 120}] gives rows ("a",0) and ("b",120) and i = 2. Row order follows the Hashtable's
            // key order.
            for (int j=0; j<speakers.length; j++) {
                if (speakers[j].uid == key) {
                    array_data[i][1] = speakers[j].volume;
                    break;
                }
            }
            i++;
        }

        // Nothing is sent when the map is empty or every entry is still pending.
        if (i > 0) {
            onRemoteVolumeIndication(array_data, i);
        }
    }

    /**
     * Clearing drops every uid without sending offline reports; here native code receives only the
     * leave and its duration.
     */
    public void onLeaveChannel(RtcStats stats) {
        AgoraRTC.showLongToast("You really left the channel, conversation duration " + stats.totalDuration + "s");
        m_agora_to_popslot_map.clear();
        onLeaveChannelSuccessfully(stats.totalDuration);
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // The mask prints the uid as an unsigned 32-bit value, so uids above Integer.MAX_VALUE do
        // not appear negative.
        AgoraRTC.showLongToast("onJoinChannelSuccess " + channel + " " + (uid&0xFFFFFFFFL) + " " + elapsed);
        onJoinChannelSuccessfully();
    }

    /**
     * Reason 5 reports muted even when state is 2, because it is checked first. Reason 6, or state
     * 2 with any other reason, reports unmuted. Other combinations, and uids the engine cannot
     * resolve, send nothing.
     */
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
        if (((reason == 5) || (reason == 6)) || (state == 2)) {
            // set user mute state
            UserInfo remote_user_info = new UserInfo();
            int res_val = AgoraRTC.m_rtc_engine.getUserInfoByUid(uid, remote_user_info);
            if (res_val == 0) {
                if (reason == 5) {
                    onRemoteUserMuteStateChanged(remote_user_info.userAccount, true);
                } else if (((reason == 6) || (state == 2))) {
                    onRemoteUserMuteStateChanged(remote_user_info.userAccount, false);
                }
            }
        }
    }

    public void onTokenPrivilegeWillExpire(String token) {
        Timber.d("token is about to expire - " + token);
        onTokenIsAboutToExpire(token);
    }

    /**
     * Only the reason crosses to native code; the state is just logged. This call resolves to the
     * static native overload taking one int, not back to this method.
     */
    public void onConnectionStateChanged(int state, int reason) {
        Timber.d("onConnectionStateChanged: state - " + state + " reason - " + reason);
        onConnectionStateChanged(reason);
    }

    @Override
    public void onLastmileQuality(int quality) {
        AgoraRTC.showLongToast("Last mile test quality is " + quality);
    }

    @Override
    public void onError(int err) {
        AgoraRTC.showLongToast("onError - " + err);
    }

    @Override
    public void onConnectionLost() {
        AgoraRTC.showLongToast("onConnectionLost");
    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
        Timber.d("onRejoinChannelSuccess " + channel + " " + (uid&0xFFFFFFFFL) + " " + elapsed);
    }

    public void onAudioRouteChanged(int routing) {
        AgoraRTC.showLongToast("Audio route changed to " + routing);
    }

    public static native void onJoinChannelSuccessfully();
    public static native void onLeaveChannelSuccessfully(int duration);

    public static native void onLocalVolumeIndication(int volume);
    public static native void onRemoteVolumeIndication(Object[][] array_data, int len_remote);
    public static native void onRemoteUserMuteStateChanged(String popslot, boolean isMuted);

    /**
     * The popslot argument is the account string taken from the map or from UserInfo.
     */
    public static native void onRemoteUserJoined(String popslot, int elapsed);
    public static native void onRemoteUserOffline(String popslot, int reason);

    public static native void onConnectionStateChanged(int reason);
    public static native void onTokenIsAboutToExpire(String token);
}
