/*
 * Manages an info button and the feedback web panel it toggles over an ad. addInfoButton places
 * the hidden button top-left in the ad view and calls createPanel. createPanel builds a hidden
 * FeedbackWebView inside a fresh container and attaches it either to the activity's content frame
 * (mode 5) or to the given view. Clicking the button toggles the panel; once the panel reports
 * failed, toggles and visibility changes are skipped. Close and submit events from the panel go to
 * the FeedbackListener, whose click wiring needs setupFeedbackListener called after addInfoButton,
 * with an Activity as context.
 */
package ads.player.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.feedback.webview.FeedbackWebView;
import app.log.FileLogger;
import app.ui.assets.ImageAssets;
import app.util.CommonUtils;
import app.util.TestButtonIds;

import java.util.ArrayList;

public class InfoOverlayView extends RelativeLayout implements FeedbackWebView.OnReportSubmitListener {
    public ImageView infoButton;
    public FeedbackWebView infoPanel;
    /**
     * Receives the forwarded close and submit events; stays null until setupFeedbackListener runs.
     */
    public FeedbackListener playbackView;
    /**
     * Holds infoPanel; a new one is built on every createPanel call.
     */
    public RelativeLayout panelContainer;
    /**
     * Replaced by the caller's list in the constructor, so entries added here appear in the
     * owner's list.
     */
    public ArrayList<View> subViews = new ArrayList<>();

    @Override
    public void onClose() {
        // Events that arrive before a listener is set are dropped.
        if(playbackView != null){
            playbackView.onClose();
        }
    }

    @Override
    public void onSubmit(String selectedChip, String selectedChipProduct, String typedReason) {
        if(playbackView != null ){
            playbackView.onSubmit(selectedChip,selectedChipProduct, typedReason);
        }
    }


    /**
     * Receiver for panel events and for the panel's visibility after each info-button click.
     */
    public interface FeedbackListener{
        void onClose();
        void onSubmit(String selectedChip, String selectedProduct, String userInput);
        void onVisibilityChanged(boolean isVisible);
    }

    /**
     * Only detaches from the content frame, which is where createPanel puts the container in mode
     * 5; clearing the field keeps later calls from removing it again.
     */
    public void removePanel(Context context){
        FrameLayout frameLayout = (FrameLayout)((Activity)context).findViewById(android.R.id.content);
        if(panelContainer != null){
            frameLayout.removeView(panelContainer);
            panelContainer = null;
        }
    }

    /**
     * Toggles the panel. If it is hidden, visibility becomes VISIBLE and the container is raised
     * above its siblings; if it is shown, visibility becomes GONE. Views with any other tag are
     * ignored.
     */
    public void onInfoButtonClick(View view){
        if(infoPanel.failed){
            return;
        }
        String tag = (String) view.getTag();
        if("tellalin_tag_trigger_info_button".equals(tag)) {
            int visibility = (!isPanelVisible()) ? VISIBLE : GONE;
            if(!isPanelVisible()) {
                panelContainer.bringToFront();
                try {
                    // Before KitKat, bringToFront must be followed by requestLayout and invalidate
                    // to take effect.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        requestLayout();
                        invalidate();
                    }
                } catch (Throwable t){
                    FileLogger.logError("Could not bring feedback to front");
                }
            }
            setElementVisibility("tellalin_tag_info_pop_up", visibility);
        }
    }

    /**
     * requestedOrientation chooses where createPanel attaches the panel; 5 means the activity's
     * content frame.
     */
    public void addInfoButton(View adView, Context context, int requestedOrientation) {
        RelativeLayout.LayoutParams infoParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        infoParam.setMargins(CommonUtils.dpToPx(context, 5), CommonUtils.dpToPx(context, 5), 0, CommonUtils.dpToPx(context, 5));
        infoParam.addRule(ALIGN_PARENT_TOP);
        infoParam.addRule(ALIGN_PARENT_LEFT);
        setLayoutParams(infoParam);
        infoButton = new ImageView(context);
        infoButton.setId(1006);
        infoButton.setTag("tellalin_tag_trigger_info_button");
        infoButton.setContentDescription(TestButtonIds.submitFeedbackButtonId);
        infoButton.setImageBitmap(ImageAssets.getInfoIcon());
        // Starts hidden; setElementVisibility with the trigger-button tag shows it.
        infoButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams leftParents5Dp = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(context, 30), CommonUtils.dpToPx(context, 30));
        leftParents5Dp.setMargins(CommonUtils.dpToPx(context, 5), CommonUtils.dpToPx(context, 5), 0, CommonUtils.dpToPx(context, 5));
        leftParents5Dp.addRule(ALIGN_PARENT_TOP);
        leftParents5Dp.addRule(ALIGN_PARENT_LEFT);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        infoButton.setLayoutParams(leftParents5Dp);
        ((ViewGroup) adView).addView(infoButton);
        subViews.add(infoButton);

        createPanel(adView, context, requestedOrientation);
    }

    public InfoOverlayView(Context context, ArrayList<View> subViews) {
        super(context);
        this.subViews = subViews;
    }

    /**
     * Only state 3 acts. The old container is removed from containerView and a new panel is built
     * in infoView, since 3 is not 5; shoudDisplayFB then shows it at once. Any other state changes
     * nothing.
     */
    public void onStateChange(View infoView, View containerView, Context context, int currentState, boolean shoudDisplayFB) {
        if (currentState == 3) {
            if(panelContainer !=null) {
                ((ViewGroup)containerView).removeView(panelContainer);
            }
            createPanel(infoView, context, currentState);
            if(shoudDisplayFB){
                setElementVisibility("tellalin_tag_info_pop_up", VISIBLE);
            }
        }
    }

    /**
     * Example: the pop-up tag with VISIBLE tints the button with the parsed color and shows the
     * panel. GONE clears the tint and hides the panel. INVISIBLE returns with nothing changed, and
     * unknown ids do nothing.
     */
    public void setElementVisibility(String id, int visibility) {
        if (infoPanel.failed) {
            return;
        }
        switch (id) {
            case "tellalin_tag_info_pop_up":
                String hex_string = "#50ffffff";
                int color_value = Color.parseColor(hex_string);
                if (visibility == VISIBLE) {
                    infoButton.setColorFilter(color_value);
                }else if(visibility == GONE) {
                    infoButton.setColorFilter(0);
                }else {
                    return;
                }
                infoPanel.setVisibility(visibility);
                break;
            case "tellalin_tag_trigger_info_button":
                infoButton.setVisibility(visibility);
                break;
        }
    }

    /**
     * Tears down the current panel so createPanel can replace it.
     */
    public void dismissPanel() {
        if (infoPanel != null) {
            infoPanel.clearAndDestroy();
        }
    }

    // Mode 5 hosts the panel in the activity's content view, other modes in the given view.
    public final void createPanel(View infoView, Context context,int requestedOrientation){
        FrameLayout frameLayout = (FrameLayout)((Activity) context).findViewById(android.R.id.content);
        if(5 == requestedOrientation){
            // In mode 5 the previous container is detached from the frame first. In other modes
            // the caller removes it, as onStateChange does.
            if(panelContainer !=null){
                frameLayout.removeView(panelContainer);
                panelContainer = null;
            }
        }
        panelContainer = new RelativeLayout(context);

        // The old panel is destroyed before the field is overwritten, leaving one FeedbackWebView
        // live.
        dismissPanel();
        infoPanel = new FeedbackWebView(context);
        infoPanel.configure(context,null);
        infoPanel.setOnReportSubmitListener(this);
        infoPanel.setTag("tellalin_tag_info_pop_up");
        infoPanel.setVisibility(View.GONE);
        RelativeLayout.LayoutParams infoParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        infoParam.addRule(ALIGN_PARENT_BOTTOM);
        infoPanel.setLayoutParams(infoParam);
        panelContainer.addView(infoPanel);
        // Appends to the shared list on every call; entries from earlier panels are not removed
        // here.
        subViews.addAll(infoPanel.getSubViews());
        if(requestedOrientation == 5) {
            frameLayout.addView(panelContainer);
        }else{
            ((ViewGroup)infoView).addView(panelContainer);
        }
        subViews.add(panelContainer);
    }

    /**
     * False when no panel exists yet or the panel reports failed, so a failed panel counts as
     * hidden.
     */
    public boolean isPanelVisible(){
        if(infoPanel != null && infoPanel.failed){
            return false;
        }
        return infoPanel != null && infoPanel.getVisibility() == View.VISIBLE;
    }

    public void setupFeedbackListener(final FeedbackListener listener) {
        this.playbackView = listener;
        if (infoButton != null) {
            // Without the button, the listener is stored but no click handler is set.
            infoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInfoButtonClick(infoButton);
                    if (listener != null) {
                        // Reported after the toggle, so the value is the panel's new state.
                        listener.onVisibilityChanged(isPanelVisible());
                    }
                }
            });
        }
    }
}
