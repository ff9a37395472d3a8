/*
 * Shows an image card ad, either as a start card or an end card, inside the ad activity.
 * onCreateView builds an ImageCardView from the campaign, config and record in the arguments, and
 * later lifecycle calls forward show, pause, resume and dismiss to it. The card reports back
 * through the VideoAdListener callbacks, which are relayed to the activity tagged with the start
 * or end card type. The closed flag stops the close report and the final dismissal from happening
 * twice.
 */
package app.ad.fragment;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ad.campaign.model.AdCampaign;
import app.model.AdRecord;
import app.ad.AdType;
import app.ad.card.ImageCardView;
import app.ad.card.VideoAdListener;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

/**
 * The type Card fragment.
 */ // Fragment to show the Image Card
public class CardFragment extends Fragment implements VideoAdListener {

    /**
     * Assigned only in onCreateView, so releaseCard, onPause, onResume and onViewCreated all need
     * the view to have been created first.
     */
    public ImageCardView cardController;
    public boolean isStartCard = false; // If the card instance is for start card
    public boolean closed = false; // If activity wants to be closed

    /**
     * Instantiates a new Card fragment.
     */
    public CardFragment() {
    }

    // Destroy the card
    public void releaseCard() {
        cardController.onDismissed();
    }

    @Override
    public void onAdShown() {

    }

    @Override
    public void onAdPaused() {
        // A detached fragment has no activity to notify, so the callback is dropped.
        if (getActivity() == null)
            return;
        if (isStartCard)
            ((TellalinAdActivity) getActivity()).onAdShown(AdType.AD_TYPE_START_CARD);
        else
            ((TellalinAdActivity) getActivity()).onAdShown(AdType.AD_TYPE_END_CARD);
    }

    @Override
    public void onAdClosed(boolean isGratified, boolean isBackAction) {

        if (getActivity() == null)
            return;

        if (closed)
            return;

        if (isStartCard)
            ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_START_CARD, isGratified, isBackAction);
        else
            ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_END_CARD, isGratified, isBackAction);
        // Set only after the first report reaches the activity, so later close callbacks are
        // ignored and onDestroy does not dismiss a card that was already closed.
        closed = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments bundle must be set before the view is built; a missing flag reads as
        // false, which makes this an end card.
        isStartCard = getArguments().getBoolean("is_card_type_start");

        AdCampaign campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        AdConfig adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        AdRecord networkInfo = (AdRecord) getArguments().getSerializable("AD_NETWORK_INFO");

        // The fragment itself is passed as the listener, so the card's shown, paused and closed
        // events come back through the callbacks above.
        cardController = new ImageCardView(getActivity(), isStartCard, this, campaign, networkInfo, adConfig);

        View root = cardController.createView();

        return root;
    }

    @Override
    public void onDestroy() {
        if (cardController != null && !closed) {
            cardController.onDismissed();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards to the card only after the fragment's own pause, and onResume below mirrors
        // this order.
        cardController.onPause2();
    }

    @Override
    public void onResume() {
        super.onResume();
        cardController.onResume2();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Release the orientation lock unless it is a start_card
        if (getActivity() == null)
            return;
        if (!isStartCard)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Runs only while attached, because the null-activity check above returns before it.
        cardController.show();
    }
}
