/*
 * Drives one video ad card. It builds the AdPlayerLayout, wires its buttons and feedback panel,
 * and plays either a streamed landing URL or a cached file. It then turns player callbacks into
 * control changes and tracking calls. setCallback must run before show, because it normalizes the
 * skip delay, chooses cached or streamed playback, loads the tracking map and starts the rotation
 * listener that later calls rely on. Timer ticks feed onPlaybackProgress, which drives the skip
 * and reward countdowns, quartile and progress trackers, and closes end in closeVideo. The static
 * trackingLog is shared by all instances and ends up in the close tracker and the campaign's
 * tracking id.
 */
package app.ad.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ad.campaign.model.AdCampaign;
import ads.player.layout.AdPlayerLayout;
import ads.player.layout.InfoOverlayView;
import ads.player.layout.PlaybackButtonView;
import app.AdSdk;
import app.ad.AdType;
import app.ad.VideoEvent;
import app.ad.VideoPlayerState;
import app.ad.view.VideoPlayerView;
import app.ads.moat.AdEventType;
import app.ads.moat.MoatTrackerManager;
import b.a.e.m.AdResponse;
import b.a.e.m.AppPreferences;
import app.feedback.webview.BaseWebView;
import app.feedback.webview.FeedbackWebView;
import app.log.FileLogger;
import app.model.AdRecord;
import app.network.task.NielsenTask;
import app.orientation.OrientationTracker;
import app.orientation.PositionListener;
import app.devicemonitor.PlayerHost;
import app.util.CacheUtils;
import app.util.CommonUtils;
import app.util.DeviceInfo;
import app.util.IconHelper;
import app.util.OfferRepository;
import app.util.ValidationUtils;
import app.vast.TrackingUrl;
import ads.omid.OmidManager;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Presenter for a VideoAd card.
 */

public class VideoAdPresenter extends AbstractAdCard implements PlayerHost, PositionListener{
    /**
     * Created by createView; almost every method reaches the player and controls through it, so
     * createView must run before binding, showing or any player callback.
     */
    public AdPlayerLayout adLayout;
    /**
     * Set to this presenter by startOrientationListener and handed to OrientationTracker in
     * onMediaPrepared; while it is null no position callbacks are registered.
     */
    public PositionListener videoListener;
    /**
     * Enabled in startOrientationListener and disabled in releaseResources.
     */
    public RotationListener orientationListener;
    /**
     * Static, so every presenter in the process shares it. recordPlaybackAction appends
     * comma-terminated entries such as "1,0,"; closeAd stores it minus the final comma as the
     * campaign's tracking id, and the close tracker receives it as it stands.
     */
    public static StringBuilder trackingLog = new StringBuilder();
    /**
     * Number of quartile trackers already sent, from 0 to 3; checkQuartiles advances it one step
     * per call and onReplayStarted resets it to 0.
     */
    public byte quartileState = 0;
    /**
     * Gate checked by resumeVideo; cleared by onAdClicked and by the skip dialog of
     * muted-by-default campaigns, and set again by restartPlayback, a skip cancel or a feedback
     * close.
     */
    public boolean resumeAllowed = true;
    public boolean overlayShown = false;
    public VideoAdListener callback;
    /**
     * Holds the confirmation dialog built in onSkipRequested; resumeVideo will not resume while it
     * is showing.
     */
    public Dialog skipDialog = null;
    /**
     * Becomes true at the end of the first onVideoPrepared, so the play-button event in show and
     * the first-play trackers are sent only once.
     */
    public boolean started = false;
    /**
     * Decided in configureSkip; selects file or stream playback in show and whether the buffering
     * spinner is shown at all.
     */
    public boolean usesCachedVideo = false;

    /**
     * Forwards display rotation changes to the shared OrientationTracker and ignores sensor
     * readings that leave the rotation unchanged.
     */
    public class RotationListener extends OrientationEventListener {

        public RotationListener(Context context) {
            super(context);
        }

        /**
         * Starts at -1, which no display rotation equals, so the first valid reading is always
         * passed on.
         */
        public int lastRotation = -1;

        @Override
        public void onOrientationChanged(int orientation) {
            // ORIENTATION_UNKNOWN is reported when the angle cannot be determined, for example
            // with the device lying flat, so there is nothing to pass on.
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            // The sensor angle only triggers the check; the value forwarded is the display's
            // Surface.ROTATION_* constant.
            final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
            if (rotation != lastRotation) {
                lastRotation = rotation;
                // Without a tracker instance the new rotation is still remembered in lastRotation
                // but not reported.
                if (OrientationTracker.instance != null) {
                    OrientationTracker.instance.setDisplayRotation(rotation);
                }
            }
        }
    }

    /**
     * Called from setCallback; it makes this presenter the position listener that onMediaPrepared
     * gives to OrientationTracker and turns on sensor callbacks.
     */
    public final void startOrientationListener() {
        // Start listening
        videoListener = this;
        orientationListener = new RotationListener(context);
        orientationListener.enable();
    }

    public VideoAdPresenter(final Context context, AdCampaign campaign, AdRecord credentials, final AdConfig adConfig) {
        super(context, campaign, credentials, adConfig);
    }

    /**
     * Replaces every occurrence of token with the string form of value. For example, ("You can
     * skip video in ## seconds", "##", 3) gives "You can skip video in 3 seconds"; text without
     * the token is returned unchanged, and txt must not be null.
     */
    public static String replaceToken(String txt, String token, Object value) {
        if (txt.contains(token)) {
            txt = txt.replace(token, String.valueOf(value));
        }
        return txt;
    }

    /**
     * Must run before anything else here, since the other methods reach the player and controls
     * through adLayout.
     */
    @Override
    public View createView() {
        adLayout = new AdPlayerLayout(context);
        return adLayout;
    }

    /**
     * Registers this presenter as both listener and presenter of the player view, so prepare,
     * progress, error and completion callbacks arrive in the methods below.
     */
    public void bindViews() {
        adLayout.getTellalinVideoView().setListener(this);
        adLayout.getTellalinVideoView().setPresenter(this);
    }

    /**
     * The branding button is shown only when networkInfo is ready and the stored branding value is
     * non-empty; otherwise it is GONE.
     */
    public void updateBrandingVisibility() {
        setViewVisibility("tellalin_tag_branding_button", networkInfo.isReady() && ValidationUtils.isNonEmpty(AppPreferences.getSharedInstance(context.getApplicationContext()).getBranding()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Routes the skip, mute, click-through and replay controls to onViewClicked, which dispatches
     * on each view's tag, then attaches the feedback panel listener.
     */
    @SuppressWarnings("deprecation")
    public void bindButtonListeners() {
        adLayout.getScreenLayout().getTellalinSkipButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileLogger.logDebug("video skip requested! confirming...");
                onViewClicked(v);
            }
        });

        adLayout.getScreenLayout().getTellalinAudioStateButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });

        adLayout.getScreenLayout().getTellalinClickThroughView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignore clicks while the feedback panel is open
                if (adLayout.getTellalinFeedbackLayout().isPanelVisible())
                    return;
                onViewClicked(v);
            }
        });
        adLayout.getScreenLayout().getImgViewReplay().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });

        // The feedback listener is attached last, after all the button listeners are in place.
        setupFeedbackListener2();
    }

    /**
     * Does nothing when the screen layout has no feedbackContainer. Otherwise the panel's
     * callbacks pause the video while the panel is open and resume it when it closes; a submission
     * ends the ad through submitFeedback.
     */
    public void setupFeedbackListener2() {
        if (adLayout.getScreenLayout().feedbackContainer != null) {
            adLayout.getTellalinFeedbackLayout().setupFeedbackListener(new InfoOverlayView.FeedbackListener() {
                @Override
                public void onClose() {
                    // Failures are logged rather than thrown back into the panel.
                    try {
                        // For muted-by-default campaigns the skip dialog may have closed the
                        // resume gate, so it is reopened here so that resumeVideo below can run.
                        if (campaign.isMutedByDefault()) {
                            setResumeAllowed(true);
                        }
                        if (adLayout != null && adLayout.getTellalinFeedbackLayout() != null) {
                            adLayout.getTellalinFeedbackLayout().setElementVisibility("tellalin_tag_info_pop_up", View.GONE);
                        }
                        setViewVisibility("tellalin_tag_extra_actions", View.VISIBLE);
                        resumeVideo();
                    } catch (Throwable e) {
                        FileLogger.logError("Error in feedback exit");
                    }
                }

                @Override
                public void onSubmit(String feedbackKey, String feedbackValue, String feedbackNote) {
                    submitFeedback(feedbackKey, feedbackValue, feedbackNote, getPlayheadMillis());
                }

                @Override
                public void onVisibilityChanged(boolean shown) {
                    final boolean submitted;
                    try {
                        // Once feedback has been submitted the ad is closing, so visibility
                        // changes must not pause or resume it. If the flag cannot be read, nothing
                        // changes.
                        submitted = adLayout.getTellalinFeedbackLayout().infoPanel.submitted;
                    } catch (Throwable e) {
                        FileLogger.logError("Error in feedback");
                        return;
                    }
                    if (submitted) {
                        return;
                    }
                    try {
                        // Opening hides the extra action icons and pauses. Closing shows them and
                        // resumes, and that resume still passes through every guard in
                        // resumeVideo.
                        if (shown) {
                            setViewVisibility("tellalin_tag_extra_actions", View.GONE);
                            pausePlayback();
                            return;
                        }
                        setViewVisibility("tellalin_tag_extra_actions", View.VISIBLE);
                        resumeVideo();
                    } catch (Throwable e) {
                        FileLogger.logError("Error in feedback");
                    }
                }
            });
        }
    }

    /**
     * playhead is in milliseconds and is sent as seconds, so 12345 becomes "12.345". Only a
     * successful submit ends the ad: skip trackers fire, the popup hides, the campaign is marked
     * loaded and closed as neither dismissed nor complete.
     */
    public void submitFeedback(String feedbackKey, String feedbackValue, String feedbackNote, int playhead) {
        final FeedbackWebView form;
        try {
            form = adLayout.getTellalinFeedbackLayout().infoPanel;
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
            return;
        }
        // Multiplying by 0.001 turns milliseconds into seconds, and the float keeps the fraction.
        final float seconds = (float) (playhead * 0.001);
        try {
            if (form.submitFeedback(context, feedbackKey, feedbackValue, feedbackNote, campaign, String.valueOf(seconds))) {
                fireEvent(VideoEvent.VIDEO_EVENT_SKIP);
                if (!campaign.isMutedByDefault()) {
                    MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_SKIPPED, playhead);
                }
                setViewVisibility("tellalin_tag_info_pop_up", View.GONE);
                campaign.loaded = true;
                closeAd(false, false);
            }
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
    }

    /**
     * Attaches the button listeners and the overlay play button. The button's state selects the
     * action: 1 pauses and switches to 2, 2 resumes and switches to 1, and 3 restarts and restores
     * the controls hidden at completion. Any other state, or any press while the feedback panel is
     * open, does nothing.
     */
    public void bindPlaybackControls() {
        bindButtonListeners();
        adLayout.getScreenLayout().getOSPlayButton().setPlaybackControl(new PlaybackButtonView.PlaybackListener() {
            @Override
            public void onStateChanged(int state) {
                if (adLayout.getTellalinFeedbackLayout().isPanelVisible()) {
                    return;
                }
                // State 1 returns early, so a pause is not passed on to onViewClicked; the resume
                // and restart branches fall through to it.
                if (state == 1) {
                    adLayout.getTellalinVideoView().pause();
                    adLayout.getScreenLayout().getOSPlayButton().setState(2);
                    return;
                }
                if (state == 2) {
                    adLayout.getTellalinVideoView().resume();
                    adLayout.getScreenLayout().getOSPlayButton().setState(1);
                } else if (state == 3) {
                    // Restart undoes onPlaybackComplete by showing the click-through, mute,
                    // branding, progress, duration and info controls again under the same rules
                    // used at first show.
                    adLayout.getTellalinVideoView().restart();
                    if (ValidationUtils.isNonEmpty(campaign.getDescription())) {
                        setViewVisibility("tellalin_tag_clickthrough_button", View.VISIBLE);
                    }
                    // The stored mute setting decides: -1 hides the button, 1 shows it, and 0
                    // defers to the SDK view config's allow-mute flag; any other value leaves it
                    // as it is.
                    switch (AppPreferences.getSharedInstance(context).getShowMute()) {
                        case -1: {
                            setViewVisibility("tellalin_tag_mute_button", View.GONE);
                            break;
                        }
                        case 0: {
                            setViewVisibility("tellalin_tag_mute_button", (AdSdk.getInstance().getViewConfig().getShouldAllowMute() ? View.VISIBLE : View.GONE));
                            break;
                        }
                        case 1: {
                            setViewVisibility("tellalin_tag_mute_button", View.VISIBLE);
                            break;
                        }
                    }
                    if (networkInfo.isReady() && ValidationUtils.isNonEmpty(AppPreferences.getSharedInstance(context).getBranding())) {
                        setViewVisibility("tellalin_tag_branding_button", View.VISIBLE);
                    } else {
                        setViewVisibility("tellalin_tag_branding_button", View.GONE);
                    }
                    setViewVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
                    setViewVisibility("tellalin_tag_tv_total_duration", View.VISIBLE);
                    // Color 0 is fully transparent, so the video shows through the screen layout
                    // again.
                    adLayout.getScreenLayout().setBackgroundColor(0);
                    if (shouldShowFeedback()) {
                        setViewVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
                    } else {
                        setViewVisibility("tellalin_tag_trigger_info_button", View.GONE);
                    }
                    adLayout.getScreenLayout().getOSPlayButton().setState(1);
                    // onReplayStarted marks the campaign muted, which stops the replay from
                    // sending the trackers a second time.
                    onReplayStarted();
                } else {
                    return;
                }
                onViewClicked(adLayout.getScreenLayout().getOSPlayButton());
            }
        });
    }

    /**
     * Sets the initial control visibility and audio state, shows the banner overlay when there is
     * one, then plays the landing URL as a stream or the cached file. Any exception fires the
     * file-error tracker, hides the spinner when streaming and closes the ad.
     */
    @Override
    public void show() {

        // Sent only before the first preparation, so calling show again after a replay does not
        // repeat it.
        if(!started){
            fireEvent(VideoEvent.VIDEO_EVENT_PLAY_BUTTON_CLICK);
        }
        try {

            if (campaign == null) {
                onVideoError("adCampaign is null");
                return;
            }

            updateControlVisibility();
            restoreAudioState();

            // The overlay needs both a valid banner URL and a positive aspect ratio.
            if (CommonUtils.isValidString(campaign.getBannerUrl()) && (campaign.getAspectRatio() > 0)) {
                showOverlay(campaign.getBannerUrl(), campaign.getCtaText());
            }
            Uri url;
            // usesCachedVideo was set by configureSkip, from whether the trimmed landing URL is
            // already in the cache.
            if (!usesCachedVideo) {
                url = Uri.parse(campaign.getLandingUrl());
                adLayout.getTellalinVideoView().setVideoURI(url);
                adLayout.getTellalinVideoView().start();
                if (!campaign.isMutedByDefault())
                MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_PLAYING, getPlayheadMillis());
            } else {
                // For cached playback the path comes from the campaign's formatted template. A
                // missing file counts as a file error, and the ad closes without starting the
                // player.
                String videoUrl = campaign.getFormattedTemplate(context.getApplicationContext(), networkInfo.getId());
                FileLogger.logDebug("videoUrl: " + videoUrl);
                File videoFile = new File(videoUrl);
                if(!videoFile.exists()){
                    FileLogger.logDebug("Video File does not exist");
                    fireEvent(VideoEvent.VIDEO_EVENT_FILE_ERROR);
                    closeAd(false, false);
                } else {
                    url = Uri.parse(videoUrl);
                    adLayout.getTellalinVideoView().setVideoURI(url);
                    adLayout.getTellalinVideoView().start();
                    if (!campaign.isMutedByDefault())
                    MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_PLAYING, getPlayheadMillis());
                }
            }
            // The use date is written off the UI thread, and only when networkInfo is ready.
            if (networkInfo.isReady()) {
                CommonUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        OfferRepository.updateUseDate(context, campaign);
                    }
                });
            }

        } catch (Throwable e) {
            FileLogger.logErrorThrowable("getVideoURL Failed !", e);
            fireEvent(VideoEvent.VIDEO_EVENT_FILE_ERROR);
            if (!usesCachedVideo) {
                FileLogger.logDebug("Error. Hide Buffering Dialog.");
                setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            }
            closeAd(false, false);
        }
    }

    /**
     * This card has no bridge object; callers always receive null.
     */
    @Override
    public VideoAdProvider.AdCardBridge getVideoAdView() {
        return null;
    }

    /**
     * Rewards at most once per campaign: campaign.isSkippable() serves as the already-handled flag
     * and is set true after the first pass, whether or not anything was sent. The notification
     * goes out only for rewarded configs whose campaign has gratification trackers, and it passes
     * campaign.getStarRating().
     */
    public void gratifyUser() {
        FileLogger.logInfo("gratifying the user...");
        try {
            if ((campaign != null) && !campaign.isSkippable()) {
                FileLogger.logInfo("video playback completed but not yet gratified! checking if incentivised...");
                if (getAdConfig().isRewarded) {
                    FileLogger.logInfo("video is incentivised!");
                    if (ValidationUtils.hasOffers(VideoEvent.VIDEO_EVENT_GRATIFICATION, campaign)) {
                        fireEvent(VideoEvent.VIDEO_EVENT_GRATIFICATION);
                        FileLogger.logInfo("finally, video vc is " + campaign.getStarRating() + "! notify user...");

                        AdSdk.getInstance().getTracker().notifyAdGratified(adConfig, networkInfo, campaign.getStarRating());
                    } else {
                        FileLogger.logInfo("Not gratifying to user as there no trackervc is :" + campaign.getStarRating());
                    }
                } else {
                    FileLogger.logInfo("video is not incentivised!");
                }
                // Set even when nothing was sent, so a later call, for example from closeVideo,
                // does not notify again.
                campaign.setSkippable(true);
            } else {
                FileLogger.logError("------------------------------");
                if (campaign != null) {
                    FileLogger.logError("video is gratified: " + campaign.isSkippable());
                    FileLogger.logError("video is incentivised and vc is: " + campaign.getStarRating());
                }
                FileLogger.logError("------------------------------");
            }
        } catch (Throwable e) {
            FileLogger.logErrorThrowable("Ad Gratify Failed", e);
        }
    }

    /**
     * Runs only for full-screen ads, or when the play button is not in state 3. Streaming shows
     * the buffering spinner until onVideoPrepared hides it, while cached video hides it at once.
     * Mute, info, play overlay and click-through visibility follow preferences, view config and
     * campaign data.
     */
    public void updateControlVisibility() {
        if(getAdConfig().isFullScreen || (getPlayState() != 3)){
        if (!usesCachedVideo) {
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
        } else {
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }
        switch (AppPreferences.getSharedInstance(context.getApplicationContext()).getShowMute()) {
            case -1: {
                setViewVisibility("tellalin_tag_mute_button", View.GONE);
                break;
            }
            case 0: {
                setViewVisibility("tellalin_tag_mute_button", (viewConfig.getShouldAllowMute() ? View.VISIBLE : View.GONE));
                break;
            }
            case 1: {
                setViewVisibility("tellalin_tag_mute_button", View.VISIBLE);
                break;
            }
        }
        if (shouldShowFeedback()) {
            setViewVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
        } else {
            setViewVisibility("tellalin_tag_trigger_info_button", View.GONE);
        }

        // The play overlay normally shows only for inline ads. It is also shown when the context
        // is the SDK's ad activity with isSecondaryAd and its e flag both true.
        if (!getAdConfig().isFullScreen) {
            setViewVisibility("tellalin_tag_os_play_image", View.VISIBLE);
        } else {
            setViewVisibility("tellalin_tag_os_play_image", View.GONE);
        }
        if (context instanceof TellalinAdActivity) {
            TellalinAdActivity activity = (TellalinAdActivity) context;
            if(activity.isSecondaryAd &&
                    activity.e)
                setViewVisibility("tellalin_tag_os_play_image", View.VISIBLE);
        }

        // The click-through button appears only when the campaign description, which onViewClicked
        // opens as the click URL, is non-empty.
        if (ValidationUtils.isNonEmpty(campaign.getDescription())) {
            setViewVisibility("tellalin_tag_clickthrough_button", View.VISIBLE);
        } else {
            setViewVisibility("tellalin_tag_clickthrough_button", View.GONE);
        }
        }
    }

    @Override
    public void onTimerFinished() {

    }

    /**
     * Handles a dismissal of the ad window. During a replay, or once the replay image shows, the
     * ad closes as dismissed. Otherwise the dismissal becomes a skip request only when skipping is
     * enabled and the playhead has passed the skip delay; before that it is ignored.
     */
    @Override
    public void onDismissed() {
        if (campaign.muted) {
            campaign.loaded = true;
            closeAd(true, false);
            return;
        }

        // A visible replay image means playback has finished, so this close counts as complete.
        if (adLayout.getScreenLayout().getImgViewReplay().getVisibility() == View.VISIBLE) {
            campaign.loaded = true;
            closeAd(true, true);
            return;
        }

        if(!isSkippable()){
            return;
        }

        // Skip only once the skip time has been crossed
        if ((campaign.getSkipDelay() >= 0) && (getPlayheadMillis() > 0) && (getDuration2() > 0)) {
            final int currentPlayheadPosition = getPlayheadMillis();
            // Example: a skip delay of 5 s and a playhead of 6200 ms give 6200 >= 5000, so the
            // skip path runs; at 4000 ms the dismissal is ignored.
            if (currentPlayheadPosition >= (campaign.getSkipDelay() * 1000)) {
                onSkipRequested();
            }
        }
    }

    /**
     * Must be called before show: besides storing the listener, it normalizes the skip delay,
     * decides cached playback, loads the tracking map and starts the rotation listener.
     */
    public void setCallback(final VideoAdListener callback) {
        this.callback = callback;

        configureSkip();
        startOrientationListener();
    }

    public void setResumeAllowed(boolean allowed) {
        this.resumeAllowed = allowed;
    }


    /**
     * Shared by the No button, the cancel path and, from API 17, the dismiss path. The dialog is
     * dismissed before resumeVideo, which refuses to resume while skipDialog is showing. For
     * muted-by-default campaigns, the resume gate closed in onSkipRequested is reopened first.
     */
    public final void resumeAfterSkipCancel(final DialogInterface dialog) {
        dialog.cancel();
        if (skipDialog != null) {
            skipDialog.dismiss();
        }
        FileLogger.logDebug("video skip rejected! resuming video...");
        if (campaign.isMutedByDefault()) {
            this.setResumeAllowed(true);
        }
        resumeVideo();
    }

    /**
     * Checks run in this order. A finished video closes as complete, a non-rewarded ad skips at
     * once, and a replay closes quietly. A non-skippable ad only logs, and a rewarded ad that
     * needs confirmation pauses and asks. Otherwise the ad skips without asking.
     */
    @SuppressWarnings("deprecation")
    public void onSkipRequested() {

        if (canSkipNow()) {
            campaign.loaded = true;
            closeAd(false, true);
        }

        else if(!getAdConfig().isRewarded){
            campaign.loaded = true;
            fireEvent(VideoEvent.VIDEO_EVENT_SKIP);
            if (!campaign.isMutedByDefault()){
            MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context,AdEventType.AD_EVT_SKIPPED,getPlayheadMillis());
            OmidManager.getInstance().dispatchVideoEvent("skipped",null);
            }
            closeAd(false,false);
        }

        else if(campaign.muted){
            campaign.loaded = true;
            closeAd(false,false);
        }

        else if (!isSkippable()) {
            FileLogger.logDebug("Ad cannot be skipped");
        } else if (shouldConfirmSkip()) {
            if (campaign.isMutedByDefault()) {
                ((VideoAdView) this).pausePlayback2();
            } else this.pausePlayback();

            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            // Each dialog string falls back from stored preferences to the view config and then to
            // a built-in default.
            String skipMessage = AppPreferences.getSharedInstance(context.getApplicationContext()).getSkipConfirmMessage();
            if (!CommonUtils.isValidString(skipMessage)) {
                skipMessage = viewConfig.getSkipConfirmMessage();
                if (!CommonUtils.isValidString(skipMessage)) {
                    skipMessage = "Skipping this ad will earn you NO rewards. Are you sure?";
                }
            }
            alert.setMessage(skipMessage);

            String skipConfirmYesMessage = AppPreferences.getSharedInstance(context.getApplicationContext()).getSkipConfirmYesLabel();
            if (!CommonUtils.isValidString(skipConfirmYesMessage)) {
                skipConfirmYesMessage = viewConfig.getSkipConfirmYesLabel();
                if (!CommonUtils.isValidString(skipConfirmYesMessage)) {
                    skipConfirmYesMessage = "Yes";
                }
            }

            String skipConfirmNoMessage = AppPreferences.getSharedInstance(context.getApplicationContext()).getSkipConfirmNoLabel();
            if (!CommonUtils.isValidString(skipConfirmNoMessage)) {
                skipConfirmNoMessage = viewConfig.getSkipConfirmNoLabel();
                if (!CommonUtils.isValidString(skipConfirmNoMessage)) {
                    skipConfirmNoMessage = "No";
                }
            }

            alert.setPositiveButton(skipConfirmYesMessage, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String skipAdPressed = "video skip confirmed!";
                    FileLogger.logDebug(skipAdPressed);

                    fireEvent(VideoEvent.VIDEO_EVENT_SKIP);
                    if (!campaign.isMutedByDefault()){
                    MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_SKIPPED, getPlayheadMillis());
                    OmidManager.getInstance().dispatchVideoEvent("skipped", null);}

                    skipDialog.dismiss();
                    campaign.loaded = true;
                    closeAd(false, false);
                }
            });

            alert.setNegativeButton(skipConfirmNoMessage, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    resumeAfterSkipCancel(dialog);
                }
            });
            final android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    resumeAfterSkipCancel(dialog);
                }
            };
            alert.setOnCancelListener(cancelListener);

            // The builder's dismiss listener exists only from API 17; on older versions only No
            // and cancel go through resumeAfterSkipCancel.
            if (Build.VERSION.SDK_INT >= 17) {
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        resumeAfterSkipCancel(dialog);
                    }
                });
            }

            skipDialog = alert.create();
            // Taps outside the dialog do not close it, so one of the buttons must be chosen.
            skipDialog.setCanceledOnTouchOutside(false);

            // Muted-by-default campaigns block resuming through the gate rather than pausing
            // again; resumeAfterSkipCancel reopens it.
            if (campaign.isMutedByDefault()) {
                this.setResumeAllowed(false);
            } else this.pausePlayback();
            skipDialog.show();
        } else {
            fireEvent(VideoEvent.VIDEO_EVENT_SKIP);
            if (!campaign.isMutedByDefault()){
            MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context,AdEventType.AD_EVT_SKIPPED,getPlayheadMillis());}
            closeAd(false, false);
        }
    }

    /**
     * Current player position in milliseconds; every playhead comparison and tracker payload in
     * this class uses this unit.
     */
    public int getPlayheadMillis() {
        return adLayout.getTellalinVideoView().getCurrentPosition();
    }


    public boolean isResumeAllowed() {
        return resumeAllowed;
    }

    /**
     * Sends the tracking URLs stored under the event's label. Nothing is sent during a replay
     * (campaign.muted) or before configureSkip has loaded trackingEvents. For the close event, the
     * [VIDEO_PLAYBACK_STATUS] macro in each URL is first replaced by trackingLog.
     */
    @Override
    public void fireEvent(VideoEvent event) {
        if (campaign.muted) {
            return;
        }
        if (trackingEvents == null) {
            return;
        }
        List<TrackingUrl> urls = trackingEvents.get(event.getLabel());
        if ((urls != null) && !(urls.isEmpty())) {
            if (event == VideoEvent.VIDEO_EVENT_CLOSE) {
                for (int i = 0; i < urls.size(); i++) {
                    TrackingUrl url = urls.get(i);
                    if (url != null && CommonUtils.isValidString(url.getUrl())) {
                        String temp = url.getUrl().trim();
                        // The URL object is changed in place, so the macro is filled only once.
                        // For example, with trackingLog "1,0," a URL ending
                        // status=[VIDEO_PLAYBACK_STATUS] becomes status=1,0, and any later close
                        // sends that same text.
                        if (temp.contains("[VIDEO_PLAYBACK_STATUS]")) {
                            url.setUrl(temp.replace("[VIDEO_PLAYBACK_STATUS]", trackingLog));
                            urls.set(i, url);
                        }
                    }
                }
                fireTrackingEvents(urls);
            } else {
                fireTrackingEvents(urls);
            }
        }
    }

    /**
     * Fires each progress tracker whose offset in milliseconds the playhead has reached, once
     * only, because a fired URL is marked tracked. Null URLs, null offsets and offsets of -1000.0
     * are skipped. Example: offsets 5000 and 10000 with a playhead of 6000 fire only the first,
     * and a later tick at 11000 fires the second.
     */
    public final void fireProgressEvents(final int playhead) {
        if (campaign.muted) {
            return;
        }
        if (trackingEvents == null) {
            return;
        }
        final List<TrackingUrl> progressUrls = trackingEvents.get(VideoEvent.VIDEO_EVENT_PROGRESS.getLabel());
        if ((progressUrls != null) && !(progressUrls.isEmpty())) {
            final List<TrackingUrl> trackingUrls = new ArrayList<>();
            for (int i = 0; i < progressUrls.size(); i++) {
                TrackingUrl url = progressUrls.get(i);

                // Mark tracker URLs as fired to avoid refiring
                if (url != null && url.getOffset() != null && (url.getOffset().doubleValue() != -1000.0) && (!url.isTracked())) {

                    // intValue truncates fractional offsets, so an offset of 5000.7 fires at 5000
                    // ms.
                    if (playhead >= url.getOffset().intValue()) {
                        trackingEvents.get(VideoEvent.VIDEO_EVENT_PROGRESS.getLabel()).get(i).setTracked(true);
                        url.setTracked(true);

                        trackingUrls.add(url);
                    }
                }
            }
            // Called even when nothing qualified, in which case the list is empty.
            fireTrackingEvents(trackingUrls);
        }
    }

    /**
     * On the first preparation only, sends the impression, start, loaded, creative-view and both
     * viewable-impression trackers. Outside a replay it also starts the metrics task and calls
     * callback.onAdPaused. Each time, it hides the streaming spinner and shows the progress bar.
     */
    public void onVideoPrepared() {
        if(!started) {
            fireEvent(VideoEvent.VIDEO_EVENT_IMPRESSION);
            fireEvent(VideoEvent.VIDEO_EVENT_START);
            fireEvent(VideoEvent.VIDEO_EVENT_LOADED);
            fireEvent(VideoEvent.VIDEO_EVENT_CREATIVE_VIEW);
            fireEvent(VideoEvent.VIDEO_EVENT_PUBLISHER_VIEWABLE_IMPRESSION);
            fireEvent(VideoEvent.VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION);
            if (!campaign.muted) {
            if (campaign.getMetrics() != null) {
                    NielsenTask recordEvent = new NielsenTask(context.getApplicationContext(), campaign.getMetrics());
                    recordEvent.executeAsync();
                }

                // callback must already be set through setCallback when media is prepared.
                callback.onAdPaused();

                if (!campaign.isMutedByDefault()) {
                    MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_START, getPlayheadMillis());
                }
            }
        }
        if (!usesCachedVideo) {
            FileLogger.logDebug("Prepared. Hide Buffering Dialog.");
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            setViewVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
        }
        // Set last, so every check above still sees the first-preparation state.
        started = true;
    }


    /**
     * Default size for icons without valid dimensions: 30 dp square on devices reported as PHONE
     * and 48 dp otherwise, with 5 dp side margins and a 2 dp bottom margin.
     */
    public final void applyIconLayout(RelativeLayout video_action) {

        LinearLayout.LayoutParams iconParams = null;

        if (DeviceInfo.getDeviceType(context.getApplicationContext()).equalsIgnoreCase("PHONE")) {
            iconParams = new LinearLayout.LayoutParams(CommonUtils.dpToPx(context, 30), CommonUtils.dpToPx(context, 30));

        } else {
            iconParams = new LinearLayout.LayoutParams(CommonUtils.dpToPx(context, 48), CommonUtils.dpToPx(context, 48));
        }

        iconParams.setMargins(CommonUtils.dpToPx(context, 5), 0, CommonUtils.dpToPx(context, 5), CommonUtils.dpToPx(context, 2));
        video_action.setLayoutParams(iconParams);

    }

    /**
     * Writes text or a numeric value into the control chosen by tag; unknown tags are ignored.
     * Numeric values are parsed, so a non-numeric progress or play state throws
     * NumberFormatException, which onPlaybackProgress catches and logs.
     */
    @SuppressWarnings("VisibleForTests")
    public final void setControlText(final String controlTag, final String controlValue) {

        switch (controlTag) {
            case "tellalin_tag_skip_text":

                TextView skipText = adLayout.getScreenLayout().getTellalinSkipText();
                skipText.setText(controlValue);
                break;

            // The bar is made visible on each write. Its progress is in milliseconds against the
            // max set in onMediaPrepared.
            case "tellalin_tag_video_progress_bar":
                adLayout.getScreenLayout().getTellalinVideoProgressBar().setVisibility(View.VISIBLE);
                int progress = Integer.valueOf(controlValue);
                adLayout.getScreenLayout().getTellalinVideoProgressBar().setProgress(progress);
                break;

            case "tellalin_tag_incent_text":
                TextView textIncent = adLayout.getScreenLayout().getTellalinIncentText();
                textIncent.setText(controlValue);
                break;
            case "tellalin_tag_clickthrough_button":
                TextView textClickThrough = adLayout.getScreenLayout().getTellalinClickThroughView();
                textClickThrough.setText(controlValue);
                break;
            case "tellalin_tag_os_play_image":
                int state = Integer.parseInt(controlValue);
                adLayout.getScreenLayout().getOSPlayButton().setState(state);
                break;
        }
    }

    /**
     * Maps a control tag to its view and applies the visibility. Unknown tags do nothing, and any
     * exception is logged rather than thrown. For non-full-screen ads, the skip button, skip text
     * and incentive text are always forced GONE.
     */
    public void setViewVisibility(final String viewControlTag, final int viewVisibility) {
        try {
            switch (viewControlTag) {
                case "tellalin_tag_buffer_progress_bar":
                    adLayout.getScreenLayout().getTellalinVideoBufferProgress().setVisibility(viewVisibility);
                    break;
                case "tellalin_tag_os_play_image":
                    adLayout.getScreenLayout().getOSPlayButton().setVisibility(viewVisibility);
                    break;
                case "tellalin_tag_skip_button":
                    if(!adConfig.isFullScreen){
                        adLayout.getScreenLayout().getTellalinSkipButton().setVisibility(View.GONE);
                        break;
                    }
                    // Only a real change starts the fade-in, so the calls onPlaybackProgress makes
                    // on every tick do not restart the animation.
                    if (viewVisibility != adLayout.getScreenLayout().getTellalinSkipButton().getVisibility()) {
                        adLayout.getScreenLayout().getTellalinSkipButton().setVisibility(viewVisibility);
                        if (viewVisibility == View.VISIBLE) {
                            adLayout.fadeInView(adLayout.getScreenLayout().getTellalinSkipButton(), 1000);
                        }
                    }
                    break;
                case "tellalin_tag_skip_text":
                    if(!adConfig.isFullScreen){
                        adLayout.getScreenLayout().getTellalinSkipText().setVisibility(View.GONE);
                        break;
                    }
                    if (viewVisibility != adLayout.getScreenLayout().getTellalinSkipText().getVisibility()) {
                        adLayout.getScreenLayout().getTellalinSkipText().setVisibility(viewVisibility);
                        if (viewVisibility == View.VISIBLE) {
                            adLayout.showInView(adLayout.getScreenLayout().getTellalinSkipText());
                        }
                    }

                    break;
                case "tellalin_tag_replay_image_view":
                    adLayout.getScreenLayout().getImgViewReplay().setVisibility(viewVisibility);
                    break;
                case "tellalin_tag_video_progress_bar":
                    adLayout.getScreenLayout().getTellalinVideoProgressBar().setVisibility(View.INVISIBLE);
                    break;
                case "tellalin_tag_device_idle":
                    adLayout.getScreenLayout().getTellalinIdleText().setVisibility(viewVisibility);
                    break;

                case "tellalin_tag_mute_button":
                    adLayout.getScreenLayout().getTellalinAudioStateButton().setVisibility(viewVisibility);
                    break;
                case "tellalin_tag_trigger_info_button":
                // Both feedback tags are passed to the feedback layout, which applies them itself.
                case "tellalin_tag_info_pop_up":
                    adLayout.getTellalinFeedbackLayout().setElementVisibility(viewControlTag, viewVisibility);
                    break;
                case "tellalin_tag_incent_text":
                    if(!adConfig.isFullScreen){
                        adLayout.getScreenLayout().getTellalinIncentText().setVisibility(View.GONE);
                        break;
                    }
                    // Showing the incentive text slides it in in place of the skip text; hiding it
                    // slides it out.
                    if (viewVisibility != adLayout.getScreenLayout().getTellalinIncentText().getVisibility()) {
                        if (viewVisibility == View.VISIBLE)
                            adLayout.slideOutView(adLayout.getScreenLayout().getTellalinSkipText(), adLayout.getScreenLayout().getTellalinIncentText());
                        else {
                            adLayout.slideOutAndHide(adLayout.getScreenLayout().getTellalinIncentText());
                        }
                    }
                    break;

                case "tellalin_tag_extra_actions":
                    adLayout.getScreenLayout().getTellalinVideoAction().setVisibility(viewVisibility);
                    break;
                case "tellalin_tag_clickthrough_button":
                    adLayout.getScreenLayout().getTellalinClickThroughView().setVisibility(viewVisibility);
                    break;
                case "tellalin_tag_branding_button":
                    final ImageView brandingView = adLayout.getScreenLayout().getTellalinBrandingButton();
                    brandingView.setVisibility(viewVisibility);
                    break;
                default:
                    // Do nothing
                    break;
            }
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
    }

    /**
     * Template for the reward countdown, with ## marking the seconds. The campaign's getVideoUrl
     * value is used only when its reward amount is positive. When that gives nothing, it falls
     * back to preferences, then the view config, then the built-in text.
     */
    public final String getIncentiveText() {

        String incentText = "";
        if (campaign.getRewardAmount() > 0) {
            incentText = campaign.getVideoUrl();
        }

        if (!ValidationUtils.isNonEmpty(incentText)) {
            incentText = AppPreferences.getSharedInstance(context.getApplicationContext()).getIncentMessage();
        }

        if (!ValidationUtils.isNonEmpty(incentText)) {
            incentText = viewConfig.getIncentiveMessage();
        }
        if (!ValidationUtils.isNonEmpty(incentText)) {
            incentText = "## seconds for your reward !";
        }
        return incentText;
    }

    /**
     * Template for the skip countdown, with ## marking the seconds, taken from preferences, then
     * the view config, then the built-in text.
     */
    public final String getSkipTimerText() {
        String skipText = "";
        skipText = AppPreferences.getSharedInstance(context.getApplicationContext()).getSkipConfirmTimerMessage();
        if (!ValidationUtils.isNonEmpty(skipText)) {
            skipText = viewConfig.getSkipTimerMessage();
        }
        if (!ValidationUtils.isNonEmpty(skipText)) {
            skipText = "You can skip video in ## seconds";
        }
        return skipText;
    }

    /**
     * Entry point for every close. After closeVideo succeeds, the campaign tracking id is written
     * from trackingLog without its trailing comma, so "1,0," becomes "1,0". An empty log leaves
     * the id untouched.
     */
    @SuppressWarnings("VisibleForTests")
    public void closeAd(boolean fromWindowDismiss, boolean isComplete) {

        if (closeVideo(fromWindowDismiss, isComplete)) {
            if(trackingLog.length() > 0) {
                String entireLog = trackingLog.toString();
                entireLog = entireLog.substring(0, trackingLog.length() - 1);
                campaign.setTrackingId(entireLog);
            }
        }
        FileLogger.logDebug("Video Closed");
    }

    /**
     * Returns false only when there is no campaign, and still notifies the callback in that case.
     * Otherwise it stops measurement and the timer and removes feedback views. It destroys icon
     * webviews and deletes the cached file or settles a partial reward. Then it writes the
     * tracking id, fires the close tracker for full-screen ads and notifies the callback.
     */
    public boolean closeVideo(boolean fromWindowDismiss, boolean isComplete) {

        if (campaign == null) {
            FileLogger.logError("this is weird");
            callback.onAdClosed(fromWindowDismiss, isComplete);
            return false;
        }

        if (!campaign.muted && !campaign.isMutedByDefault()) {
            MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_STOPPED, getPlayheadMillis());
            MoatTrackerManager.getInstance().getTracker().stopVideoTracking();
        }

        stopTimer();

        if (adConfig.isFullScreen) {
            removeFeedbackViews();
        }

        // Clean up webview resources
        if (campaign != null && campaign.getAssets().size() > 0) {
            for (AdResponse response : campaign.getAssets()) {
                if (response.getSession() != null) {
                    response.getSession().clearAndDestroy();
                    response.setSession(null);
                }
            }
        }

        // When networkInfo is not ready, the cached template file is deleted unless the ad network
        // is still active for this campaign.
        if (!networkInfo.isReady()) {
            try {
                final boolean isAdnetworkActive = CommonUtils.isAdNetworkActive(campaign, networkInfo);
                if (!isAdnetworkActive) {
                    CacheUtils.deleteFile(campaign.getFormattedTemplate(context, networkInfo.getId()));
                }
            } catch (Throwable e) {
                FileLogger.logErrorThrowable("Close Failed Non Tellalin", e);
            }
        }
        else if (!campaign.isSkippable() && CommonUtils.isValidString(campaign.getVideoUrl()) && campaign.getRewardAmount() > 0) {
            final int playHead = getPlayheadMillis() / 1000;
            if (playHead >= campaign.getRewardAmount()) {
                FileLogger.logDebug("Gratify user for watching only " + campaign.getRewardAmount());
                gratifyUser();
            } else {
                FileLogger.logDebug("Not Gratifying. User watched " + getPlayheadMillis() + " seconds out of " + campaign.getRewardAmount());
            }
        }
        if(trackingLog.length() > 0) {
            String entireLog = trackingLog.toString();
            entireLog = entireLog.substring(0, trackingLog.length() - 1);
            campaign.setTrackingId(entireLog);
        }

        if (getAdConfig().isFullScreen) {
        fireEvent(VideoEvent.VIDEO_EVENT_CLOSE);
        }
        // The callback runs last, after every tracker for the close has been sent.
        callback.onAdClosed(fromWindowDismiss, isComplete);
        return true;
    }

    /**
     * Anything below 100 percent counts as buffering: the spinner shows and the progress timer
     * stops. Exactly 100 ends buffering and restarts the timer; values above 100 are ignored.
     */
    @Override
    public void onBufferProgress(final int percent) {
        if (percent < 100) {
            FileLogger.logDebug("Buffering Started");
            if (!campaign.isMutedByDefault()) {
                OmidManager.getInstance().dispatchVideoEvent("bufferStart", null);
            }
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
            stopTimer();
        } else if (percent == 100) {
            FileLogger.logDebug("Buffering End");
            if (!campaign.isMutedByDefault()) {
                OmidManager.getInstance().dispatchVideoEvent("bufferFinish", null);
            }
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            setViewVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
            // The timer restarts for the remaining time, duration minus playhead, for example
            // 30000 - 12000 = 18000 ms, with the same second argument 3 used by the other
            // startTimer calls.
            startTimer(getRemainingMillis(),3);
        }
    }

    /**
     * Ticks act only while the player reports playing, so pauses and buffering change nothing. The
     * tick's own remaining time is unused; the position is read from the player instead.
     */
    @Override
    public void onTimerTick(long millisUntilFinished) {
        if (adLayout.getTellalinVideoView().isPlaying()) {
            final int playhead = getPlayheadMillis();
            onPlaybackProgress(playhead, getDuration2());
            if (progressListener != null) {
                progressListener.startGesture(playhead);
            }
        }
    }

    /**
     * Per-tick update. For a rewarded ad with a known duration, outside a replay, it counts down
     * to the skip and then shows the reward countdown; other ads hide the skip text and show the
     * skip button. It then updates the progress bar, prefetches the HTML card by percent, checks
     * quartiles, fires progress trackers and updates icons.
     */
    public void onPlaybackProgress(final int playhead, final int duration) {
        try {
            if ((duration > 0) && (!campaign.muted) && (getAdConfig().isRewarded)) {
                if (isSkippable()) {
                    // Example: a skip delay of 5 s at 2300 ms leaves 2700 ms, which is 2 whole
                    // seconds, so the text reads "2 seconds". At 4200 ms, 800 / 1000 = 0, so the
                    // countdown ends and the skip button appears.
                    final int skipctr = (campaign.getSkipDelay() * 1000) - playhead;
                    final int skipTime = skipctr / 1000;
                    // canSkip is true while whole seconds of the countdown remain, that is, while
                    // skipping is still blocked.
                    boolean canSkip = false;
                    if (skipTime > 0) {
                        canSkip = true;
                    }
                    setViewVisibility("tellalin_tag_skip_text", canSkip ? View.VISIBLE : View.GONE);
                    setViewVisibility("tellalin_tag_incent_text", canSkip ? View.GONE : View.VISIBLE);
                    setViewVisibility("tellalin_tag_skip_button", canSkip ? View.GONE : View.VISIBLE);

                    if (canSkip) {
                        String skipText = getSkipTimerText();
                        skipText = replaceToken(skipText, "##", skipTime);
                        setControlText("tellalin_tag_skip_text", skipText);
                    } else {
                        int rewardTime;
                        // Reward seconds count down from the campaign's reward amount when one is
                        // set, e.g. 15 - 4200 / 1000 = 11; otherwise to the end of the video, e.g.
                        // (30000 - 4200) / 1000 = 25. A negative result hides the text.
                        if (CommonUtils.isValidString(campaign.getVideoUrl()) && (campaign.getRewardAmount() > 0)) {
                            rewardTime = campaign.getRewardAmount() - (playhead / 1000);
                        } else {
                            rewardTime = (duration - playhead) / 1000;
                        }
                        if (rewardTime >= 0) {
                            String incentText = getIncentiveText();
                            incentText = replaceToken(incentText, "##", rewardTime);
                            setControlText("tellalin_tag_incent_text", incentText);
                            setViewVisibility("tellalin_tag_incent_text", View.VISIBLE);

                        } else {
                            setViewVisibility("tellalin_tag_incent_text", View.GONE);
                        }
                    }

                } else {

                    setViewVisibility("tellalin_tag_skip_text", View.GONE);
                    setViewVisibility("tellalin_tag_skip_button", View.GONE);
                }
            } else {
                setViewVisibility("tellalin_tag_skip_text", View.GONE);
                setViewVisibility("tellalin_tag_skip_button", View.VISIBLE);
            }
            // Sent as text and parsed back inside setControlText.
            setControlText("tellalin_tag_video_progress_bar", String.valueOf(playhead));
            // Percent played: for example, 7500 of 30000 ms gives 25.
            final int percent = (int) ((playhead / (float) duration) * 100);
            preFetchHtmlCard(context, percent);
            checkQuartiles(playhead, duration);
            fireProgressEvents(playhead);
            IconHelper.updateIconVisibility(context, playhead, campaign);
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
    }



    /**
     * Reports the pause to measurement except for muted-by-default campaigns, puts the inline play
     * button in state 2 and stops the progress timer.
     */
    @Override
    public void onVideoPaused() {
        if(!campaign.isMutedByDefault()) {
            OmidManager.getInstance().dispatchVideoEvent("pause", null);
            MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_PAUSED, getPlayheadMillis());
        }
        if(!getAdConfig().isFullScreen){
            adLayout.getScreenLayout().getOSPlayButton().setState(2);
        }
        stopTimer();
    }

    /**
     * Reports the resume to measurement except for muted-by-default campaigns, and puts the inline
     * play button back in state 1.
     */
    @Override
    public void onVideoStarted() {
        if(!campaign.isMutedByDefault()) {
            OmidManager.getInstance().dispatchVideoEvent("resume", null);
            MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_PLAYING, getPlayheadMillis());
        }
        if(!getAdConfig().isFullScreen){
            adLayout.getScreenLayout().getOSPlayButton().setState(1);
        }
    }

    /**
     * Suspends the player and stops the timer before onLoadError deletes the offer and closes the
     * ad.
     */
    @Override
    public void onVideoError(final String error) {
        adLayout.getTellalinVideoView().suspend();
        stopTimer();
        onLoadError();

    }

    /**
     * Requires context to be an Activity. It deletes the offer in the background and then, on the
     * UI thread, fires the play-error tracker and closes full-screen ads. Finally it calls
     * callback.onAdShown and clears campaign, so later calls see no campaign.
     */
    public void onLoadError() {

        if (!usesCachedVideo) {
            FileLogger.logDebug("Error. Hide Buffering Dialog.");
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }

        if (campaign != null) {
            // The failed campaign is kept for the background deletion, since the field is
            // cleared on the UI thread below.
            final AdCampaign failed = campaign;
            CommonUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.deleteVideoOffer2(context.getApplicationContext(), failed, failed.getAppName(), networkInfo);
                }
            });

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fireEvent(VideoEvent.VIDEO_EVENT_PLAY_ERROR);
                    if (getAdConfig().isFullScreen) {
                        closeAd(false,false);

                    }

                    callback.onAdShown();
                    campaign = null;
                }
            });
        }
    }

    /**
     * A stored setting of -1 never confirms, and 1 confirms unless the reward time has already
     * been watched. Any other value confirms only for rewarded ads whose view config asks for it,
     * with the same reward-time exception. Example: a reward amount of 10 s at 12000 ms gives 12
     * >= 10, so no dialog. Errors are logged and mean no confirmation.
     */
    public final boolean shouldConfirmSkip() {
        boolean confirm = false;
        try {
            switch (AppPreferences.getSharedInstance(context.getApplicationContext()).getSkipConfirmShowDialog()) {
                case -1:
                    break;
                case 1:
                    if (CommonUtils.isValidString(campaign.getVideoUrl()) && (campaign.getRewardAmount() > 0)) {
                        if ((getPlayheadMillis() / 1000) >= campaign.getRewardAmount()) {
                            break;
                        }
                    }
                    confirm = true;
                    break;
                default:
                    if (getAdConfig().isRewarded) {
                        if (viewConfig.getShouldSkipConfirm()) {
                            if (CommonUtils.isValidString(campaign.getVideoUrl()) && (campaign.getRewardAmount() > 0)) {
                                if ((getPlayheadMillis() / 1000) >= campaign.getRewardAmount()) {
                                    break;
                                }
                            }
                            confirm = true;
                        }
                    }
                    break;
            }
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }

        return confirm;
    }

    /**
     * True once the player reports completion; onSkipRequested then closes the ad as complete.
     */
    public boolean canSkipNow() {
        return adLayout.getTellalinVideoView().isCompleted();
    }

    /**
     * Skipping is enabled only for a positive skip delay; configureSkip turns -1 into 0, which
     * keeps it disabled.
     */
    public boolean isSkippable() {
        if (campaign != null) {
            return (campaign.getSkipDelay() > 0);
        }
        return false;
    }

    /**
     * Normalizes the skip delay, in seconds. -1 becomes 0, which disables skipping. 0 takes the
     * view config's default skip time when skipping is allowed and that default is positive.
     * Positive values stay. It then checks whether the trimmed landing URL is cached and loads the
     * tracking map that fireEvent reads.
     */
    public void configureSkip() {

        if (campaign.getSkipDelay() != -1) {
            if (campaign.getSkipDelay() == 0) {
                if (viewConfig.getShouldAllowSkip() && (viewConfig.getDefaultSkipTime() > 0)) {
                    campaign.setSkipDelay(viewConfig.getDefaultSkipTime());
                    FileLogger.logDebug("video skip time is set to default skip time: " + campaign.getSkipDelay());
                } else {
                    FileLogger.logDebug("Skip is disabled");
                }
            } else {
                FileLogger.logDebug("video skip time is set to skip time: " + campaign.getSkipDelay());
            }
        } else {
            campaign.setSkipDelay(0);
            FileLogger.logDebug("Skip is disabled");
        }
        // Prep for possible local stream
        try {
            // A failed cache check is only logged and leaves usesCachedVideo as it was, so
            // playback then streams unless the flag was already true.
            usesCachedVideo = CacheUtils.isCached(context.getApplicationContext(), campaign.getLandingUrl().trim(), networkInfo.getId(), CacheUtils.getPvDirName());
        } catch (Exception e) {
            FileLogger.logThrowable(e);
        }
            trackingEvents = campaign.getTrackingMap();
    }

    /**
     * Player duration in milliseconds.
     */
    public int getDuration2() {
        return adLayout.getTellalinVideoView().getDuration();
    }

    /**
     * For full-screen ads, completion rewards the user and suspends the player. Measurement gets
     * the complete events, the timer stops, and onPlaybackComplete chooses between the replay
     * screen and closing.
     */
    @Override
    public void onVideoComplete() {
        // An error after playback started ends the ad
        if (adLayout.getTellalinVideoView().hasError) {
            closeAd(false, false);
            return;
        }
        if (!campaign.isMutedByDefault()) {
            MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_COMPLETE, getDuration2());

        }
        if(getAdConfig().isFullScreen) {
            gratifyUser();
            adLayout.getTellalinVideoView().suspend();
        }
        if (!campaign.isMutedByDefault()) {
            OmidManager.getInstance().dispatchVideoEvent("complete", null);
        }
        stopTimer();
        onPlaybackComplete();

    }

    /**
     * Fires the complete tracker. Full-screen ads in VIDEO replay mode show the replay image and
     * skip button and hide every playback control. Other full-screen ads, and all inline ads,
     * close as complete.
     */
    public void onPlaybackComplete() {

        fireEvent(VideoEvent.VIDEO_EVENT_COMPLETE);
        if (getAdConfig().isFullScreen) {
            if (campaign.getReplayMode() == AdCampaign.ReplayMode.REPLAY_MODE_VIDEO) {
                setViewVisibility("tellalin_tag_replay_image_view", View.VISIBLE);
                setViewVisibility("tellalin_tag_skip_button", View.VISIBLE);
                if (campaign.isMutedByDefault()) {
                    adLayout.getScreenLayout().getImgIcon360().setVisibility(View.GONE);
                }

                setViewVisibility("tellalin_tag_mute_button", View.GONE);
                setViewVisibility("tellalin_tag_trigger_info_button", View.GONE);
                setViewVisibility("tellalin_tag_skip_text", View.GONE);
                setViewVisibility("tellalin_tag_clickthrough_button", View.GONE);
                setViewVisibility("tellalin_tag_incent_text", View.GONE);
                setViewVisibility("tellalin_tag_extra_actions", View.GONE);
                setViewVisibility("tellalin_tag_video_progress_bar", View.GONE);

            } else {

                closeAd(false, true);
            }
        }

        if(!getAdConfig().isFullScreen){
            closeAd(false, true);
        }

    }

    // Removes all the feedback views of the video
    public void removeFeedbackViews() {
        try {
            if (adLayout.getTellalinFeedbackLayout() != null) {
                adLayout.getTellalinFeedbackLayout().dismissPanel();
                adLayout.getTellalinFeedbackLayout().removeAllViews();
            }
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
    }

    /**
     * Reopens the resume gate before resuming, which also undoes an earlier onAdClicked or
     * skip-dialog block.
     */
    public void restartPlayback() {
        setResumeAllowed(true);
        resumeVideo();
    }

    /**
     * A no-op without a campaign, or when the player is neither playing nor in the PLAY state, so
     * the pause tracker fires only on a real change.
     */
    public void pausePlayback() {

        if (campaign == null) {
            return;

        }

        if (adLayout.getTellalinVideoView().isPlaying() || (adLayout.getTellalinVideoView().playerState == VideoPlayerState.VIDEO_PLAYER_PLAY)) {

            adLayout.getTellalinVideoView().setVideoPlayerState(VideoPlayerState.VIDEO_PLAYER_PAUSE);
            fireEvent(VideoEvent.VIDEO_EVENT_PAUSE);
        }
    }

    /**
     * Resumes only when nothing blocks it: an open feedback panel, an active gesture, an inline ad
     * whose play button is not in state 1, a showing skip dialog, or a closed resume gate.
     */
    public void resumeVideo() {

        if (adLayout.getTellalinFeedbackLayout() != null) {
            if (adLayout.getTellalinFeedbackLayout().isPanelVisible()) {
                return;
            }
        }

        if (progressListener != null && progressListener.hasActiveGesture()) {
            return;
        }

        if (!getAdConfig().isFullScreen &&
                getPlayState() != 1){
            return;
        }

        if (skipDialog != null) {

            if (skipDialog.isShowing()) {
                return;
            }
        }
        if (!isResumeAllowed()) {
            return;
        }

        adLayout.getTellalinVideoView().setVideoPlayerState(VideoPlayerState.VIDEO_PLAYER_PLAY);

        // For streamed video the spinner is hidden only if the player already reports playing;
        // otherwise buffering callbacks hide it later.
        if (!usesCachedVideo) {
            if (adLayout.getTellalinVideoView().isPlaying()) {
                setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            }
        }
    }

    /**
     * Stops OrientationTracker and the rotation sensor, suspends the player unless the campaign is
     * muted by default, and ends the measurement session.
     */
    public void releaseResources() {
        if (OrientationTracker.instance != null) {
            OrientationTracker.instance.release();
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
        if ((campaign != null) && (!campaign.isMutedByDefault())) {
            adLayout.getTellalinVideoView().suspend();
        }
        OmidManager.getInstance().destroySession();
    }

    /**
     * Acts only for full-screen ads. The idle text is filled each time, but only a playing video
     * reacts. Campaign priority "0" only logs, "1" records a 0 entry, and "2" also shows the idle
     * message and pauses.
     */
    @Override
    public void onOutOfPosition() {
        if (!getAdConfig().isFullScreen) {
            return;
        }

        adLayout.getScreenLayout().getTellalinIdleText().setText(AppPreferences.getSharedInstance(context.getApplicationContext()).getViewabilityText());
        if (adLayout.getTellalinVideoView().isPlaying()) {
            if ("0".equals(campaign.getPriority())) {
                FileLogger.logDebug("Stopped PlayBack No Recording No Action");
            } else if ("1".equals(campaign.getPriority())) {
                FileLogger.logDebug("Stopped PlayBack Only Recording");
                recordPlaybackAction("0");
            } else if ("2".equals(campaign.getPriority())) {

                FileLogger.logDebug("Stopped PlayBack Recording and Taking Action");
                recordPlaybackAction("0");
                setViewVisibility("tellalin_tag_device_idle", View.VISIBLE);
                pausePlayback();
            }
        }
    }

    /**
     * Acts only for full-screen ads. It hides the idle message, then does nothing while the
     * feedback panel is open or the video already plays. Otherwise priority "1" records a 1 entry,
     * and "2" also resumes.
     */
    @Override
    public void onInPosition() {

        if (!getAdConfig().isFullScreen) {
            return;
        }

        setViewVisibility("tellalin_tag_device_idle", View.GONE);

        if (adLayout != null) {
            if (adLayout.getTellalinFeedbackLayout() != null) {
                if (adLayout.getTellalinFeedbackLayout().isPanelVisible()) {
                    return;
                }
                if (adLayout.getTellalinVideoView().isPlaying()) {
                    return;
                }
            } else
                return;
        } else
            return;
        if (this.campaign != null) {
            if ("0".equals(this.campaign.getPriority())) {

                FileLogger.logDebug("Started PlayBack No Recording No Action");

            } else if ("1".equals(this.campaign.getPriority())) {

                FileLogger.logDebug("Started PlayBack Only Recording");
                recordPlaybackAction("1");
            } else if ("2".equals(this.campaign.getPriority())) {
                FileLogger.logDebug("Started PlayBack Recording and Tacking Action");
                recordPlaybackAction("1");
                setViewVisibility("tellalin_tag_device_idle", View.GONE);
                resumeVideo();
            }
        }
    }

    /**
     * Appends condition plus a comma to trackingLog unless the last entry is the same, so repeated
     * reports collapse. With the log "1,0,", a new "0" is dropped and a "1" gives "1,0,1,". Only
     * the single character before the final comma is compared.
     */
    public final void recordPlaybackAction(String condition) {
        if (trackingLog.length() > 0) {
            char lastChar = trackingLog.charAt(trackingLog.length() - 1);
            if (lastChar == ',') {
                String checkString = trackingLog.substring(trackingLog.length() - 2, trackingLog.length() - 1);
                if (condition.equals(checkString)) {
                    return;
                }
            }
        }
        final StringBuilder builder = trackingLog.append(condition);
        trackingLog = builder.append(",");
    }

    /**
     * Returns 0 before createView has built the layout.
     */
    public int getPlayState() {
        return (adLayout != null) ? adLayout.getScreenLayout().getOSPlayButton().getState() : 0;
    }

    /**
     * Gaining focus goes through every guard in resumeVideo; losing it pauses at once.
     */
    public void onFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            resumeVideo();
        } else {
            pausePlayback();
        }
    }

    /**
     * The checkbox state goes straight to setMuted and also chooses the tracker: checked fires the
     * unmute event and reports volume 1, unchecked fires the mute event with volume 0.
     */
    public void toggleMute(final View v) {
        final VideoPlayerView videoPlayerView = adLayout.getTellalinVideoView();
        boolean isChecked = ((CheckBox) v).isChecked();
        videoPlayerView.setMuted(isChecked);
        final HashMap<String, Object> parameters = new HashMap<>();
        final int volume;
        if(isChecked){
            volume = 1;
            fireEvent(VideoEvent.VIDEO_EVENT_UNMUTE);
        }
        else{
            volume = 0;
            fireEvent(VideoEvent.VIDEO_EVENT_MUTE);
        }
        parameters.put("volume",volume);
        OmidManager.getInstance().dispatchVideoEvent("volumeChange", parameters);
    }

    /**
     * Creates one webview icon per campaign asset, and only when the action container has no
     * children yet. Width and height come from getClickUrl and getImpressionUrl, x from
     * getVideoUrl and y from getTrackingUrl, all as strings.
     */
    public final void buildIconViews() {
        if (campaign.getAssets() != null) {

            if (((campaign.getAssets().size()) >= 1) && adLayout.getScreenLayout().getTellalinVideoAction().getChildCount() <= 0) {

                RelativeLayout child_icon = null;
                BaseWebView currentWebview = null;
                RelativeLayout.LayoutParams iconParams = null;
                for (final AdResponse response : campaign.getAssets()) {
                    // Create parent
                    child_icon = new RelativeLayout(context);
                    currentWebview = new BaseWebView(context);
                    currentWebview.setWebViewClient(new WebViewClient());

                    child_icon.addView(currentWebview);
                    boolean errorClause = false; // Set when no valid icon size is given
                    if (ValidationUtils.isNonEmpty(response.getImpressionUrl()) && ValidationUtils.isNonEmpty(response.getClickUrl())) {
                        try {
                            final int width = Integer.parseInt(response.getClickUrl());
                            final int height = Integer.parseInt(response.getImpressionUrl());

                            iconParams = new RelativeLayout.LayoutParams(width, height);
                            child_icon.setLayoutParams(iconParams);

                            // Example: "120", "60", "Right" and "40" give a 120 by 60 pixel icon
                            // aligned to the right edge at y 40, while a numeric x such as "16" is
                            // used directly as pixels.
                            if ("Left".equalsIgnoreCase(response.getVideoUrl())) {
                                child_icon.setX(0);
                            } else if ("Right".equalsIgnoreCase(response.getVideoUrl())) {
                                iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            } else if (ValidationUtils.isNonEmpty(response.getVideoUrl())){
                                child_icon.setX(Integer.parseInt(response.getVideoUrl()));
                            } else {
                                child_icon.setX(0);
                            }

                            if ("top".equalsIgnoreCase(response.getTrackingUrl())) {
                                child_icon.setY(0);
                            } else if ("bottom".equalsIgnoreCase(response.getTrackingUrl())) {
                                iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            } else if (ValidationUtils.isNonEmpty(response.getTrackingUrl())) {
                                child_icon.setY(Integer.parseInt(response.getTrackingUrl()));
                            } else {
                                child_icon.setY(0);
                            }
                        } catch (Throwable e) {
                            // On a bad number both size strings are cleared, so addIconView later
                            // puts this icon in the action container with the default size.
                            FileLogger.logErrorThrowable("Could not parse icon width: " + response.getClickUrl() + " height : " + response.getImpressionUrl(), e);
                            response.setClickUrl("");
                            response.setImpressionUrl("");
                            errorClause = true;
                        }
                    }
                    else {
                        errorClause = true;
                    }
                    if (errorClause) {
                        // Fall back to the default icon size
                        applyIconLayout(child_icon);
                    }
                    loadIconContent(response, currentWebview, child_icon);
                }
            }
        }
    }

    /**
     * Icons with both size strings set are placed freely in the screen layout; the rest go into
     * the action row.
     */
    public final void addIconView(View icon, AdResponse response) {

        if (ValidationUtils.isNonEmpty(response.getImpressionUrl()) && ValidationUtils.isNonEmpty(response.getClickUrl())) {
            adLayout.getScreenLayout().addView(icon);
        } else
            adLayout.getScreenLayout().getTellalinVideoAction().addView(icon);
    }

    // Loads a video action icon, either as inline HTML or from its URL.
    public final void loadIconContent(final AdResponse response, BaseWebView currentWebview, final RelativeLayout child_icon) {

        // getRequestId holds the icon content. It is loaded as inline HTML when getCreativeHtml
        // contains "html" and the request id is not a valid URL, and as a URL otherwise. Assets
        // without it are only logged.
        if ((response != null) && (ValidationUtils.isNonEmpty(response.getRequestId()))) {
            if ((ValidationUtils.isNonEmpty(response.getRequestId()))) {
                if(response.getCreativeHtml().contains("html") && !URLUtil.isValidUrl(response.getRequestId())) {
                    currentWebview.loadData(response.getRequestId(), "text/html", "UTF-8");
                }
                else {
                    currentWebview.loadUrl(response.getRequestId());
                }
                // Kept as the asset's session so that closeVideo can destroy the webview.
                response.setSession(currentWebview);
                addIconView(child_icon, response);
                currentWebview.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_UP:
                                    CommonUtils.sendExtraTrackers(context.getApplicationContext(), response);
                                    handleClickUrl(response.getMediationId());
                                    break;
                            }
                        } catch (final Exception e) {
                            FileLogger.logErrorThrowable("Could not open video action", e);
                        }
                        // Returning false lets the webview handle the touch as well; the extra
                        // trackers and click URL run on finger lift.
                        return false;
                    }
                });
            }
        } else {
            FileLogger.logError("Action url is wrong");
        }
    }

    /**
     * Builds the banner overlay and registers it with OmidManager as a friendly obstruction.
     */
    public final void showOverlay(final String imageUrl, final String buttonText) {
        if (!overlayShown) {
            adLayout.initOverlay(imageUrl, buttonText, this);
            OmidManager.getInstance().addFriendlyObstruction(adLayout.getOverlayView());
        }
    }

    /**
     * Stops orientation tracking and pauses when the host pauses.
     */
    @Override
    public void onPause2() {
        if (OrientationTracker.instance != null) {
            OrientationTracker.instance.stopTracking();
        }
        pausePlayback();
    }

    /**
     * Restarts orientation tracking and tries to resume, subject to the guards in resumeVideo.
     */
    @Override
    public void onResume2() {
        if (OrientationTracker.instance != null) {
            OrientationTracker.instance.startTracking();
        }
        resumeVideo();
    }

    /**
     * Builds the icon views first, then sets both the mute checkbox and the player from
     * viewConfig.isAudioEnabled.
     */
    public final void restoreAudioState() {
        buildIconViews();
        adLayout.getScreenLayout().getTellalinAudioStateButton().setChecked(viewConfig.isAudioEnabled());
        adLayout.getTellalinVideoView().setMuted(viewConfig.isAudioEnabled());
    }

    /**
     * Uses the same flag mapping as toggleMute: true fires the unmute tracker with volume 1, false
     * the mute tracker with volume 0. The measurement calls are skipped for muted-by-default
     * campaigns.
     */
    @Override
    public void onMuteChanged(boolean muted) {
        adLayout.getScreenLayout().getTellalinAudioStateButton().setChecked(muted);

        final HashMap<String, Object> parameters = new HashMap<>();
        if (!muted) {
            fireEvent(VideoEvent.VIDEO_EVENT_MUTE);
            if (!campaign.isMutedByDefault()) {
                parameters.put("volume", 0);
                OmidManager.getInstance().dispatchVideoEvent("volumeChange", parameters);
                MoatTrackerManager.getInstance().getTracker().setPlayerVolume(true);
            }
        } else {
            fireEvent(VideoEvent.VIDEO_EVENT_UNMUTE);
            if (!campaign.isMutedByDefault()) {
                parameters.put("volume", 1);
                OmidManager.getInstance().dispatchVideoEvent("volumeChange", parameters);
                MoatTrackerManager.getInstance().getTracker().setPlayerVolume(false);
            }
        }
    }

    /**
     * Goes through setControlText, so the state travels as text and is parsed back.
     */
    public void setPlayImage(int state) {
        setControlText("tellalin_tag_os_play_image", Integer.toString(state));
    }

    /**
     * Ends this view's measurement session before the ad plays again or its end card opens.
     */
    public final void prepareReplay() {
        OmidManager.getInstance().destroySession();
    }

    public void refreshViews() {
        adLayout.invalidate();
    }

    /**
     * Resets quartile progress and ends the measurement session. Setting campaign.muted stops
     * fireEvent and fireProgressEvents, so a replay sends no trackers.
     */
    public final void onReplayStarted() {
        quartileState = 0;
        prepareReplay();
        campaign.muted = true;
    }

    /**
     * Disables measurement, ends the session, removes feedback views and marks the campaign muted.
     * It then starts the ad activity with the campaign, config and network info as extras. The
     * clear-top and single-top flags reuse an activity already on the stack, and a start failure
     * is reported through AdSdk and logged.
     */
    public final void openEndCardActivity() {

        OmidManager.getInstance().setEnabled(false);
        prepareReplay();
        removeFeedbackViews();
        campaign.muted = true;

        try {
            final Context callback = this.context;
            final Intent intent = new Intent(callback, TellalinAdActivity.class);
            intent.putExtra("AD_CAMPAIGN", campaign);
            intent.putExtra("AD_CONFIG", getAdConfig());
            intent.putExtra("AD_NETWORK_INFO", networkInfo);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            callback.startActivity(intent);
        }catch(Exception e){
            AdSdk.getInstance().reportError(getAdConfig(),"error showing ad: " + getAdConfig().toStringForLog() + ", message: " + e.getMessage(),getNetworkInfo());
            FileLogger.logThrowable(e);
        }

    }
    /**
     * Dispatches on the clicked view's tag, which must be a String.
     */
    @Override
    public void onViewClicked(final View view) {
        final String viewTag = (String) view.getTag();


        switch (viewTag) {

            // For inline ads in play state 1, the click goes on only if some activity can open the
            // URL, and the play image then switches to 2. An inline ad in state 3 stops there.
            // Otherwise playback pauses, the URL opens and the view-click tracker fires. The
            // custom-click tracker fires after any pass that does not return or throw, even with
            // no URL.
            case "tellalin_tag_clickthrough_button":
                // Report the click-through as a user interaction
                if(!campaign.isMutedByDefault()){
                    HashMap<String,Object> data = new HashMap<String,Object>();
                    data.put("adUserInteraction","interaction_type_click");
                    OmidManager.getInstance().dispatchVideoEvent("adUserInteraction",data);
                }
                try {

                    final String url = campaign.getDescription();
                    if (CommonUtils.isValidString(url)) {
                        AdSdk.getInstance().getTracker().notifyAdClicked(getAdConfig(), getNetworkInfo());
                        FileLogger.logDebug("url found, opening it...");

                        if(!getAdConfig().isFullScreen){
                            if(getPlayState() == 1){
                                if (ValidationUtils.isNonEmpty(url)) {
                                    try {

                                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        final Context context = this.context;
                                        final PackageManager packageManager = context.getPackageManager();
                                        if (packageManager.resolveActivity(intent, 0) == null) {
                                            FileLogger.logInfo("No Activity Found to handle URL " + url);
                                            return;
                                        }
                                        setPlayImage(2);
                                    } catch (Throwable throwable) {
                                        FileLogger.logInfo("No Activity Found to handle URL " + url);
                                        return;
                                    }
                                }
                            }
                        }

                        if(!getAdConfig().isFullScreen) {
                            if (getPlayState() == 3) {
                                return;
                            }
                        }

                        pausePlayback();

                        handleClickUrl(url);
                        fireEvent(VideoEvent.VIDEO_EVENT_VIEW_CLICK);
                    }
                    fireEvent(VideoEvent.VIDEO_EVENT_CUSTOM_CLICK);
                } catch (Throwable throwable) {
                    FileLogger.logErrorThrowable("Failed to open video click url", throwable);
                }
                break;
            case "tellalin_tag_skip_button":
                onSkipRequested();
                break;

            case "tellalin_tag_mute_button":
                toggleMute(view);
                break;
            // Opens the end card activity rather than replaying in place.
            case "tellalin_tag_replay_img_view":
                openEndCardActivity();
                break;
            // Only a play button in state 3 restarts; other states are handled by the listener set
            // in bindPlaybackControls.
            case "tellalin_tag_os_play_image":
                if (getPlayState() == 3) {
                    adLayout.getTellalinVideoView().restart();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the progress timer for the remaining milliseconds and hides the spinner. On failure
     * the ad activity closes the end card, which requires context to be that activity.
     */
    @Override
    public void onPlaybackFallback() {
        try {
            startTimer(getDuration2() - getPlayheadMillis(),3);
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        } catch (Throwable throwable) {
            FileLogger.logThrowable(throwable);
            ((TellalinAdActivity) context).onAdClosed(AdType.AD_TYPE_END_CARD, false, false);
        }
    }


    /**
     * Closes the resume gate before pausing, so focus or position callbacks cannot resume the
     * video until restartPlayback reopens it.
     */
    @Override
    public void onAdClicked() {
        setResumeAllowed(false);
        pausePlayback();
    }

    @Override
    public void onStopEmpty() {

    }

    /**
     * The order matters. Measurement starts before anything plays, and the layout is scaled to the
     * video's aspect ratio. Playback resumes, OrientationTracker gets the position listener,
     * first-play trackers fire, and the progress bar max is set to the duration. Example: 1920 by
     * 1080 gives a scale of about 1.78.
     */
    @Override
    public void onMediaPrepared(MediaPlayer mediaPlayer) {
        if (!campaign.isMutedByDefault()) {
            trackStartEvents();
            MoatTrackerManager.getInstance().getTracker().startVideoTracking(context,adLayout,campaign,mediaPlayer.getDuration());
        }
        adLayout.setScale((float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight(), false);
        resumeVideo();
        if (videoListener != null) {
            if (OrientationTracker.instance != null) {
                OrientationTracker.instance.setListener(videoListener);
            }
        }
        onVideoPrepared();
        adLayout.getScreenLayout().getTellalinVideoProgressBar().setMax(getDuration2());
        attachPlayer(mediaPlayer);
    }

    /**
     * Also stores the result in remainingMillis; for example, 30000 - 12000 gives 18000.
     */
    public long getRemainingMillis() {
        return remainingMillis = getDuration2() - getPlayheadMillis();
    }

    /**
     * Registers the native video session with the companion ads and sub-views, then sends loaded
     * (skippability and skip delay), start (duration and volume 1) and a full-screen player state.
     */
    public final void trackStartEvents(){
        OmidManager.getInstance().registerNativeVideoSession(adLayout.getTellalinVideoView(), campaign.getCompanionAds(), adLayout.getSubViews());
        HashMap<String ,Object> loadedParameters = new HashMap<>();
        loadedParameters.put("is_skippable",isSkippable());
        loadedParameters.put("skip_offset",campaign.getSkipDelay());
        OmidManager.getInstance().dispatchVideoEvent("loaded",loadedParameters);
        HashMap<String , Object> startParameters = new HashMap<>();
        startParameters.put("duration",getDuration2());
        startParameters.put("volume",1);
        OmidManager.getInstance().dispatchVideoEvent("start",startParameters);
        HashMap<String, Object> playingParameters = new HashMap<>();
        playingParameters.put("playerStateChange","player_state_fullscreen");
        OmidManager.getInstance().dispatchVideoEvent("playerStateChange",playingParameters);
    }

    /**
     * Same handling as onBufferProgress, driven by MediaPlayer's buffering start and end info
     * codes; other codes are ignored.
     */
    @Override
    public void onVideoInfo(int info) {
        if (info == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            FileLogger.logDebug("Buffering Started");
            if (!campaign.isMutedByDefault()) {
                OmidManager.getInstance().dispatchVideoEvent("bufferStart", null);
            }
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
            stopTimer();

        } else if (info == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            FileLogger.logDebug("Buffering End");
            if (!campaign.isMutedByDefault()) {
                OmidManager.getInstance().dispatchVideoEvent("bufferFinish", null);
            }
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            setViewVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
            startTimer(getRemainingMillis(),3);
        }
    }

    /**
     * Sends at most one quartile per call, in the order 25, 50 and 75 percent, advancing
     * quartileState each time. Example: a duration of 20000 ms gives thresholds 5000, 10000 and
     * 15000, and a jump from 4000 to 12000 ms sends the first quartile on that tick and the
     * midpoint on the next.
     */
    public final void checkQuartiles(final int currentTime, final int videoDuration) {
        if ((quartileState == 0) && (videoDuration > 0)) {
            final double needed = videoDuration * 0.25;
            if (currentTime >= needed) {
                FileLogger.logDebug("Sending first quartile current time " + currentTime + " needed time " + (int) needed);
                quartileState++;
                fireEvent(VideoEvent.VIDEO_EVENT_FIRSTQUARTILE);
                if (!campaign.isMutedByDefault()) {
                    MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_FIRST_QUARTILE, currentTime);
                    OmidManager.getInstance().dispatchVideoEvent("firstQuartile", null);
                }
            }
        } else if ((quartileState == 1) && (videoDuration > 0)) {
            final double needed = videoDuration * 0.5;
            if (currentTime >= needed) {
                FileLogger.logDebug("Sending mid point current time " + currentTime + " needed time " + (int) needed);
                quartileState++;
                fireEvent(VideoEvent.VIDEO_EVENT_MIDPOINT);
                if (!campaign.isMutedByDefault()) {
                    MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_MID_POINT, currentTime);
                    OmidManager.getInstance().dispatchVideoEvent("midpoint", null);
                }
            }
        } else if ((quartileState == 2) && (videoDuration > 0)) {
            final double needed = videoDuration * 0.75;
            if (currentTime >= needed) {
                FileLogger.logDebug("Sending third quartile current time " + currentTime + " needed time " + (int) needed);
                quartileState++;
                fireEvent(VideoEvent.VIDEO_EVENT_THIRDQUARTILE);
                if (!campaign.isMutedByDefault()) {
                    MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_THIRD_QUARTILE, currentTime);
                    OmidManager.getInstance().dispatchVideoEvent("thirdQuartile", null);
                }
            }
        }
    }
}
