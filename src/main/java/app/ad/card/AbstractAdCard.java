/*
 * Runs the shared side of an ad card: a countdown timer with optional vibration, routing of click
 * URLs and sending of tracking pixels. Subclasses build a view with createView and call show, then
 * drive the countdown through startTimer and stopTimer. Each tick updates remainingMillis, calls
 * onTimerTick and reports elapsed time to progressListener, and expiry calls onTimerFinished.
 * Tracking URLs come from trackingEvents, which subclasses fill from their creative. Their macros
 * are filled from campaign and player state before each URL is sent on a FailedTrackerTask.
 * Setting campaign.muted silences fireEvent but not fireReplayEvents.
 */
package app.ad.card;

import android.Manifest;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.View;

import app.ad.AdType;
import app.ad.VideoEvent;
import app.ad.intent.AdIntentHandler;
import app.gesture.GestureController;
import app.log.FileLogger;
import app.model.AdRecord;
import app.network.task.FailedTrackerTask;
import app.network.task.GetHtmlTask;
import app.util.CalendarHelper;
import app.util.CardFactory;
import app.util.DeviceInfo;
import app.util.HttpUtils;
import app.util.RequestBuilder;
import app.util.ValidationUtils;
import app.vibrate.MediaVibrator;
import app.vast.TrackingUrl;

import ad.campaign.model.AdCampaign;
import ad.campaign.model.AdCreative;
import ad.campaign.model.NativeCampaign;

import app.AdSdk;
import b.a.e.m.AppPreferences;

import app.devicemonitor.AdImageRequest;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.models.TellalinAdViewConfig;

import java.util.List;
import java.util.Map;

public abstract class AbstractAdCard implements VideoAdProvider {
    protected AdCampaign campaign;
    protected AdConfig adConfig;
    protected TellalinAdViewConfig viewConfig;
    protected AdRecord networkInfo;
    protected Context context;
    protected AdIntentHandler clickHandler;
    /**
     * Non-null only while a countdown exists; onFinish and stopTimer set it back to null, and
     * startTimer creates a new one only when it is null.
     */
    private CountDownTimer timer;
    public GestureController progressListener;

    //All Times in MILLISECONDS
    protected long remainingMillis = 0;//remaining time of the timer, kept when the timer is stopped
    /**
     * Counts down on each 100 ms tick and is reset to 10 when it reaches 0, so only every tenth
     * tick (about once a second) is logged; stopTimer also resets it to 10.
     */
    private int tickCount = 10;
    /**
     * Set by the first tick and not cleared by stopTimer, so subclasses' onResume2 can tell a
     * paused countdown from one that never started.
     */
    protected boolean timerRunning = false;

    /**
     * Event label to its tracking URLs; stays null until a subclass loads its creative, and while
     * null fireEvent sends nothing.
     */
    protected Map<String, List<TrackingUrl>> trackingEvents;
    private MediaVibrator mediaFeedback;
    private AdImageRequest imageRequest;
    /**
     * Mode given to the last startTimer call; only mode 3 enables vibration in canVibrate.
     */
    protected int timerMode = 1;

    public AbstractAdCard(Context context, AdCampaign campaign, AdRecord networkInfo, AdConfig adConfig) {
        this.context = context;
        this.campaign = campaign;
        this.networkInfo = networkInfo;
        this.adConfig = adConfig;
        // View config is read once from the SDK singleton when the card is built.
        viewConfig = AdSdk.getInstance().getViewConfig();
        clickHandler = new AdIntentHandler(context);
    }

    protected abstract void onTimerTick(long millisUntilFinished);

    /**
     * The mode is stored before canVibrate runs because that check reads it. The vibrator is
     * created once and kept across stopTimer calls; it is released only when the countdown
     * finishes.
     */
    protected void startTimer(final long millis, int mode) {
        try {
            timerMode = mode;
            FileLogger.logDebug("Start timer at " + remainingMillis);

            if (canVibrate() && mediaFeedback == null) {
                mediaFeedback = new MediaVibrator(
                        "TELLALINEmotion", context, campaign.getPackageName());
                mediaFeedback.initialize(context);
            }

            // While a countdown exists, a further call only updates the mode, so a resume needs
            // stopTimer first to clear the timer.
            if (timer == null) {
                // Ticks every 100 ms for the given total, so startTimer(5000, 1) gives about 50
                // ticks before onFinish.
                timer = new CountDownTimer(millis, 100) {
                    @Override
                    public void onFinish() {
                        try {
                            FileLogger.logDebug("Timer Finished");
                            // Cleared before onTimerFinished so a subclass can start a new
                            // countdown from inside that callback.
                            timer = null;
                            onTimerFinished();

                            if (mediaFeedback != null) {
                                mediaFeedback.release();
                                mediaFeedback = null;
                            }
                        } catch (Throwable e) {
                            FileLogger.logThrowable(e);
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        try {
                            timerRunning = true;
                            remainingMillis = millisUntilFinished;

                            // Trace: 10 logs and drops to 9, and so on down to 1, which drops to 0
                            // and is reset to 10, so the next tick logs again.
                            if (tickCount == 10) {
                                FileLogger.logInfo("Timer ticked " + millisUntilFinished);
                            }
                            tickCount--;
                            if (tickCount == 0) {
                                tickCount = 10;
                            }

                            AbstractAdCard.this.onTimerTick(millisUntilFinished);
                            // Elapsed time is measured from this timer's own start value:
                            // startTimer(5000) ticking at 3000 reports 2000, and after a resume
                            // from remainingMillis the count starts again near zero.
                            if (progressListener != null) {
                                // elapsed time since the timer was started
                                progressListener.startGesture((millis - remainingMillis));
                            }

                        } catch (Throwable e) {
                            FileLogger.logThrowable(e);
                        }
                    }
                };
                timer.start();

                // Vibration resumes only once the timer is running; it stays idle if canVibrate
                // failed and no vibrator exists.
                if (mediaFeedback != null) {
                    mediaFeedback.resume();
                }
            }
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
    }

    protected abstract void onTimerFinished();

    public abstract void onDismissed();

    public abstract void onPause2();

    public abstract void onResume2();

    /**
     * Vibration is stopped but not released, so a later startTimer can resume it; remainingMillis
     * keeps the last tick value for that restart.
     */
    protected void stopTimer() {
        FileLogger.logInfo("stop timer");
        if (mediaFeedback != null) {
            mediaFeedback.stop();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
            tickCount = 10;
        }
    }

    /**
     * Routes by scheme to the matching AdIntentHandler action and falls back to the browser for
     * anything else, such as http links. Only when the handler reports success is the click
     * counted and the countdown stopped. Null or empty input is ignored, and any exception is
     * logged, not rethrown.
     */
    public void handleClickUrl(String url) {
        FileLogger.logInfo("Handle click url:" + url);

        if (!ValidationUtils.isNonEmpty(url)) {
            return;
        }
        try {
            boolean done = false;
            url = url.trim();
            Uri parsed = Uri.parse(url);

            if ("tel".equalsIgnoreCase(parsed.getScheme())) {
                done = clickHandler.dialPhone(url);

            } else if (url.startsWith("sms") || url.startsWith("smsto")) {
                // e.g. sms:<number>?sms_body=<text>
                done = clickHandler.openSms(url);

            } else if ("mailto".equalsIgnoreCase(parsed.getScheme())) {
                done = clickHandler.sendMail(url);

            } else if ("intent".equalsIgnoreCase(parsed.getScheme())) {
                done = clickHandler.openHtmlCardAction(url,"");

            } else if ("whatsapp".equalsIgnoreCase(parsed.getScheme())) {
                done = clickHandler.openWhatsApp(url);

            } else if ("share".equalsIgnoreCase(parsed.getScheme())) {
                done = clickHandler.shareViaChooser(url);

            } else {
                done = clickHandler.openBrowser(url);
            }

            // A handler that returns false leaves the countdown running and fires no click hook.
            if (done) {
                onAdClicked();
                stopTimer();
            }

        } catch (Throwable e) {
            FileLogger.logErrorThrowable("Ad Click Failed", e);
        }
    }

    /**
     * Hook run after a successful click in handleClickUrl; empty here.
     */
    protected void onAdClicked() {

    }

    /**
     * Null entries and blank URLs are skipped. Each remaining URL has its macros replaced in turn
     * and is sent asynchronously with the application context.
     */
    protected void fireTrackingEvents(List<TrackingUrl> urls) {

        if (urls != null && !urls.isEmpty()) {
            for (TrackingUrl url : urls) {
                if (url != null && ValidationUtils.isNonEmpty(url.
                        getUrl())) {
                    String trackingUrl = url.getUrl().trim();
                    // The landing URL is URL-encoded before it goes into the tracking URL.
                    if (trackingUrl.contains("[ASSETURI]")) {
                        trackingUrl = trackingUrl.replace("[ASSETURI]",
                                HttpUtils.urlEncode(campaign.getLandingUrl()));
                    }

                    // The playhead is campaign price times 1000 minus remainingMillis; with price
                    // 30 and 12000 ms remaining, 18000 ms is formatted.
                    if (trackingUrl.contains("[ADPLAYHEAD]")) {
                        trackingUrl = trackingUrl.replace("[ADPLAYHEAD]",
                                HttpUtils.urlEncode(RequestBuilder.formatDuration(((long) campaign.getPrice() * 1000L) - remainingMillis)));
                    }

                    // Filled only on a video presenter whose player has been laid out with a width
                    // above zero; otherwise the macro stays in the URL.
                    if (this instanceof VideoAdPresenter && trackingUrl.contains("[PLAYERSIZE]") && ((VideoAdPresenter) this).adLayout.getTellalinVideoView().getWidth() > 0) {
                        trackingUrl = trackingUrl.replace("[PLAYERSIZE]", HttpUtils.urlEncode(((VideoAdPresenter) this).adLayout.getTellalinVideoView().getWidth() + "," + ((VideoAdPresenter) this).adLayout.getTellalinVideoView().getHeight()));
                    }

                    // Produces "muted", "fullscreen", "muted,fullscreen" or an empty string;
                    // fullscreen means there is no overlay view or it is GONE.
                    if (this instanceof VideoAdPresenter && trackingUrl.contains("[PLAYERSTATE]")) {
                        StringBuilder player_state_value = new StringBuilder();
                        if (((VideoAdPresenter) this).adLayout.getScreenLayout().getTellalinAudioStateButton().isChecked())
                            player_state_value.append("muted");
                        if (((VideoAdPresenter) this).adLayout.getOverlayView() == null || ((VideoAdPresenter) this).adLayout.getOverlayView().getVisibility() == View.GONE) {
                            if (player_state_value.length() > 0) {
                                player_state_value.append(",");
                            }
                            player_state_value.append("fullscreen");
                        }
                        trackingUrl = trackingUrl.replace("[PLAYERSTATE]", HttpUtils.urlEncode(player_state_value.toString()));
                    }

                    // Native campaigns get a further macro pass from their response ad after the
                    // replacements above.
                    if(campaign instanceof NativeCampaign){
                        trackingUrl = RequestBuilder.replaceMacros(trackingUrl,context,((NativeCampaign)campaign).getResponseAd());
                    }

                    FailedTrackerTask task = new FailedTrackerTask(context.getApplicationContext(),
                            trackingUrl, campaign.getAppName());
                    task.executeAsync();
                }
            }
        }
    }

    /**
     * Looks up URLs by the event's label in the creative's trackingEvents; a muted campaign, a
     * missing map or an empty list sends nothing.
     */
    public void fireEvent(VideoEvent event) {
        if (campaign.muted) {
            return;
        }
        if (trackingEvents == null) {
            return;
        }
        List<TrackingUrl> urls = trackingEvents.get(event.getLabel());
        if (urls == null || urls.isEmpty()) {
            return;
        }
        fireTrackingEvents(urls);
    }

    /**
     * Reads the campaign-level tracking map rather than trackingEvents and does not check
     * campaign.muted, so replay tracking fires even after a card mutes the campaign.
     */
    protected void fireReplayEvents() {
        List<TrackingUrl> urls = campaign.getTrackingMap().get(VideoEvent.VIDEO_EVENT_REPLAY.getLabel());
        if (urls == null || urls.isEmpty()) {
            return;
        }
        fireTrackingEvents(urls);
    }

    public AdCampaign getCampaign() {
        return campaign;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public AdRecord getNetworkInfo() {
        return networkInfo;
    }

    /**
     * Needs a non-empty package name, timer mode 3 and the VIBRATE permission all at once.
     */
    private boolean canVibrate() {
        return ValidationUtils.isNonEmpty(campaign.getPackageName()) && timerMode == 3 && DeviceInfo.hasPermission(context, Manifest.permission.VIBRATE);
    }

    /*
        Prevents fetching the HTML card
        more than once during the same ad session.
     */
    private boolean preFetchStarted = false;

    /**
     * Has an effect only after startTimer has created the vibrator; before that the player is
     * dropped.
     */
    public void attachPlayer(MediaPlayer player) {
        if (mediaFeedback != null) {
            mediaFeedback.setMediaPlayer(player);
        }
    }

    public void setImageRequest(AdImageRequest imageRequest) {
        this.imageRequest = imageRequest;
    }

    public AdImageRequest getImageRequest() {
        return imageRequest;
    }

    public abstract View createView();

    public abstract void onViewClicked(View view);

    public abstract void show();

    /**
     * A start card reads creative type 1 and an end card type 2; any other type, or no such
     * creative, adds nothing. Failures are logged.
     */
    public void addCalendarEvent(AdType adType) {
        try {
            AdCreative card = null;
            if (adType == AdType.AD_TYPE_START_CARD) {
                card = campaign.getCreativeByType(1);
            } else if (adType == AdType.AD_TYPE_END_CARD) {
                card = campaign.getCreativeByType(2);
            }

            if (card != null)
                CalendarHelper.addCalendarEvent(context, card.getResource());
        } catch (Exception e) {
            FileLogger.logErrorThrowable("Add Calendar Failed", e);
        }
    }

    /**
     * An empty stored consent string hides feedback. Otherwise a stored setting of 0 defers to the
     * view config, 1 allows it, and any other value denies it.
     */
    public boolean shouldShowFeedback() {
        if (AppPreferences.getSharedInstance(context).getGdprConsent().length() == 0) {
            FileLogger.logDebug("Unable to get advertisingId,will not show submitFeedback icon");
            return false;
        }
        int isAllowedFromConfig = AppPreferences.getSharedInstance(context.getApplicationContext()).getCollectFeedback();
        if (isAllowedFromConfig == 0) {
            return AdSdk.getInstance().getViewConfig().getShouldCollectFeedback();
        } else return isAllowedFromConfig == 1;
    }

    /**
     * Prefetches an end card (creative type 2) only when its media type is 2 and its quality is
     * below 100; quality works as a progress threshold. For example, with quality 75, progress 80
     * triggers the fetch and progress 60 does not. The fetched HTML is stored on the creative as
     * its source, where HtmlCardView.show picks it up.
     */
    protected void preFetchHtmlCard(Context context, int progress) {
        try {
            if (CardFactory.isCardPresent(campaign, 2)) {
                final AdCreative card = campaign.getCreativeByType(2);
                if (2 != card.getMediaType() || card.getQuality() >= 100) {
                    return;
                }

                // The debug line is logged on every call past the threshold; preFetchStarted then
                // limits the fetch itself to one per card.
                if (progress >= card.getQuality()) {
                    FileLogger.logDebug("Start HTML card Pre Fetching");
                    if (preFetchStarted) {
                        return;
                    }
                    preFetchStarted = true;
                    if (ValidationUtils.isNonEmpty(card.getContentUrl())) {

                        GetHtmlTask task = new GetHtmlTask(context.getApplicationContext(),
                                card.getContentUrl(),
                                new GetHtmlTask.HtmlCallback() {
                                    @Override
                                    public void onSuccess(String data) {
                                        card.setSourceUrl(data);
                                    }

                                    @Override
                                    public void onFailure(String message) {
                                        FileLogger.logDebug(message);
                                    }
                                });
                        task.executeAsync();
                    }
                }
            }
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
    }

}
