package com.almelio.players;

import com.almelio.api.IDatabaseManager;
import com.almelio.api.QueryResult;
import com.almelio.database.DatabaseType;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Creates and maintains a table that records unique players who have joined the server.
 */
public final class PlayerTracker {

    private final IDatabaseManager database;
    private final String table;

    /**
     * The table name is spliced into every statement, wrapped in the quoting from quoted(). It is
     * never bound as a parameter.
     */
    public PlayerTracker(IDatabaseManager database, String table) {
        this.database = database;
        this.table = table;
    }

    /**
     * Creates the player-tracking table if it does not already exist.
     *
     * @return future resolving when the table is ready
     */
    public CompletableFuture<Integer> initTable() {
        return database.executeAsync(buildCreateTableSql());
    }

    /**
     * Inserts or updates the player record for the given UUID and name.
     * The {@code uuid} column is treated as the unique key — existing rows are updated.
     *
     * @param uuid player UUID
     * @param name current player name
     */
    public void upsertPlayer(UUID uuid, String name) {
        // The future is dropped, so this returns before the write finishes and the caller never
        // sees a failure.
        database.executeAsync(buildUpsertSql(), buildUpsertParams(uuid, name));
    }

    /**
     * Returns all tracked players as a {@link QueryResult}.
     *
     * @return future resolving with all rows in the players table
     */
    public CompletableFuture<QueryResult> selectAll() {
        return database.queryAsync("SELECT uuid, name, first_join, last_join FROM " + quoted(table));
    }

    /**
     * Batch-inserts players, skipping UUIDs that already exist. Rows keep the timestamps they are given.
     *
     * @param rows list of {@code {uuid, name, first_join, last_join}} arrays
     * @return future resolving with per-row affected counts
     */
    public CompletableFuture<int[]> insertBatch(List<Object[]> rows) {
        // Each array must follow the column order uuid, name, first_join, last_join. A UUID that
        // already exists keeps its row unchanged, and PlayersMigration counts only positive
        // per-row results as copied.
        return database.executeBatchAsync(buildInsertIgnoreSql(), rows);
    }

    public IDatabaseManager getDatabase() { return database; }
    public String getTable() { return table; }

    private String buildCreateTableSql() {
        // These switch expressions have no default branch. A new DatabaseType constant will not
        // compile until every builder handles it.
        return switch (database.getType()) {
            // VARCHAR(36) fits a UUID string: 32 hex digits plus 4 hyphens. MySQL's ON UPDATE
            // refreshes last_join by itself, but the other dialects set it in the upsert.
            case MYSQL -> "CREATE TABLE IF NOT EXISTS " + quoted(table) + " ("
                + "`uuid` VARCHAR(36) NOT NULL, "
                + "`name` VARCHAR(16) NOT NULL, "
                + "`first_join` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "
                + "`last_join` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, "
                + "PRIMARY KEY (`uuid`)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
            case POSTGRESQL -> "CREATE TABLE IF NOT EXISTS " + quoted(table) + " ("
                + "uuid VARCHAR(36) NOT NULL, "
                + "name VARCHAR(16) NOT NULL, "
                + "first_join TIMESTAMP NOT NULL DEFAULT NOW(), "
                + "last_join TIMESTAMP NOT NULL DEFAULT NOW(), "
                + "PRIMARY KEY (uuid)"
                + ")";
            // SQLite keeps times as 'yyyy-MM-dd HH:mm:ss' text, the same format PlayersMigration
            // writes.
            case SQLITE -> "CREATE TABLE IF NOT EXISTS " + quoted(table) + " ("
                + "uuid TEXT NOT NULL PRIMARY KEY, "
                + "name TEXT NOT NULL, "
                + "first_join TEXT NOT NULL DEFAULT (datetime('now')), "
                + "last_join TEXT NOT NULL DEFAULT (datetime('now'))"
                + ")";
        };
    }

    private String buildUpsertSql() {
        return switch (database.getType()) {
            // first_join is set only on insert. On conflict, only name and last_join change, so
            // the first join time survives renames.
            case MYSQL -> "INSERT INTO " + quoted(table) + " (uuid, name, first_join, last_join) "
                + "VALUES (?, ?, NOW(), NOW()) "
                + "ON DUPLICATE KEY UPDATE name = ?, last_join = NOW()";
            // EXCLUDED refers to the proposed row, so name is bound once here, unlike the MySQL
            // form.
            case POSTGRESQL -> "INSERT INTO " + quoted(table) + " (uuid, name, first_join, last_join) "
                + "VALUES (?, ?, NOW(), NOW()) "
                + "ON CONFLICT (uuid) DO UPDATE SET name = EXCLUDED.name, last_join = NOW()";
            case SQLITE -> "INSERT INTO " + quoted(table) + " (uuid, name, first_join, last_join) "
                + "VALUES (?, ?, datetime('now'), datetime('now')) "
                + "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, last_join = datetime('now')";
        };
    }

    private Object[] buildUpsertParams(UUID uuid, String name) {
        // MySQL ON DUPLICATE KEY UPDATE needs the name param twice; others only once
        if (database.getType() == DatabaseType.MYSQL) {
            return new Object[]{uuid.toString(), name, name};
        }
        return new Object[]{uuid.toString(), name};
    }

    private String buildInsertIgnoreSql() {
        return switch (database.getType()) {
            case MYSQL -> "INSERT IGNORE INTO " + quoted(table) + " (uuid, name, first_join, last_join) VALUES (?, ?, ?, ?)";
            case POSTGRESQL -> "INSERT INTO " + quoted(table) + " (uuid, name, first_join, last_join) "
                + "VALUES (?, ?, ?, ?) ON CONFLICT (uuid) DO NOTHING";
            case SQLITE -> "INSERT OR IGNORE INTO " + quoted(table) + " (uuid, name, first_join, last_join) VALUES (?, ?, ?, ?)";
        };
    }

    /**
     * PostgreSQL treats double-quoted identifiers as case-sensitive, so "Players" and players are
     * different tables.
     */
    private String quoted(String name) {
        return switch (database.getType()) {
            case MYSQL -> "`" + name + "`";
            case POSTGRESQL, SQLITE -> "\"" + name + "\"";
        };
    }
}
