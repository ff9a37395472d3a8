/*
 * Declares a source of a video ad view and the view's marker type.
 */
package app.ad.card;

public interface VideoAdProvider {
    public AdCardBridge getVideoAdView();

    public interface AdCardBridge {}
}
