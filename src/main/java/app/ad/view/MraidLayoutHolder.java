package app.ad.view;

import android.content.Context;
import android.location.Location;

import app.api.MraidListener;
import app.ads.moat.MoatTrackerManager;
import app.ad.card.AbstractAdCard;

import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

/**
 * The type Mraid layout holder.
 */ // A holder to access and update an MRAIDLayout
public class MraidLayoutHolder {
    public final Context context;
    public final boolean isFullscreen;
    public final int adType;

    public boolean deferred;

    public TellalinMRAIDViewLayout layout = null;

    /**
     * Instantiates a new Mraid layout holder.
     *
     * @param context      the context
     * @param isFullscreen the is fullscreen
     * @param adType       the ad type
     */
    public MraidLayoutHolder(Context context, boolean isFullscreen, int adType) {
        this.context = context;
        this.isFullscreen = isFullscreen;
        this.adType = adType;
    }

    /**
     * Instantiates a new Mraid layout holder.
     *
     * @param context      the context
     * @param isFullscreen the is fullscreen
     * @param deferred     the is deferred
     * @param network      unused
     * @param adType       the ad type
     */ // A deferred holder does not create its layout
    public MraidLayoutHolder(Context context, boolean isFullscreen, boolean deferred, String network, int adType) {
        this.context = context;
        this.isFullscreen = isFullscreen;
        this.adType = adType;
        this.deferred = deferred;
    }

    /**
     * Gets or create layout.
     *
     * @return the layout, or null if deferred and not yet set
     */
    public TellalinMRAIDViewLayout getOrCreateLayout() {
        // The layout is built lazily on first call and then reused; a deferred holder never builds
        // one here and returns null until the field is assigned from outside.
        if (layout == null && !deferred) {
            layout = new TellalinMRAIDViewLayout(context, isFullscreen);
        }
        return layout;
    }

    /**
     * Sets scale factor.
     *
     * @param factor the factor
     */
    public void setScaleFactor(double factor) {
        // The setters below dereference layout directly, so they need getOrCreateLayout to have
        // returned non-null first, or they throw a NullPointerException.
        layout.a(factor);
    }

    /**
     * Sets accelerometer data.
     *
     * @param x the x
     * @param y the y
     * @param z the z
     */
    public void setAccelerometerData(double x, double y, double z) {
        layout.a(x, y, z);
    }

    /**
     * Sets layout background.
     *
     * @param color the color
     */
    public void setLayoutBackground(int color) {
        layout.setBackgroundColor(color);
    }

    /**
     * Sets location.
     *
     * @param loc the loc
     */
    public void setLocation(Location loc) {
        layout.setCurrentLocation(loc);
    }

    /**
     * Sets network.
     *
     * @param network the network
     */
    public void setNetwork(String network) {
        layout.setCurrentNetwork(network);
    }

    /**
     * Load ad.
     *
     * @param header       the header
     * @param baseUrl      the base url
     * @param mraidHandler the mraid handler
     * @param card         the card
     */
    public void loadAd(String header, String baseUrl, MraidListener mraidHandler, AbstractAdCard card) {
        layout.a(header, baseUrl, mraidHandler, adType, card);
        // Only ad type 2 reports the load to the Moat tracker; every other type loads without
        // tracking.
        if (adType == 2) {
            MoatTrackerManager.getInstance().getTracker().onAdPrepared(card.getCampaign());
        }
    }

    /**
     * Destroy layout.
     */
    public void destroyLayout() {
        // The layout field is kept after destroying, so getOrCreateLayout will not build a fresh
        // one.
        layout.o();
    }

    /**
     * Gets existing layout.
     *
     * @return the existing layout
     */ // Access layout object without creation
    public TellalinMRAIDViewLayout getExistingLayout() {
        return layout;
    }
}
