/*
 * Builds the screen shown after playback: a RelativeLayout holding a full-size centered ad image,
 * a centered progress spinner, a top-right close button and a top-left replay button. All four
 * start hidden, so callers reveal them through the getters. initViews adds them in that order, so
 * the later controls draw above the image. subViews collects every control except the ad image.
 */
package ads.player.layout;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.ui.assets.ImageAssets;
import app.util.CommonUtils;
import app.util.TestButtonIds;

import java.util.ArrayList;

public class EndScreenView extends RelativeLayout {
    public ImageView adImage;
    public ImageView closeButton;
    public ProgressBar progressBar;
    public final Context context;
    /**
     * Filled by initViews; getSubViews returns this same list.
     */
    public ArrayList<View> subViews = new ArrayList<>();
    public ImageView replayButton;

    public EndScreenView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public final void addCloseButton() {
        closeButton = new ImageView(context);
        closeButton.setTag("tellalin_tag_img_btn_close");
        // Shares the skip button's content description, so lookups by that description find this
        // close control on the end screen.
        closeButton.setContentDescription(TestButtonIds.skipButtonId);

        closeButton.setImageBitmap(ImageAssets.getCloseIcon());
        // INVISIBLE still reserves layout space, unlike the GONE image and spinner.
        closeButton.setVisibility(INVISIBLE);

        LayoutParams lParams = new LayoutParams(CommonUtils.dpToPx(context, 30), CommonUtils.dpToPx(context, 30));
        lParams.addRule(ALIGN_PARENT_TOP);
        lParams.addRule(ALIGN_PARENT_RIGHT);
        // The 5dp right margin insets the button from the right edge it is aligned to.
        lParams.setMargins(CommonUtils.dpToPx(context, 5), 0, CommonUtils.dpToPx(context, 5), 0);
        closeButton.setLayoutParams(lParams);
        addView(closeButton);
        subViews.add(closeButton);

    }

    public final void addAdImage() {
        adImage = new ImageView(context);
        adImage.setTag("tellalin_tag_img_view_ad");
        adImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // GONE takes no layout space until a caller shows the image; unlike the other controls it
        // is not added to subViews.
        adImage.setVisibility(View.GONE);
        android.widget.RelativeLayout.LayoutParams relParams1 = new android.widget.RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        relParams1.addRule(CENTER_IN_PARENT);
        adImage.setLayoutParams(relParams1);
        addView(adImage);
    }

    /**
     * Hidden at first; callers show it through getTellalinProgressBar.
     */
    public final void addProgressBar() {
        progressBar = new ProgressBar(context);
        progressBar.setTag("tellalin_tag_progress_bar");
        progressBar.setVisibility(GONE);
        LayoutParams relParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relParams2.addRule(CENTER_IN_PARENT);
        progressBar.setLayoutParams(relParams2);
        addView(progressBar);
        subViews.add(progressBar);

    }

    public final void addReplayButton() {
        replayButton = new ImageView(context);
        replayButton.setImageBitmap(ImageAssets.getReplayIcon());
        replayButton.setContentDescription(TestButtonIds.replayButtonId);
        replayButton.setTag("tellalin_tag_replay_image_view");
        // Id 1015 lets callers find the replay button with findViewById.
        replayButton.setId(1015);

        replayButton.setImageBitmap(ImageAssets.getReplayIcon());
        replayButton.setVisibility(INVISIBLE);

        LayoutParams rp = new LayoutParams(CommonUtils.dpToPx(context, 30), CommonUtils.dpToPx(context, 30));
        rp.addRule(ALIGN_PARENT_LEFT);
        rp.addRule(ALIGN_PARENT_TOP);
        rp.setMargins(CommonUtils.dpToPx(context, 5), CommonUtils.dpToPx(context, 5), 0, 0);
        replayButton.setLayoutParams(rp);
        addView(replayButton);
        subViews.add(replayButton);

    }


    /**
     * Order matters: the image is added first so the spinner and buttons stay on top of it; the
     * constructor calls this once.
     */
    public final void initViews() {
        addAdImage();
        addProgressBar();
        addCloseButton();
        addReplayButton();
    }


    public ImageView getImgViewReplay() {
        return replayButton;
    }

    public ImageView getTellalinImgBtnClose() {
        return closeButton;
    }

    public ImageView getTellalinImgViewAd() {
        return adImage;
    }

    public ProgressBar getTellalinProgressBar() {
        return progressBar;
    }

    public ArrayList<View> getSubViews() {
        return subViews;
    }

}
