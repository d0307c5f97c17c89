package com.almelio.skript;

import com.almelio.api.QueryResult;

import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.event.Event;

/**
 * Per-Skript-event store of the last query result and affected row count.
 *
 * <p>Storage is keyed by {@link Event} and held in a {@link WeakHashMap}, so entries vanish
 * automatically once the event is no longer referenced.
 */
public final class SkriptResultStore {

    /**
     * The two maps are independent: storing a result never clears the count, and storing a count
     * never clears the result.
     */
    private static final Map<Event, QueryResult> queryResults  = new WeakHashMap<>();
    private static final Map<Event, Integer>     affectedRows  = new WeakHashMap<>();

    private SkriptResultStore() {}

    public static void setQueryResult(Event event, QueryResult result) {
        // WeakHashMap is not thread-safe, so every access locks that map itself.
        synchronized (queryResults) {
            queryResults.put(event, result);
        }
    }

    public static QueryResult getQueryResult(Event event) {
        synchronized (queryResults) {
            return queryResults.get(event);
        }
    }

    public static void setAffectedRows(Event event, int rows) {
        synchronized (affectedRows) {
            affectedRows.put(event, rows);
        }
    }

    /** Returns the stored affected row count, or -1 if none was stored for the event. */
    public static int getAffectedRows(Event event) {
        synchronized (affectedRows) {
            // -1 tells "nothing stored for this event" apart from a genuine 0 affected rows.
            return affectedRows.getOrDefault(event, -1);
        }
    }
}
