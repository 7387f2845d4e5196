/*
 * Plays generated WAV content with an ad tag through VideoPlayerWithExoPlayer, calling it from an
 * engine thread through Engine.call and checking the lines the engine reports. Each test gives the
 * player its own pointer, so its reported lines can be told apart. The HTTP server can hold back
 * the tail of the ad, so the ad is still playing while the test looks at the ads view or skips it.
 */
package com.belnevel.mediaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Ads from an ad tag, played before the content through the ImaAdsLoader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	/**
	 * Builds the player on the engine thread with the ad tag. The -1 output uses the activity's
	 * surface view, and the 320x180 rect is what the ads overlay size is later checked against.
	 */
	private VideoPlayerWithExoPlayer playWithAd(String adTag, long pointer) throws Exception
	{
		File content = TestMedia.wav(activity.getCacheDir(), "content.wav", 1000);
		VideoPlayerWithExoPlayer player = Engine.call(() -> {
			VideoPlayerWithExoPlayer created = new VideoPlayerWithExoPlayer(activity, Uri.fromFile(content).toString(), adTag, true, false);
			// The pointer is set before prepare, so every reported line, starting with OnPrepared,
			// carries it.
			created.setCppPointer(pointer);
			created.createVideoOutput(-1);
			created.setVideoRect(0, 0, 320, 180);
			created.prepare();
			return created;
		});
		// As the engine does, playback starts once the player is prepared: here, on the ad.
		Engine.waitFor("OnPrepared " + pointer);
		Engine.call(() -> player.play(0));
		return player;
	}

	@Test
	public void prerollPlaysInTheAdsViewOnTvThenTheContent() throws Exception
	{
		shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		// The ad's server holds its last 2 s until the ads view has been looked at.
		TestMedia.Server server = new TestMedia.Server(Files.readAllBytes(TestMedia.wav(activity.getCacheDir(), "ad.wav", 5000).toPath()), "audio/wav", 200);
		// 44 header bytes plus 3 s at 16000 bytes per second (8000 Hz, 16-bit mono). The ad
		// therefore plays 3 of its 5 s before the server stalls.
		server.stallAfter = 44 + 3 * 16000;
		String ad = server.url("/ad.wav");
		playWithAd(ad, 20);

		// The pointer is 20, then the ad's position and the total: ad 1 of 1.
		assertEquals("OnAdsLoaded 20 1 1", Engine.waitFor("OnAdsLoaded"));
		// Skip offset 0, duration 5 s, the click-through URL equal to the ad URL, and the file
		// name as the ad id.
		assertEquals("OnAdsStarted 20 0 5 " + ad + " ad.wav", Engine.waitFor("OnAdsStarted"));
		View adsView = activity.getAdsView();
		assertEquals(View.VISIBLE, adsView.getVisibility());
		ViewGroup.MarginLayoutParams overlay = (ViewGroup.MarginLayoutParams) adsView.getLayoutParams();
		// The overlay takes the 320x180 size given to setVideoRect.
		assertEquals(320, overlay.width);
		assertEquals(180, overlay.height);
		// Releases the held 2 s, so the ad can finish.
		server.held.countDown();

		Engine.waitFor("OnAdsFinished 20");
		assertEquals(View.GONE, adsView.getVisibility());
		assertTrue(Engine.lines().contains("OnAdsWatched 20 100"));
		// The content's OnPrepared is reported right before OnAdsFinished.
		assertEquals("OnPrepared 20", Engine.lines().get(Engine.lines().indexOf("OnAdsFinished 20") - 1));
		Engine.waitFor("OnCompletion 20");
	}

	@Test
	public void skippedAdGoesOnToTheContent() throws Exception
	{
		// The ad's server sends its first 3 s and holds the rest, so the ad is still on when skipped.
		byte[] ad = Files.readAllBytes(TestMedia.wav(activity.getCacheDir(), "long.wav", 5000).toPath());
		TestMedia.Server server = new TestMedia.Server(ad, "audio/wav", 200);
		server.stallAfter = 44 + 3 * 16000;
		VideoPlayerWithExoPlayer player = playWithAd(server.url("/long.wav"), 21);
		Engine.waitFor("OnAdsStarted 21");
		// Skips while the stalled ad is still on.
		Engine.call(() -> { player.skipAds(); return null; });

		// The ad skipped was at position 1.
		assertEquals("OnAdsSkipped 21 1", Engine.waitFor("OnAdsSkipped"));
		Engine.waitFor("OnAdsFinished 21");
		Engine.waitFor("OnCompletion 21");
	}

	@Test
	public void adThatFailsToLoadLeavesTheContentPlaying() throws Exception
	{
		File missing = new File(activity.getCacheDir(), "missing-ad.wav");
		// No such file exists, so the ad fails to load and the content still plays to completion.
		playWithAd(Uri.fromFile(missing).toString(), 22);

		String error = Engine.waitFor("OnAdsError 22");
		// The error text names the file; passing it as the assertion message shows it if the check
		// fails.
		assertTrue(error, error.contains("missing-ad.wav"));
		Engine.waitFor("OnCompletion 22");
	}
}
