/*
 * Ad lifecycle events a player reports for an ad: loading and start, percent watched, skip
 * availability, clicks, errors, then finish or skip.
 */
package com.belnevel.mediaapp;

/**
 * Ad events that ExoPlayerProxy hands to the video player.
 */
interface Callback
{
	void onAdsStarted( float skipTimeOffset, float adsDuration, String clickThroughUrl, String adId );
	void onAdsFinished();
	void onAdsWatched( int percent );
	void onAdsSkipAvailable( boolean isSkippable );
	void onAdsClicked();
	void onAdsError( String error );
	void onAdsLoaded( int adPosition, int totalAds );
	void onAdsSkipped( int adPosition );
	void onUncontrolledFullAdsSkip();
}
