/*
 * A single image button whose icon reflects a playback state: 1 shows pause, 2 play and 3 replay.
 * A click does not change the state; it passes the current state to the PlaybackListener. The
 * state changes only through setState.
 */
package ads.player.layout;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.ui.assets.ImageAssets;

import java.util.ArrayList;

public class PlaybackButtonView extends RelativeLayout{
    public ArrayList<View> subViews = new ArrayList<>();
    public final ImageView imageView;
    /**
     * Starts at 1, so a new button shows the pause icon.
     */
    public int state = 1;
    public PlaybackListener playbackControl;

    public interface PlaybackListener {
        void onStateChanged(int state);
    }


    public PlaybackButtonView(Context context) {
        super(context);
        imageView = new ImageView(context);
        addView(imageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        subViews.add(imageView);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackControl != null) {
                    // Reports the state as it was before the click, for example 1 while the pause
                    // icon shows; clicks with no listener set do nothing.
                    playbackControl.onStateChanged(state);
                }
            }
        });

        // Applies the initial icon, since the field default alone sets no image.
        setState(state);
    }

    // States 1 to 3 each show their own icon; other values keep the current image.
    public void setState(int state) {
        // Stored even when no icon matches, so getState returns whatever value was passed.
        this.state = state;
        switch (state){
            case 1:
                imageView.setImageBitmap(ImageAssets.getPauseIcon());
                break;
            case 2:
                imageView.setImageBitmap(ImageAssets.getPlayIcon());
                break;
            case 3:
                imageView.setImageBitmap(ImageAssets.getReplayIcon());
                break;
        }
    }

    public int getState() {
        return state;
    }

    public ArrayList<View> getSubViews() {
        return subViews;
    }

    public void setPlaybackControl(PlaybackListener playbackControl) {
        this.playbackControl = playbackControl;
    }
}
