package com.almelio.skript.expressions;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import com.almelio.api.QueryResult;
import com.almelio.skript.SkriptResultStore;

import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

/**
 * The QueryResult that the last query sql stored for this event, for use with
 * {@code column ... of row ... of last sql result}. Nothing when none was stored.
 */
public class ExprLastQueryResult extends SimpleExpression<Object> {

    @Override
    public boolean init(
            Expression<?>[] exprs,
            int pattern,
            Kleenean isDelayed,
            SkriptParser.ParseResult parseResult) {
        return true;
    }

    @Override
    @Nullable
    protected Object[] get(Event e) {
        QueryResult qr = SkriptResultStore.getQueryResult(e);
        return qr != null ? new Object[]{qr} : new Object[0];
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    public Class<?> getReturnType() {
        return QueryResult.class;
    }

    @Override
    public String toString(@Nullable Event e, boolean debug) {
        return "last sql result";
    }
}
