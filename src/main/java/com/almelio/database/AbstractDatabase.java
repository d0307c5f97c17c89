package com.almelio.database;

import com.almelio.api.IDatabaseManager;
import com.almelio.api.QueryResult;
import com.almelio.async.AsyncExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Base class providing the shared, async-first query and transaction logic
 * for both pool-backed and fallback JDBC database implementations.
 *
 * Subclasses only need to implement {@link #getConnection()} to supply JDBC connections.
 */
public abstract class AbstractDatabase implements IDatabaseManager {

    protected final DatabaseConfig  config;
    protected final AsyncExecutor   executor;
    protected final Logger          logger;

    protected AbstractDatabase(DatabaseConfig config, AsyncExecutor executor, Logger logger) {
        this.config   = config;
        this.executor = executor;
        this.logger   = logger;
    }

    /** Returns a JDBC {@link Connection} from the underlying pool (or a new connection). */
    protected abstract Connection getConnection() throws SQLException;

    // ------------------------------------------------------------------ //
    //  Async Query
    // ------------------------------------------------------------------ //

    @Override
    @NotNull
    public CompletableFuture<QueryResult> queryAsync(String sql, Object... params) {
        return executor.submit(() -> {
            // try-with-resources closes the ResultSet BEFORE the connection,
            // even when an exception occurs in the middle of mapping rows.
            try (Connection conn = getConnection();
                 PreparedStatement stmt = prepareStatement(conn, sql, params);
                 ResultSet rs = stmt.executeQuery()) {
                return QueryResult.fromResultSet(rs);
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "[DDatabase:" + config.getName() + "] Query failed: " + sql, e);
                throw e;
            }
        });
    }

    @Override
    public void queryAsync(String sql, Consumer<QueryResult> callback,
                           Object... params) {
        queryAsync(sql, params)
                .thenAccept(callback)
                .exceptionally(ex -> {
                    logger.log(Level.SEVERE,
                            "[DDatabase:" + config.getName() + "] Query callback error", ex);
                    return null;
                });
    }

    // ------------------------------------------------------------------ //
    //  Async Execute
    // ------------------------------------------------------------------ //

    @Override
    @NotNull
    public CompletableFuture<Integer> executeAsync(String sql, Object... params) {
        return executor.submit(() -> {
            try (Connection conn = getConnection();
                 PreparedStatement stmt = prepareStatement(conn, sql, params)) {
                return stmt.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "[DDatabase:" + config.getName() + "] Execute failed: " + sql, e);
                throw e;
            }
        });
    }

    @Override
    public void executeAsync(String sql, Consumer<Integer> callback,
                             Object... params) {
        executeAsync(sql, params)
                .thenAccept(callback)
                .exceptionally(ex -> {
                    logger.log(Level.SEVERE,
                            "[DDatabase:" + config.getName() + "] Execute callback error", ex);
                    return null;
                });
    }

    // ------------------------------------------------------------------ //
    //  Async Batch
    // ------------------------------------------------------------------ //

    @Override
    @NotNull
    public CompletableFuture<int[]> executeBatchAsync(String sql, List<Object[]> paramBatch) {
        return executor.submit(() -> {
            try (Connection conn = getConnection()) {
                conn.setAutoCommit(false);
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    for (Object[] params : paramBatch) {
                        setParameters(stmt, params);
                        stmt.addBatch();
                    }
                    int[] results = stmt.executeBatch();
                    conn.commit();
                    return results;
                } catch (SQLException e) {
                    safeRollback(conn);
                    throw e;
                } finally {
                    safeRestoreAutoCommit(conn);
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "[DDatabase:" + config.getName() + "] Batch failed: " + sql, e);
                throw e;
            }
        });
    }

    // ------------------------------------------------------------------ //
    //  Async Transaction
    // ------------------------------------------------------------------ //

    @Override
    @NotNull
    public CompletableFuture<Void> transactionAsync(TransactionCallback callback) {
        return executor.submitVoid(() -> {
            try (Connection conn = getConnection()) {
                conn.setAutoCommit(false);
                Exception caughtException = null;
                try {
                    callback.execute(conn);
                    conn.commit();
                } catch (Exception e) {
                    caughtException = e;
                    safeRollback(conn);
                    throw e;
                } finally {
                    // Must restore autoCommit — especially critical for HikariCP pool!
                    // Without this, the connection leaks back to the pool in a bad state.
                    // If a SQLException occurs here during exception unwinding, suppress it
                    // as a secondary exception instead of silently losing the primary cause.
                    try {
                        conn.setAutoCommit(true);
                    } catch (SQLException e) {
                        if (caughtException != null) {
                            caughtException.addSuppressed(e);
                        } else {
                            throw e;
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "[DDatabase:" + config.getName() + "] Transaction failed", e);
                throw e;
            }
        });
    }

    @Override
    public String getName() {
        return config.getName();
    }

    @Override
    public DatabaseType getType() {
        return config.getType();
    }

    // ------------------------------------------------------------------ //
    //  Helpers
    // ------------------------------------------------------------------ //

    private PreparedStatement prepareStatement(Connection conn, String sql, Object[] params)
            throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            setParameters(stmt, params);
            return stmt;
        } catch (SQLException e) {
            // If setting parameters fails, close the statement before the connection closes.
            stmt.close();
            throw e;
        }
    }

    private void setParameters(PreparedStatement stmt, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
    }

    private void safeRollback(Connection conn) {
        try {
            conn.rollback();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "[DDatabase:" + config.getName() + "] Rollback failed", e);
        }
    }

    /**
     * Restores the connection's {@code autoCommit} state.
     * Must always be called in a {@code finally} block after a transaction because
     * HikariCP returns the connection to the pool rather than closing it —
     * leaving autoCommit=false would poison future pool borrowers.
     */
    private void safeRestoreAutoCommit(Connection conn) {
        try {
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            logger.log(Level.WARNING, "[DDatabase:" + config.getName() + "] Failed to restore autoCommit", e);
        }
    }
}
