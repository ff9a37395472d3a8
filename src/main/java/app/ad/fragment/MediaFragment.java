/*
 * Shows a full-screen video ad through a VideoAdView presenter. onCreateView reads the serialized
 * campaign, config and network record from the fragment arguments, builds the presenter, registers
 * this fragment as its callback and returns the presenter's view as the fragment layout. Pause,
 * resume, stop, destroy and orientation changes are forwarded to that presenter. The presenter's
 * shown, paused and closed events are passed on to the host activity when it is a
 * TellalinAdActivity. The presenter exists only after onCreateView, so the callbacks that use it
 * without a null check need the view to have been created.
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
import app.ad.card.VideoAdView;
import app.log.FileLogger;
import app.model.AdRecord;
import ad.campaign.model.AdCampaign;
import ads.player.layout.AdPlayerLayout;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

/**
 * Full-screen fragment for the VideoAdView player. It forwards lifecycle and orientation changes
 * to the presenter and relays close and pause events to TellalinAdActivity.
 */
public class MediaFragment extends Fragment implements VideoAdListener {

    public AdConfig config;
    public AdCampaign campaign;
    public AdPlayerLayout layout;
    public AdRecord networkInfo;
    public VideoAdView presenter;
    /**
     * Set in onAttach and then replaced in onCreateView with the activity, so the presenter is
     * always built with the activity as its context.
     */
    public Context context;
    public Animation slideOutAnimation;
    public Animation slideInAnimation;

    public MediaFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Needs onCreateView to have run first, because presenter is created there and is not
        // null-checked here.
        presenter.onOrientationChanged(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.context = getActivity();

        // Passing true forces the device-default theme attributes over those already set on the
        // activity theme, before the presenter builds its view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getActivity().getTheme().applyStyle(android.R.style.Theme_DeviceDefault, true);
        }

        // Must run before the presenter is constructed, because the constructor takes campaign,
        // networkInfo and config.
        loadArguments();
        presenter = new VideoAdView(context, campaign, networkInfo, config);
        // The callback is registered before the view is built, so the presenter's shown, paused
        // and closed events reach this fragment.
        presenter.setCallback(this);
        // createView must return an AdPlayerLayout or the cast throws; onAdClosed later uses this
        // reference to stop the controller.
        layout = (AdPlayerLayout) presenter.createView();
        // Using the same flag as both value and mask turns fullscreen on and leaves the other
        // window flags unchanged.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return layout;
    }

    /**
     * Needs non-null arguments; a missing key leaves its field null, and a value of the wrong type
     * makes the cast throw.
     */
    public final void loadArguments() {
        campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        config = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        networkInfo = (AdRecord) getArguments().getSerializable("AD_NETWORK_INFO");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // presenter is still null if the view was never created, so there is nothing to tear down.
        if (presenter != null)
            presenter.destroyVrLibrary();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onActivityPause(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onActivityResume(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (presenter != null)
            presenter.onVideoReadyHook();
        FileLogger.logDebug("MediaPlayer onStop");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Slide-in moves the view from one full view height below its place up to its place in 300
        // ms; slide-out does the reverse. Both are only stored here and not started.
        slideInAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        slideInAnimation.setDuration(300);

        slideOutAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        slideOutAnimation.setDuration(300);
        // Runs after the view returned by onCreateView has been attached, so the presenter's views
        // already exist.
        presenter.updateBrandingVisibility();
        presenter.setupPlayer(getActivity());
    }

    @Override
    public void onAdShown() {
        // instanceof is already false for null; the event is dropped if the fragment is detached
        // or hosted by another activity type.
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity)
            ((TellalinAdActivity) getActivity()).onAdShown(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdPaused() {
        if (getActivity() == null)
            return;
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity)
            ((TellalinAdActivity) getActivity()).onAdPaused(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdClosed(final boolean isDismissed, final boolean isFinished) {
        // The controller is stopped and the player released before the activity is told the ad
        // closed.
        layout.stopController();
        presenter.releasePlayer();
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity)
            if (getActivity() != null && getActivity() instanceof TellalinAdActivity)
                ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_TELLALIN, isDismissed, isFinished);
    }

    /**
     * Lets the host dismiss the presenter; it does nothing when the view was never created.
     */
    public void release() {
        if (presenter != null)
            presenter.onDismissed();
    }
}
