/*
 * Shows a start or end image card inside an EndScreenView, choosing creative type 1 or 2 at
 * construction. show uses a locally cached image file when one exists and otherwise downloads the
 * content URL behind a progress spinner. Both paths end in showCard, which starts an optional TTL
 * countdown, fires the view event and pauses the host. Clicks on the image, close button and
 * replay button arrive through onClick and are routed by view tag. Closing fires close tracking
 * and tells the host whether a start or end card ended.
 */
package app.ad.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import app.ad.AdType;
import app.ad.VideoEvent;
import app.log.FileLogger;
import app.model.AdRecord;
import app.network.task.GetImageTask;
import app.util.CommonUtils;
import app.util.HttpUtils;

import ads.player.layout.EndScreenView;

import ad.campaign.model.AdCampaign;
import ad.campaign.model.AdCreative;

import app.AdSdk;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

import java.io.File;

public class ImageCardView extends AbstractAdCard implements View.OnClickListener {

    private AdCreative currentCard;
    private VideoAdListener host;
    private EndScreenView imageLayout;

    /**
     * isStartCard picks creative type 1 when true and type 2 when false; its tracking events are
     * loaded at once.
     */
    public ImageCardView(Context context, boolean isStartCard, VideoAdListener host,
                         AdCampaign campaign, AdRecord networkInfo, AdConfig adConfig) {
        super(context, campaign, networkInfo, adConfig);

        this.host = host;
        initCard(isStartCard);
    }

    @Override
    public void onTimerTick(long millisUntilFinished) {
    }

    @Override
    @SuppressWarnings("SameReturnValue")
    public VideoAdProvider.AdCardBridge getVideoAdView() {
        // Image cards offer no script bridge.
        return null;
    }

    @Override
    public View createView() {
        imageLayout = new EndScreenView(context);
        return imageLayout;
    }

    @Override
    public void onTimerFinished() {
        closeCard();
    }

    @Override
    public void onDismissed() {
        closeCard();
    }

    @Override
    public void onPause2() {
        if (timerRunning) {
            stopTimer();
        }
    }

    @Override
    public void onResume2() {
        if (timerRunning) {
            // Restarts from the last tick value after onPause2 stopped and cleared the timer.
            startTimer(remainingMillis, 1);
        }
    }

    @Override
    public void onViewClicked(View view) {
        switch ((String) view.getTag()) {
            case "tellalin_tag_img_view_ad": {
                try {
                    // A creative with a calendar resource adds a calendar event and closes the
                    // card; otherwise its media URL goes through handleClickUrl.
                    if (currentCard.getResource() != null) {
                        handleCalendar();
                    } else {
                        handleClickUrl(currentCard.getMediaUrl());
                    }

                    // This runs after handleCalendar has already closed the card, so on that path
                    // the click event follows the close events.
                    VideoEvent event;
                    if (1 == currentCard.getPlacement()) {
                        event = VideoEvent.VIDEO_EVENT_START_CARD_CLICK;
                    } else {
                        event = VideoEvent.VIDEO_EVENT_END_CARD_CLICK;
                    }

                    fireEvent(event);

                } catch (Throwable e) {
                    FileLogger.logErrorThrowable("Image Card Click Failed", e);
                }
                break;
            }
            case "tellalin_tag_img_btn_close": {
                closeCard();
                break;
            }

            // Besides relaunching the activity muted, this detaches all three listeners and hides
            // the replay button, so this card takes no further clicks.
            case "tellalin_tag_replay_image_view":
                try {

                    fireReplayEvents();

                    campaign.muted = true;
                    Intent intent = new Intent(context, TellalinAdActivity.class);
                    intent.putExtra("AD_CAMPAIGN", campaign);
                    intent.putExtra("AD_CONFIG", getAdConfig());
                    intent.putExtra("AD_NETWORK_INFO", networkInfo);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    imageLayout.getTellalinImgViewAd().setOnClickListener(null);
                    imageLayout.getTellalinImgBtnClose().setOnClickListener(null);
                    imageLayout.getImgViewReplay().setOnClickListener(null);
                    imageLayout.getImgViewReplay().setVisibility(View.GONE);
                } catch (Exception e) {
                    AdSdk.getInstance().reportError(getAdConfig(), "error showing ad: "
                            + getAdConfig().toStringForLog() + ", message: " + e.getMessage(), getNetworkInfo());
                    FileLogger.logThrowable(e);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void show() {
        try {

            String cacheUrl = currentCard.getContentUrl();
            // Only a non-empty http content URL is accepted; anything else closes the card at
            // once.
            if (CommonUtils.isValidString(cacheUrl) && HttpUtils.isHttpUrl(cacheUrl)) {
                final String cachedPath = cachedImagePath();
                // A cached file is decoded and shown synchronously; otherwise the download
                // finishes later through loadImage's callback.
                if (CommonUtils.isValidString(cachedPath)) {
                    showImage(BitmapFactory.decodeFile(cachedPath));
                    showCard();
                } else {
                    loadImage(cacheUrl);
                    showProgress(true);
                }
            } else {
                FileLogger.logError("no image card is available!");
                closeCard();
            }

            // Listeners are attached after either path, including the one that has just closed the
            // card.
            imageLayout.getTellalinImgViewAd().setOnClickListener(this);
            imageLayout.getTellalinImgBtnClose().setOnClickListener(this);
            imageLayout.getImgViewReplay().setOnClickListener(this);
        } catch (Throwable e) {
            FileLogger.logErrorThrowable("Image Card Show Failed", e);
            closeCard();
        }
    }

    /**
     * An end card fires END_CARD_CLOSE and then CLOSE_LINEAR; a start card fires only
     * START_CARD_CLOSE.
     */
    public void closeCard() {
        stopTimer();

        VideoEvent event;
        if (1 == currentCard.getPlacement()) {
            event = VideoEvent.VIDEO_EVENT_START_CARD_CLOSE;
        } else {
            fireEvent(VideoEvent.VIDEO_EVENT_END_CARD_CLOSE);
            event = VideoEvent.VIDEO_EVENT_CLOSE_LINEAR;
        }

        fireEvent(event);

        // The host's second flag is false for a start card and true for an end card.
        if (1 == currentCard.getPlacement()) {
            host.onAdClosed(false, false);
        } else {
            host.onAdClosed(false, true);
        }
    }

    private void showCard() {

        showProgress(false);

        VideoEvent event;
        // cacheTtl is in seconds: 10 gives a 10000 ms countdown, and 0 or less means no timer.
        long TTL = currentCard.getCacheTtl();
        if (TTL > 0) {
            remainingMillis = TTL * 1000;
            startTimer(remainingMillis, 1);
        }

        if (1 == currentCard.getPlacement()) {
            event = VideoEvent.VIDEO_EVENT_START_CARD_VIEW;
        } else {
            // The replay button appears only on an end card under end-card replay mode.
            if (campaign.getReplayMode() == AdCampaign.ReplayMode.REPLAY_MODE_END_CARD) {
                imageLayout.getImgViewReplay().setVisibility(View.VISIBLE);
            }
            event = VideoEvent.VIDEO_EVENT_END_CARD_VIEW;
        }

        fireEvent(event);

        host.onAdPaused();
    }

    /**
     * true hides the close button and shows the spinner; false hides the spinner and shows the
     * image and the close button.
     */
    private void showProgress(boolean flag) {
        if (flag) {
            imageLayout.getTellalinImgBtnClose().setVisibility(View.GONE);
            imageLayout.getTellalinProgressBar().setVisibility(View.VISIBLE);
        } else {
            imageLayout.getTellalinProgressBar().setVisibility(View.GONE);
            imageLayout.getTellalinImgViewAd().setVisibility(View.VISIBLE);
            imageLayout.getTellalinImgBtnClose().setVisibility(View.VISIBLE);
        }
    }

    /**
     * The download runs asynchronously; success shows the bitmap and runs showCard, and failure
     * logs and closes the card.
     */
    private void loadImage(String url) {
        GetImageTask task = new GetImageTask(context.getApplicationContext(), url,
                new GetImageTask.ImageCallback() {
                    @Override
                    public void onSuccess(Bitmap data) {
                        showProgress(false);
                        showImage(data);
                        showCard();
                    }

                    @Override
                    public void onFailure(String message) {
                        FileLogger.logError(message);
                        closeCard();
                    }
                });
        task.executeAsync();
    }

    //Returns an empty string if no cached image file exists
    private String cachedImagePath() {
        // The path is built by the creative from the network info; a build that throws is logged
        // and treated as not cached.
        try {
            String path = currentCard.buildUrl(getNetworkInfo());
            if (new File(path).exists()) {
                return path;
            }
        } catch (Exception e) {
            FileLogger.logThrowable(e);
        }
        return "";
    }

    /**
     * Placement 1 maps to a start card; every other placement maps to an end card.
     */
    private AdType cardType() {
        if (currentCard.getPlacement() == 1) {
            return AdType.AD_TYPE_START_CARD;
        } else {
            return AdType.AD_TYPE_END_CARD;
        }
    }

    /**
     * Adds the event for this card's type, fires the matching calendar-added event, then closes
     * the card. Exceptions are logged, and the card then stays open.
     */
    private void handleCalendar() {
        try {
            addCalendarEvent(cardType());

            VideoEvent event;
            if (1 == currentCard.getPlacement()) {
                event = VideoEvent.VIDEO_EVENT_START_CARD_CALENDAR_ADDED;
            } else {
                event = VideoEvent.VIDEO_EVENT_END_CARD_CALENDAR_ADDED;
            }

            fireEvent(event);
            closeCard();
        } catch (Exception e) {
            FileLogger.logErrorThrowable("Image Card Add Event Calendar Failed", e);
        }
    }

    /**
     * Only a creative that was found gives trackingEvents; otherwise the field stays null and
     * fireEvent sends nothing.
     */
    private void initCard(boolean isStart) {
        if (isStart) {
            currentCard = campaign.getCreativeByType(1);
        } else {
            currentCard = campaign.getCreativeByType(2);
        }

        if (currentCard != null) {
            trackingEvents = currentCard.getTrackingEvents();
        }
    }

    private void showImage(Bitmap bitmap) {
        imageLayout.getTellalinImgViewAd().setImageBitmap(bitmap);
    }

    /**
     * Every registered view funnels into onViewClicked, which dispatches on the view's tag.
     */
    @Override
    public void onClick(View v) {
        onViewClicked(v);
    }
}
