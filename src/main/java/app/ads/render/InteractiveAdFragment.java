/*
 * Reports this fragment's close to AdSdk once and lets a TouchCallback set up touch handling after
 * the base fragment builds its view. The reported flag blocks repeat close reports. The listener
 * must be set before the view is created.
 */
package app.ads.render;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.AdSdk;
import app.ad.fragment.MraidFragment;

public class InteractiveAdFragment extends MraidFragment {

    /**
     * Set after the first close report, so later onAdClosed calls send nothing to AdSdk.
     */
    public boolean reported;
    public TouchCallback listener;

    /**
     * The host implements this, and it is called once for each view creation while a listener is
     * set.
     */
    public interface TouchCallback {
        void setTouchListener();
    }

    public void setListener(TouchCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onAdClosed(boolean showTellalinAdView, boolean adFinished) {
        if (!reported) {
            AdSdk.getInstance().notifyAdClosed(adConfig, networkInfo, adFinished);
            reported = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no listener set at this point, no touch listener is installed for this view.
        if (listener != null)
            listener.setTouchListener();

    }


}
