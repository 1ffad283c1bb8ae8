/*
 * Keeps one counter per PrefsStore for the life of the process. getInstance finds or creates the
 * tracker for a store. record and getCount change and read the count under that tracker's lock.
 */
package br.com.calretec.usage;

import br.com.calretec.data.PrefsStore;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Counts the failed content checks of one store while the process lives.
 */
public class UsageTracker {
    /**
     * Weak keys let a store that is no longer referenced be collected, together with its count.
     */
    private static final Map<PrefsStore, UsageTracker> instances = new WeakHashMap<>();

    private int count;

    /**
     * Synchronized on the class, so two threads asking for the same store get the same tracker.
     */
    public static synchronized UsageTracker getInstance(PrefsStore store) {
        UsageTracker tracker = instances.get(store);
        if (tracker == null) {
            tracker = new UsageTracker();
            instances.put(store, tracker);
        }
        return tracker;
    }

    public synchronized void record() {
        count++;
    }

    public synchronized int getCount() {
        return count;
    }
}
