/*
 * Wraps an ExoPlayerProxy as a video player driven from native code, forwarding playback, ad and
 * video-size events to C++ through JNI methods keyed by a stored native pointer. The host
 * constructs the player, sets the native pointer, creates a video output, then calls prepare and
 * play. The output is either the activity's SurfaceView or a SurfaceTexture bound to a GL texture.
 * Analytics callbacks follow the player state to report the first READY once as prepared, to count
 * and time rebuffering while content plays, and to retry or report errors. Playback controls keep
 * the media session's audio-focus state in step, and stop hands the proxy a release task that
 * frees the output and clears the native pointer.
 */
package com.belnevel.mediaapp;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.TrackSelectionArray;

import com.belnevel.symphony.SymphonyActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as four listeners at once: ExoPlayer analytics events, player events, SurfaceTexture frame
 * notifications, and the proxy's ad Callback, registered with the proxy in the constructor.
 */
public class VideoPlayerWithExoPlayer
    implements AnalyticsListener, SurfaceTexture.OnFrameAvailableListener, Player.Listener, Callback
{
  private static final String kLogTag = "SymphonyJavaExo";

  /**
   * Codes returned by getError; mCurrentError starts at ERROR_NO and is reset to it on
   * construction.
   */
  private static final int ERROR_NO = 0;
  private static final int ERROR_CAN_NOT_OPEN_FILE = 1;
  private static final int ERROR_WHILE_SET_DATA_SOURCE = 2;
  private static final int ERROR_WHILE_PREPARE = 3;
  private static final int ERROR_WHILE_START_PLAYING = 4;
  private static final int ERROR_CAN_NOT_CREATE_SURFACETEXTURE = 10;
  private static final int ERROR_CAN_NOT_CREATE_SURFACE = 11;

  /**
   * Keys of the JSON object built by getJsonMetrics; PLAYER_ID is the value stored under the
   * player id key, not a key itself.
   */
  private static final String QUALITY_SWITCH_COUNT_PARAMETER_NAME = "QualitySwitchesCnt";
  private static final String BUFFERING_EVENTS_COUNT_PARAMETER_NAME = "BufferingEventsCnt";
  private static final String ERROR_EVENTS_COUNT_PARAMETER_NAME = "ErrorEventsCnt";
  private static final String AVERAGE_BITRATE_PARAMETER_NAME = "AverageEstimatedBandwidthKbps";
  private static final String MINIMUM_BITRATE_PARAMETER_NAME = "MinimumEstimatedBandwidthKbps";
  private static final String MAX_QUALITY_TIME_PARAMETER_NAME = "TopQualityTimeMs";
  private static final String LOW_QUALITY_TIME_PARAMETER_NAME = "LowQualityTimeMs";
  private static final String BUFFERING_TIME_PARAMETER_NAME = "RebufferingTimeMs";
  private static final String PLAYER_ID_PARAMETER_NAME = "PlayerId";
  private static final String PLAYER_ID = "media3.exoplayer";
  private static final String PLAYER_VERSION_PARAMETER_NAME = "PlayerVersion";
  private static final String FIRMWARE_VERSION_PARAMETER_NAME = "DeviceFirmwareVersion";

  private MainActivity mMainActivity;
  private String mVideoUri;
  private String mAdsUri;
  private SymphonyActivity mActivity;

  private SurfaceTexture mSurfaceTexture = null;
  private SurfaceView mSurfaceView = null;

  private int mCurrentError = ERROR_NO;

  /**
   * Last rectangle that setVideoRect applied successfully, in pixels; play reapplies it to the
   * SurfaceView.
   */
  private int mViewLeft = 0;
  private int mViewTop = 0;
  private int mViewRight = 0;
  private int mViewBottom = 0;

  private boolean mCanPrintDebugInfo = false;

  /**
   * Becomes true on the first STATE_READY for the current media; setVideoUrl clears it so the next
   * READY triggers onPrepared again.
   */
  private boolean mIsPrepared = false;
  /**
   * Native peer address set by setCppPointer; onPrepared, onPlaybackStateChanged, onPlayerError,
   * onVideoSizeChanged and onFrameAvailable skip their JNI call while it is zero.
   */
  private long mCppPointer = 0;

  /**
   * Stamped by prepare; onPlayerError measures its 15-second retry window from this value.
   */
  private long mStartPlayTime = 0;

  /**
   * Rebuffer bookkeeping: count of counted stalls, the previous player state, total stall time in
   * ms, and the open stall's start time, where zero means none is open.
   */
  private int mBufferingStateCount = 0;
  private int mCurrentPlayerState = Player.STATE_IDLE;
  private long mBufferingTime = 0;
  private long mBufferingStartTime = 0;
  /**
   * Latched by onEvents once playback has started; rebuffers are only counted while it is true.
   */
  private boolean mIsPlaying = false;

  private ExoPlayerProxy mExoPlayerProxy;
  private RemoteControlAudioFocus mAudioFocus;

  public VideoPlayerWithExoPlayer(Activity activity,
                                  String videoUri,
                                  String adsUri,
                                  boolean isAsset,
                                  boolean isNeedPrintDebugInfo
                                  )
  {
    // The same activity is cast to both MainActivity and SymphonyActivity, so it must be an
    // instance of both or a ClassCastException is thrown here.
    mMainActivity = (MainActivity) activity;

    mVideoUri = videoUri;
    mAdsUri = adsUri;
    mCanPrintDebugInfo = isNeedPrintDebugInfo;

    mIsPrepared = false;

    mCurrentError = ERROR_NO;
    mActivity = (SymphonyActivity) activity;

    // Ads count as absent for a null or empty ads URI, and this flag is passed to the proxy at
    // construction.
    boolean isAdsEmpty = (adsUri == null) || adsUri.isEmpty();
    mExoPlayerProxy = new ExoPlayerProxy(activity, this, isNeedPrintDebugInfo, isAdsEmpty, isAsset);
    // Audio focus loss pauses this player, and regaining it after a loss while playing unpauses it.
    mAudioFocus = new RemoteControlAudioFocus(activity, new MediaSessionCompat.Callback() {
      @Override
      public void onPlay() { unpause(); }

      @Override
      public void onPause() { pause(); }
    });
    // A registration failure is caught and only printed in debug mode, so construction still
    // completes.
    try
    {
      mExoPlayerProxy.RegisterCallback(this);
    }
    catch (Exception e)
    {
      if (mCanPrintDebugInfo)
        e.printStackTrace();
    }

  }

  public boolean canSeekBeforePreparing() {
    return true;
  }

  /**
   * A negative videoOutputType selects the activity's SurfaceView; zero or above is used as the GL
   * texture name for a new SurfaceTexture. Returns false without setting an error code when the
   * activity, proxy or view is missing.
   */
  public boolean createVideoOutput(int videoOutputType)
  {
    if (videoOutputType < 0)
    {
      if (mActivity == null)
        return false;

      if (!mExoPlayerProxy.IsValid())
        return false;

      mSurfaceView = mActivity.getVideoView();
      if (mSurfaceView == null)
      {
        return false;
      }

      mExoPlayerProxy.SetVideoSurfaceView(mSurfaceView);
    }
    else
    {
      // The texture name must belong to a GL context, and frames written to this texture are
      // announced through onFrameAvailable.
      mSurfaceTexture = new SurfaceTexture(videoOutputType);
      if (mSurfaceTexture != null)
      {
        mSurfaceTexture.setOnFrameAvailableListener(this);

        Surface surface = new Surface(mSurfaceTexture);
        mExoPlayerProxy.SetVideoSurface(surface);
      }
      else
      {
        if (mCanPrintDebugInfo)
        {
          Log.e(kLogTag, "SurfaceTexture creation FAILED, surfaceTexture = null");
        }

        mCurrentError = ERROR_CAN_NOT_CREATE_SURFACETEXTURE;
        return false;
      }
    }

    return true;
  }

  public void setCppPointer(long cppPointer)
  {
    mCppPointer = cppPointer;
  }

  /**
   * Returns an empty string when the proxy is invalid or a put throws; otherwise a JSON object
   * mixing the proxy's quality metrics with the rebuffer count and time kept in this class.
   */
  public String getJsonMetrics() {
    JSONObject data = new JSONObject();

    if (mExoPlayerProxy.IsValid()) {
      try {
        data.put(QUALITY_SWITCH_COUNT_PARAMETER_NAME, mExoPlayerProxy.GetQualitySwitchCount());
        data.put(BUFFERING_EVENTS_COUNT_PARAMETER_NAME, mBufferingStateCount);
        data.put(ERROR_EVENTS_COUNT_PARAMETER_NAME, mExoPlayerProxy.GetPlayingErrorCount());
        data.put(AVERAGE_BITRATE_PARAMETER_NAME, mExoPlayerProxy.GetAverageBitrate());
        data.put(MINIMUM_BITRATE_PARAMETER_NAME, mExoPlayerProxy.GetMinimumBitrate());
        data.put(MAX_QUALITY_TIME_PARAMETER_NAME, mExoPlayerProxy.GetMaximumQualityTime());
        data.put(LOW_QUALITY_TIME_PARAMETER_NAME, mExoPlayerProxy.GetMinimumQualityTime());
        data.put(BUFFERING_TIME_PARAMETER_NAME, mBufferingTime);

        data.put(PLAYER_ID_PARAMETER_NAME, PLAYER_ID);
        data.put(PLAYER_VERSION_PARAMETER_NAME, mExoPlayerProxy.GetVersion());
        // The firmware version falls back from Build.DISPLAY to the OS release string, and the key
        // is left out when both are null.
        if (Build.DISPLAY != null) {
          data.put(FIRMWARE_VERSION_PARAMETER_NAME, Build.DISPLAY);
        } else {
          if (Build.VERSION.RELEASE != null) {
            data.put(FIRMWARE_VERSION_PARAMETER_NAME, Build.VERSION.RELEASE);
          }
        }
      } catch (JSONException e) {
        Log.d(kLogTag, "Error while create json metrics");
        return "";
      }

      return data.toString();
    } else {
      return "";
    }
  }

  /**
   * Resets the proxy's metrics and the local rebuffer counters. Clearing mIsPlaying means the next
   * IS_PLAYING_CHANGED event marks playback as started again, and zeroing the start time drops any
   * open stall instead of adding it.
   */
  public void clearCollectedMetrics() {
    mExoPlayerProxy.ClearCollectedMetrics();
    mIsPlaying = false;
    mExoPlayerProxy.SetIsPlaying(false);
    mBufferingTime = 0;
    mBufferingStateCount = 0;
    mBufferingStartTime = 0;
  }

  public int getError()
  {
    return mCurrentError;
  }

  public int getCurrentPosition()
  {
    return mExoPlayerProxy.GetCurrentPosition();
  }

  /**
   * Valid means a working proxy plus at least one output; a SurfaceTexture alone passes, while a
   * SurfaceView also needs a holder and a surface.
   */
  public boolean isValidVideoOutput()
  {
    if (!mExoPlayerProxy.IsValid())
      return false;

    if (mSurfaceTexture == null && mSurfaceView == null)
      return false;

    if (mSurfaceView != null)
    {
      if (mSurfaceView.getHolder() == null)
        return false;

      if (mSurfaceView.getHolder().getSurface() == null)
        return false;

      // The surface's isValid check only runs while the keyguard does not restrict input, so a
      // locked screen alone does not make the output invalid.
      KeyguardManager km = (KeyguardManager) mActivity.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
      if (!km.inKeyguardRestrictedInputMode())
      {
        if (!mSurfaceView.getHolder().getSurface().isValid())
          return false;
      }
    }

    return true;
  }

  public boolean isPiPAvailable()
  {
    // Picture-in-picture needs API level 24 (N) or newer.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
  }

  /**
   * Only stores the URLs and clears mIsPrepared; nothing loads until prepare is called.
   */
  public void setVideoUrl(String videoUrl, String adsUrl)
  {
    mVideoUri = videoUrl;
    mAdsUri = adsUrl;
    mIsPrepared = false;
  }

  /**
   * Stamps the start time for the error retry window before handing both URIs to the proxy; the
   * result is whatever the proxy returns.
   */
  public boolean prepare()
  {
    if (!mExoPlayerProxy.IsValid())
      return false;

    mStartPlayTime = System.currentTimeMillis();
    return mExoPlayerProxy.SetMediaItemAndPrepare(mVideoUri, mAdsUri);
  }

  public void skipAds() {
    try{
      if (mExoPlayerProxy.IsValid())
        mExoPlayerProxy.SkipAds();
    } catch (Exception e) {
      if (mCanPrintDebugInfo)
        e.printStackTrace();
    }
  }

  /**
   * Reapplies the stored rectangle first, because setVideoRect skips a rectangle equal to the
   * stored one. surfaceParam goes to the proxy unchanged, and audio focus is requested after
   * playback starts.
   */
  public boolean play(int surfaceParam)
  {
    if (!mExoPlayerProxy.IsValid())
      return false;

    if (mSurfaceView != null)
      applyRectToVideoView(mViewLeft, mViewTop, mViewRight, mViewBottom);

    mExoPlayerProxy.Play(surfaceParam);
    mAudioFocus.requestAudioFocus();
    mAudioFocus.setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
    return true;
  }

  /**
   * Pausing keeps audio focus and only marks the media session paused; the media session's onPause
   * callback also lands here.
   */
  public boolean pause()
  {
    if (!mExoPlayerProxy.IsValid())
      return false;

    mExoPlayerProxy.Pause();
    mAudioFocus.setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
    return true;
  }

  public boolean unpause()
  {
    if (!mExoPlayerProxy.IsValid())
      return false;

    mExoPlayerProxy.Unpause();
    mAudioFocus.requestAudioFocus();
    mAudioFocus.setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
    return true;
  }

  public void seekTo(int timeInMs)
  {
    if (!mExoPlayerProxy.IsValid())
      return;

    mExoPlayerProxy.SeekTo(timeInMs);
  }

  public void seekToLiveEdge() {
    if (!mExoPlayerProxy.IsValid())
      return;

    mExoPlayerProxy.SeekToLiveEdge();
  }

  public boolean isCurrentPositionAtLiveEdge() {
    if (!mExoPlayerProxy.IsValid())
      return false;

    return mExoPlayerProxy.IsCurrentPositionAtLiveEdge();
  }

  public boolean isCurrentWindowDynamic() {
    if (!mExoPlayerProxy.IsValid())
      return false;

    return mExoPlayerProxy.IsCurrentWindowDynamic();
  }

  /**
   * -1 means the proxy is invalid; otherwise the proxy's duration is returned as is.
   */
  public int getDuration()
  {
    if (!mExoPlayerProxy.IsValid())
      return -1;

    return mExoPlayerProxy.GetDuration();
  }

  /**
   * Audio focus is abandoned at once. The release work in the runnable happens only when the
   * proxy's Stop invokes it.
   */
  public void stop()
  {
    if (!mExoPlayerProxy.IsValid())
      return;

    Runnable releaseRunnable = new Runnable() {
      @Override
      public void run()
      {
        try
        {
          if (mSurfaceTexture != null)
            mSurfaceTexture.release();

          if (mSurfaceView != null)
            mSurfaceView.setVisibility(View.GONE);

          mSurfaceTexture = null;
          mSurfaceView = null;

          // Native code is notified before mCppPointer is zeroed so it receives its own pointer;
          // after zeroing, the pointer-guarded callbacks stop calling into native code.
          OnMediaPlayerReleased(mCppPointer);

          mActivity = null;
          mCppPointer = 0;
        }
        catch (Exception e)
        {
          if (mCanPrintDebugInfo)
            e.printStackTrace();
        }
      }
    };

    mAudioFocus.abandonAudioFocusRequest();
    mExoPlayerProxy.Stop(releaseRunnable, this);
  }

  /**
   * Latches the newest frame into the GL texture; exceptions are caught and printed only in debug
   * mode.
   */
  public void updateTexture()
  {
    if (mSurfaceTexture != null)
    {
      try{
        mSurfaceTexture.updateTexImage();
      } catch (Exception e) {
        if (mCanPrintDebugInfo)
          e.printStackTrace();
      }
    }
  }

  /**
   * Fills the caller's 16-element array with the texture transform; the array is left untouched
   * when no texture exists.
   */
  public void getTextureMatrix(float[] matrix)
  {
    if (mSurfaceTexture != null)
      mSurfaceTexture.getTransformMatrix(matrix);
  }

  /**
   * Applies and stores a rectangle only when it differs from the stored one. If applying fails
   * because there is no activity or view, the old values stay, so the same rectangle is tried
   * again on the next call. Calling twice with (0, 0, 1280, 720) posts a single layout change.
   */
  public boolean setVideoRect(int leftInPixels, int topInPixels, int rightInPixels, int bottomInPixels)
  {
    if ((mViewLeft != leftInPixels)
            || (mViewTop != topInPixels)
            || (mViewRight != rightInPixels)
            || (mViewBottom != bottomInPixels))
    {

      if (!applyRectToVideoView(leftInPixels, topInPixels, rightInPixels, bottomInPixels))
        return false;

      mViewLeft = leftInPixels;
      mViewTop = topInPixels;
      mViewRight = rightInPixels;
      mViewBottom = bottomInPixels;
    }

    return true;
  }

  public void setIsLooped(boolean isLooped)
  {
    if (!mExoPlayerProxy.IsValid())
      return;

    mExoPlayerProxy.SetIsLooped(isLooped);
  }

  public void setVolume(float volume)
  {
    if (!mExoPlayerProxy.IsValid())
      return;

    mExoPlayerProxy.SetVolume(volume);
  }

  public void setIsNeedShowDebugPlaybackInfo(boolean isNeedShow)
  {
    if (!mExoPlayerProxy.IsValid())
      return;

    mExoPlayerProxy.SetIsNeedShowDebugPlaybackInfo(isNeedShow);
  }

  public void setIsVideoPlayerFullScreen(boolean isFullScreen) {
    if (mCanPrintDebugInfo)
      Log.d("ads view", "setIsVideoPlayerFullScreen, isFullScreen: " + isFullScreen);
    mExoPlayerProxy.setIsVideoPlayerFullScreen(isFullScreen);
  }

  /**
   * Sizes the view to right minus left by bottom minus top, so (100, 50, 740, 410) gives 640 by
   * 360. Returns true once the change is posted, not once it is applied.
   */
  private boolean applyRectToVideoView(final int left, final int top, final int right, final int bottom)
  {
    if (mActivity == null)
      return false;

    // The view is captured before posting so that a later stop clearing mSurfaceView does not
    // affect the pending layout change.
    final SurfaceView surfaceView = mSurfaceView;
    if (surfaceView == null)
      return false;

    runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(right - left, bottom - top);
        layoutParams.setMargins(left, top, right, bottom);
        surfaceView.setLayoutParams(layoutParams);
      }
    });

    return true;
  }

  private void onPrepared()
  {

    // Skips when there is no native listener; mCppPointer is read again when the runnable later
    // runs on the main thread.
    if (!mExoPlayerProxy.IsValid() || mCppPointer == 0)
      return;

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Duration is refreshed on the main thread just before native code is told the media is
        // prepared.
        mExoPlayerProxy.SetDurationThreadUnsafe();
        OnPrepared(mCppPointer);
      }
    });
  }

  private void runOnUiThread(Runnable runnable)
  {
    // Posts even when already on the main thread, so the runnable always runs later and never
    // inline.
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  @Override
  public void onTimelineChanged(AnalyticsListener.EventTime eventTime, int reason)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onTimelineChanged, reason = " + reason);
  }

  public void onTracksChanged(AnalyticsListener.EventTime eventTime, TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onTracksChanged, trackGroups = " + trackGroups + ", trackSelections = " + trackSelections);
  }

  @Override
  public void onLoadStarted(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onLoadStarted, loadEventInfo.loadTaskId = " + loadEventInfo.loadTaskId +
              ", mediaLoadData = " + mediaLoadData.dataType);
  }

  @Override
  public void onLoadCompleted(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onLoadCompleted, loadEventInfo = " + loadEventInfo + ", mediaLoadData = " + mediaLoadData);
  }

  @Override
  public void onLoadCanceled(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData)
  {
    if (mCanPrintDebugInfo)
    {
      String msg = "onLoadCanceled";
      if (loadEventInfo != null && loadEventInfo.uri != null)
        msg += ", uri = " + loadEventInfo.uri;

      Log.w(kLogTag, msg);
    }

    // When a load is canceled after ads were loaded, the proxy is asked to prepare the last video
    // again through PrepareLastVideo.
    if (mExoPlayerProxy.IsValid() && mExoPlayerProxy.IsAdsLoaded()) {
      mExoPlayerProxy.PrepareLastVideo("");
    }

  }

  @Override
  public void onIsLoadingChanged(AnalyticsListener.EventTime eventTime, boolean isLoading)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onIsLoadingChanged, isLoading = " + isLoading);
  }

  @Override
  public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int playbackState)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onPlaybackStateChanged, State = " + playbackState);

    // Only the first READY after construction or setVideoUrl reports prepared; later READY states
    // after seeks or stalls do not.
    if (playbackState == Player.STATE_READY && !mIsPrepared) {
      mIsPrepared = true;
      onPrepared();
    }
    if (playbackState == Player.STATE_ENDED && mCppPointer != 0)
    {
      OnCompletion(mCppPointer);
    }
    // A stall counts only on a READY to BUFFERING transition after playback has started and while
    // no ad is loaded or playing. Initial buffering after prepare is excluded, because the
    // previous state then is not READY.
    if (playbackState == Player.STATE_BUFFERING && mCurrentPlayerState == Player.STATE_READY) {
      if (mIsPlaying && !mExoPlayerProxy.IsAdsPlaying() && !mExoPlayerProxy.IsAdsLoaded()) {
        mBufferingStateCount++;
        mBufferingStartTime = System.currentTimeMillis();
      }
    }
    // Leaving BUFFERING closes an open stall, so a start at 10000 ms and a leave at 12500 ms adds
    // 2500 ms; a zero start time adds nothing.
    if (mCurrentPlayerState == Player.STATE_BUFFERING && playbackState != Player.STATE_BUFFERING) {
      if (mBufferingStartTime != 0) {
        mBufferingTime += System.currentTimeMillis() - mBufferingStartTime;
        mBufferingStartTime = 0;
      }
    }
    // Must run last, since both checks above compare against the previous state.
    mCurrentPlayerState = playbackState;
  }

  @Override
  public void onEvents(Player player, AnalyticsListener.Events events) {
    // mIsPlaying latches true on the first IS_PLAYING_CHANGED event, whichever way playing
    // changed, and stays true until clearCollectedMetrics.
    if (events.contains(Player.EVENT_IS_PLAYING_CHANGED)) {
      if (!mIsPlaying) {
        mIsPlaying = true;
        mExoPlayerProxy.SetIsPlaying(true);
      }
    }
  }

  @Override
  public void onRepeatModeChanged(AnalyticsListener.EventTime eventTime, int repeatMode)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onRepeatModeChanged, repeatMode = " + repeatMode);
  }

  @Override
  public void onShuffleModeChanged(AnalyticsListener.EventTime eventTime, boolean shuffleModeEnabled)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onShuffleModeChanged, shuffleModeEnabled = " + shuffleModeEnabled);
  }

  @Override
  public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error)
  {
    if (error != null)
      Log.e(kLogTag, "onPlayerError, error = " + error.errorCode + ", " + error.getErrorCodeName());
    else
      Log.e(kLogTag, "onPlayerError");
    if (mCanPrintDebugInfo && error != null)
      error.printStackTrace();

    // When the application-level device check is true, an error within 15 seconds of prepare leads
    // to a re-prepare and play from the current position instead of a report.
    if (MediaAppApplication.isMegafonQ5()) {
      long currentTime = System.currentTimeMillis();
      if (currentTime - mStartPlayTime > TimeUnit.SECONDS.toMillis(15)) {
        // Zeroing the start time puts every later error outside the window, since the current time
        // minus zero is far above 15000 ms. Those errors are reported until prepare stamps a new
        // time.
        mStartPlayTime = 0;
        if (mCppPointer != 0) {
          OnError(mCppPointer, -1, -1);
        }
      } else {
        mExoPlayerProxy.Prepare();
        mExoPlayerProxy.Play(mExoPlayerProxy.GetCurrentPosition());
      }
    } else {
      // In the other branch, only an HTTP 410 (Gone) status behind a bad-status error is retried
      // in place; any other error goes to native OnError with -1 for both codes.
      if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
        Throwable cause = error.getCause();

        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
          HttpDataSource.InvalidResponseCodeException responseException =
                  (HttpDataSource.InvalidResponseCodeException) cause;

          if (responseException.responseCode == 410) {
            Log.e(kLogTag, "Сессия стрима истекла (410). Перезагрузка...");
            mExoPlayerProxy.Prepare();
            mExoPlayerProxy.Play(mExoPlayerProxy.GetCurrentPosition());
            return;
          }
        }
      }
      if (mCppPointer != 0) {
        OnError(mCppPointer, -1, -1);
      }
    }
  }

  /**
   * Load errors are only logged here; nothing is reported to native code from this callback.
   */
  @Override
  public void onLoadError(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled)
  {
    if (mCanPrintDebugInfo)
    {
      String msg = "onLoadError";
      String exceptionMessage = null;
      if (error != null)
          exceptionMessage = error.getMessage();

      if (exceptionMessage != null)
        msg += ", exceptionMessage = " + error.getMessage();

      if (loadEventInfo != null && loadEventInfo.uri != null)
        msg += ", uri = " + loadEventInfo.uri;

      Log.w(kLogTag, msg);
      if (error != null)
          error.printStackTrace();
    }

  }

  @Override
  public void onPositionDiscontinuity(AnalyticsListener.EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onPositionDiscontinuity, reason = " + reason);
  }

  @Override
  public void onPlaybackParametersChanged(AnalyticsListener.EventTime eventTime, PlaybackParameters playbackParameters)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onPlaybackParametersChanged, playbackParameters = " + playbackParameters);
  }

  /**
   * Bandwidth estimates are only logged here; the bitrate figures in getJsonMetrics come from the
   * proxy.
   */
  @Override
  public void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onBandwidthEstimate, totalLoadTimeMs = " + totalLoadTimeMs +
              ", totalBytesLoaded = " + totalBytesLoaded +
              ", bitrateEstimate = " + bitrateEstimate);
  }

  @Override
  public void onAudioEnabled(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onAudioEnabled, counters = " + decoderCounters);
  }

  @Override
  public void onAudioDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onAudioDecoderInitialized, decoderName = " + decoderName +
              ", initializationDurationMs = " + initializationDurationMs);
  }

  @Override
  public void onAudioInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onAudioInputFormatChanged, format = " + format);

  }

  @Override
  public void onVideoEnabled(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onVideoEnabled, decoderCounters = " + decoderCounters);
  }

  @Override
  public void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onVideoDecoderInitialized, name = " + decoderName +
              ", initializationDurationMs = " + initializationDurationMs);
  }

  /**
   * Each new video format reattaches the current output; with a texture, a new Surface wrapping
   * the same SurfaceTexture is handed to the proxy.
   */
  @Override
  public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onVideoInputFormatChanged, format = " + format);

    if (mSurfaceView != null) {
      mExoPlayerProxy.SetVideoSurfaceView(mSurfaceView);
    }
    else if (mSurfaceTexture != null)
    {
      mExoPlayerProxy.SetVideoSurface(new Surface(mSurfaceTexture));
    }
  }

  @Override
  public void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs)
  {
    if (mCanPrintDebugInfo)
    {
      Log.w(kLogTag, "onDroppedFrames, count = " + droppedFrames);
    }
  }

  @Override
  public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
  {
    if (mCanPrintDebugInfo)
    {
      Log.d(kLogTag, "onVideoSizeChanged, w = " + width + ", h = " + height +
              ", pixelWidthHeightRatio = " + pixelWidthHeightRatio);
    }

    // Native code gets the display width after the pixel aspect ratio is applied: 720 pixels at
    // ratio 1.5 gives 1080, and the int cast truncates any fraction.
    if (mCppPointer != 0)
    {
      OnVideoSizeChanged(mCppPointer, (int)(width * pixelWidthHeightRatio), height);
    }
  }

  @Override
  public void onSurfaceSizeChanged(EventTime eventTime,int width,int height){
    if (mCanPrintDebugInfo)
    {
      Log.d(kLogTag, "onSurfaceSizeChanged, w = " + width + ", h = " + height);
    }
    // Lets the proxy react to the output surface's new size, whether or not debug output is on.
    mExoPlayerProxy.OnSurfaceChanged();

  }

  public void onRenderedFirstFrame(EventTime eventTime, Surface surface)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onRenderedFirstFrame, surface = " + surface);
  }

  @Override
  public void onVideoDisabled(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onVideoDisabled, decoderCounters = " + decoderCounters);
  }

  /**
   * Only tells native code that a frame is ready; latching it into the texture is left to
   * updateTexture.
   */
  @Override
  public void onFrameAvailable(SurfaceTexture surfaceTexture)
  {
    if (mCanPrintDebugInfo)
      Log.d(kLogTag, "onFrameAvailable, surfaceTexture = " + surfaceTexture);

    if (mCppPointer != 0)
    {
      OnBufferChanged(mCppPointer);
    }
  }


  //ads callbacks
  @Override
  public void onAdsStarted(float skipTimeOffset, float adsDuration, String clickThroughUrl, String adId){
    // Ad callbacks forward straight to native code with the current mCppPointer, without the zero
    // check used by the player-state callbacks.
    OnAdsStarted(mCppPointer, skipTimeOffset, adsDuration, clickThroughUrl, adId);

  }
  @Override
  public void onAdsFinished(){
    // When ads end, the content duration is re-read and OnPrepared is sent again before
    // OnAdsFinished, so native code sees the content as prepared first.
    mExoPlayerProxy.SetDurationThreadUnsafe();
    OnPrepared(mCppPointer);
    OnAdsFinished(mCppPointer);

  }
  @Override
  public void onAdsWatched(int percent){
    // The watched percentage is passed through unchanged.
    OnAdsWatched(mCppPointer,percent);

  }
  @Override
  public void onAdsSkipAvailable(boolean isSkippable){
    OnAdsSkipAvailable(mCppPointer,isSkippable);

  }
  @Override
  public void onAdsClicked(){
    OnAdsClicked(mCppPointer);


  }
  @Override
  public void onAdsError(String error){
    OnAdsError(mCppPointer,error);

  }

  @Override
  public void onAdsLoaded(int adPosition, int totalAds) {
    OnAdsLoaded(mCppPointer, adPosition, totalAds);

  }

  @Override
  public void onAdsSkipped(int adPosition) {
    OnAdsSkipped(mCppPointer, adPosition);
  }

  @Override
  public void onUncontrolledFullAdsSkip() {
    OnUncontrolledFullAdsSkip(mCppPointer);
  }

  /**
   * JNI entry points into the native player; each takes the pointer given to setCppPointer as its
   * first argument.
   */
  private native void OnSeekComplete(long cppPointer);
  private native void OnVideoSizeChanged(long cppPointer, int w, int h);
  private native void OnBufferChanged(long cppPointer);
  private native void OnPrepared(long cppPointer);
  private native void OnMediaPlayerReleased(long cppPointer);
  private native void OnCompletion(long cppPointer);
  private native void OnError(long cppPointer, int what, int extra);
  private native void OnAdsStarted(long cppPointer, float skipTimeOffset, float adsDuration, String clickThroughUrl, String adId);
  private native void OnAdsFinished(long cppPointer);
  private native void OnAdsWatched(long cppPointer,int percent);
  private native void OnAdsSkipAvailable(long cppPointer, boolean isSkippable);
  private native void OnAdsClicked(long cppPointer);
  private native void OnAdsError(long cppPointer,String errorMessage);
  private native void OnAdsLoaded(long cppPointer, int adPosition, int totalAds);
  private native void OnAdsSkipped(long cppPointer, int adPosition);

  private native void OnUncontrolledFullAdsSkip(long cppPointer);
}
