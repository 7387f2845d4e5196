/*
 * A player listener added by setPlayer drives the single ad. start stores the event listener and
 * publishes one preroll group holding one ad. The listener marks the ad as playing once the player
 * plays it. endAd, reached when the player leaves the ad or skipAd runs, marks the ad played or
 * skipped, republishes the state and fires the closing events. fire and the listener do nothing
 * once release clears the ad.
 */
package androidx.media3.exoplayer.ima;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.CompanionAd;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.ads.interactivemedia.v3.api.UniversalAdId;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for media3's IMA ads loader (media3-exoplayer-ima is not served; the ad service behind
 * it can't be had). It serves the ad tag's own URI as the one ad of a preroll, and fires the IMA
 * events that the player's own state shows: LOADED once the ad's media is prepared,
 * CONTENT_PAUSE_REQUESTED and STARTED
 * when the ad plays, COMPLETED and CONTENT_RESUME_REQUESTED when it ends, SKIPPED on skipAd(), and
 * an error event when the ad fails to load. No progress ticks, quartiles or clicks.
 */
public final class ImaAdsLoader implements AdsLoader {

    public static final class Builder {
        @Nullable private AdEvent.AdEventListener adEventListener;
        @Nullable private AdErrorEvent.AdErrorListener adErrorListener;
        private boolean focusSkipButtonWhenAvailable = true;

        /**
         * The context is ignored here, while media3's builder keeps it for the IMA SDK.
         */
        public Builder(Context context) {
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        public Builder setFocusSkipButtonWhenAvailable(boolean focusSkipButtonWhenAvailable) {
            this.focusSkipButtonWhenAvailable = focusSkipButtonWhenAvailable;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(this);
        }
    }

    @Nullable private final AdEvent.AdEventListener adEventListener;
    @Nullable private final AdErrorEvent.AdErrorListener adErrorListener;
    final boolean focusSkipButtonWhenAvailable;

    @Nullable private Player player;
    @Nullable private EventListener eventListener;
    private AdPlaybackState adPlaybackState = AdPlaybackState.NONE;
    @Nullable private StandInAd ad;
    private boolean isAdPlaying;

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            if (ad == null) {
                return;
            }
            if (!isAdPlaying && player.isPlayingAd() && player.isPlaying()) {
                isAdPlaying = true;
                ad.duration = player.getDuration() / 1000.0;
                fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
                fire(AdEvent.AdEventType.STARTED);
            } else if (isAdPlaying && !player.isPlayingAd()) {
                endAd(adPlaybackState.withPlayedAd(0, 0), AdEvent.AdEventType.COMPLETED);
            }
        }
    };

    private ImaAdsLoader(Builder builder) {
        adEventListener = builder.adEventListener;
        adErrorListener = builder.adErrorListener;
        focusSkipButtonWhenAvailable = builder.focusSkipButtonWhenAvailable;
    }

    /** Skips the playing ad; like the ad SDK's own events, this happens on the main thread. */
    public void skipAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isAdPlaying) {
                endAd(adPlaybackState.withSkippedAd(0, 0), AdEvent.AdEventType.SKIPPED);
            }
        });
    }

    @Override
    public void setPlayer(@Nullable Player player) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
    }

    @Override
    public void release() {
        setPlayer(null);
        eventListener = null;
        ad = null;
    }

    /**
     * This does nothing here, while media3 uses these content types to choose which ad media MIME
     * types the IMA SDK may request.
     */
    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId, AdViewProvider adViewProvider, EventListener eventListener) {
        this.eventListener = eventListener;
        ad = new StandInAd(adTagDataSpec.uri);
        isAdPlaying = false;
        updateAdPlaybackState(new AdPlaybackState(adsId, 0)
                .withAdCount(0, 1)
                .withAvailableAdMediaItem(0, 0, MediaItem.fromUri(adTagDataSpec.uri)));
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        this.eventListener = null;
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
        fire(AdEvent.AdEventType.LOADED);
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
        updateAdPlaybackState(adPlaybackState.withAdLoadError(adGroupIndex, adIndexInAdGroup));
        AdError error = new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VIDEO_PLAY_ERROR, exception.getMessage());
        if (adErrorListener != null) {
            adErrorListener.onAdError(new AdErrorEvent() {
                @Override
                public AdError getError() {
                    return error;
                }

                @Override
                public Object getUserRequestContext() {
                    return null;
                }
            });
        }
    }

    private void endAd(AdPlaybackState newState, AdEvent.AdEventType type) {
        isAdPlaying = false;
        updateAdPlaybackState(newState);
        fire(type);
        fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
    }

    private void updateAdPlaybackState(AdPlaybackState newState) {
        adPlaybackState = newState;
        if (eventListener != null) {
            eventListener.onAdPlaybackState(newState);
        }
    }

    private void fire(AdEvent.AdEventType type) {
        final Ad eventAd = ad;
        if (adEventListener == null || eventAd == null) {
            return;
        }
        adEventListener.onAdEvent(new AdEvent() {
            @Override
            public AdEventType getType() {
                return type;
            }

            @Override
            public Ad getAd() {
                return eventAd;
            }

            @Override
            public Map<String, String> getAdData() {
                return Collections.emptyMap();
            }
        });
    }

    /** The one ad of the preroll: the ad tag's own media, skippable at once. */
    private static final class StandInAd implements Ad, AdPodInfo {
        private final String clickThroughUrl;
        private final String creativeId;
        double duration;

        StandInAd(Uri uri) {
            clickThroughUrl = uri.toString();
            creativeId = String.valueOf(uri.getLastPathSegment());
        }

        @Override public String getAdId() { return creativeId; }
        @Override public String getCreativeId() { return creativeId; }
        @Override public String getCreativeAdId() { return creativeId; }
        @Override public UniversalAdId[] getUniversalAdIds() { return new UniversalAdId[0]; }
        @Override public String getAdSystem() { return ""; }
        @Override public String[] getAdWrapperIds() { return new String[0]; }
        @Override public String[] getAdWrapperSystems() { return new String[0]; }
        @Override public String[] getAdWrapperCreativeIds() { return new String[0]; }
        @Override public boolean isLinear() { return true; }
        @Override public boolean isSkippable() { return true; }
        @Override public double getSkipTimeOffset() { return 0; }
        @Override public boolean isUiDisabled() { return false; }
        @Override public String getDescription() { return ""; }
        @Override public String getTitle() { return ""; }
        @Override public String getContentType() { return ""; }
        @Override public String getAdvertiserName() { return ""; }
        @Override public String getSurveyUrl() { return ""; }
        @Override public String getDealId() { return ""; }
        @Override public int getWidth() { return 0; }
        @Override public int getHeight() { return 0; }
        @Override public int getVastMediaWidth() { return 0; }
        @Override public int getVastMediaHeight() { return 0; }
        @Override public int getVastMediaBitrate() { return 0; }
        @Override public String getTraffickingParameters() { return ""; }
        @Override public double getDuration() { return duration; }
        @Override public AdPodInfo getAdPodInfo() { return this; }
        @Override public Set<UiElement> getUiElements() { return Collections.emptySet(); }
        @Override public List<CompanionAd> getCompanionAds() { return Collections.emptyList(); }
        @Override public int getTotalAds() { return 1; }
        @Override public int getAdPosition() { return 1; }
        @Override public boolean isBumper() { return false; }
        @Override public double getMaxDuration() { return duration; }
        @Override public int getPodIndex() { return 0; }
        @Override public double getTimeOffset() { return 0; }
    }
}
