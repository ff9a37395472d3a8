/*
 * Holds one ad session's data: a random id, creation, activity and end times, revenue, a string of
 * iga data and per-network event counts. Event changes run under one class-wide lock that every
 * session shares. recordEvent adds one to the counter for the same network and event code, or adds
 * a new counter at 1. Instances are Java-serialized inside SessionStore, so changing the fields
 * affects saved files that SessionManager reads back.
 */
package app.ads.session;

import app.log.FileLogger;
import app.util.DeviceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdSession2 implements Serializable {
    /**
     * Kept fixed so saved sessions still deserialize. A changed value makes the read fail, and
     * SessionManager.loadSessions then deletes the file.
     */
    public static final long serialVersionUID = -2203306871223259269L;
    /**
     * Static, so one monitor is shared by every session instance.
     */
    public static final Object lock = new Object();
    public final UUID id;
    public final long creationTime;
    public final List<EventCounter> events;
    public long lastActivityTime;
    /**
     * -1 means the session has not ended, and SessionManager then uses lastActivityTime as its
     * end.
     */
    public long endTime;
    /**
     * Starts at 0, and no method in this class changes it.
     */
    public int totalViewCount;
    public float totalRevenue;
    public String igaData;

    public AdSession2() {
        this.totalViewCount = 0;
        this.endTime = -1L;
        this.totalRevenue = 0.0F;
        this.igaData = "";
        this.id = UUID.randomUUID();
        this.creationTime = DeviceInfo.getCurrentTime();
        this.events = new ArrayList();
        // A new session starts with zero duration until its activity time is updated.
        this.lastActivityTime = this.creationTime;
    }

    public void clearEvents() {
        try {
            synchronized (lock) {
                this.events.clear();
            }
        } catch (Throwable t) {
            FileLogger.logThrowable(t);
        }

    }

    public void setTotalRevenue(float totalRevenue) {
        this.totalRevenue = totalRevenue;
    }

    public void recordEvent(int networkId, MediationNetworkEvent event) {
        try {
            synchronized (lock) {
                EventCounter eventCounter = null;

                // The loop does not stop at the first match. For example, recording DISPLAYED for
                // network 5 twice leaves one counter (5, 3, 2).
                for (EventCounter count : this.events) {
                    if (count.getNetworkId() == networkId && count.getEventCode() == event.getValue()) {
                        eventCounter = count;
                        count.setCount(count.getCount() + 1);
                    }
                }

                if (eventCounter == null) {
                    this.events.add(new EventCounter(networkId, event.getValue(), 1));
                }
            }
        } catch (Throwable t) {
            FileLogger.logThrowable(t);
        }

    }

    public void setLastActivityTime(long lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public void setIgaData(String igaData) {
        this.igaData = igaData;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public String getIgaData() {
        return this.igaData;
    }

    public long getLastActivityTime() {
        return this.lastActivityTime;
    }

    /**
     * Returns the list object itself, not a copy, and the lock is released as soon as the
     * reference is returned.
     */
    public List<EventCounter> getEvents() {
        synchronized (lock) {
            return this.events;
        }
    }

    public UUID getId() {
        return this.id;
    }

    public float getTotalRevenue() {
        return this.totalRevenue;
    }

    public int getTotalViewCount() {
        return this.totalViewCount;
    }
}
