/*
 * A container view that hosts one ad fragment, either a VideoAdFragment or an
 * InteractiveAdFragment, and adds it into itself by its own id through the Activity's
 * FragmentManager. setPlayer either shows the fragment at once or, in wrapper mode, waits for
 * onAttachedToWindow. For video, it listens to scroll changes and starts, pauses or resumes
 * playback as the player's visibility changes. For MRAID content inside a list, it stops the list
 * from taking touches. destroyPlayer removes the fragment, reports the close and clears the attach
 * flag and listeners.
 */
package com.tellalin.sdk.pokktnativead;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import app.ad.fragment.MraidFragment;
import app.ads.render.InteractiveAdFragment;
import app.ads.render.PlayerLayout;
import app.ads.render.VideoAdFragment;
import app.log.FileLogger;

@Keep
public class TellalinNativeAdLayout extends PlayerLayout implements VideoAdFragment.AdHost, View.OnTouchListener, InteractiveAdFragment.TouchCallback {


    public VideoAdFragment player;

    public InteractiveAdFragment ad;


    public TellalinNativeAdLayout(Context context) {
        super(context);
    }

    public TellalinNativeAdLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private ViewTreeObserver scrollObserver;

    public ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            changePlayerState();

        }
    };
    /**
     * isPausedDuetoScroll is true only after a pause made by scrolling or set through
     * setPausedDueToScroll, so scrolling back resumes just those pauses.
     */
    public boolean isWrapper, isPausedDuetoScroll = false;
    /**
     * Set by the video setPlayer; showPlayer, destroyPlayer and the touch methods read it to
     * choose their branch.
     */
    public boolean isVideo = false;
    public ViewParent finalParent;

    public void setPlayer(InteractiveAdFragment ad, boolean isWrapper) {
        this.ad = ad;
        this.isWrapper = isWrapper;
        if (!isWrapper)
            showPlayer();
    }

    public void setPlayer(VideoAdFragment player, boolean isWrapper) {
        this.player = player;
        this.isWrapper = isWrapper;
        player.setHost(this);
        isVideo = true;

        if (!isWrapper)
            showPlayer();
    }

    /**
     * Needs an Activity context and a view id. isAttached stops a second call from adding the same
     * fragment again.
     */
    public void showPlayer() {

        if (isVideo) {
            if (!isAttached && player != null) {
                isAttached = true;
                setVisibility(View.VISIBLE);
                ((Activity) context).getFragmentManager().beginTransaction().add(getId(), player).commit();
            }
        } else {
            if (!isAttached && ad != null) {
                isAttached = true;
                setVisibility(View.VISIBLE);
                ((Activity) context).getFragmentManager().beginTransaction().add(getId(), ad).commit();


            } else {

                // When already attached, an MRAID web view is resumed and its viewable state set
                // to 0 instead of the fragment being added again.
                if (ad instanceof MraidFragment && ((MraidFragment) ad).layout != null && ((MraidFragment) ad).layout.webView != null) {
                    ((MraidFragment) ad).layout.webView.onResume();
                    ad.layout.setViewable(0);
                }
            }
            if (ad != null)
                ad.setListener(this);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isWrapper) {
            showPlayer();
        }
    }

    @Override
    public void destroyPlayer() {

        // Removal failures, for example after the Activity is destroyed, are logged and the close
        // is still reported. The scroll listener is removed from the saved observer if it is still
        // alive and also from the current one, since a view's observer can change.
        if (isVideo) {
            if (player != null && player.isAdded()) {

                try {
                    ((Activity) context).getFragmentManager().beginTransaction().remove(player).commit();
                } catch (Throwable t) {
                    FileLogger.logErrorThrowable("User exit app : Activity has been destroyed", t);
                }
            }

            if (player != null)
                player.onAdClosed(true, false);
            player = null;
            isAttached = false;
            if (scrollObserver != null && scrollObserver.isAlive())
                scrollObserver.removeOnScrollChangedListener(scrollListener);
            scrollObserver = null;
            getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        } else {
            if (ad != null) {


                try {
                    ((Activity) context).getFragmentManager().beginTransaction().remove(ad).commit();
                } catch (Throwable t) {
                    FileLogger.logErrorThrowable("User exit app : Activity has been destroyed", t);
                }

                ad.onAdClosed(true, true);
                ad = null;
            }
            isAttached = false;
        }
    }

    @Override
    public TellalinNativeAdLayout getPlayerLayout() {
        return this;
    }

    @Override
    public void setScrollListener() {
        // Saved so destroyPlayer can remove the listener from the same observer it was added to.
        scrollObserver = getViewTreeObserver();
        scrollObserver.addOnScrollChangedListener(scrollListener);
    }

    /**
     * Runs on every scroll change. Example: when visible and not yet started, it marks playback
     * started and starts the view; when visible with play state 2 and paused by scroll, it
     * resumes; when not visible with play state 1, it pauses and sets the flag.
     */
    private void changePlayerState() {
        if (player != null && player.getCampaign() != null) {
            if (player.isPlayerVisible()) {
                if (!player.playbackStarted) {

                    player.playbackStarted = true;
                    isPausedDuetoScroll = false;
                    player.presenter.adLayout.getTellalinVideoView().start();
                } else if (player.presenter.getPlayState() == 2) {
                    if (isPausedDuetoScroll) {
                        player.playVideo();
                        isPausedDuetoScroll = false;
                    }
                }
            } else {
                if (player.presenter.getPlayState() == 1) {
                    player.pauseVideo();
                    isPausedDuetoScroll = true;
                }
            }
        }
    }

    @Override
    public void setPausedDueToScroll(boolean value) {
        isPausedDuetoScroll = value;
        FileLogger.logDebug("Paused due to scroll");
    }

    @Override
    public void setTouchListener() {

        // attach touch listener only when content is in list
        if (!isVideo) {
            try {
                if (ad != null && ad instanceof MraidFragment) {
                    if (((MraidFragment) ad).layout != null && ((MraidFragment) ad).layout.webView != null) {
                        // Finds the nearest AdapterView or RecyclerView ancestor; if there is
                        // none, no touch listener is attached.
                        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                            if (parent instanceof AdapterView || parent instanceof RecyclerView) {
                                FileLogger.logDebug("This is in listview");
                                finalParent = parent;
                                ad.layout.webView.setOnTouchListener(this);
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                FileLogger.logThrowable(t);
            }
        }

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Asks the list not to intercept this gesture so the web view receives it; returning false
        // lets the web view still handle the event.
        if (!isVideo && finalParent != null)
            finalParent.requestDisallowInterceptTouchEvent(true);
        return false;
    }
}
