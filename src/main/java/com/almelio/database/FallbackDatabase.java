package com.almelio.database;

import com.almelio.async.AsyncExecutor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Fallback JDBC connection when HikariCP is not available.
 *
 * Opens a new connection per query (no pooling). Suitable for
 * development, SQLite, or low-throughput scenarios.
 */
public final class FallbackDatabase extends AbstractDatabase {
    
    public FallbackDatabase(DatabaseConfig config, AsyncExecutor executor, Logger logger) {
        super(config, executor, logger);
    }
    
    /** Tests that a new connection can be opened successfully. */
    public void connect() throws SQLException {
        // Test the connection immediately
        createConnection().close();
        logger.warning("[DDatabase] Using fallback JDBC (one connection per query) for: "
            + config.getName() + ". Consider enabling HikariCP for production use.");
    }
    
    @Override
    protected Connection getConnection() throws SQLException {
        return createConnection();
    }
    
    /**
     * Creates a single JDBC connection from the config properties.
     *
     * <p>SQLITE receives no credentials (local file).
     * All other types get {@code user}/{@code password} in {@link Properties}.
     */
    private Connection createConnection() throws SQLException {
        String url = config.buildJdbcUrl();
        if (config.getType() == DatabaseType.SQLITE) {
            return DriverManager.getConnection(url);
        }
        Properties props = new Properties();
        props.setProperty("user",     config.getUsername());
        props.setProperty("password", config.getPassword());
        return DriverManager.getConnection(url, props);
    }
    
    @Override
    public boolean isConnected() {
        // Connected if a fresh connection can be opened
        try {
            createConnection().close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }
    
    @Override
    public void close() {
        // Nothing to close — no persistent connections
    }
    
    @Override
    public void reconnect() {
        // No-op for fallback
    }
}
