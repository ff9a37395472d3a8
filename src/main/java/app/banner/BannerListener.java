package app.banner;

/**
 * Callbacks from a banner presenter to the unit that owns its containers.
 */
public interface BannerListener {

    /**
     * @param state 0 when the banner is closed, 1 when it is expanded, 2 when it is resized
     */
    void onBannerResized(int state);

    /**
     * Called once per failure report from the presenter.
     */
    void onBannerLoadFailed(String message);

    void onBannerLoaded();

    void onBannerUnloaded();

}
