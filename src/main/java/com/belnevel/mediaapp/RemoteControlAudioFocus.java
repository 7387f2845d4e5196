package com.belnevel.mediaapp;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Holds media audio focus, pausing through the session callback when focus is lost and resuming on
 * regain only if playback was active.
 */
class RemoteControlAudioFocus implements AudioManager.OnAudioFocusChangeListener
{

	private AudioManager mAudioManager;
	private boolean mIsPlayBeforeLostFocus = false;
	private boolean mAudioFocusRequested = false;
	private MediaSessionCompat.Callback mMediaSessionCallback;
	private int mPlaybackState = PlaybackStateCompat.STATE_NONE;
	private AudioFocusRequest mAudioFocusRequest;


	RemoteControlAudioFocus(Context context, MediaSessionCompat.Callback mediaSessionCallback)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();

			// Built once so that abandonAudioFocusRequest receives the same request object. With
			// delayed gain off, the request is granted or refused immediately.
			mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setOnAudioFocusChangeListener(this)
				.setAcceptsDelayedFocusGain(false)
				.setWillPauseWhenDucked(true)
				.setAudioAttributes(audioAttributes)
				.build();
		}

		mAudioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
		mMediaSessionCallback = mediaSessionCallback;
	}

	public void setPlaybackState(int state)
	{
		mPlaybackState = state;
	}

	public boolean requestAudioFocus()
	{
		// The flag is set only when the system grants focus, so repeated calls return true without
		// asking again until abandon or a focus loss clears it, and a refused request is asked again.
		if (mAudioFocusRequested)
			return true;

		if( mAudioManager == null )
			return false;

		int focusRequest = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				focusRequest = mAudioManager.requestAudioFocus(mAudioFocusRequest);
			}
			else
			{
				focusRequest = mAudioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
			}
		}
		catch( Exception e )
		{
			focusRequest = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
		}

		mAudioFocusRequested = focusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		return mAudioFocusRequested;
	}

	public void abandonAudioFocusRequest()
	{
		// A loss while playing leaves focus to come back, so it is abandoned too, and no later gain
		// restarts what was stopped.
		if (mAudioFocusRequested || mIsPlayBeforeLostFocus)
		{
			mAudioFocusRequested = false;
			mIsPlayBeforeLostFocus = false;

			if (mAudioManager != null)
			{
				try
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
					}
					else
					{
						mAudioManager.abandonAudioFocus(this);
					}
				} catch (Exception ignored)
				{
				}
			}
		}
	}
	@Override
	public void onAudioFocusChange( int focusChange )
	{
		if (mMediaSessionCallback == null)
			return;

		// A ducking loss pauses too, since the request says that playback pauses when ducked.
		if( ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ) || ( focusChange == AudioManager.AUDIOFOCUS_LOSS )
			|| ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ) )
		{
			// Only a loss during playback leads to onPlay on the next gain.
			mIsPlayBeforeLostFocus = ( mPlaybackState == PlaybackStateCompat.STATE_PLAYING );

			// Cleared so that the next requestAudioFocus asks the system again.
			mAudioFocusRequested = false;

			mMediaSessionCallback.onPause();
		}
		else if ( focusChange == AudioManager.AUDIOFOCUS_GAIN )
		{
			if ( mIsPlayBeforeLostFocus )
				mMediaSessionCallback.onPlay();
		}
	}
}
