/*
 * Hosts HTML-based ads in one of two forms, an HtmlCardView used as a start or end card, or a full
 * MraidInterstitial. The choice is made in onCreateView from two argument flags. The controller's
 * view is then used as the fragment's layout, and show runs in onViewCreated. The controller
 * reports back through VideoAdListener, and this fragment relays those reports to the ad activity
 * tagged as start card, end card or the main ad type. The closed flag stops the close report and
 * the final dismissal from happening twice.
 */
package app.ad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ad.campaign.model.AdCampaign;
import app.model.AdRecord;
import ads.omid.OmidManager;
import app.ad.AdType;
import app.ad.card.AbstractAdCard;
import app.ad.card.HtmlCardView;
import app.ad.card.MraidInterstitial;
import app.ad.card.VideoAdListener;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

/**
 * The type Mraid fragment.
 */ // Fragment to MRAID, HtmlCard, MRAID Interstitial
public class MraidFragment extends Fragment implements VideoAdListener {

    public boolean isStartCard; // If the ad is of start card type
    public boolean isMraidCard; // If the ad is of MRAID Card type
    /**
     * Set after the first close report; later onAdClosed calls are ignored and onDestroy skips
     * dismissing the controller.
     */
    public boolean closed = false;

    public AdCampaign campaign = null;
    public AdConfig adConfig = null;
    public TellalinMRAIDViewLayout layout;
    public AdRecord networkInfo = null;

    public AbstractAdCard controller;

    /**
     * Instantiates a new Mraid fragment.
     */
    public MraidFragment() {
    }

    @Override
    public void onAdShown() {

    }

    // Destroy the card
    public void onTimeout() {
        // Needs the controller built in onCreateView.
        controller.onDismissed();
    }

    // Forward permission results to the card's image request
    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards only when the controller has an image request, so permission results that
        // arrive with no active request are dropped.
        if (controller != null && controller.getImageRequest() != null) {
            controller.getImageRequest().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onAdPaused() {
        if (getActivity() == null)
            return;
        // For example, with isMraidCard true and isStartCard false, the activity hears an end card
        // shown, and clicks are wired to the controller; an interstitial reports the main ad type
        // instead.
        if (isMraidCard) {
            if (isStartCard)
                ((TellalinAdActivity) getActivity()).onAdShown(AdType.AD_TYPE_START_CARD);
            else {
                ((TellalinAdActivity) getActivity()).onAdShown(AdType.AD_TYPE_END_CARD);
                layout.n.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OMID is disabled before the click is handed to the controller.
                        OmidManager.getInstance().setEnabled(false);
                        controller.onViewClicked(v);
                    }
                });
            }
        } else {
            ((TellalinAdActivity) getActivity()).onAdShown(AdType.AD_TYPE_TELLALIN);
        }
    }

    @Override
    public void onAdClosed(boolean isGratified, boolean isBackAction) {

        if (getActivity() == null)
            return;

        if (closed)
            return;

        // The type sent to the activity matches the one used in onAdPaused, so the shown and
        // closed reports for an ad agree.
        if (isMraidCard) {
            if (isStartCard)
                ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_START_CARD, isGratified, isBackAction);
            else
                ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_END_CARD, isGratified, isBackAction);
        } else {
            ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_TELLALIN, isGratified, isBackAction);
        }
        closed = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity act = getActivity();

        Bundle args = getArguments();

        isStartCard = args.getBoolean("is_card_type_start");
        isMraidCard = args.getBoolean("is_mraid_ad_type_card");

        campaign = ((AdCampaign) getArguments().getSerializable("AD_CAMPAIGN"));
        adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        networkInfo = (AdRecord) getArguments().getSerializable("AD_NETWORK_INFO");

        // A card is built with mode 1 as a start card and mode 2 as an end card; without the card
        // flag an MRAID interstitial is built, whatever isStartCard says.
        if (isMraidCard) {
            if (isStartCard)
                controller = new HtmlCardView(act, 1, this, campaign, networkInfo, adConfig);
            else
                controller = new HtmlCardView(act, 2, this, campaign, networkInfo, adConfig);
        } else {
            controller = new MraidInterstitial(act, this, campaign, networkInfo, adConfig);
        }

        // The cast means every controller built above must return a TellalinMRAIDViewLayout from
        // createView.
        layout = (TellalinMRAIDViewLayout) controller.createView();

        return layout;
    }

    @Override
    public void onDestroy() {

        // Dismisses only if no close was reported, so an already closed ad is not torn down twice.
        if (controller != null && !closed) {
            controller.onDismissed();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only card controllers get pause and resume forwarded; an interstitial keeps running
        // across fragment pauses.
        if (controller instanceof HtmlCardView)
            controller.onPause2();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller instanceof HtmlCardView)
            controller.onResume2();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Release the orientation lock if it is an end card
        if (getActivity() == null)
            return;
        // Only an MRAID end card frees the orientation lock; start cards and interstitials keep
        // it.
        if (isMraidCard && !isStartCard)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Show runs only while attached, since the null-activity check above returns first.
        controller.show();
    }

}
