// Stand-in for Firebase Realtime Database's FirebaseDatabase: a small in-memory database. Its data
// is a tree of LinkedHashMaps with Long, Double, String and Boolean leaves, loaded at first use
// from database.json next to this class. Writes apply at once; listener answers are posted to the
// main thread, as Firebase delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private Object root;   // the whole tree; null when the database is empty
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean persistent;
        boolean removed;

        Registration(Query query, ValueEventListener listener, boolean persistent) {
            this.query = query;
            this.listener = listener;
            this.persistent = persistent;
        }
    }

    private FirebaseDatabase(Object root) {
        this.root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase(loadStartingData());
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    // ---- data ----

    Object valueAt(List<String> path) {
        return valueAt(root, path);
    }

    void write(List<String> path, Object value) {
        root = put(root, path, 0, normalise(value));
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.persistent && related(path, registration.query.path)) {
                deliver(registration, registration.query.snapshotNow());
            }
        }
    }

    /** Sets value at path below node and returns the new node; empty maps are dropped. */
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        if (!(node instanceof Map) && value == null) return node;   // nothing there to remove
        @SuppressWarnings("unchecked")
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<>();
        String key = path.get(depth);
        Object child = put(map.get(key), path, depth + 1, value);
        if (child == null) map.remove(key); else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    /** Converts a written value to stored form: whole numbers to Long, maps to LinkedHashMaps. */
    static Object normalise(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d % 1 == 0 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalise(entry.getValue());
                if (child != null) map.put(String.valueOf(entry.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** A deep copy of node; with sortKeys each map's children are put in key order. */
    static Object copy(Object node, boolean sortKeys) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> source = sortKeys ? new TreeMap<>((Map<?, ?>) node) : (Map<?, ?>) node;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue(), sortKeys));
        }
        return copy;
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) segments.add(segment);
        }
        return segments;
    }

    /** True when one path is the other or lies under it (segment-wise). */
    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    // ---- listeners ----

    void addListener(Query query, ValueEventListener listener, boolean persistent) {
        Registration registration = new Registration(query, listener, persistent);
        registrations.add(registration);
        deliver(registration, null);
    }

    void removeListener(ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener) {
                registration.removed = true;   // also cancels its answers not yet delivered
                it.remove();
            }
        }
    }

    /** Posts an answer; a null snapshot means "read the data when the answer runs". */
    private void deliver(final Registration registration, final DataSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registration.removed) return;
                if (!registration.persistent) {
                    registration.removed = true;
                    registrations.remove(registration);
                }
                registration.listener.onDataChange(snapshot != null ? snapshot : registration.query.snapshotNow());
            }
        });
    }

    // ---- starting data ----

    private static Object loadStartingData() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("database.json")) {
            if (in == null) throw new IllegalStateException("database.json not found next to FirebaseDatabase");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            return normalise(toMap(new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()))));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read database.json", e);
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value == JSONObject.NULL) continue;
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }
}
