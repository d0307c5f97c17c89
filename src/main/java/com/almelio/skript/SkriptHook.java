/*
 * Registers with Skript two sections whose patterns run or query an SQL string, optionally in a
 * named database, plus three expressions that read the last affected row count, the last result,
 * and one column value of a numbered row.
 */
package com.almelio.skript;

import ch.njol.skript.Skript;
import ch.njol.skript.lang.ExpressionType;

import com.almelio.DDatabasePlugin;
import com.almelio.skript.effects.EffectExecuteSQL;
import com.almelio.skript.effects.EffectQuerySQL;
import com.almelio.skript.expressions.ExprLastAffectedRows;
import com.almelio.skript.expressions.ExprLastQueryResult;
import com.almelio.skript.expressions.ExprResultValue;

/**
 * Registers all DDatabase Skript elements.
 */
public final class SkriptHook {

    private SkriptHook() {}

    /**
     * Exceptions thrown by any Skript registration call are not caught here and propagate to the
     * caller.
     */
    public static void register(DDatabasePlugin plugin) throws Exception {
        // The dash in %-string% makes the database name optional with no default value, so leaving
        // out the "in database" part gives no database expression.
        Skript.registerSection(EffectExecuteSQL.class,
            "execute [async] sql [query] %string% [in [database] %-string%]");

        Skript.registerSection(EffectQuerySQL.class,
            "query [async] sql %string% [in [database] %-string%]");

        Skript.registerExpression(ExprLastAffectedRows.class, Number.class, ExpressionType.SIMPLE,
            "[the] last sql affected rows", "[the] last sql (update|execute) count");

        Skript.registerExpression(ExprLastQueryResult.class, Object.class, ExpressionType.SIMPLE,
            "[the] last sql (result|query result)", "[the] last sql rows");

        // The trailing %-object% is optional, so each pattern matches with or without an explicit
        // result to read from.
        Skript.registerExpression(ExprResultValue.class, Object.class, ExpressionType.COMBINED,
            "[the] [sql] column %string% of row %number% [of [result] %-object%]",
            "[the] [sql] value of column %string% in row %number% [of [result] %-object%]");
    }
}
