// Stand-in for Firebase Realtime Database's DatabaseReference (not served): a path into the
// in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, this.path + "/" + path);
    }

    public Task<Void> setValue(Object value) {
        db.write(path, value, null, this);
        // Already complete, as the write is in memory; the real task waits for the server.
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        db.write(path, value, listener, this);
    }

    public void removeValue(CompletionListener listener) {
        db.write(path, null, listener, this);
    }
}
