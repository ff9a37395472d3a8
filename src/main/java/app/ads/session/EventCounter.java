/*
 * Counts how many times one event code was recorded for one network id. AdSession2 finds counters
 * by that pair and raises the count through setCount.
 */
package app.ads.session;

import java.io.Serializable;

public class EventCounter implements Serializable {
    /**
     * Kept fixed so that saved sessions holding counters can still be read.
     */
    public static final long serialVersionUID = 4752855824622377182L;
    public int networkId;
    public int eventCode;
    public int count;

    public EventCounter(int networkId, int eventCode, int count) {
        this.networkId = networkId;
        this.eventCode = eventCode;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getEventCode() {
        return eventCode;
    }

    public int getNetworkId() {
        return networkId;
    }
}
