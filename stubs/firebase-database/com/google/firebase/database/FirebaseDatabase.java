// Stand-in for the Firebase Realtime Database client, which is not served here: an in-memory
// tree of nested maps (leaves: String, Long, Double, Boolean) shared by the whole process.
// Listeners get the current value at once and every later change, posted to the main looper as
// the real client delivers them. Nothing is persisted or sent anywhere.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private static final Object UNSET = new Object();
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Random random = new Random();
    private final List<Registration> registrations = new ArrayList<Registration>();
    private Object root; // null, a leaf, or an (immutable once stored) sorted map
    private long lastPushTime = -1;
    private final int[] lastPushRandom = new int[12];

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** Nothing to persist in memory: accepted and ignored. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Values.parsePath(path));
    }

    /**
     * Stand-in only (the real client has no such call), for tests: drops all data and every
     * listener, so nothing registered by an earlier test hears later writes.
     */
    public synchronized void clearForTests() {
        root = null;
        for (Registration r : registrations) {
            r.active = false;
        }
        registrations.clear();
    }

    // ---- used by DatabaseReference and Query ----

    synchronized void write(List<String> path, Object value) {
        root = Values.setAt(root, path, 0, value);
        for (Registration r : registrations) {
            r.update();
        }
    }

    synchronized void addValueListener(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener, null, once);
        if (!once) {
            registrations.add(r);
        }
        r.update();
    }

    synchronized void removeListener(ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.valueListener == listener) {
                r.active = false;
                it.remove();
            }
        }
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration r = new Registration(query, null, listener, false);
        registrations.add(r);
        r.update();
    }

    synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            // Same millisecond: count the random part up by one, so keys keep their order.
            int i = 11;
            while (i >= 0 && lastPushRandom[i] == 63) {
                lastPushRandom[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastPushRandom[i]++;
            }
        } else {
            lastPushTime = now;
            for (int i = 0; i < 12; i++) {
                lastPushRandom[i] = random.nextInt(64);
            }
        }
        char[] id = new char[20];
        long t = now;
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (t % 64));
            t /= 64;
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        }
        return new String(id);
    }

    private static void post(Runnable runnable) {
        // A new Handler at each delivery: the test host may replace the main looper between runs.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** One listener on one query; remembers what it was last told, to send only the changes. */
    private final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        volatile boolean active = true;
        Object lastValue = UNSET;
        LinkedHashMap<String, Object> lastChildren = new LinkedHashMap<String, Object>();

        Registration(Query query, ValueEventListener v, ChildEventListener c, boolean once) {
            this.query = query;
            this.valueListener = v;
            this.childListener = c;
            this.once = once;
        }

        /** Called with the database lock held. */
        void update() {
            Object node = Values.nodeAt(root, query.path);
            if (valueListener != null) {
                Object view = query.isFiltered()
                        ? Values.emptyToNull(Values.children(node, query))
                        : node;
                if (lastValue != UNSET && Values.same(lastValue, view)) {
                    return;
                }
                lastValue = view;
                final DataSnapshot snapshot = new DataSnapshot(view);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            if (once) {
                                active = false;
                            }
                            valueListener.onDataChange(snapshot);
                        }
                    }
                });
            } else {
                LinkedHashMap<String, Object> now = Values.children(node, query);
                childEvents(lastChildren, now);
                lastChildren = now;
            }
        }

        private void childEvents(LinkedHashMap<String, Object> before,
                                 LinkedHashMap<String, Object> now) {
            for (Map.Entry<String, Object> e : before.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    deliver(3, new DataSnapshot(e.getValue()), null);
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                String key = e.getKey();
                DataSnapshot snapshot = new DataSnapshot(e.getValue());
                if (!before.containsKey(key)) {
                    deliver(0, snapshot, previous);
                } else if (!Values.same(before.get(key), e.getValue())) {
                    deliver(1, snapshot, previous);
                    if (!Values.same(previousKey(before, key, now), previous)) {
                        deliver(2, snapshot, previous);
                    }
                }
                previous = key;
            }
        }

        /** The key before {@code key} in {@code map}, counting only keys still present. */
        private String previousKey(Map<String, Object> map, String key, Map<String, Object> now) {
            String previous = null;
            for (String k : map.keySet()) {
                if (k.equals(key)) {
                    return previous;
                }
                if (now.containsKey(k)) {
                    previous = k;
                }
            }
            return previous;
        }

        private void deliver(final int kind, final DataSnapshot snapshot, final String previous) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!active) {
                        return;
                    }
                    switch (kind) {
                        case 0: childListener.onChildAdded(snapshot, previous); break;
                        case 1: childListener.onChildChanged(snapshot, previous); break;
                        case 2: childListener.onChildMoved(snapshot, previous); break;
                        default: childListener.onChildRemoved(snapshot); break;
                    }
                }
            });
        }
    }
}
