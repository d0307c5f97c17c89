/*
 * A single numeric Skript expression that reads the affected-row count that SkriptResultStore
 * holds for the current event.
 */
package com.almelio.skript.expressions;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import com.almelio.skript.SkriptResultStore;

import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

/**
 * The row count that the last execute sql stored for this event; -1 after a failed statement or
 * when none was stored.
 */
public class ExprLastAffectedRows extends SimpleExpression<Number> {

    /**
     * Takes no sub-expressions, so every parse is accepted.
     */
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
    protected Number[] get(Event e) {
        // The stored count is wrapped in a one-element array without a check, matching isSingle.
        return new Number[]{SkriptResultStore.getAffectedRows(e)};
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    public Class<? extends Number> getReturnType() {
        return Number.class;
    }

    @Override
    public String toString(@Nullable Event e, boolean debug) {
        // Fixed text that Skript prints for this expression; it does not depend on the event.
        return "last sql affected rows";
    }
}
