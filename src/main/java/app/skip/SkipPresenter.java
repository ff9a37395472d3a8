/*
 * Drives the skip countdown of a video ad. On each timer tick it writes the remaining whole
 * seconds into the view's timer text, and when the timer finishes it tells the view to show the
 * skip button. The message comes from app preferences, then the AdConfig, then a built-in default,
 * with "##" standing in for the seconds.
 */
package app.skip;

import android.content.Context;
import android.view.View;

import app.ad.VideoEvent;
import app.ad.card.AbstractAdCard;
import app.ad.card.VideoAdProvider;
import b.a.e.m.AppPreferences;
import app.model.AdRecord;
import app.util.ValidationUtils;

import ad.campaign.model.AdCampaign;

import com.tellalin.sdk.AdConfig;

public class SkipPresenter extends AbstractAdCard {
    public SkipView view;

    public SkipPresenter(Context context, AdCampaign campaign, AdRecord record, AdConfig viewConfig, SkipView view) {
        super(context, campaign, record, viewConfig);
        this.view = view;
        // The campaign's tracking map is taken once, at construction.
        this.trackingEvents = campaign.getTrackingMap();
    }

    /**
     * Replaces every occurrence of key; input must be non-null, and the contains check only skips
     * a needless replace.
     */
    public static String replaceToken(String input, String key, Object val) {
        if (input.contains(key)) {
            input = input.replace(key, String.valueOf(val));
        }
        return input;
    }

    @Override
    public void show() {

    }

    @Override
    public void onPause2() {

    }

    @Override
    public void onResume2() {

    }

    @Override
    public void onDismissed() {

    }


    @Override
    public void onTimerTick(long time) {
        // Integer division truncates: 4999 ms becomes 4, so the default text reads "You can skip
        // video in 4 seconds".
        final long sec = time / 1000;
        String msg = getSkipMessage();
        msg = replaceToken(msg, "##", sec);
        view.getTimerText().setText(msg);

    }

    @Override
    public void onTimerFinished() {
        view.showSkipButton();
    }

    @Override
    public void onViewClicked(View view) {

    }

    @Override
    public VideoAdProvider.AdCardBridge getVideoAdView() {
        return null;
    }

    @Override
    public void fireEvent(VideoEvent eventName) {
        super.fireEvent(eventName);
    }

    /**
     * A non-empty preference value wins, then the config's message, then the default text.
     */
    public final String getSkipMessage() {
        AppPreferences appPreferences = AppPreferences.getSharedInstance(context.getApplicationContext());
        String skipMsg = appPreferences.getSkipConfirmTimerMessage();
        if (!ValidationUtils.isNonEmpty(skipMsg)) {
            skipMsg = viewConfig.getSkipTimerMessage();
        }
        if (!ValidationUtils.isNonEmpty(skipMsg)) {
            skipMsg = "You can skip video in ## seconds";
        }
        return skipMsg;
    }

    @Override
    public View createView() {
        return null;
    }
}
