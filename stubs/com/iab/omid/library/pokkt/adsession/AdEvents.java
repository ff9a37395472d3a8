/* Stand-in for the IAB Open Measurement SDK (relocated as com.iab.omid.library.pokkt), which no registry serves: the members OmidManager calls. */
package com.iab.omid.library.pokkt.adsession;

public final class AdEvents {
    public final AdSession session;
    public boolean impression;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        return new AdEvents(session);
    }

    public void impressionOccurred() {
        if (!session.started || session.finished) throw new IllegalStateException("AdSession is not started");
        impression = true;
    }
}
