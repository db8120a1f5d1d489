/*
 * Keeps one static Agora RtcEngine for voice chat. joinChannel creates and configures the engine,
 * joins with a user account and applies the initial local and remote mute; a join that fails after
 * creating the engine, and leaveChannel, both destroy it so a later join starts fresh. Microphone
 * permission is tracked in a static flag that the join sets from the current permission state,
 * that localMute checks before unmuting and that onRequestPermissionsResult updates. The other
 * control methods forward to the engine and return true only when it exists and the call returns
 * 0.
 */
package com.jalriria.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalriria.ShakerApplication;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import timber.log.Timber;

public class AgoraRTC
{
	public static final int  PERMISSION_REQ_ID_RECORD_AUDIO = 22;
	private static      boolean m_is_mic_already_permitted  = false;
	/**
	 * Set only when joinChannel creates the engine and cleared by destroyEngine;
	 * requestMicPermission uses it, and localMute reaches that call only while the engine exists.
	 */
	private static      Activity m_activity                 = null;

	public static RtcEngine m_rtc_engine = null;
	private static final IRtcEngineEventHandler mRtcEventHandler = new MyAgoraEventHandler();

	public static final void showLongToast( final String msg ) {
	}

	/********************************************************************************/
	/* Permission functions */
	/********************************************************************************/
	public static void onRequestPermissionsResult( String[] permissions, int[] grantResults )
	{
		// An empty result (a cancelled request) counts as denied. A grant turns local capture on
		// in a joined channel, so the next unmute goes through.
		if ( grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED )
		{
			m_is_mic_already_permitted = false;
		}
		else
		{
			m_is_mic_already_permitted = true;
			if ( m_rtc_engine != null )
				m_rtc_engine.enableLocalAudio( true );
		}
	}
	/********************************************************************************/
	/* Channel functions */
	/********************************************************************************/
	private static boolean initializeAgoraEngine(Activity activity, String appID, boolean audioIndicationEnabled, int audioIndicationInterval, int playbackVolume, int recordingVolume) {
		// Each setup call's return code is added in; initialization counts as success only when
		// the total stays 0.
		int result = 0;
		try
		{
			Timber.i( "Basic init Agora engine, AGORA_APP_ID - " + appID );

			//Init RtcEngine
			m_rtc_engine = RtcEngine.create( activity, appID, mRtcEventHandler );

			//setup engine; each call returns 0 on success
			result += m_rtc_engine.setChannelProfile(0);
			result += m_rtc_engine.setAudioProfile(3, 5);
			result += m_rtc_engine.setLocalVoiceEqualization(9, 0);
			result += m_rtc_engine.adjustRecordingSignalVolume(recordingVolume);
			result += m_rtc_engine.setDefaultAudioRoutetoSpeakerphone(true);
			result += m_rtc_engine.adjustPlaybackSignalVolume(playbackVolume);
			// Volume reports are enabled only on request, at the caller's interval.
			if(audioIndicationEnabled)
				result += m_rtc_engine.enableAudioVolumeIndication(audioIndicationInterval, 3, true);
			Timber.i("AgoraRTC: RTC engine initialized successfully");
		}
		catch (Exception e)
		{
			Timber.e(e);
			Timber.e( "Failed to basic init Agora engine, AGORA_APP_ID - " + appID + "\n" + Log.getStackTraceString( e ) );
			// The engine may already exist at this point, so false comes back with m_rtc_engine
			// set, and joinChannel destroys it.
			result = -1;
		}
		return result == 0;
	}

	public static boolean joinChannel(Activity activity, String appID, String channelName, String token, String userSerialNumber, boolean localAudioMuted,
									  boolean remoteAudioMuted, boolean audioIndicationEnabled, int audioIndicationInterval, int playbackVolume, int recordingVolume)
	{
		// A join while an engine exists returns false without touching the current channel;
		// leaveChannel must come first.
		if ( m_rtc_engine == null )
		{
			// Kept before initialization so that localMute can request permission from this
			// activity during the join.
			m_activity = activity;
			if(!initializeAgoraEngine(activity, appID, audioIndicationEnabled, audioIndicationInterval, playbackVolume, recordingVolume))
			{
				Timber.e("Failed to advanced init Agora engine");
				// The half set-up engine goes, so a later join can create a new one.
				destroyEngine();
				return false;
			}

			int err = m_rtc_engine.joinChannelWithUserAccount( token, channelName, userSerialNumber );

			//Check Errors
			if( err == 0 )
			{
				// Only state 1 (granted) keeps the flag; states 0 and -1 turn local capture off,
				// so joining asks for permission only when unmuting is requested.
				m_is_mic_already_permitted = true;
				if ( getMicPermissionState( activity ) != 1 )
				{
					m_rtc_engine.enableLocalAudio( false );
					m_is_mic_already_permitted = false;
				}
				// If unmuting is requested without permission, localMute asks for it and returns
				// false, which leaves the channel, destroys the engine and fails the join.
				if(!localMute(localAudioMuted))
				{
					leaveChannel();
					return false;
				}

				if(!muteAllRemoteUsers(remoteAudioMuted))
				{
					leaveChannel();
					return false;
				}
			}
			else
			{
				Timber.e("VoiceChatManager: Failed to join voice channel, error code - " + err);
				destroyEngine();
				return false;
			}
		}
		else
		{
			Timber.i("AgoraRTC: already joined to channel");
			return false;
		}

		return true;
	}

	public static boolean renewToken(String newToken)
	{
		if(m_rtc_engine != null && newToken != null)
		{
			// A null token returns false without calling the engine; otherwise 0 from the engine
			// means success.
			return m_rtc_engine.renewToken(newToken) == 0;
		}
		return false;
	}

	public static boolean localMute(boolean localMuted)
	{
		if(m_rtc_engine != null)
		{
			// Muting always goes to the engine; only unmuting needs the permission.
			if ( !localMuted && !m_is_mic_already_permitted )
			{
				requestMicPermission();
				return false;
			}
			return m_rtc_engine.muteLocalAudioStream(localMuted) == 0;
		}
		return false;
	}

	public static boolean remoteMute(int uid, boolean muted)
	{
		Timber.i("AgoraRTC: remote mute uid = %d ,remoteMute=%b", uid, muted);
		if(m_rtc_engine != null)
		{
			return m_rtc_engine.muteRemoteAudioStream(uid, muted) == 0;
		}
		return false;
	}

	public static boolean switchSpeaker(boolean speakerEnabled)
	{
		Timber.i("AgoraRTC: switch to speaker = %b", speakerEnabled);
		if(m_rtc_engine != null)
		{
			return m_rtc_engine.setEnableSpeakerphone(speakerEnabled) == 0;
		}
		return false;
	}

	public static boolean muteAllRemoteUsers(boolean shouldMute)
	{
		return m_rtc_engine != null && m_rtc_engine.muteAllRemoteAudioStreams(shouldMute) == 0;
	}

	public static boolean changeVoiceEffect(int voiceChangerPresetConst)
	{
		if(m_rtc_engine != null && m_rtc_engine.setLocalVoiceChanger(voiceChangerPresetConst) == 0)
		{
			showLongToast(getVoiceEffectName(voiceChangerPresetConst));
			return true;
		}
		return false;
	}

	public static boolean leaveChannel()
	{
		Timber.i("AgoraRTC: leaveChannel");
		if(m_rtc_engine != null)
		{
			m_rtc_engine.leaveChannel();
			// Leaving always destroys the engine, so the next joinChannel builds and configures a
			// new one.
			destroyEngine();
			return true;
		}
		return false;
	}

	public static boolean checkMicPermissionOld()
	{
		return ContextCompat.checkSelfPermission( ShakerApplication.get(), Manifest.permission.RECORD_AUDIO ) == PackageManager.PERMISSION_GRANTED;
	}

	// Returns 1 when granted, 0 when a request may still be made, -1 otherwise
	public static int getMicPermissionNew( Activity activity )
	{
		// Example: granted gives 1; denied with the rationale flag set gives 0; denied otherwise
		// gives 0 until requestMicPermission has run once, then -1.
		if ( ContextCompat.checkSelfPermission( ShakerApplication.get(), Manifest.permission.RECORD_AUDIO ) == PackageManager.PERMISSION_GRANTED )
			return 1;
		else if ( activity.shouldShowRequestPermissionRationale( Manifest.permission.RECORD_AUDIO ) )
			return 0;
		else
		{
			// Ask for permission only one time
			SharedPreferences pref = ShakerApplication.get().getSharedPreferences( "VoiceChatPref", Context.MODE_PRIVATE );
			if ( pref.getBoolean( "isFirstMicAsk", true ) )
				return 0;
		}
		return -1;
	}

	public static int getMicPermissionState( Activity activity )
	{
		// Before API 23 the permission is granted at install, so this branch yields 1 or -1, never
		// 0.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return getMicPermissionNew( activity );
		else if ( checkMicPermissionOld() )
			return 1;
		return -1;
	}

	public static void requestMicPermission()
	{
		// The request is asynchronous; its answer comes later through onRequestPermissionsResult,
		// after localMute has already returned false.
		ActivityCompat.requestPermissions( m_activity, new String[]{ Manifest.permission.RECORD_AUDIO }, PERMISSION_REQ_ID_RECORD_AUDIO );

		SharedPreferences pref = m_activity.getSharedPreferences( "VoiceChatPref", Context.MODE_PRIVATE );
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean( "isFirstMicAsk", false );
		// commit writes synchronously, so the next getMicPermissionNew already sees the request as
		// made.
		edit.commit();
	}

	/********************************************************************************/
	/* called to destroy rtc engine */
	/********************************************************************************/
	public static void destroyEngine()
	{
		if ( m_rtc_engine != null )
		{
			// RtcEngine.destroy is static and releases the engine instance; the failed-join paths
			// and leaveChannel all end here.
			RtcEngine.destroy();
			m_rtc_engine = null;
			m_activity = null;
		}
	}

	public static String getVoiceEffectName(int voiceChangerPresetConst)
	{
		switch(voiceChangerPresetConst)
		{
			case 0:
				return "Voice effect off";
			case 1:
				return "Voice effect = oldman";
			case 2:
				return "Voice effect = baby boy";
			case 3:
				return "Voice effect = baby girl";
			case 4:
				return "Voice effect = ZHUBAJIE";
			case 5:
				return "Voice effect = ETHEREAL";
			case 6:
				return "Voice effect = Hulk";
		}
		// Any preset outside 0 to 6 yields this text with the number, e.g. 9 gives Effect not in
		// range (9).
		return "Effect not in range (" + voiceChangerPresetConst + ")";
	}
}
