/*
 * Looks up one cell of a query result by column name and 1-based row number. It reads either an
 * explicitly supplied result or the one SkriptResultStore holds for the current event, and it
 * yields nothing when an input, the result or the cell value is missing.
 */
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
 * 获取查询结果指定行的指定列的值。
 * <p>
 * 行号从 1 开始。
 * 若找不到数据则返回不设（空）。
 */
public class ExprResultValue extends SimpleExpression<Object> {

    private Expression<String> columnExpr;
    private Expression<Number> rowExpr;
    @Nullable
    private Expression<?> resultExpr;

    @Override
    public boolean init(
            Expression<?>[] exprs,
            int pattern,
            Kleenean isDelayed,
            SkriptParser.ParseResult parseResult) {
        columnExpr = (Expression<String>) exprs[0];
        rowExpr    = (Expression<Number>) exprs[1];
        // 可选的 QueryResult 来源；为 null 时从 SkriptResultStore 读取
        resultExpr = exprs.length > 2 ? exprs[2] : null;
        return true;
    }

    @Override
    @Nullable
    protected Object[] get(Event e) {
        String column = columnExpr.getSingle(e);
        Number rowNum = rowExpr.getSingle(e);
        // A missing column name or row number gives an empty array, which Skript treats as not
        // set.
        if (column == null || rowNum == null) return new Object[0];

        // 优先使用显式指定的 QueryResult，否则使用 SkriptResultStore 中保存的结果
        QueryResult qr;
        if (resultExpr != null) {
            Object val = resultExpr.getSingle(e);
            // A value of any other type is treated like no result, giving an empty answer rather
            // than an error.
            qr = val instanceof QueryResult ? (QueryResult) val : null;
        } else {
            qr = SkriptResultStore.getQueryResult(e);
        }
        if (qr == null) return new Object[0];

        // Scripts number rows from 1, while the result is indexed from 0, so row 3 reads index 2.
        // intValue truncates fractions, so row 2.7 also reads index 1.
        int index = rowNum.intValue() - 1;
        Object value = qr.getValue(index, column);
        // A null cell and a lookup that finds nothing both end as an empty array.
        return value != null ? new Object[]{value} : new Object[0];
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    public Class<?> getReturnType() {
        return Object.class;
    }

    @Override
    public String toString(@Nullable Event e, boolean debug) {
        // Only the column and row appear in the text; an explicit result source is not shown.
        return "column " + columnExpr.toString(e, debug)
                + " of row " + rowExpr.toString(e, debug);
    }
}
