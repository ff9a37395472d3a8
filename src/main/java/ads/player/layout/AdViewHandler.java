/*
 * Hosts an ad in an MraidController and relays its callbacks to the AdPlayerLayout. createView
 * stores the player, builds the controller, registers itself as listener, starts the fetch and
 * returns the controller's view. Only onResume acts, by re-laying out the player's overlay.
 */
package ads.player.layout;

import android.content.Context;
import android.view.View;

import app.ad.card.AbstractAdCard;
import app.ad.card.MraidController;
import app.api.AdViewCallback;

public class AdViewHandler implements AdViewCallback {
    public AdPlayerLayout player;
    public MraidController webView;

    public View createView(AdPlayerLayout player, Context context, String url, String adm, AbstractAdCard adCard) {
        this.player = player;
        webView = new MraidController(context,false, 4);
        webView.setListener(this);
        View view = webView.getView();
        webView.setOrientation(android.R.color.transparent);
        webView.fetchAd(url,adm,adCard);

        return view;
    }

    /**
     * Needs createView to have run first, since webView is only assigned there.
     */
    public void release(){
        webView.pause();
        webView.unregisterSensors();
    }

    @Override
    public void onResume() {
        player.layoutOverlay();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onMute() {

    }

    @Override
    public void onUnmute() {

    }

}
