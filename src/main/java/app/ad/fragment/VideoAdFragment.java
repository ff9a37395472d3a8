/*
 * Shows a full-screen video ad driven by a VideoAdPresenter, with a gesture step during playback.
 * The presenter is built in onCreate, after the arguments are loaded and a tracker is set up for
 * the campaign, so onCreateView only asks it for its view. onViewCreated then binds the views,
 * registers this fragment as the callback, fades in the screen layout and wires a
 * GestureController as the presenter's progress listener. Only then does it bind the playback
 * controls and show the ad. A gesture timeout pauses playback and a finished gesture restarts it.
 * In non-fullscreen mode, closing rewinds the video rather than notifying the activity.
 */
package app.ad.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import app.ad.AdType;
import app.ad.card.VideoAdListener;
import app.ad.card.VideoAdPresenter;
import app.ads.moat.MoatTrackerManager;
import app.gesture.GestureController;
import app.log.FileLogger;
import app.model.AdRecord;
import ad.campaign.model.AdCampaign;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

public class VideoAdFragment extends Fragment implements VideoAdListener,
        GestureController.GestureListener {

    public VideoAdPresenter presenter;
    public AdConfig config;
    public AdCampaign campaign;
    public AdRecord networkInfo;
    public Animation slideOutAnimation;
    public Animation slideInAnimation;

    public VideoAdFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // adLayout may still be null, and then the change is ignored; otherwise the layout is
        // redone for the new orientation value.
        if (presenter.adLayout != null) {
            presenter.adLayout.relayout(newConfig.orientation, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied in onCreate, so the theme is in place before onCreateView builds the view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getActivity().getTheme().applyStyle(android.R.style.Theme_DeviceDefault, true);
        }
        loadArguments();
        // The tracker is set up for the campaign before the presenter is constructed.
        MoatTrackerManager.getInstance().initTracker(campaign);

        // Creating the presenter here means it exists by onCreateView; its callback is only set
        // later in onViewCreated.
        presenter = new VideoAdPresenter(getActivity(), campaign, networkInfo, config);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = presenter.createView();
        // addFlags only turns fullscreen on and keeps the other window flags.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null)
            presenter.releaseResources();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null checks cover the case where onCreate failed before the presenter was assigned.
        if (presenter != null)
            presenter.onPause2();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null)
            presenter.onResume2();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are bound first, because the calls below work on presenter.adLayout and its screen
        // layout.
        presenter.bindViews();

        presenter.setCallback(this);

        slideInAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f
        );
        slideInAnimation.setDuration(300);

        slideOutAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        slideOutAnimation.setDuration(300);
        // Fades the screen layout in over 500 ms.
        presenter.adLayout.fadeInView(presenter.adLayout.getScreenLayout(), 500);
        presenter.updateBrandingVisibility();

        // The controller draws on the screen layout and loads its gestures with the campaign icon
        // URL and app name. It is set as progressListener before bindPlaybackControls and show, so
        // it receives playback progress from the start.
        final GestureController gestureController = new GestureController();
        gestureController.setParent(presenter.adLayout.getScreenLayout());
        gestureController.setListener(this);
        gestureController.loadGestures(getActivity(), campaign.getIconUrl(), campaign.getAppName());
        presenter.progressListener = gestureController;
        presenter.bindPlaybackControls();
        presenter.show();
    }

    /**
     * Tracking results here, and gesture errors in onError, are ignored.
     */
    @Override
    public void onSuccessTrack(String url) {}

    @Override
    public void onFailureTrack(String url) {}

    /**
     * A gesture timeout pauses playback and onGestureDone resumes it by restarting playback.
     */
    @Override
    public void onTimeout() {
        presenter.pausePlayback();
    }

    @Override
    public void onGestureDone() {
        presenter.restartPlayback();
    }

    @Override
    public void onError(String error) {}

    @Override
    public void onAdShown() {
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity)
            ((TellalinAdActivity) getActivity()).onAdShown(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdPaused() {
        // A config that says not fullscreen suppresses the pause report; a null config falls
        // through and the pause is reported.
        if (config != null && !config.isFullScreen) return;

        if (getActivity() == null)
            return;
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity)
            ((TellalinAdActivity) getActivity()).onAdPaused(AdType.AD_TYPE_TELLALIN);

    }

    @Override
    public void onAdClosed(boolean isDismissed, boolean isFinished) {
        try {
            // A null config or video view throws inside this block; the catch below logs it, so
            // nothing reaches the activity.
            if (!config.isFullScreen) {
                if (presenter.adLayout.getTellalinVideoView() != null)
                    presenter.adLayout.getTellalinVideoView().seekTo(0);
            } else {
                // Fullscreen close: stop the controller and suspend the video view before
                // notifying the activity.
                presenter.adLayout.stopController();
                presenter.adLayout.getTellalinVideoView().suspend();
                if (getActivity() != null && getActivity() instanceof TellalinAdActivity)
                    ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_TELLALIN, isDismissed,
                            isFinished);
            }

        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
    }

    @Override
    public void onFinish2() {
    }

    /**
     * Needs non-null arguments; a missing key leaves its field null.
     */
    public final void loadArguments() {
        campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        config = (AdConfig) getArguments().getSerializable("AD_CONFIG");

        networkInfo = (AdRecord) getArguments().getSerializable("AD_NETWORK_INFO");
    }

    /**
     * Lets the host dismiss the presenter; it does nothing if onCreate never assigned one.
     */
    public void release() {
        if (presenter != null)
            presenter.onDismissed();
    }
}
