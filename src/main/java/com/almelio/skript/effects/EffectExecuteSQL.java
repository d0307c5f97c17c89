/*
 * Runs a SQL statement from a Skript section off the main thread, then resumes the script on the
 * main thread. init stores the SQL and optional database expressions and loads the section body.
 * walk evaluates them and hands the statement to DDatabase on an async task, waiting up to the
 * configured timeout. It then schedules a main-thread task that records the affected-row count in
 * SkriptResultStore for this event and walks the body, or the following item when there is no
 * body.
 */
package com.almelio.skript.effects;

import ch.njol.skript.config.SectionNode;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.Section;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.TriggerItem;
import ch.njol.util.Kleenean;

import com.almelio.DDatabasePlugin;
import com.almelio.api.DDatabase;
import com.almelio.skript.SkriptResultStore;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

public class EffectExecuteSQL extends Section {

    private Expression<String> sqlExpr;
    @Nullable
    private Expression<String> dbExpr;

    @Override
    public boolean init(
            Expression<?>[] exprs,
            int matchedPattern,
            Kleenean isDelayed,
            SkriptParser.ParseResult parseResult,
            @Nullable SectionNode sectionNode,
            List<TriggerItem> triggerItems) {
        sqlExpr = (Expression<String>) exprs[0];
        // The database expression is optional. It is kept only when a second expression slot
        // exists and was filled; otherwise DDatabase's single-argument execute is used.
        dbExpr = exprs.length > 1 && exprs[1] != null ? (Expression<String>) exprs[1] : null;
        if (sectionNode != null) {
            loadCode(sectionNode);
        }
        return true;
    }

    @Override
    @Nullable
    protected TriggerItem walk(Event e) {
        DDatabasePlugin plugin = DDatabasePlugin.getInstance();
        // Without an enabled plugin instance the statement is not run. Because getNext() is
        // returned, the section body is skipped as well.
        if (plugin == null || !plugin.isEnabled()) {
            return getNext();
        }

        String sql = sqlExpr.getSingle(e);
        // A null or blank SQL string is logged and skipped, and the body does not run.
        if (sql == null || sql.isBlank()) {
            plugin.getLogger().warning("[DDatabase/Skript] execute sql received null/blank SQL, skipping.");
            return getNext();
        }

        String dbName = dbExpr != null ? dbExpr.getSingle(e) : null;
        // The next item is captured before going async so the main-thread task can still continue
        // the trigger when the body is empty.
        final TriggerItem finalNext = getNext();

        // 静默执行异步，但完成后回主线程更新 last affected rows 并执行后续节点
        int timeoutSeconds = plugin.getConfigLoader().getQueryTimeoutSeconds();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // -1 stays as the recorded count when the call throws or exceeds the timeout. For
            // example, a statement slower than a 5-second timeout lands in the catch, and -1 is
            // stored.
            int affected = -1;
            try {
                if (dbName != null) {
                    affected = DDatabase.execute(dbName, sql).get(timeoutSeconds, TimeUnit.SECONDS);
                } else {
                    affected = DDatabase.execute(sql).get(timeoutSeconds, TimeUnit.SECONDS);
                }
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "[DDatabase/Skript] execute sql failed: " + sql, ex);
            }
            final int affectedFinal = affected;
            DDatabasePlugin pluginMain = DDatabasePlugin.getInstance();
            // The instance is checked again because the plugin may have been disabled while the
            // statement ran. In that case nothing is scheduled, and the trigger does not continue
            // past this section.
            if (pluginMain != null && pluginMain.isEnabled()) {
                Bukkit.getScheduler().runTask(pluginMain, () -> {
                    SkriptResultStore.setAffectedRows(e, affectedFinal);
                    // The body's last item goes on to the items after this section by itself.
                    if (first != null) {
                        TriggerItem.walk(first, e);
                    } else {
                        TriggerItem.walk(finalNext, e);
                    }
                });
            }
        });

        // Returning null ends the current walk here. Execution resumes only from the scheduled
        // main-thread task.
        return null;
    }

    @Override
    public String toString(@Nullable Event e, boolean debug) {
        return "execute sql " + sqlExpr.toString(e, debug)
                + (dbExpr != null ? " in database " + dbExpr.toString(e, debug) : "");
    }
}
