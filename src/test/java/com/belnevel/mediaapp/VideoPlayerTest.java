/*
 * Each test builds a VideoPlayerWithExoPlayer on an engine thread through Engine.call and gives it
 * a distinct pointer, so the engine's reported lines can be matched to that player. The ExoPlayer
 * and other fields inside the player are then inspected or set through reflection. Media is either
 * generated WAV audio in the cache dir or is served by TestMedia.Server with chosen status codes.
 * The tests check control calls, error reporting and replay, metrics, live windows, the video rect
 * and audio focus against the player's internal state.
 */
package com.belnevel.mediaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.belnevel.symphony.ReflectionHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

/**
 * Video playback as the engine drives it from its own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest
{
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	/**
	 * An empty ad tag and both flags false. The pointer is set before any prepare, so every line
	 * the player reports carries it.
	 */
	private VideoPlayerWithExoPlayer player(String uri, long pointer) throws Exception
	{
		return Engine.call(() -> {
			VideoPlayerWithExoPlayer player = new VideoPlayerWithExoPlayer(activity, uri, "", false, false);
			player.setCppPointer(pointer);
			return player;
		});
	}

	@Test
	public void playsToTheEndWithEveryControl() throws Exception
	{
		File tone = TestMedia.wav(activity.getCacheDir(), "tone.wav", 1000);
		VideoPlayerWithExoPlayer player = player(Uri.fromFile(tone).toString(), 42);
		ExoPlayer exo = TestMedia.exoPlayer(player);

		// -1 puts the output on the activity's SurfaceView, as the mSurfaceView check below shows.
		// prepare reports OnPrepared later, which is why the test waits for it.
		assertTrue(Engine.call(() -> player.createVideoOutput(-1) && player.prepare()));
		Engine.waitFor("OnPrepared 42");
		// The 1000 ms tone gives a duration of 1000.
		assertEquals(1000, (int) Engine.call(player::getDuration));
		assertEquals(activity.getVideoView(), ReflectionHelper.getField(player, "mSurfaceView"));

		// All four calls run in one engine-thread call; looping shows up as REPEAT_MODE_ALL.
		Engine.call(() -> { player.play(0); player.setIsLooped(true); player.setVolume(0.5f); return player.pause(); });
		assertFalse(exo.getPlayWhenReady());
		assertEquals(Player.REPEAT_MODE_ALL, exo.getRepeatMode());
		assertEquals(0.5f, exo.getVolume(), 0);
		// Looping is turned off again so playback can reach the end and report OnCompletion.
		Engine.call(() -> { player.seekTo(400); player.setIsLooped(false); return player.unpause(); });
		assertTrue(exo.getPlayWhenReady());
		// The check uses >= because playback may already have moved past 400 when the position is
		// read.
		assertTrue(exo.getCurrentPosition() >= 400);

		Engine.waitFor("OnCompletion 42");

		// The same player takes a new URL and prepares again, so the wait counts the second
		// OnPrepared.
		Engine.call(() -> { player.setVideoUrl(Uri.fromFile(tone).toString(), ""); return player.prepare(); });
		Engine.waitFor("OnPrepared 42", 2);

		// stop releases the ExoPlayer and reports OnMediaPlayerReleased.
		Engine.call(() -> { player.stop(); return null; });
		assertEquals("OnMediaPlayerReleased 42", Engine.waitFor("OnMediaPlayerReleased"));
		assertTrue(exo.isReleased());

		VideoPlayerWithExoPlayer texturePlayer = player(Uri.fromFile(tone).toString(), 43);
		// A second player given output id 5 also ends up with a valid output.
		assertTrue(Engine.call(() -> texturePlayer.createVideoOutput(5) && texturePlayer.isValidVideoOutput()));
	}

	@Test
	public void failedStreamsReachTheEngineAndGoneSessionsReplay() throws Exception
	{
		VideoPlayerWithExoPlayer missing = player(Uri.fromFile(new File(activity.getCacheDir(), "missing.wav")).toString(), 1);
		// A missing local file ends in OnError with both codes -1.
		Engine.call(missing::prepare);
		assertEquals("OnError 1 -1 -1", Engine.waitFor("OnError 1"));
		// Stopped before its duration is known, the player reports -1
		Engine.call(() -> { missing.stop(); return null; });
		assertEquals(-1, (int) Engine.call(missing::getDuration));

		// A 404 from the server is reported the same way.
		TestMedia.Server notFound = new TestMedia.Server(new byte[0], "audio/wav", 404);
		Engine.call(player(notFound.url("/a.wav"), 2)::prepare);
		assertEquals("OnError 2 -1 -1", Engine.waitFor("OnError 2"));

		byte[] tone = Files.readAllBytes(TestMedia.wav(activity.getCacheDir(), "gone.wav", 2000).toPath());
		// The player's own load retries end in a player error on the fourth 410.
		TestMedia.Server gone = new TestMedia.Server(tone, "audio/wav", 410, 410, 410, 410, 200);
		VideoPlayerWithExoPlayer replayed = player(gone.url("/gone.wav"), 3);
		Engine.call(replayed::prepare);
		Engine.waitFor("OnPrepared 3");
		// After the error on the fourth 410, the player prepares again instead of reporting, so
		// the fifth request gets the 200: five requests in all, playback on, and no OnError.
		assertEquals(5, gone.count());
		assertTrue(TestMedia.exoPlayer(replayed).getPlayWhenReady());
		assertFalse(Engine.lines().contains("OnError 3 -1 -1"));
	}

	@Test
	public void q5RetriesErrorsWithinFifteenSecondsOfPrepare() throws Exception
	{
		// The config is global, so it is saved here and restored in finally for the other tests.
		int app = ApplicationConfig.app;
		ApplicationConfig.app = ApplicationConfig.APPLICATION_MEGAFON_Q5;
		// Runs with both the Q5 app id and the Q5 device brand.
		ShadowBuild.setBrand("Sumavision_Q5");
		try
		{
			TestMedia.Server failing = new TestMedia.Server(new byte[0], "audio/wav", 404);
			VideoPlayerWithExoPlayer player = player(failing.url("/q5.wav"), 5);
			Engine.call(player::prepare);
			// Each retry after an error reports OnUncontrolledFullAdsSkip; waiting for two shows a
			// retry took the place of the error report.
			Engine.waitFor("OnUncontrolledFullAdsSkip 5", 2);
			assertFalse(Engine.lines().contains("OnError 5 -1 -1"));

			// As if prepare() had been called 16 s ago.
			ReflectionHelper.setField(player, "mStartPlayTime", System.currentTimeMillis() - 16000);
			assertEquals("OnError 5 -1 -1", Engine.waitFor("OnError 5"));
		}
		finally
		{
			ApplicationConfig.app = app;
		}
	}

	@Test
	public void metricsAsJsonAndCleared() throws Exception
	{
		// A missing file produces exactly one error event and no playback.
		VideoPlayerWithExoPlayer player = player(Uri.fromFile(new File(activity.getCacheDir(), "none.wav")).toString(), 6);
		Engine.call(player::prepare);
		Engine.waitFor("OnError 6");

		JSONObject metrics = new JSONObject(Engine.call(player::getJsonMetrics));
		assertEquals(1, metrics.getInt("ErrorEventsCnt"));
		assertEquals(0, metrics.getInt("QualitySwitchesCnt"));
		assertEquals(0, metrics.getInt("BufferingEventsCnt"));
		// No bandwidth was ever estimated, so both bandwidth fields are -1.
		assertEquals(-1, metrics.getLong("AverageEstimatedBandwidthKbps"));
		assertEquals(-1, metrics.getLong("MinimumEstimatedBandwidthKbps"));
		// Nothing played, so the time in top quality, low quality and rebuffering sums to 0.
		assertEquals(0, metrics.getLong("TopQualityTimeMs") + metrics.getLong("LowQualityTimeMs") + metrics.getLong("RebufferingTimeMs"));
		assertEquals("media3.exoplayer", metrics.getString("PlayerId"));
		assertEquals("1.1.1", metrics.getString("PlayerVersion"));
		assertEquals(Build.DISPLAY, metrics.getString("DeviceFirmwareVersion"));

		// Clearing resets the counters, so the error count goes back to 0.
		Engine.call(() -> { player.clearCollectedMetrics(); return null; });
		assertEquals(0, new JSONObject(Engine.call(player::getJsonMetrics)).getInt("ErrorEventsCnt"));

		VideoPlayerWithExoPlayer invalid = Engine.call(() -> {
			// Built with the engine thread interrupted and an empty URI, this player returns an
			// empty string for its metrics and false from prepare.
			Thread.currentThread().interrupt();
			return new VideoPlayerWithExoPlayer(activity, "", "", false, false);
		});
		assertEquals("", Engine.call(invalid::getJsonMetrics));
		assertFalse(Engine.call(invalid::prepare));
	}

	@Test
	public void liveWindowSeeksToItsEdgeAndDrmNeedsWidevine() throws Exception
	{
		long now = System.currentTimeMillis();
		// A dynamic DASH manifest whose availability started 120 s ago, with a 100 s time-shift
		// buffer and a 6 s presentation delay. The window therefore spans the last 100 s, with the
		// live edge about 6 s behind now. UTCTiming sets the player's clock to that same now.
		String manifest = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\" minBufferTime=\"PT2S\""
				+ " availabilityStartTime=\"" + Instant.ofEpochMilli(now - 120000) + "\" timeShiftBufferDepth=\"PT100S\""
				+ " minimumUpdatePeriod=\"PT60S\" suggestedPresentationDelay=\"PT6S\">"
				+ "<UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:direct:2014\" value=\"" + Instant.ofEpochMilli(now) + "\"/>"
				+ "<Period id=\"1\" start=\"PT0S\"><AdaptationSet mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\">"
				+ "<SegmentTemplate timescale=\"1000\" duration=\"2000\" media=\"s$Number$.m4s\" startNumber=\"0\"/>"
				+ "<Representation id=\"a\" bandwidth=\"64000\" audioSamplingRate=\"44100\"/></AdaptationSet></Period></MPD>";
		// The first request gets the manifest with a 200; every later request gets a 404.
		TestMedia.Server server = new TestMedia.Server(manifest.getBytes(), "application/dash+xml", 200, 404);
		VideoPlayerWithExoPlayer live = player(server.url("/live.mpd"), 8);
		Engine.call(live::prepare);
		Engine.waitFor("OnPrepared 8");

		assertTrue(Engine.call(live::isCurrentWindowDynamic));
		// Seeking to 0 moves to the start of the window, away from the live edge.
		Engine.call(() -> { live.seekTo(0); return null; });
		assertFalse(Engine.call(live::isCurrentPositionAtLiveEdge));
		Engine.call(() -> { live.seekToLiveEdge(); return null; });
		assertTrue(Engine.call(live::isCurrentPositionAtLiveEdge));

		File tone = TestMedia.wav(activity.getCacheDir(), "static.wav", 1000);
		VideoPlayerWithExoPlayer fixed = player(Uri.fromFile(tone).toString(), 9);
		// As if a YouTube DASH manifest had been played before: a plain URI still plays as itself
		ReflectionHelper.setField(ReflectionHelper.getField(fixed, "mExoPlayerProxy"), "mIsYoutubeStream", true);
		Engine.call(fixed::prepare);
		Engine.waitFor("OnPrepared 9");
		// A static file has no live window, so seekToLiveEdge leaves the position at 300.
		Engine.call(() -> { fixed.seekTo(300); return null; });
		assertFalse(Engine.call(fixed::isCurrentWindowDynamic));
		Engine.call(() -> { fixed.seekToLiveEdge(); return null; });
		assertFalse(Engine.call(fixed::isCurrentPositionAtLiveEdge));
		assertEquals(300, TestMedia.exoPlayer(fixed).getCurrentPosition());

		// A JSON source with a license server takes the DRM path, and prepare returns false here,
		// since that path needs Widevine.
		String drm = "{\"src\": \"" + Uri.fromFile(tone) + "\", \"license_server\": \"" + server.url("/license") + "\"}";
		assertFalse(Engine.call(player(drm, 10)::prepare));
	}

	@Test
	public void videoRectAndDebugOverlay() throws Exception
	{
		File tone = TestMedia.wav(activity.getCacheDir(), "rect.wav", 1000);
		VideoPlayerWithExoPlayer player = player(Uri.fromFile(tone).toString(), 11);
		SurfaceView view = activity.getVideoView();
		// setVideoRect takes left, top, right and bottom: (10,20) to (330,260) gives 320 by 240.
		assertTrue(Engine.call(() -> player.createVideoOutput(-1) && player.setVideoRect(10, 20, 330, 260)));
		assertEquals(320, view.getLayoutParams().width);
		assertEquals(240, view.getLayoutParams().height);

		// Shrinks the view by hand, to show that prepare and play restore the size last given to
		// setVideoRect.
		view.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
		Engine.call(() -> { player.setIsNeedShowDebugPlaybackInfo(true); player.prepare(); return player.play(0); });
		assertEquals(320, view.getLayoutParams().width);

		ViewGroup content = activity.findViewById(android.R.id.content);
		// The debug overlay is the last child added to the content view.
		TextView info = (TextView) content.getChildAt(content.getChildCount() - 1);
		Engine.waitFor("OnPrepared 11");
		// The clock moves on 2 s so the debug text is refreshed after playback starts.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(info.getText().toString(), info.getText().toString().contains("playWhenReady:true"));
	}

	@Test
	public void audioFocusLossPausesAndGainResumesOnlyWhatWasPlaying() throws Exception
	{
		File tone = TestMedia.wav(activity.getCacheDir(), "focus.wav", 3000);
		VideoPlayerWithExoPlayer player = player(Uri.fromFile(tone).toString(), 12);
		ExoPlayer exo = TestMedia.exoPlayer(player);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The first focus request is refused, so playback starts without holding focus.
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		Engine.call(() -> { player.prepare(); return player.play(0); });
		ShadowAudioManager.AudioFocusRequest refused = shadowOf(audio).getLastAudioFocusRequest();
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		// unpause asks for focus again, this time granted, through a new request object; pause
		// then stops playback before any focus change.
		Engine.call(() -> { player.unpause(); return player.pause(); });
		assertNotSame(refused, shadowOf(audio).getLastAudioFocusRequest());
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// Playback was already paused before the transient loss, so the gain after it must not
		// start playback.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		ShadowLooper.idleMainLooper();
		assertFalse(exo.getPlayWhenReady());

		Engine.call(player::unpause);
		// Once playback is on, a permanent loss pauses it and the next gain resumes it.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		ShadowLooper.idleMainLooper();
		assertFalse(exo.getPlayWhenReady());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		ShadowLooper.idleMainLooper();
		assertTrue(exo.getPlayWhenReady());
		// A duckable loss also pauses, and the gain resumes.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		ShadowLooper.idleMainLooper();
		assertFalse(exo.getPlayWhenReady());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		ShadowLooper.idleMainLooper();
		assertTrue(exo.getPlayWhenReady());

		// Stopped during a transient loss: focus is abandoned, and a later gain starts nothing
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		Engine.call(() -> { player.stop(); return null; });
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		ShadowLooper.idleMainLooper();
		assertFalse(exo.getPlayWhenReady());
		// The abandoned request is the one whose listener the test has been calling.
		assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusRequest().getOnAudioFocusChangeListener());
	}
}
