package com.almelio.api;

import com.almelio.database.DatabaseRegistry;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static facade for zero-boilerplate database access.
 * <p>
 * Initialised automatically when DDatabase is enabled.
 * No dependency injection or setup required in dependent plugins.
 *
 * <pre>
 * // Named database
 * DDatabase.query("mysql", "SELECT * FROM players WHERE uuid = ?", uuid).thenAccept(...);
 *
 * // Default database
 * DDatabase.query("SELECT * FROM players WHERE uuid = ?", uuid).thenAccept(...);
 * </pre>
 */
public final class DDatabase {

    /**
     * volatile so that init and shutdown on the server thread are seen by async threads calling
     * the facade.
     */
    private static volatile DatabaseRegistry registry;

    private DDatabase() {}

    // ---------------------------------------------------------------
    // Initialisation (called by DDatabasePlugin only)
    // ---------------------------------------------------------------

    public static void init(DatabaseRegistry reg) {
        // Replaces any earlier registry. The plugin calls this only after at least one database
        // has connected.
        registry = reg;
    }

    public static void shutdown() {
        registry = null;
    }

    // ---------------------------------------------------------------
    // Registry accessors
    // ---------------------------------------------------------------

    @Nullable
    public static IDatabaseManager getDatabase(String name) {
        // Returns null for an unknown name. The query and execute shortcuts throw instead.
        return checkInit().getDatabase(name);
    }

    @NotNull
    public static IDatabaseManager getDefaultDatabase() {
        return checkInit().getDefaultDatabase();
    }

    @NotNull
    public static Set<String> getDatabaseNames() {
        return checkInit().getDatabaseNames();
    }

    public static boolean hasDatabase(String name) {
        return checkInit().hasDatabase(name);
    }

    // ---------------------------------------------------------------
    // Query shortcuts (named DB)
    // ---------------------------------------------------------------

    public static CompletableFuture<QueryResult> query(String dbName, String sql, Object... params) {
        // An unknown name throws IllegalArgumentException synchronously, before any future exists,
        // so callers must catch it and not rely on exceptionally().
        return getRequiredDatabase(dbName).queryAsync(sql, params);
    }

    public static void query(String dbName, String sql, Consumer<QueryResult> callback, Object... params) {
        getRequiredDatabase(dbName).queryAsync(sql, callback, params);
    }

    public static CompletableFuture<Integer> execute(String dbName, String sql, Object... params) {
        return getRequiredDatabase(dbName).executeAsync(sql, params);
    }

    public static void execute(String dbName, String sql, Consumer<Integer> callback, Object... params) {
        getRequiredDatabase(dbName).executeAsync(sql, callback, params);
    }

    public static CompletableFuture<int[]> executeBatch(String dbName, String sql, List<Object[]> paramBatch) {
        return getRequiredDatabase(dbName).executeBatchAsync(sql, paramBatch);
    }

    public static CompletableFuture<Void> transaction(String dbName, IDatabaseManager.TransactionCallback callback) {
        return getRequiredDatabase(dbName).transactionAsync(callback);
    }

    // ---------------------------------------------------------------
    // Query shortcuts (default DB)
    // ---------------------------------------------------------------

    public static CompletableFuture<QueryResult> query(String sql, Object... params) {
        // Default-database shortcuts exist only for query and execute. For callbacks, batches or
        // transactions, use getDefaultDatabase().
        return getDefaultDatabase().queryAsync(sql, params);
    }

    public static CompletableFuture<Integer> execute(String sql, Object... params) {
        return getDefaultDatabase().executeAsync(sql, params);
    }

    // ---------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------

    private static IDatabaseManager getRequiredDatabase(String name) {
        DatabaseRegistry reg = checkInit();
        IDatabaseManager db = reg.getDatabase(name);
        if (db == null) {
            throw new IllegalArgumentException(
                    "[DDatabase] Database not found: '" + name + "'. Available: "
                    + reg.getDatabaseNames());
        }
        return db;
    }

    /**
     * Throws before DDatabase.init and after DDatabase.shutdown, that is, while the plugin is not
     * enabled. Returns the registry it checked, read once, so that a shutdown in between can't
     * turn it null.
     */
    private static DatabaseRegistry checkInit() {
        DatabaseRegistry reg = registry;
        if (reg == null) {
            throw new IllegalStateException(
                    "[DDatabase] API is not initialized. Is the DDatabase plugin enabled?");
        }
        return reg;
    }
}
