/*
 * Wraps a Media3 ExoPlayer and, unless ads are disabled, an IMA ads loader behind a call-style
 * API. Most player operations are posted to the main looper, so they can be called from other
 * threads. The constructor builds the player and a bandwidth meter whose samples feed bitrate and
 * quality dwell-time metrics. The ads loader's events drive an overlay view obtained from
 * MainActivity and are forwarded to a registered Callback. SetMediaItemAndPrepare picks a DRM,
 * DASH or plain source, Play, Pause and the seek calls act on it, and Stop tears it down. Position
 * and duration are cached through synchronized accessors so other threads can read them.
 */
package com.belnevel.mediaapp;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.PlayerView;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class ExoPlayerProxy {

    private static final String LOG_TAG = "SymphonyJavaExoProxy";
    /**
     * A plain media URI starting with this prefix is loaded as a DASH manifest through
     * DashMediaSource and sets mIsYoutubeStream. Ads are never attached to such streams.
     */
    private static final String PREFIX_YOUTUBE_DASH = "https://manifest.googlevideo.com/api/manifest/dash";
    /**
     * Scheme name handed to Util.getDrmUuid. The resulting UUID is checked with
     * MediaDrm.isCryptoSchemeSupported and then set on the media item.
     */
    private static final String WIDEVINE_DRM_SCHEME = "widevine";

    private final Activity mActivity;                       // parent activity, passed in constructor
    /**
     * Gates the printStackTrace calls in the posted player tasks. When false, failures inside
     * those tasks are swallowed without output.
     */
    private final boolean mCanPrintDebugInfo;

    /**
     * Null until the constructor succeeds, and set back to null on interruption or on any
     * construction error. IsValid tests only this reference.
     */
    private ExoPlayer mExoPlayer = null;
    private DebugPlaybackInfo mDebugPlaybackInfo = null;
    private TextView mDebugPlaybackInfoTextView = null;
    /**
     * Read only when a media item is prepared, so SetIsNeedShowDebugPlaybackInfo must be called
     * before SetMediaItemAndPrepare to take effect.
     */
    private boolean mIsNeedShowDebugPlaybackInfo = false;

    /**
     * Cached values in milliseconds, read and written only through the synchronized accessors at
     * the end of the class. mDuration holds -1 while the duration is unknown.
     */
    private int mCurrentPosition = 0;
    private int mDuration = -1;
    /**
     * Same object as mActivity. The constructor casts the activity to MainActivity, so any other
     * Activity type makes the constructor throw before the player is built.
     */
    private MainActivity mMainActivity;
    private Callback mCallback;
    /**
     * Turns true on the STARTED ad event and false when the overlay is reset or playback is
     * stopped.
     */
    private boolean mAdsPlaying = false;
    private boolean mAdsDisabled = false;
    /**
     * Last URI or DRM JSON passed to SetMediaItemAndPrepare, replayed by PrepareLastVideo.
     */
    private String videoUri = "";
    /**
     * Turns true on the LOADED ad event and is cleared for every new media item, on overlay reset
     * and on Stop.
     */
    private boolean mAdsLoaded = false;
    private boolean mAdsClicked = false;
    /**
     * Taken from the constructor's isUseAdsView. When false, the ad event handler leaves the
     * overlay's styling, clickability and focus untouched on CONTENT_PAUSE_REQUESTED and STARTED.
     */
    private boolean mUseDefaultAdsOverlay = false;
    /**
     * Reported by isPlayerFullScreen unless picture-in-picture is active. It decides whether ad
     * progress shows or hides the overlay.
     */
    private boolean mIsFullScreen = true;
    /**
     * Both counters are raised by the player listener, one for each onPlayerError and the other
     * for each adaptive video group on a tracks change. Only ClearCollectedMetrics resets them.
     */
    private int mPlayingErrorCount = 0;
    private int mQualityAutoSwitch = 0;

    private boolean mIsYoutubeStream = false;
    private ImaAdsLoader mAdsLoader;

    /**
     * Filled by the bandwidth listener. Bitrates are in kilobits per second (bits divided by 1024)
     * and dwell times in milliseconds. mQualityLastUpdateTime is the wall-clock time of the last
     * counted sample.
     */
    private long mAverageBitrateSum = 0;
    private long mAverageBitrateCalculateCount = 0;
    private long mMinimumBitrate = Long.MAX_VALUE;
    private long mMinimumQualityTime = 0;
    private boolean mInMinimumQuality = false;
    private long mMaximumQualityTime = 0;
    private long mQualityLastUpdateTime = 0;
    private boolean mInMaximumQuality = false;
    /**
     * Set from outside through SetIsPlaying. Quality dwell time accumulates only while this is
     * true.
     */
    private boolean mIsPlaying = false;

    /**
     * If the gap between two samples is longer than this, the gap is credited to neither quality
     * bucket and only the timestamp is reset.
     */
    private static final long MAX_BANDWIDTH_SAMPLE_TIME = 15000;   // maximum time to evaluate bandwidth quality

    /**
     * Percentages passed to Callback.onAdsWatched for the matching IMA quartile and completion
     * events.
     */
    private static final int COMPLETED = 100;
    private static final int FIRST_QUARTILE = 25;
    private static final int MIDPOINT = 50;
    private static final int THIRD_QUARTILE = 75;

    /**
     * Running extremes of the track bitrates across every adaptive video group seen since
     * construction. Both the bandwidth listener and onTracksChanged update them, and
     * ClearCollectedMetrics does not clear them.
     */
    private int mMaxBitrateInFormats = 0;
    private int mMinBitrateInFormats = Integer.MAX_VALUE;

    public String GetVersion()  { return "1.1.1"; }
    /**
     * For each onTracksChanged call, counts every adaptive video group in the new tracks, so one
     * change adds one per such group.
     */
    public int GetQualitySwitchCount() {
        return mQualityAutoSwitch;
    }
    public long GetMinimumQualityTime() {
        return mMinimumQualityTime;
    }

    public long GetMaximumQualityTime() {
        return mMaximumQualityTime;
    }

    public long GetMinimumBitrate() {
        // Returns -1 when no sample has arrived, because the field still holds Long.MAX_VALUE.
        // Also returns -1 when the lowest sample exceeds 1000000 kbps. Otherwise returns the
        // lowest kbps sample.
        return (mMinimumBitrate > 1000000) ? -1 : mMinimumBitrate;
    }

    public long GetAverageBitrate() {
        // Integer mean of the kbps samples: for example, a sum of 3000 over 4 samples gives 750.
        // Returns -1 before any sample.
        if (mAverageBitrateCalculateCount <= 0)
            return -1;

        return mAverageBitrateSum / mAverageBitrateCalculateCount;
    }

    public int GetPlayingErrorCount() {
        return mPlayingErrorCount;
    }

    /**
     * Resets everything the metric getters read. mMinBitrateInFormats and mMaxBitrateInFormats
     * keep their values, so quality classification still uses bitrates from earlier media.
     */
    public void ClearCollectedMetrics() {
        mAverageBitrateSum = 0;
        mAverageBitrateCalculateCount = 0;
        mMinimumBitrate = Long.MAX_VALUE;
        mMinimumQualityTime = 0;
        mInMinimumQuality = false;
        mMaximumQualityTime = 0;
        // With the timestamp at 0, the next playing sample sees a gap above
        // MAX_BANDWIDTH_SAMPLE_TIME, so it only restarts timing and adds no dwell time.
        mQualityLastUpdateTime = 0;
        mInMaximumQuality = false;
        mPlayingErrorCount = 0;
        mQualityAutoSwitch = 0;
    }

    public void setIsVideoPlayerFullScreen(boolean full_screen) {
        mIsFullScreen = full_screen;
    }

    public boolean isPlayerFullScreen() {
        // Picture-in-picture always counts as not full screen, whatever setIsVideoPlayerFullScreen
        // stored.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) { // picture-in-picture API 24+
            boolean isInPiP = mMainActivity.isInPictureInPictureMode();
            if(isInPiP) return false;
                    }
        return mIsFullScreen;
    }

    /**
     * While an ad is playing, drops the overlay back to z 0 and hides it. Resetting z makes the
     * next EnableIMAsOverlayVisible recompute the overlay geometry.
     */
    public void OnSurfaceChanged() {
        if (mExoPlayer.isPlayingAd()) {
            PlayerView adsView = (PlayerView) mMainActivity.getAdsView();

            if (adsView.getZ() != 0) {
                adsView.setZ(0);
            }
            adsView.setVisibility(View.GONE);
        }
    }


    /**
     * Sizes and places the ads overlay over the area where the video is actually drawn inside the
     * video view, without the bars. Example: a 1920x1200 view with 1920x1080 video has ratio 1.78
     * against 1.6, so width stays 1920, height becomes 1080 and offsetY is (1200-1080)/2 = 60. A
     * 640x480 video in a 1920x1080 view gets width round(1080*1.333) = 1440 and offsetX 240.
     */
    public void SetIMAsOverlayParams() {
        PlayerView adsView = (PlayerView) mMainActivity.getAdsView();
        View videoView = mMainActivity.getVideoView();


        // Получаем размеры видимой области videoView
        int videoWidth = videoView.getWidth();
        int videoHeight = videoView.getHeight();

        // Если у ExoPlayer задано соотношение сторон, учитываем его
        if (mExoPlayer != null) {
            VideoSize videoSize = mExoPlayer.getVideoSize();
            if (videoSize.width > 0 && videoSize.height > 0) {
                float videoRatio = (float) videoSize.width / videoSize.height;
                float canvasRatio = (float) videoView.getWidth() / videoView.getHeight();

                if (videoRatio > canvasRatio) {
                    // Видео широкое (16:9) → ширина совпадает с видимой областью, высотa рассчитывается
                    videoWidth = videoView.getWidth();
                    videoHeight = Math.round(videoWidth / videoRatio);
                } else {
                    // Видео узкое (4:3) → высота совпадает с видимой областью, ширина рассчитывается
                    videoHeight = videoView.getHeight();
                    videoWidth = Math.round(videoHeight * videoRatio);
                }
            }
        }

        // Получаем координаты videoView
        int[] videoViewLocation = new int[2];
        // The view's top-left position in window pixels plus the centering offsets become the
        // overlay's margins.
        videoView.getLocationInWindow(videoViewLocation);
        int offsetX = (videoView.getWidth() - videoWidth) / 2;
        int offsetY = (videoView.getHeight() - videoHeight) / 2;

        int adjustedX = videoViewLocation[0] + offsetX;
        int adjustedY = videoViewLocation[1] + offsetY;

        ViewGroup.LayoutParams params = adsView.getLayoutParams();
        // Only margin-capable layout params receive the new size and position. With any other
        // type, only the padding reset below applies.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.width = videoWidth;
            marginParams.height = videoHeight;
            marginParams.topMargin = adjustedY;
            marginParams.leftMargin = adjustedX;

            adsView.setLayoutParams(marginParams);
        }
        adsView.setPadding(0, 0, 0, 0);

    }

    /**
     * z 2 marks an overlay that is already laid out, so geometry is recomputed only after
     * OnSurfaceChanged or the non-full-screen ad progress branch lowered it. Visibility and focus
     * are re-applied on every call, and AD_PROGRESS events call this repeatedly.
     */
    public void EnableIMAsOverlayVisible() {
        PlayerView adsView = (PlayerView) mMainActivity.getAdsView();
        if (adsView.getZ() != 2) {
            SetIMAsOverlayParams();
            adsView.setZ(2);
        }
        adsView.requestLayout(); // Перерисовываем нужную вьюшку
        adsView.setVisibility(View.VISIBLE);
        adsView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    /**
     * Clears both ad flags, detaches the player from the overlay, hides it and blocks focus from
     * entering its children. Called when content resumes, on PAUSED or a position discontinuity
     * with no ad playing, and when MainActivity resumes with no ad playing.
     */
    public void DisableIMAsOverlayVisibleAndResetADsSettings() {
        mAdsPlaying = false;
        mAdsLoaded = false;
        PlayerView adsView = (PlayerView) mMainActivity.getAdsView();
        adsView.setClickable(false);
        adsView.setUseController(false);
        adsView.setControllerAutoShow(false);
        adsView.setPlayer(null);
        adsView.setVisibility(View.GONE);
        adsView.setFocusable(false);
        adsView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        adsView.post(adsView::requestFocus);
    }

    public boolean IsAdsLoaded() {
        return mAdsLoaded;
    }

    /**
     * Read only when a media item is built, so a change affects the next SetMediaItemAndPrepare,
     * not the current item.
     */
    public void setAdsDisabled(boolean adsDisabled) {
        mAdsDisabled = adsDisabled;

    }

    public void SkipAds() {
        // Null when ads were disabled at construction, so this is then a no-op.
        if (mAdsLoader != null) {
            mAdsLoader.skipAd();
        }
    }

    /**
     * Most ad event branches, Stop and the activity-resume hook call this callback directly, so it
     * is registered before media is prepared.
     */
    public void RegisterCallback(Callback callback) {
        this.mCallback = callback;
    }

    public boolean IsValid() {
        return (mExoPlayer != null);
    }

    public void SetIsPlaying(boolean is_playing) { mIsPlaying = is_playing; }
    public void SetVideoSurfaceView(SurfaceView surfaceView) {
        if (!IsValid()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Makes the surface view visible before attaching it. Both steps run in the
                    // posted main-thread task.
                    if (surfaceView.getVisibility() != View.VISIBLE) {
                        surfaceView.setVisibility(View.VISIBLE);
                    }
                    mExoPlayer.setVideoSurfaceView(surfaceView);

                } catch (Exception ex) {
                    if (mCanPrintDebugInfo) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void SetVideoSurface(Surface surface) {
        if (!IsValid()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mExoPlayer.setVideoSurface(surface);

                } catch (Exception ex) {
                    if (mCanPrintDebugInfo) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Returns the cached position right away. The posted task refreshes the cache from the player
     * later, so a caller polling this method sees each reading on its following call, unless a
     * seek or Play set the cache in between.
     */
    public int GetCurrentPosition() {
        if (!IsValid()) {
            return 0;
        }

        // The player reference is captured before posting, so the task reads this player object
        // even if the field is reassigned.
        ExoPlayer currentPlayer = mExoPlayer;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    setCurrentPosition((int) currentPlayer.getCurrentPosition());
                } catch (Exception ex) {
                    if (mCanPrintDebugInfo) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        return getCurrentPosition();
    }

    public void Prepare() {
        if (!IsValid()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mExoPlayer.prepare();

                } catch (Exception ex) {
                    if (mCanPrintDebugInfo) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the item from the stored videoUri with a new ad tag, going through the same DRM,
     * DASH and ads checks.
     */
    public boolean PrepareLastVideo(String videoAdTag) {
        return SetMediaItemAndPrepare(videoUri, videoAdTag);
    }

    /**
     * Returns false only when the player is invalid or the JSON form needs Widevine on a device
     * without it. True means the item was posted for preparation, not that preparation succeeded,
     * since errors inside the posted task are only printed.
     */
    public boolean SetMediaItemAndPrepare(String videoUri, String videoAdTag) {
        if (!IsValid()) {
            return false;
        }

        this.videoUri = videoUri;
        mIsYoutubeStream = false;

        // videoUri is either a JSON object with DRM info or a plain media URI
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        try {
            // A string that is not a JSON object throws here and falls to the plain-URI branch. A
            // JSON object missing either key still takes the DRM path, because optString does not
            // throw.
            JSONObject jsonObject = new JSONObject(videoUri);
            String videoSrc = jsonObject.optString("src");
            String licenseServer = jsonObject.optString("license_server");

            // this.videoUri is already stored at this point, so PrepareLastVideo would retry the
            // same JSON and return false again on this device.
            if (!MediaDrm.isCryptoSchemeSupported(Util.getDrmUuid(WIDEVINE_DRM_SCHEME))) {
                return false;
            }

            mediaItemBuilder.setUri(Uri.parse(videoSrc));
            mediaItemBuilder.setDrmLicenseUri(Uri.parse(licenseServer));
            mediaItemBuilder.setDrmUuid(Util.getDrmUuid(WIDEVINE_DRM_SCHEME));
        } catch (Exception ex) {
            // Every exception in the JSON branch lands here, and the whole string is then used as
            // the media URI.
            mediaItemBuilder.setUri(Uri.parse(videoUri));
            // Only the plain-URI path checks the DASH prefix. A matching URI inside JSON is played
            // as a DRM item instead.
            if (videoUri.startsWith(PREFIX_YOUTUBE_DASH)) {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD);
                mIsYoutubeStream = true;
            }
        }

        // Cleared for every new item so that IsAdsLoaded reports only a LOADED event for this
        // item.
        mAdsLoaded = false;
        // Ads are attached only when all hold: ads enabled, the stream is not the DASH-prefix
        // kind, the tag is non-empty, and mAdsClicked is false. Otherwise the item plays without
        // IMA.
        if (!mAdsDisabled) {
            // ads configuration from the ad tag
            if (!mIsYoutubeStream) {
            if (videoAdTag != null && !videoAdTag.isEmpty()) {
                if (!mAdsClicked) {
                    MediaItem.AdsConfiguration.Builder adsConf = new MediaItem.AdsConfiguration.Builder(Uri.parse(videoAdTag));
                    mediaItemBuilder.setAdsConfiguration(adsConf.build());
                }
            }
        }
        }
        // Everything that touches the player or views runs in this posted task. It runs after
        // tasks posted earlier to the main queue, so a later Play call finds the item already set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // One debug TextView and info object are added while the flag is set, and later
                    // calls keep them, since they follow the same player.
                    if (mIsNeedShowDebugPlaybackInfo && mDebugPlaybackInfo == null) {
                        // show playback info in a TextView added over the activity content
                        mDebugPlaybackInfoTextView = new TextView(mActivity);
                        mDebugPlaybackInfoTextView.setTextColor(Color.GREEN);

                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        mActivity.addContentView(mDebugPlaybackInfoTextView, layoutParams);
                        // Bound to the current player and TextView. Stop stops it and removes the
                        // view.
                        mDebugPlaybackInfo = new DebugPlaybackInfo(mExoPlayer, mDebugPlaybackInfoTextView);
                        mDebugPlaybackInfo.start();
                    }

                    if (mIsYoutubeStream) {
                        // The DASH-prefix stream bypasses the builder's media source factory and
                        // its ad insertion components, using a plain HTTP data source and
                        // LiveDashManifestParser.
                        DefaultHttpDataSource.Factory defaultHttpDataSourceFactory = new DefaultHttpDataSource.Factory();
                        MediaSource playerSource = new DashMediaSource.Factory(defaultHttpDataSourceFactory)
                                .setManifestParser(new LiveDashManifestParser())
                                .createMediaSource(mediaItemBuilder.build());
                        mExoPlayer.setMediaSource(playerSource);
                    } else {
                        mExoPlayer.setMediaItem(mediaItemBuilder.build());
                    }
                    // The loader is given the player before prepare so it can play the ad tag. It
                    // is null when ads were disabled.
                    if (mAdsLoader != null) {
                        mAdsLoader.setPlayer(mExoPlayer);
                    }
                    mExoPlayer.prepare();

                } catch (Exception ex) {
                    if (mCanPrintDebugInfo) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        return true;
    }

    public void SeekTo(int positionMs) {
        if (!IsValid()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mExoPlayer.seekTo(positionMs);
                    // The cache is updated right after the seek request, so GetCurrentPosition
                    // returns the target before the player reports it.
                    setCurrentPosition(positionMs);

                } catch (Exception ex) {
                    if (mCanPrintDebugInfo) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void SeekToLiveEdge() {
        // IsCurrentWindowDynamic waits for a task posted to the main looper, so this must be
        // called off the main thread. Non-live windows are ignored.
        if (!IsCurrentWindowDynamic()) {
            return;
        }

        if (!IsValid()) {
            return;
        }

        runOnUiThread(() -> {
            try {
                // The default position of a live window is its live edge. The cache is refreshed
                // from the player after the seek.
                mExoPlayer.seekToDefaultPosition();
                setCurrentPosition((int)mExoPlayer.getCurrentPosition());

            } catch (Exception ex) {
                if (mCanPrintDebugInfo) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public void Play(int startPositionMs) {
        if (!IsValid()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // YouTube stream started from zero: jump to the default (live) position
                    if (startPositionMs == 0 && mIsYoutubeStream) {
                        mExoPlayer.seekToDefaultPosition();
                        setCurrentPosition((int)mExoPlayer.getCurrentPosition());
                    } else {
                        // The cache is set before seeking, so a concurrent GetCurrentPosition
                        // returns the requested start.
                        setCurrentPosition(startPositionMs);
                        mExoPlayer.seekTo(startPositionMs);
                    }
                    mExoPlayer.setPlayWhenReady(true);

                } catch (Exception ex) {
                    if (mCanPrintDebugInfo) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public boolean IsAdsPlaying() {
        return mAdsPlaying;
    }

    public void Pause() {
        if (!IsValid()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // playWhenReady is written only when it differs, so repeated Pause or Unpause
                    // calls make no extra state change on the player.
                    if (mExoPlayer.getPlayWhenReady()) {
                        mExoPlayer.setPlayWhenReady(false);
                    }

                } catch (Exception ex) {
                    if (mCanPrintDebugInfo) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void Unpause() {
        if (!IsValid()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!mExoPlayer.getPlayWhenReady()) {
                        mExoPlayer.setPlayWhenReady(true);
                    }

                } catch (Exception ex) {
                    if (mCanPrintDebugInfo) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Tear-down order: the ads loader is detached and released, ad callbacks fire, flags reset,
     * and the analytics listener is removed. Then the player is stopped, the surface cleared and
     * the player released. Only then does postStopCallback run, followed by removal of the debug
     * overlay.
     */
    public void Stop(Runnable postStopCallback, AnalyticsListener analyticsListener) {
        if (!IsValid()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAdsLoader != null) {
                        mAdsLoader.setPlayer(null);
                        mAdsLoader.release();
                    }

                    mCallback.onAdsFinished();

                    // Checked before the player is stopped. If no ad is playing at that moment,
                    // the callback gets onUncontrolledFullAdsSkip after onAdsFinished.
                    if (!mExoPlayer.isPlayingAd()) {
                        mCallback.onUncontrolledFullAdsSkip();
                    }

                    mAdsPlaying = false;
                    mAdsLoaded = false;

                    mExoPlayer.removeAnalyticsListener(analyticsListener);
                    mExoPlayer.stop();
                    mExoPlayer.clearVideoSurface();
                    mExoPlayer.release();
                    if (postStopCallback != null) {
                        postStopCallback.run();
                    }
                    if (mDebugPlaybackInfo != null) {
                        mDebugPlaybackInfo.stop();
                        mDebugPlaybackInfo = null;
                        ((ViewGroup) mDebugPlaybackInfoTextView.getParent()).removeView(mDebugPlaybackInfoTextView);
                        mDebugPlaybackInfoTextView = null;
                    }

                } catch (Exception ex) {
                    if (mCanPrintDebugInfo) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * When the object is collected, runs the same tear-down as Stop on the main thread, minus the
     * analytics listener removal and the post-stop callback. The debug view is removed only while
     * its field is still set.
     */
    @Override
    protected void finalize() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAdsLoader != null) {
                        mAdsLoader.setPlayer(null);
                        mAdsLoader.release();
                    }

                    mCallback.onAdsFinished();

                    if (!mExoPlayer.isPlayingAd()) {
                        mCallback.onUncontrolledFullAdsSkip();
                    }
                    mAdsPlaying = false;
                    mAdsLoaded = false;
                    mExoPlayer.stop();
                    mExoPlayer.clearVideoSurface();
                    mExoPlayer.release();
                    if (mDebugPlaybackInfo != null) {
                        mDebugPlaybackInfo.stop();
                        mDebugPlaybackInfo = null;
                    }
                    if (mDebugPlaybackInfoTextView != null) {
                        ViewGroup parent = (ViewGroup) mDebugPlaybackInfoTextView.getParent();
                        parent.removeView(mDebugPlaybackInfoTextView);
                        mDebugPlaybackInfoTextView = null;
                    }

                } catch (Exception ex) {
                    if (mCanPrintDebugInfo) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void SetIsLooped(boolean isLooped) {
        if (!IsValid()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isLooped) {
                        // REPEAT_MODE_ALL repeats the whole playlist, which for the single item
                        // set here repeats that item.
                        mExoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
                    } else {
                        mExoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
                    }

                } catch (Exception ex) {
                    if (mCanPrintDebugInfo) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void SetVolume(float level) {
        if (!IsValid()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // ExoPlayer.setVolume takes a level from 0 (silent) to 1 (full volume).
                    mExoPlayer.setVolume(level);

                } catch (Exception ex) {
                    if (mCanPrintDebugInfo) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void SetIsNeedShowDebugPlaybackInfo(boolean shouldShow) {
        mIsNeedShowDebugPlaybackInfo = shouldShow;
    }

    // constructor; IMA ads are set up only when disableAds is false
    public ExoPlayerProxy(Activity activity, AnalyticsListener analyticsListener, boolean can_print_debug_info, boolean disableAds, boolean isUseAdsView) {
        mActivity = activity;
        mCanPrintDebugInfo = can_print_debug_info;
        mMainActivity = (MainActivity) activity;
        mUseDefaultAdsOverlay = isUseAdsView;
        mPlayingErrorCount = 0;

        // mHandler is created on the main thread so that bandwidth samples are delivered there,
        // the thread the player is used on. The latch makes the constructor wait for it, so
        // construction must run off the main thread, because there the posted task could not run
        // while await blocks.
        final CountDownLatch doneSignal = new CountDownLatch(1);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHandler = new Handler();
                doneSignal.countDown();
            }
        });
        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            // Interruption leaves the object invalid: IsValid returns false and the guarded calls
            // return early.
            mExoPlayer = null;
            return;
        }

        try {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(activity.getApplicationContext())
                    .build();

            // Samples arrive on mHandler. The rate is recomputed from bytes and elapsed time
            // instead of the bitrate argument. Example: 250000 bytes over 2000 ms gives 2000000
            // bits / 2.0 s = 1000000 bit/s, and / 1024 = 976 kbps.
            bandwidthMeter.addEventListener(mHandler, new BandwidthMeter.EventListener() {
                @Override
                public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
                    // Samples with zero elapsed time are skipped, which also avoids a division by
                    // zero.
                    if (elapsedMs > 0) {
                        final long bitsPerSecond = (long) (bytes * 8 / (elapsedMs / 1000.0));
                        final long kbps = bitsPerSecond / 1024;

                        mAverageBitrateCalculateCount++;
                        mAverageBitrateSum += kbps;

                        if (mMinimumBitrate > kbps) {
                            mMinimumBitrate = kbps;
                        }
                        boolean isAdaptiveQualitySupported = false;
                        boolean isMinimumQuality = false;
                        boolean isMaximumQuality = false;

                        ImmutableList<Tracks.Group> trackGroups = mExoPlayer.getCurrentTracks().getGroups();
                        for (Tracks.Group group : trackGroups) {
                            if (group.getType() == C.TRACK_TYPE_VIDEO && group.isAdaptiveSupported()) {
                                isAdaptiveQualitySupported = true;
                                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                                    Format trackFormat = group.getTrackFormat(trackIndex);
                                    int trackBitrate = trackFormat.bitrate;
                                    if (mMinBitrateInFormats > trackBitrate) {
                                        mMinBitrateInFormats = trackBitrate;
                                    }
                                    if (mMaxBitrateInFormats < trackBitrate) {
                                        mMaxBitrateInFormats = trackBitrate;
                                    }
                                }

                                // The current format is found by matching the rendered video size
                                // against each track's size. If several tracks share that size,
                                // the last match decides.
                                final int screen_height = mExoPlayer.getVideoSize().height;
                                final int screen_width = mExoPlayer.getVideoSize().width;

                                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {

                                    final Format format = group.getMediaTrackGroup().getFormat(trackIndex);
                                    if ((screen_height == format.height) &&
                                            (screen_width == format.width)) {

                                        // A track with the lowest bitrate counts as minimum
                                        // quality. When only one bitrate exists it is both minimum
                                        // and maximum, and the else-if below credits the time to
                                        // minimum.
                                        isMinimumQuality = (format.bitrate == mMinBitrateInFormats);
                                        isMaximumQuality = (format.bitrate == mMaxBitrateInFormats);
                                    }
                                }
                            }
                        }
                        // Samples without an adaptive video group still count toward the average
                        // and minimum bitrate, but never toward dwell times.
                        if (!isAdaptiveQualitySupported) {
                            return;
                        }

                        // Example at minimum quality: the first sample after a reset sees a gap
                        // above 15000 ms and only stores the time. The next sample enters minimum
                        // and restarts the interval, adding 0. Samples 2000 ms and 3000 ms later
                        // add 2000 and 3000, giving 5000.
                        if (mIsPlaying) {
                            long currentTime = System.currentTimeMillis();
                            // reset last update time, if maximum sample time expired
                            long diff = currentTime - mQualityLastUpdateTime;
                            if (MAX_BANDWIDTH_SAMPLE_TIME < diff) {
                                mQualityLastUpdateTime = currentTime;
                                return;
                            }

                            // Entering a min or max state restarts the interval, so time spent at
                            // other qualities is not credited to the new state.
                            if ((isMinimumQuality && !mInMinimumQuality) ||
                                    (isMaximumQuality && !mInMaximumQuality)) {
                                mQualityLastUpdateTime = currentTime;
                            }

                            if (isMinimumQuality) {
                                mMinimumQualityTime += (currentTime - mQualityLastUpdateTime);
                            } else if (isMaximumQuality) {
                                mMaximumQualityTime += (currentTime - mQualityLastUpdateTime);
                            }

                            mInMinimumQuality = isMinimumQuality;
                            mInMaximumQuality = isMaximumQuality;

                            // Each counted sample moves the timestamp forward, so credited
                            // intervals never overlap.
                            mQualityLastUpdateTime = currentTime;
                        }
                    }
                }
            });

            // The meter is installed on the builder, so the player's adaptive track selection and
            // the listener above read the same meter.
            ExoPlayer.Builder builder = new ExoPlayer.Builder(activity)
                    .setBandwidthMeter(bandwidthMeter);

            // With ads disabled, the builder keeps its default media source factory and mAdsLoader
            // stays null.
            if (!disableAds) {
                AdEvent.AdEventListener adEventListener = adEvent -> {
                    // TV detection combines the platform UI mode with DeviceConfig.device and is
                    // recomputed on every ad event.
                    boolean isTV = (((UiModeManager) mMainActivity.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) ||
                            (DeviceConfig.device == DeviceConfig.DEVICE_STB);
                    if (!adEvent.getType().equals(AdEvent.AdEventType.AD_PROGRESS)){
                        Log.d("ads view", " new Ads event: " + adEvent.getType());
                    }
                    // While an ad plays, each progress tick shows the overlay in full screen and
                    // hides it otherwise, following full-screen and picture-in-picture changes
                    // during the ad.
                    if (adEvent.getType().equals(AdEvent.AdEventType.AD_PROGRESS)) {
                        if (mExoPlayer.isPlayingAd()) {
                            PlayerView adsView =  (PlayerView) mMainActivity.getAdsView();
                            if (isPlayerFullScreen()) {
                                EnableIMAsOverlayVisible();
                            } else {
                                if (adsView.getZ() != 0) {
                                    adsView.setZ(0);
                                }
                                adsView.setVisibility(View.GONE);
                            }
                        }

                    } else if (adEvent.getType().equals(AdEvent.AdEventType.LOADED) ) {
                        mAdsLoaded = true;
                        // Position and total come from the ad pod: for example, 1 and 3 for the
                        // first of three ads in a break.
                        mCallback.onAdsLoaded(adEvent.getAd().getAdPodInfo().getAdPosition(),adEvent.getAd().getAdPodInfo().getTotalAds());
                    } else if (adEvent.getType().equals(AdEvent.AdEventType.SKIPPED)) {
                        mCallback.onAdsSkipped(adEvent.getAd().getAdPodInfo().getAdPosition());
                    } else if (adEvent.getType().equals(AdEvent.AdEventType.FIRST_QUARTILE)) {
                        mCallback.onAdsWatched(FIRST_QUARTILE);
                    } else if (adEvent.getType().equals(AdEvent.AdEventType.MIDPOINT)) {
                        mCallback.onAdsWatched(MIDPOINT);
                    }  else if (adEvent.getType().equals(AdEvent.AdEventType.THIRD_QUARTILE)) {
                        mCallback.onAdsWatched(THIRD_QUARTILE);
                    }  else if (adEvent.getType().equals(AdEvent.AdEventType.COMPLETED)) {
                        mCallback.onAdsWatched(COMPLETED);
                    }  else if (adEvent.getType().equals(AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED)) {
                        mCallback.onAdsSkipAvailable(adEvent.getAd().isSkippable());
                    } else if (adEvent.getType().equals(AdEvent.AdEventType.PAUSED)) {
                        // A PAUSED event while the player is no longer in an ad counts as the ad
                        // having been left, so the callback is told and the overlay reset.
                        if (!mExoPlayer.isPlayingAd()) {
                            Log.d("ads view", " onUncontrolledFullAdsSkip from PAUSED ");
                            mCallback.onUncontrolledFullAdsSkip();
                            DisableIMAsOverlayVisibleAndResetADsSettings();
                        }

                    }  else if (adEvent.getType() == AdEvent.AdEventType.AD_BREAK_READY) {

                        mMainActivity.getAdsView().setVisibility(View.VISIBLE);

                    }

                    else if (adEvent.getType() == AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
                        // Overlay setup when content pauses for an ad, done only when the default
                        // overlay is used. On touch devices it stays clickable and re-lays itself
                        // on each window insets change while an ad plays in full screen. On TV it
                        // is shown at once and made not clickable.
                        PlayerView adsView = (PlayerView) mMainActivity.getAdsView();

                        if (mUseDefaultAdsOverlay) {
                            Log.d("ads view", " isTV: " + isTV);
                            if (!isTV) {
                                adsView.setClickable(true);
                                ViewCompat.setOnApplyWindowInsetsListener(adsView, (v, insets) -> {
                                    if ((mExoPlayer.isPlayingAd()) && (isPlayerFullScreen())) {
                                        Log.d("ads view", " InsetsListener ");
                                        SetIMAsOverlayParams();
                                        adsView.setZ(2);
                                        adsView.requestLayout(); // Перерисовываем нужную вьюшку
                                        adsView.setVisibility(View.VISIBLE);
                                    }
                                    return insets;
                                });
                            } else {
                                EnableIMAsOverlayVisible();
                                adsView.setClickable(false);
                            }

                            // Transparent shutter and background let the views beneath show
                            // through around the ad.
                            adsView.setShutterBackgroundColor(Color.TRANSPARENT);
                            adsView.setBackgroundColor(Color.TRANSPARENT);

                            adsView.setUseArtwork(false);

                            adsView.setUseController(false);
                            adsView.setControllerAutoShow(false);
                            adsView.setVisibility(View.VISIBLE);
                        }



                    } else if (adEvent.getType() == AdEvent.AdEventType.STARTED) {

                        // Set only on STARTED. Cleared by
                        // DisableIMAsOverlayVisibleAndResetADsSettings or by Stop.
                        mAdsPlaying = true;



                        PlayerView adsView = (PlayerView) mMainActivity.getAdsView();
                        if (mUseDefaultAdsOverlay) {
                            if (isTV) {
                                adsView.setClickable(false);
                            }
                            // Принудительно фокусируемся, если это STB
                            if (!adsView.isFocused() &&

                                    DeviceConfig.device == DeviceConfig.DEVICE_STB) {
                                adsView.post(() -> adsView.requestFocus());
                            }
                        }

                        if (mCallback != null) {
                            // The click-through URL is read by reflection from a private field
                            // named clickThroughUrl on the ad object's class. If the field is
                            // absent or inaccessible, the empty initial value is passed on.
                            String adId = adEvent.getAd().getCreativeId();
                            String adClickThroughUrl = "";
                            try {
                                Field clickThroughUrlField = adEvent.getAd().getClass()
                                        .getDeclaredField("clickThroughUrl");
                                clickThroughUrlField.setAccessible(true);
                                adClickThroughUrl = (String) clickThroughUrlField.get(adEvent.getAd());
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                            boolean isSkippable = adEvent.getAd().isSkippable();
                            float skipOffset = (float) adEvent.getAd().getSkipTimeOffset();
                            // A skippable ad with a negative offset is reported as skippable at 0
                            // s, while a non-skippable ad keeps its offset. So skippable with -1
                            // gives 0, and non-skippable with -1 gives -1.
                            float skipTimeOffset = ((isSkippable) && (skipOffset < 0)) ? 0f : skipOffset;
                            mCallback.onAdsStarted(skipTimeOffset, (float) adEvent.getAd().getDuration(), adClickThroughUrl, adId);
                        }
                    } else if (adEvent.getType() == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
                        // The ad break is over: the callback is told and the overlay reset. Both
                        // steps are skipped when no callback is registered.
                        if (mCallback != null) {
                            mCallback.onAdsFinished();
                            DisableIMAsOverlayVisibleAndResetADsSettings();
                        }


                    } else if (adEvent.getType() == AdEvent.AdEventType.CLICKED) {
                        mCallback.onAdsClicked();
                    }
                };

                AdErrorEvent.AdErrorListener adErrorListener = adErrorEvent -> {
                    // Errors reach only the callback and the log. Playback state and overlay are
                    // left as they are.
                    mCallback.onAdsError(adErrorEvent.getError().getMessage());
                    Log.d("ads view", "Ad error: " + adErrorEvent.getError());
                };
                // On set-top boxes the loader also moves focus to the skip button when it becomes
                // available.
                if (DeviceConfig.device == DeviceConfig.DEVICE_STB) {
                    mAdsLoader = new ImaAdsLoader.Builder(activity)
                            .setAdEventListener(adEventListener)
                            .setAdErrorListener(adErrorListener)
                            .setFocusSkipButtonWhenAvailable(true) // Включает фокус на Skip
                            .build();
                } else {
                    mAdsLoader = new ImaAdsLoader.Builder(activity)
                            .setAdEventListener(adEventListener)
                            .setAdErrorListener(adErrorListener)
                            .build();
                }

                // Every ads configuration resolves to the single mAdsLoader. The ads view, a
                // PlayerView cast to AdViewProvider, supplies the container for the ad UI.
                DefaultMediaSourceFactory mediaSourceFactory =
                        new DefaultMediaSourceFactory(new DefaultDataSource.Factory(activity))
                                .setLocalAdInsertionComponents(
                                        unusedAdsConfiguration -> mAdsLoader,
                                        (AdViewProvider) mMainActivity.getAdsView());

                builder.setMediaSourceFactory(mediaSourceFactory);

                if (mMainActivity != null) {
                // Registered on the application each time ads are set up, and unregistered when
                // MainActivity is destroyed.
                mMainActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityResumed(@NonNull Activity activity) {
                            // Runs on every resume of MainActivity. When the player exists and no
                            // ad is playing, the ad counts as left and the overlay is reset, even
                            // if no ad ever played.
                            if (activity == mMainActivity) {
                                // Пользователь вернулся в `MainActivity`
                                Log.d("ads view", "Пользователь закрыл WebView и вернулся в MainActivity");

                                // Проверяем, закончилась ли реклама
                                if (mExoPlayer != null && !mExoPlayer.isPlayingAd()) {
                                    Log.d("ads view", "Реклама закончилась. Сбрасываем оверлеи...");

                                    mCallback.onUncontrolledFullAdsSkip();
                                    DisableIMAsOverlayVisibleAndResetADsSettings();

                                }
                            }
                        }

                        @Override
                        public void onActivityPaused(@NonNull Activity activity) {
                        }

                        @Override
                        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}
                        @Override
                        public void onActivityStarted(@NonNull Activity activity) {}
                        @Override
                        public void onActivityStopped(@NonNull Activity activity) {}
                        @Override
                        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
                        @Override
                        public void onActivityDestroyed(@NonNull Activity activity) {
                            if (activity == mMainActivity) {
                                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                            }
                        }
                    });
                }
            }

            // Built only after the loader and factory are attached to the builder, so the player
            // uses the ads-aware source factory.
            mExoPlayer = builder.build();

            mExoPlayer.addAnalyticsListener(analyticsListener);
            mExoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    // Counts each error the player reports. Read through GetPlayingErrorCount.
                    mPlayingErrorCount++;
                }

                @Override
                public void onTracksChanged(Tracks tracks) {
                    ImmutableList<Tracks.Group> trackGroups = tracks.getGroups();
                    for (Tracks.Group group : trackGroups) {
                        // Refreshes the bitrate extremes the bandwidth listener relies on, so they
                        // are known before the first sample.
                        if (group.getType() == C.TRACK_TYPE_VIDEO && group.isAdaptiveSupported()) {
                            mQualityAutoSwitch++;
                            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                                Format trackFormat = group.getTrackFormat(trackIndex);
                                int trackBitrate = trackFormat.bitrate;
                                if (mMinBitrateInFormats > trackBitrate) {
                                    mMinBitrateInFormats = trackBitrate;
                                }
                                if (mMaxBitrateInFormats < trackBitrate) {
                                    mMaxBitrateInFormats = trackBitrate;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                    // Fires on seeks, automatic transitions and ad-to-content transitions alike.
                    // Whenever no ad is playing afterwards, the ad counts as left and the overlay
                    // is reset, which also happens on ordinary content seeks.
                    handleStopAdsPlaying();
                }

                private void handleStopAdsPlaying() {
                    if (!mExoPlayer.isPlayingAd()) {
                        Log.d("ads view", " onUncontrolledFullAdsSkip from PositionDiscontinuity");
                        mCallback.onUncontrolledFullAdsSkip();
                        DisableIMAsOverlayVisibleAndResetADsSettings();
                    }
                }

            });

        } catch (Exception ex) {
            // Any failure while building, even one after the player was built, leaves mExoPlayer
            // null, so later calls see an invalid proxy.
            if (mCanPrintDebugInfo) {
                ex.printStackTrace();
            }

            // on any error mark this object as invalid
            mExoPlayer = null;
        }
    }

    public int GetDuration() {
        // Returns the value last stored by SetDurationThreadUnsafe.
        return getDuration();
    }

    public void SetDurationThreadUnsafe() {
        if (!IsValid()) {
            return;
        }

        // The player is read on the calling thread here, unlike the other methods, which post to
        // the main thread. mDuration stays -1 until this runs, and while the duration is unknown.
        long duration = mExoPlayer.getDuration();
        setDuration(duration == C.TIME_UNSET ? -1 : (int)duration);
    }

    /**
     * Blocks the caller twice on the main thread, once in IsCurrentWindowDynamic and once below,
     * so it must be called off the main thread. The position is at the edge when within 10 s of
     * the window's default position: with a default of 3600000 ms, a position of 3592000 passes
     * because 3592000 >= 3590000.
     */
    public boolean IsCurrentPositionAtLiveEdge() {
        if (!IsCurrentWindowDynamic()) {
            return false;
        }

        if (!IsValid()) {
            return false;
        }

        FutureTask<Boolean> futureTask = new FutureTask<>(() -> {
            Timeline timeline = mExoPlayer.getCurrentTimeline();
            Timeline.Window window = new Timeline.Window();
            timeline.getWindow(mExoPlayer.getCurrentWindowIndex(), window);

            final long EPSILON_MILLISECONDS = TimeUnit.SECONDS.toMillis(10);

            return mExoPlayer.getCurrentPosition() >= window.getDefaultPositionMs() - EPSILON_MILLISECONDS;
        });

        runOnUiThread(futureTask);
        try {
            // Any failure of the posted task, or an interruption while waiting, yields false.
            return futureTask.get().booleanValue();
        } catch (Exception ex) {
            if (mCanPrintDebugInfo) {
                ex.printStackTrace();
            }
            return false;
        }
    }

    public boolean IsCurrentWindowDynamic() {
        if (!IsValid()) {
            return false;
        }

        // Same blocking pattern as IsCurrentPositionAtLiveEdge: the caller waits for the main
        // thread to answer, and gets false when invalid or on any failure.
        FutureTask<Boolean> futureTask = new FutureTask<>(() -> mExoPlayer.isCurrentWindowDynamic());

        runOnUiThread(futureTask);
        try {
            return futureTask.get().booleanValue();
        } catch (Exception ex) {
            if (mCanPrintDebugInfo) {
                ex.printStackTrace();
            }
            return false;
        }
    }

    // thread safe way to run another Runnable in UI thread
    private void runOnUiThread(Runnable runnable) {
        // Always posts, even when called on the main thread, so the runnable runs later on the
        // main looper in posting order. A new Handler is made for each call, but all share the
        // main queue.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Main-thread handler created by the constructor and used only for bandwidth meter events.
     */
    Handler mHandler = null;

    // thread safe way to set current position
    private synchronized void setCurrentPosition(int newValue) {
        // Written from posted main-thread tasks and read by callers on other threads.
        // Synchronizing on this instance gives those reads visibility of the writes.
        mCurrentPosition = newValue;
    }

    // thread safe way to get current position
    private synchronized int getCurrentPosition() {
        return mCurrentPosition;
    }

    // thread safe way to set duration
    private synchronized void setDuration(int newValue) {
        mDuration = newValue;
    }

    // thread safe way to get current duration
    private synchronized int getDuration() {
        return mDuration;
    }
}
