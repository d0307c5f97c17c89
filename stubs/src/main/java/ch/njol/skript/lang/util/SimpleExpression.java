// Stand-in for Skript's base class of expressions: getSingle gives the first value of get.
package ch.njol.skript.lang.util;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import org.bukkit.event.Event;

public abstract class SimpleExpression<T> implements Expression<T> {

    public abstract boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                                 SkriptParser.ParseResult parseResult);

    protected abstract T[] get(Event e);

    public abstract boolean isSingle();

    public abstract Class<? extends T> getReturnType();

    @Override
    public T getSingle(Event e) {
        T[] values = get(e);
        // Several values give the first here; Skript's SimpleExpression throws instead.
        return values == null || values.length == 0 ? null : values[0];
    }
}
