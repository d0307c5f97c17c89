// Stand-in for Skript's item of a trigger: items form a chain that is walked for one event.
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public abstract class TriggerItem {

    private TriggerItem next;

    /** Runs this item and returns the item to run next, or null to stop the walk. */
    protected abstract TriggerItem walk(Event e);

    public abstract String toString(Event e, boolean debug);

    public TriggerItem getNext() { return next; }

    public TriggerItem setNext(TriggerItem next) {
        this.next = next;
        return this;
    }

    /** Walks the chain from start (which may be null) for the event. */
    public static void walk(TriggerItem start, Event e) {
        for (TriggerItem item = start; item != null; ) item = item.walk(e);
    }
}
