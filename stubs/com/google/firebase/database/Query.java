// Stand-in for Firebase Realtime Database's Query (not served): reads and listens at one path of
// the in-memory tree; callbacks arrive on the main thread, as from the real client.
package com.google.firebase.database;

public class Query {
    final FirebaseDatabase db;
    final String path;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.readOnce(path, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addChildListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeChildListener(path, listener);
    }
}
