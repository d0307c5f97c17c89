package com.almelio.api;

import com.almelio.database.DatabaseType;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Primary API interface for all database operations.
 */
public interface IDatabaseManager {

    // ---------------------------------------------------------------
    // Async query / execute
    // ---------------------------------------------------------------

    /**
     * Execute a SELECT query asynchronously.
     *
     * @param sql    parameterized SQL string
     * @param params parameters bound positionally
     */
    CompletableFuture<QueryResult> queryAsync(String sql, Object... params);

    /**
     * Execute a SELECT query with callback.
     */
    void queryAsync(String sql, Consumer<QueryResult> callback, Object... params);

    /**
     * Execute an INSERT, UPDATE, or DELETE asynchronously.
     *
     * @return number of rows affected
     */
    CompletableFuture<Integer> executeAsync(String sql, Object... params);

    /**
     * Execute with callback.
     */
    void executeAsync(String sql, Consumer<Integer> callback, Object... params);

    /**
     * Execute a batch of identical statements with different parameter sets.
     *
     * @param sql        parameterized SQL string
     * @param paramBatch list of parameter arrays (one per row)
     * @return array of affected row counts per statement
     */
    CompletableFuture<int[]> executeBatchAsync(String sql, List<Object[]> paramBatch);

    /**
     * Execute a series of operations inside a single transaction.
     */
    CompletableFuture<Void> transactionAsync(TransactionCallback callback);

    // ---------------------------------------------------------------
    // Metadata / lifecycle
    // ---------------------------------------------------------------

    /** The user-defined name from config.yml */
    String getName();

    /** The database type this manager connects to */
    DatabaseType getType();

    /** True if a connection can currently be obtained */
    boolean isConnected();

    /** Close the connection pool */
    void close();

    /** Reconnect after a close() call */
    void reconnect();

    // ---------------------------------------------------------------
    // Callback for transactions
    // ---------------------------------------------------------------

    @FunctionalInterface
    interface TransactionCallback {
        /**
         * Run every statement through the given Connection so that all of them belong to the one
         * transaction. The callback may throw any checked exception.
         */
        void execute(Connection connection) throws Exception;
    }
}
