/*
 * Builds the video ad screen in code as stacked layers: a black frame holding a container with the
 * video player, a relative layout of controls drawn over it, and a feedback overlay linked to that
 * control layer. Each control added through ScreenLayout.add, and the banner from initOverlay, is
 * also appended to the one subViews list that the constructor hands to both inner layouts.
 * setScale and relayout size the player to a width-to-height ratio, and the player is fitted again
 * after size and configuration changes. Helpers fade and slide views in and out and hide the
 * progress bars when playback stops.
 */
package ads.player.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ad.card.VideoAdPresenter;
import app.ad.view.VideoPlayerView;
import app.ui.assets.ImageAssets;

import java.util.ArrayList;

/**
 * The video ad's screen: the player in its container, the controls above it (skip, mute,
 * click-through, progress, replay, texts) and the feedback overlay.
 */
public class AdPlayerLayout extends FrameLayout {
    /**
     * Kept so views can be built after construction, as getTellalinVideoView and initOverlay do.
     */
    public final Context context;
    /**
     * One list shared by reference: ScreenLayout and InfoOverlayView receive this same instance,
     * so everything they add lands here together with the overlay banner.
     */
    public final ArrayList<View> subViews = new ArrayList<>();
    public final FrameLayout playerContainer;
    /**
     * The view that relayout resizes; it is the same object as videoView, because
     * getTellalinPlayerView returns getTellalinVideoView().
     */
    public final View playerView;
    /**
     * Created on first request and reused, so every getter that goes through getTellalinVideoView
     * sees one player.
     */
    public VideoPlayerView videoView;
    public final ScreenLayout screenLayout;
    public final InfoOverlayView feedbackLayout;
    /**
     * Null until initOverlay runs; layoutOverlay checks for that.
     */
    public View overlayView;
    /**
     * Width divided by height of the video; 0 until setScale, and relayout does nothing while it
     * is 0.
     */
    public float scale;

    public AdPlayerLayout(Context context) {
        super(context);
        this.context = context;
        setBackgroundColor(Color.BLACK);
        playerContainer = new FrameLayout(context);
        addView(playerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Has to follow the assignment of context above, since getTellalinVideoView builds the
        // player from that field.
        playerView = getTellalinPlayerView();
        // Gravity.CENTER keeps the player centred when relayout makes it narrower or shorter than
        // the container.
        playerContainer.addView(playerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        screenLayout = new ScreenLayout(context, subViews);
        // Added after the player container, so the controls are drawn on top of the video.
        addView(screenLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        feedbackLayout = new InfoOverlayView(context, subViews);
        feedbackLayout.addInfoButton(screenLayout, context, 3);
        screenLayout.feedbackContainer = feedbackLayout;
        feedbackLayout.addInfoButton(screenLayout, context, 3);
    }

    public View getTellalinPlayerView() {
        return getTellalinVideoView();
    }

    public VideoPlayerView getTellalinVideoView() {
        if (videoView == null) videoView = new VideoPlayerView(context);
        return videoView;
    }

    public View get360TellalinVideoView() {
        return playerView;
    }

    public SurfaceHolder getTellalinSurfaceholder() {
        return getTellalinVideoView().getHolder();
    }

    public FrameLayout getTellalinPlayerContainer() {
        return playerContainer;
    }

    public InfoOverlayView getTellalinFeedbackLayout() {
        return feedbackLayout;
    }

    public ScreenLayout getScreenLayout() {
        return screenLayout;
    }

    public View getOverlayView() {
        return overlayView;
    }

    public ArrayList<View> getSubViews() {
        return subViews;
    }

    /**
     * Keeps the player at the video's width/height ratio inside this view, centred.
     */
    public void setScale(float scale, boolean animate) {
        this.scale = scale;
        // Runs at once; before the view has a size, relayout falls back to the display size and
        // onSizeChanged fits the player again later.
        relayout(getResources().getConfiguration().orientation, animate);
    }

    /**
     * Only scale and the current size enter the computation; the orientation argument is not read.
     */
    public void relayout(int orientation, boolean animate) {
        // Zero, negative, NaN and infinite ratios leave the layout as it is, which also keeps
        // width / scale from dividing by zero.
        if (scale <= 0 || Float.isNaN(scale) || Float.isInfinite(scale)) return;
        // getWidth and getHeight are 0 before the first layout pass, so the display's pixel size
        // stands in until then.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        LayoutParams params = (LayoutParams) playerView.getLayoutParams();
        // A view wider than the video gets side bars, otherwise bars above and below; e.g.
        // 1920x1080 with scale 1.333 gives 1440x1080, and 1080x1920 with scale 1.778 gives
        // 1080x607.
        if (width / (float) height > scale) {
            params.width = (int) (height * scale);
            params.height = height;
        } else {
            params.width = width;
            params.height = (int) (width / scale);
        }
        // Setting the params again makes the container lay the player out at its new size.
        playerView.setLayoutParams(params);
    }

    /**
     * A banner of the campaign's image with its call-to-action; a tap goes where the click-through
     * goes.
     */
    public void initOverlay(String imageUrl, String buttonText, VideoAdPresenter presenter) {
        TextView button = new TextView(context);
        button.setText(buttonText);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.rgb(40, 90, 200));
        // Padding values are pixels, not density-independent units.
        button.setPadding(24, 12, 24, 12);
        // The banner has no target of its own: a tap runs whatever click listener the
        // click-through control carries.
        button.setOnClickListener(v -> screenLayout.clickThroughView.performClick());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        addView(button, params);
        overlayView = button;
        subViews.add(button);
        // Lets the presenter know a banner is on screen.
        presenter.overlayShown = true;
    }

    /**
     * Brings the overlay in front of the player and controls once its content has loaded.
     */
    public void layoutOverlay() {
        if (overlayView != null) {
            // bringToFront moves the overlay to the end of this frame's children, so it is drawn
            // above the player and the controls.
            overlayView.bringToFront();
        }
        // A new layout pass makes the changed child order take effect on every platform level.
        requestLayout();
    }

    public void fadeInView(View view, int durationMillis) {
        // The alpha changes only while the animation runs; the view's own alpha property stays as
        // it was.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(durationMillis);
        view.startAnimation(fadeIn);
    }

    public void showInView(View view) {
        // The view is made visible first, otherwise the fade would run on a hidden view.
        view.setVisibility(VISIBLE);
        fadeInView(view, 500);
    }

    /**
     * Slides the outgoing view away and the incoming one in from the side.
     */
    public void slideOutView(View incoming, View outgoing) {
        slideOutAndHide(outgoing);
        incoming.setVisibility(VISIBLE);
        // Starts one of the view's own widths to the left and ends in place; the two vertical
        // values are absolute zeros, so there is no vertical movement.
        TranslateAnimation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f, 0, 0, 0, 0);
        slideIn.setDuration(500);
        incoming.startAnimation(slideIn);
    }

    public void slideOutAndHide(View view) {
        // Moves from its place to one of its own widths to the left.
        TranslateAnimation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, 0, 0, 0, 0);
        slideOut.setDuration(500);
        view.startAnimation(slideOut);
        view.setVisibility(GONE);
    }

    public void stopController() {
        // INVISIBLE keeps the bar's space in the layout, while GONE removes the buffer spinner
        // from it.
        screenLayout.getTellalinVideoProgressBar().setVisibility(INVISIBLE);
        screenLayout.getTellalinVideoBufferProgress().setVisibility(GONE);
    }

    /**
     * A turn reaches relayout before the new size does; the player is fitted again once that
     * size is laid out.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posting defers the fit until the current layout pass is over, when getWidth and
        // getHeight return the new size.
        post(() -> relayout(getResources().getConfiguration().orientation, false));
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        relayout(newConfig.orientation, false);
    }

    /**
     * The player's controls, each tagged with the name the presenter switches on.
     */
    public static class ScreenLayout extends RelativeLayout {
        /**
         * Set by AdPlayerLayout's constructor to the feedback overlay.
         */
        public View feedbackContainer;
        public final PlaybackButtonView playButton;
        public final CheckBox audioStateButton;
        public final ImageView brandingButton, skipButton, icon360, replayView;
        public final TextView clickThroughView, idleText, incentText, skipText;
        public final LinearLayout videoAction;
        public final ProgressBar bufferProgress, videoProgress;

        /**
         * Children are added in drawing order, so later ones lie above earlier ones, with the
         * progress bar last; every fixed size given to add is in pixels.
         */
        public ScreenLayout(Context context, ArrayList<View> subViews) {
            super(context);
            playButton = new PlaybackButtonView(context);
            playButton.setTag("tellalin_tag_os_play_image");
            add(playButton, 120, 120, subViews, CENTER_IN_PARENT);
            bufferProgress = new ProgressBar(context);
            bufferProgress.setVisibility(GONE);
            add(bufferProgress, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, subViews, CENTER_IN_PARENT);
            replayView = image(context, ImageAssets.getReplayIcon(), "tellalin_tag_replay_img_view");
            replayView.setVisibility(GONE);
            add(replayView, 120, 120, subViews, CENTER_IN_PARENT);
            skipButton = image(context, ImageAssets.getCloseIcon(), "tellalin_tag_skip_button");
            skipButton.setVisibility(GONE);
            // The skip button and skipText share the top-right corner, so the two overlap there.
            add(skipButton, 96, 96, subViews, ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT);
            skipText = text(context, "tellalin_tag_skip_text");
            add(skipText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, subViews, ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT);
            incentText = text(context, "tellalin_tag_incent_text");
            add(incentText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, subViews, ALIGN_PARENT_TOP, CENTER_HORIZONTAL);
            idleText = text(context, "tellalin_tag_device_idle");
            idleText.setVisibility(GONE);
            add(idleText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, subViews, CENTER_HORIZONTAL, ALIGN_PARENT_BOTTOM);
            brandingButton = image(context, ImageAssets.getBrandingIcon(), "tellalin_tag_branding_button");
            brandingButton.setVisibility(GONE);
            add(brandingButton, 96, 96, subViews, ALIGN_PARENT_TOP, ALIGN_PARENT_LEFT);
            icon360 = image(context, ImageAssets.getInfoIcon(), "tellalin_tag_360_icon");
            icon360.setVisibility(GONE);
            add(icon360, 96, 96, subViews, ALIGN_PARENT_BOTTOM, ALIGN_PARENT_LEFT);
            // Checked means the sound is on.
            audioStateButton = new CheckBox(context);
            audioStateButton.setTag("tellalin_tag_mute_button");
            audioStateButton.setText("Sound");
            audioStateButton.setTextColor(Color.WHITE);
            add(audioStateButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, subViews, ALIGN_PARENT_BOTTOM, ALIGN_PARENT_RIGHT);
            clickThroughView = text(context, "tellalin_tag_clickthrough_button");
            clickThroughView.setText("Learn more");
            clickThroughView.setBackgroundColor(Color.rgb(40, 90, 200));
            add(clickThroughView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, subViews, ALIGN_PARENT_BOTTOM, CENTER_HORIZONTAL);
            videoAction = new LinearLayout(context);
            videoAction.setTag("tellalin_tag_extra_actions");
            add(videoAction, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, subViews, CENTER_VERTICAL, ALIGN_PARENT_RIGHT);
            // The horizontal style makes this a determinate bar instead of a spinner.
            videoProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            videoProgress.setTag("tellalin_tag_video_progress_bar");
            // Full width and 12 pixels tall along the bottom edge, the same edge the sound toggle
            // and click-through control sit on.
            add(videoProgress, LayoutParams.MATCH_PARENT, 12, subViews, ALIGN_PARENT_BOTTOM);
        }

        public static ImageView image(Context context, android.graphics.Bitmap bitmap, String tag) {
            ImageView view = new ImageView(context);
            view.setImageBitmap(bitmap);
            view.setTag(tag);
            return view;
        }

        public static TextView text(Context context, String tag) {
            TextView view = new TextView(context);
            view.setTextColor(Color.WHITE);
            view.setPadding(16, 8, 16, 8);
            view.setTag(tag);
            return view;
        }

        /**
         * Each rule is a verb without an anchor, so only parent-relative rules such as
         * ALIGN_PARENT_TOP or CENTER_IN_PARENT work here; the view is also appended to the shared
         * list.
         */
        public final void add(View view, int width, int height, ArrayList<View> subViews, int... rules) {
            LayoutParams params = new LayoutParams(width, height);
            for (int rule : rules) params.addRule(rule);
            addView(view, params);
            subViews.add(view);
        }

        public PlaybackButtonView getOSPlayButton() { return playButton; }
        public CheckBox getTellalinAudioStateButton() { return audioStateButton; }
        public ImageView getTellalinBrandingButton() { return brandingButton; }
        public TextView getTellalinClickThroughView() { return clickThroughView; }
        public TextView getTellalinIdleText() { return idleText; }
        public TextView getTellalinIncentText() { return incentText; }
        public ImageView getTellalinSkipButton() { return skipButton; }
        public TextView getTellalinSkipText() { return skipText; }
        public LinearLayout getTellalinVideoAction() { return videoAction; }
        public ProgressBar getTellalinVideoBufferProgress() { return bufferProgress; }
        public ProgressBar getTellalinVideoProgressBar() { return videoProgress; }
        public ImageView getImgIcon360() { return icon360; }
        public ImageView getImgViewReplay() { return replayView; }
    }
}
