/*
 * Builds the full-screen ad container: a black RelativeLayout whose web view fills the parent
 * beneath a centered loading spinner, a top-right skip button, a top-left info button with its
 * feedback panel, and a bottom-left branding button. The constructor fixes this stacking, because
 * RelativeLayout draws children in the order they are added. Each control except the web view is
 * appended to subViews. The InfoOverlayView receives that same list object, so its button and
 * panel entries land there too. The context must be an Activity because the overlay casts it to
 * one.
 */
package ads.player.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ad.campaign.model.AdCampaign;
import app.feedback.webview.BaseWebView;
import app.ui.assets.ImageAssets;
import app.util.CommonUtils;
import app.util.TestButtonIds;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class AdContainerView extends RelativeLayout {
    public BaseWebView webView;
    public ImageView skipButton;
    public final Context context;
    public ProgressBar progressBar;
    public ImageView brandingButton;
    /**
     * Shared with infoOverlay by reference; getSubViews returns this live list, not a copy.
     */
    public ArrayList<View> subViews = new ArrayList<>();
    public InfoOverlayView infoOverlay;

    public AdContainerView(Context context, AdCampaign adCampaign){
        super(context);
        this.context = context;
        setBackgroundColor(getResources().getColor(android.R.color.black));
        // Added first so every later child draws over the web view.
        addWebView(adCampaign);
        addProgressBar();
        addSkipButton();
        this.infoOverlay = new InfoOverlayView(context,subViews);
        // Mode 3 is not 5, so createPanel attaches the feedback panel container to this view
        // rather than to the activity's content frame.
        this.infoOverlay.addInfoButton(this,context,3);
        addBrandingButton(this);
    }

    public final void addSkipButton(){
        skipButton = new ImageView(context);
        skipButton.setTag("tellalin_tag_skip_button");
        // Fixed ids let callers find these controls with findViewById: 1008 here, 1002 for
        // branding and 1006 for the info button.
        skipButton.setId(1008);
        skipButton.setContentDescription(TestButtonIds.skipButtonId);
        skipButton.setImageBitmap(ImageAssets.getCloseIcon());
        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(CommonUtils.dpToPx(context,30), CommonUtils.dpToPx(context,30));
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_RIGHT);
        skipButton.setLayoutParams(params);
        addView(skipButton);
        subViews.add(skipButton);
    }

    public final void addWebView(AdCampaign adCampaign) {
        webView = new BaseWebView(context);
        webView.configure(context,adCampaign);
        // -1 is MATCH_PARENT for both width and height, so the web view covers the whole
        // container.
        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(-1, -1);
        webView.setLayoutParams(params);
        addView(webView);
    }

    public final void addBrandingButton(View infoView) {
        brandingButton = new ImageView(context);
        brandingButton.setTag("tellalin_tag_branding_button");
        brandingButton.setId(1002);
        brandingButton.setImageBitmap(ImageAssets.getBrandingIcon());
        brandingButton.setVisibility(View.VISIBLE);

        LayoutParams pp = new LayoutParams(CommonUtils.dpToPx(context, 50), CommonUtils.dpToPx(context, 50));
        pp.addRule(ALIGN_PARENT_BOTTOM);
        pp.addRule(ALIGN_PARENT_LEFT);
        pp.setMargins(CommonUtils.dpToPx(context, 5), CommonUtils.dpToPx(context, 30), 0, 0);
        brandingButton.setLayoutParams(pp);
        ((ViewGroup)infoView).addView(brandingButton);
        subViews.add(brandingButton);
    }

    public final void addProgressBar(){
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(CommonUtils.dpToPx(context,48), CommonUtils.dpToPx(context,48));
        params.addRule(CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);
        addView(progressBar);
        subViews.add(progressBar);
    }

    public ArrayList<View> getSubViews(){
        return subViews;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ImageView getTellalinSkipButton() {
        return skipButton;
    }

    public BaseWebView getWebViewVPAID() {
        return webView;
    }

}
