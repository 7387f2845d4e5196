package com.belnevel.mediaapp;

/**
 * Ad events that ExoPlayerProxy hands to the video player.
 */
interface Callback
{
	void onAdsStarted( float adsDuration, float listenedSec, String contentType, String partnerUrl );
	void onAdsFinished();
	void onAdsWatched( int durationSec );
	void onAdsSkipAvailable( boolean durationSec );
	void onAdsClicked();
	void onAdsError( String error );
	void onAdsLoaded( int offsetSec, int durationSec );
	void onAdsSkipped( int offsetSec );
	void onUncontrolledFullAdsSkip();
}
