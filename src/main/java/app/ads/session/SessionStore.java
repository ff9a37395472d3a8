/*
 * A serializable list of sessions that is written and read back as one object. newSession appends
 * a new AdSession2 and returns that same instance, which becomes the active session.
 */
package app.ads.session;

import java.io.Serializable;
import java.util.ArrayList;

public class SessionStore implements Serializable {
    public ArrayList<AdSession2> sessions;

    public SessionStore() {
        this.sessions = new ArrayList();
    }

    public AdSession2 newSession() {
        // Rebuilds the list if a deserialized store held null.
        if (this.sessions == null) {
            this.sessions = new ArrayList();
        }

        this.sessions.add(new AdSession2());
        return (AdSession2) this.sessions.get(this.sessions.size() - 1);
    }

    public ArrayList<AdSession2> getSessions() {
        return this.sessions;
    }
}
