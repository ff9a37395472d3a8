// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): the
// whole database is one tree of values kept in memory by this process, with the members the app calls.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Object[]> childListeners = new ArrayList<>(); // {path, ChildEventListener}
    private Object root;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    static List<String> segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) list.add(s);
        return list;
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : segments(path)) node = node instanceof Map ? ((Map) node).get(key) : null;
        return node;
    }

    /** Replaces the value at path (null removes it) and reports the child changes to listeners. */
    void write(String path, Object value, DatabaseReference.CompletionListener listener, DatabaseReference ref) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            List<Object> before = new ArrayList<>();
            for (Object[] l : childListeners) before.add(read((String) l[0]));
            root = put(root, segments(path), 0, normalize(value));
            for (int i = 0; i < childListeners.size(); i++) {
                Object[] l = childListeners.get(i);
                diff((String) l[0], before.get(i), read((String) l[0]), (ChildEventListener) l[1], events);
            }
        }
        for (Runnable r : events) main.post(r);
        // The error is always null in this stub, unlike the real client, which passes a
        // DatabaseError when a write is denied or fails.
        if (listener != null) main.post(() -> listener.onComplete(null, ref));
    }

    private static Object put(Object node, List<String> keys, int i, Object value) {
        if (i == keys.size()) return value;
        Map<String, Object> map = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = put(map.get(keys.get(i)), keys, i + 1, value);
        if (child == null) map.remove(keys.get(i));
        else map.put(keys.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Maps become sorted maps without null values; an empty map is no value, as on the server. */
    static Object normalize(Object value) {
        // Non-map values are kept as given, unlike the real client, which stores whole numbers as
        // Long and turns objects into maps of their fields.
        if (!(value instanceof Map)) return value;
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            Object v = normalize(e.getValue());
            if (v != null) map.put(String.valueOf(e.getKey()), v);
        }
        return map.isEmpty() ? null : map;
    }

    private void diff(String path, Object before, Object after, ChildEventListener l, List<Runnable> events) {
        Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : new TreeMap<>();
        Map<String, Object> now = after instanceof Map ? (Map<String, Object>) after : new TreeMap<>();
        // Keys follow plain string order here, so "10" comes before "9", unlike the real database,
        // which puts integer-like keys first in numeric order; this order sets previousChildName.
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
            String prev = previous;
            if (!old.containsKey(e.getKey())) events.add(() -> l.onChildAdded(s, prev));
            else if (!Objects.equals(old.get(e.getKey()), e.getValue())) events.add(() -> l.onChildChanged(s, prev));
            previous = e.getKey();
        }
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                events.add(() -> l.onChildRemoved(s));
            }
        }
    }

    void addChildListener(String path, ChildEventListener l) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            childListeners.add(new Object[]{path, l});
            diff(path, null, read(path), l, events);
        }
        for (Runnable r : events) main.post(r);
    }

    synchronized void removeChildListener(String path, ChildEventListener l) {
        childListeners.removeIf(o -> o[1] == l && o[0].equals(path));
    }

    void readOnce(String path, ValueEventListener l) {
        List<String> keys = segments(path);
        DataSnapshot s = new DataSnapshot(keys.isEmpty() ? null : keys.get(keys.size() - 1), read(path));
        main.post(() -> l.onDataChange(s));
    }
}
