package com.almelio.players;

import com.almelio.DDatabasePlugin;
import com.almelio.api.IDatabaseManager;
import com.almelio.api.QueryResult;
import com.almelio.database.DatabaseRegistry;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Handles automatic player-data migration when the configured players database name or table
 * changes between restarts.
 *
 * <p>State is tracked in {@code player_db_state.yml} inside the plugin data folder. The
 * configured values are compared to the saved state. If they differ, all rows are copied from
 * the old location to the new one, then the state file is updated.
 */
public final class PlayersMigration {

    private static final String STATE_FILE = "player_db_state.yml";
    /**
     * This matches MySQL DATETIME text and SQLite datetime('now') output, e.g. 19 characters
     * 'yyyy-MM-dd HH:mm:ss'.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private PlayersMigration() {}

    /**
     * Call once during plugin startup AFTER the player table has been created.
     *
     * @param plugin   the DDatabase plugin instance
     * @param current  the active {@link PlayerTracker} for the current config
     * @param registry the database registry (to look up an old database by name)
     */
    public static void migrateIfNeeded(DDatabasePlugin plugin,
                                       PlayerTracker current,
                                       DatabaseRegistry registry) {
        File stateFile = new File(plugin.getDataFolder(), STATE_FILE);
        // On the first run the current location is only recorded. Nothing is copied, even if rows
        // exist elsewhere.
        if (!stateFile.exists()) {
            // No state yet; just save state, nothing to migrate
            saveState(plugin, stateFile, current.getDatabase().getName(), current.getTable());
            return;
        }

        YamlConfiguration state = YamlConfiguration.loadConfiguration(stateFile);
        // If the key is missing, the last database reads as "". That counts as changed unless the
        // current name is also empty.
        String lastDb    = state.getString("players-database", "");
        String lastTable = state.getString("players-table", "players");

        String currentDb    = current.getDatabase().getName();
        String currentTable = current.getTable();

        // The comparison is exact and case-sensitive, so renaming only the case still triggers a
        // migration.
        if (currentDb.equals(lastDb) && currentTable.equals(lastTable)) {
            return; // no change
        }

        plugin.getLogger().info("[DDatabase] Players location changed (" + lastDb + "." + lastTable
            + " → " + currentDb + "." + currentTable + "). Starting migration...");

        // Resolve old database manager from registry (may be null if config was edited)
        IDatabaseManager oldDbManager = registry.getDatabase(lastDb);
        if (oldDbManager == null) {
            plugin.getLogger().warning("[DDatabase] Migration skipped: old database '" + lastDb
                + "' is not in config. Migrate manually if needed.");
            // The state is saved anyway, so a skipped migration is not retried on the next start.
            saveState(plugin, stateFile, currentDb, currentTable);
            return;
        }

        PlayerTracker oldTracker = new PlayerTracker(oldDbManager, lastTable);

        try {
            // join() blocks startup until the query ends. Any failure arrives as a
            // CompletionException and is caught below.
            QueryResult rows = oldTracker.selectAll().join();
            if (rows.isEmpty()) {
                plugin.getLogger().info("[DDatabase] Migration: old table is empty, nothing to copy.");
                saveState(plugin, stateFile, currentDb, currentTable);
                return;
            }

            List<Object[]> batch = new ArrayList<>(rows.size());
            for (Map<String, Object> row : rows.getRows()) {
                // The element order must match the column order that insertBatch expects.
                batch.add(new Object[]{
                    str(row.get("uuid")),
                    str(row.get("name")),
                    timestamp(row.get("first_join")),
                    timestamp(row.get("last_join"))
                });
            }

            // Rows whose UUID already exists in the target are skipped, not merged. A zero or
            // negative count per row is not counted as copied.
            int[] results = current.insertBatch(batch).join();
            int copied = 0;
            for (int r : results) if (r > 0) copied++;
            plugin.getLogger().info("[DDatabase] Migration done: " + copied + "/" + rows.size() + " row(s) copied.");

        } catch (Exception e) {
            // The source is only ever read here, never modified.
            plugin.getLogger().log(Level.WARNING, "[DDatabase] Migration failed — old data is untouched.", e);
        }

        // This also runs after a failure, so a failed migration is not retried automatically.
        saveState(plugin, stateFile, currentDb, currentTable);
    }

    private static String str(Object val) {
        // A null becomes "", which still passes the NOT NULL columns.
        return val == null ? "" : String.valueOf(val);
    }

    private static String timestamp(Object val) {
        if (val == null) return LocalDateTime.now().format(FMT);
        if (val instanceof Timestamp ts) return ts.toLocalDateTime().format(FMT);
        // MySQL's driver returns DATETIME as LocalDateTime, whose toString has a 'T' and may drop the seconds
        if (val instanceof LocalDateTime ldt) return ldt.format(FMT);
        // Text timestamps: strip fractional seconds or zone offset if present
        String s = String.valueOf(val);
        // Index 19 is the character just past 'yyyy-MM-dd HH:mm:ss'. A suffix such as '.123' or
        // '+00' is cut, leaving those 19 characters.
        if (s.length() > 19 && (s.charAt(19) == '.' || s.charAt(19) == '+')) s = s.substring(0, 19);
        return s.isBlank() ? LocalDateTime.now().format(FMT) : s;
    }

    private static void saveState(DDatabasePlugin plugin, File stateFile, String dbName, String table) {
        // A fresh configuration is written, so any other keys in the file are discarded.
        YamlConfiguration state = new YamlConfiguration();
        state.set("players-database", dbName);
        state.set("players-table", table);
        try {
            state.save(stateFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "[DDatabase] Could not save player DB state", e);
        }
    }
}
