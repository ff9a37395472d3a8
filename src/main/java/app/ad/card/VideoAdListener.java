/*
 * Declares the callbacks a video ad sends when it is shown, paused and closed.
 */
package app.ad.card;

public interface VideoAdListener {
    public void onAdShown();
    public void onAdPaused();
    public void onAdClosed(boolean isDismissed, boolean isFinished);
}
