package com.belnevel.mediaapp;

import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.util.DebugTextViewHelper;

/**
 * Shows the player's state, format and decoder counters in a TextView while started.
 */
class DebugPlaybackInfo extends DebugTextViewHelper
{
	DebugPlaybackInfo( ExoPlayer player, TextView textView )
	{
		super( player, textView );
	}
}
