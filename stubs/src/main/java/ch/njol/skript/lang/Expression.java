// Stand-in for Skript's expression: a value worked out for an event.
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public interface Expression<T> {

    T getSingle(Event e);

    String toString(Event e, boolean debug);
}
