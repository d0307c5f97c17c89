// Stand-in for Skript's literal: a quoted text or a number written in the script.
package ch.njol.skript.lang.util;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import org.bukkit.event.Event;

public class SimpleLiteral<T> extends SimpleExpression<T> {

    private final T[] values;

    @SafeVarargs
    public SimpleLiteral(T... values) {
        this.values = values;
    }

    @Override
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
        return true;
    }

    @Override
    protected T[] get(Event e) { return values; }

    @Override
    public boolean isSingle() { return values.length == 1; }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends T> getReturnType() { return (Class<? extends T>) values.getClass().getComponentType(); }

    @Override
    public String toString(Event e, boolean debug) {
        // Several values print as a bracketed list here, where Skript joins them with "and" or
        // "or".
        return values.length == 1 ? String.valueOf(values[0]) : java.util.Arrays.toString(values);
    }
}
