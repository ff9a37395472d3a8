/*
 * Layout that holds the skip countdown text and the skip button; it creates its own SkipPresenter,
 * which updates the text and calls showSkipButton back on this view.
 */
package app.skip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import ad.campaign.model.AdCampaign;

import app.model.AdRecord;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.ar.viewer.BaseTellalinARViewLayout;

@SuppressLint("ViewConstructor")
public class SkipView extends BaseTellalinARViewLayout {
    public TextView timerText;
    public ImageView skipButton;
    public SkipPresenter presenter;
    /**
     * Stays false until showSkipButton runs at the end of the timer.
     */
    public boolean skipEnabled = false;

    public SkipView(Context context, AdConfig viewConfig, AdCampaign campaign, AdRecord rec) {
        super(context);
        presenter = new SkipPresenter(context, campaign, rec, viewConfig, this);
    }

    public void showSkipButton() {
        // GONE frees the timer text's space for the skip button, and skipEnabled records that
        // skipping is now possible.
        timerText.setVisibility(GONE);
        skipButton.setVisibility(VISIBLE);
        skipEnabled = true;
    }

    public TextView getTimerText() {
        return timerText;
    }
}
