/*
 * A RelativeLayout that fills and centres itself in its parent when created in code. destroyPlayer
 * is an empty hook that VideoAdFragment calls to tear down the player, and subclasses override it.
 */
package app.ads.render;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PlayerLayout extends RelativeLayout {
    public Context context;
    /**
     * Starts false, and nothing in this class changes it.
     */
    public boolean isAttached = false;

    public PlayerLayout(Context context) {
        super(context);
        this.context = context;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);
    }


    /**
     * The inflation constructor keeps the layout params from XML rather than forcing full size and
     * centring.
     */
    public PlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    /**
     * The base layout holds no player; TellalinNativeAdLayout removes its fragment here.
     */
    public void destroyPlayer() {
    }

}
