// Stand-in for Firebase Realtime Database's Query: an immutable description of a read at one
// location of the in-memory stand-in database (ordering, equalTo/startAt filters, a limit), and
// the place where listeners are added and removed.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private static final int ORDER_NONE = 0, ORDER_BY_KEY = 1, ORDER_BY_CHILD = 2;

    final FirebaseDatabase database;
    final List<String> path;
    private final int order;
    private final List<String> orderChild;   // the child path for orderByChild
    private final String equalTo;
    private final Double startAt;
    private final Integer limit;

    Query(FirebaseDatabase database, List<String> path) {
        this(database, path, ORDER_NONE, null, null, null, null);
    }

    private Query(FirebaseDatabase database, List<String> path, int order, List<String> orderChild,
                  String equalTo, Double startAt, Integer limit) {
        this.database = database;
        this.path = path;
        this.order = order;
        this.orderChild = orderChild;
        this.equalTo = equalTo;
        this.startAt = startAt;
        this.limit = limit;
    }

    /**
     * Firebase throws IllegalArgumentException when a second orderBy call is chained onto a query;
     * this stub instead replaces the earlier ordering.
     */
    public Query orderByChild(String key) {
        return new Query(database, path, ORDER_BY_CHILD, FirebaseDatabase.split(key), equalTo, startAt, limit);
    }

    public Query orderByKey() {
        return new Query(database, path, ORDER_BY_KEY, null, equalTo, startAt, limit);
    }

    public Query equalTo(String value) {
        return new Query(database, path, order, orderChild, value, startAt, limit);
    }

    public Query startAt(double value) {
        return new Query(database, path, order, orderChild, equalTo, value, limit);
    }

    /**
     * Firebase rejects a limit of zero or less, and a second limit, with IllegalArgumentException;
     * this stub keeps any value, and a limit of 0 or below makes snapshotNow return a null value.
     */
    public Query limitToFirst(int limit) {
        return new Query(database, path, order, orderChild, equalTo, startAt, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, true);
        return listener;
    }

    /** Removes every registration of this listener, on any query, with its pending answers. */
    public void removeEventListener(ValueEventListener listener) {
        // Firebase removes only the registration made on this same query; this stub drops the
        // listener from every query.
        database.removeListener(listener);
    }

    /** The answer to this query from the data as it is now. */
    DataSnapshot snapshotNow() {
        Object node = database.valueAt(path);
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        if (order == ORDER_NONE && equalTo == null && startAt == null && limit == null) {
            return new DataSnapshot(key, FirebaseDatabase.copy(node, true));
        }
        if (!(node instanceof Map)) {
            return new DataSnapshot(key, null);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            children.add(Map.entry((String) entry.getKey(), entry.getValue()));
        }
        children.sort(Comparator.comparing((Map.Entry<String, Object> e) -> sortValue(e), Query::compareValues)
                .thenComparing(Map.Entry::getKey));

        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            Object sortValue = sortValue(child);
            if (equalTo != null && !equalTo.equals(sortValue)) continue;
            if (startAt != null && compareValues(sortValue, startAt) < 0) continue;
            if (limit != null && result.size() >= limit) break;
            result.put(child.getKey(), FirebaseDatabase.copy(child.getValue(), true));
        }
        return new DataSnapshot(key, result.isEmpty() ? null : result);
    }

    /** What a child is ordered and filtered by: its value at orderChild, else its key. */
    private Object sortValue(Map.Entry<String, Object> child) {
        return order == ORDER_BY_CHILD ? FirebaseDatabase.valueAt(child.getValue(), orderChild) : child.getKey();
    }

    /** Firebase's value order: null, false, true, numbers, strings, then nodes. */
    private static int compareValues(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0) return byRank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }
}
