/*
 * The launcher activity inflates activity_main and caches the main layout, the video surface and
 * the ads view. The SymphonyActivity accessors hand these to the engine, and keyboard show and
 * hide go to static MediaAppApplication methods. The fields are only filled in onCreate, so the
 * accessors return null until it has run.
 */
package com.belnevel.mediaapp;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.belnevel.symphony.SymphonyActivity;
import com.belnevel.symphony.TextInput;

import kz.telecom.tv.R;

/**
 * The launcher activity: the engine's layout with the video view, and the ads view that stays gone
 * until an ad shows.
 */
public class MainActivity extends SymphonyActivity
{
	private FrameLayout mMainLayout;
	private SurfaceView mVideoView;
	private View mAdsView;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );

		// The lookups must come after setContentView, because before it the activity has no views
		// for findViewById to find.
		mMainLayout = findViewById( R.id.main_layout );
		mVideoView = findViewById( R.id.video_view );
		mAdsView = findViewById( R.id.ads_view );
	}

	@Override
	public FrameLayout getMainLayout()
	{
		return mMainLayout;
	}

	@Override
	public SurfaceView getVideoView()
	{
		return mVideoView;
	}

	public View getAdsView()
	{
		return mAdsView;
	}

	@Override
	public void showCustomKeyboard( TextInput textInput, InputConnection inputConnection )
	{
		MediaAppApplication.showCustomKeyboard( this, textInput, inputConnection );
	}

	@Override
	public void hideCustomKeyboard()
	{
		MediaAppApplication.hideCustomKeyboard();
	}
}
