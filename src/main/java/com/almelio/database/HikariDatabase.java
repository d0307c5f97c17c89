package com.almelio.database;

import com.almelio.async.AsyncExecutor;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Pooled database backed by HikariCP.
 *
 * <p>No driver class is named: HikariCP asks DriverManager for the driver of the URL, which finds
 * a driver that DriverDownloader registered as well as one on the class path.
 */
public final class HikariDatabase extends AbstractDatabase {

    private HikariDataSource dataSource;

    public HikariDatabase(DatabaseConfig config, AsyncExecutor executor, Logger logger) {
        super(config, executor, logger);
    }

    /** Opens the pool; throws if no first connection can be made. */
    public void connect() {
        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("DDatabase-" + config.getName());
        hikari.setJdbcUrl(config.buildJdbcUrl());
        // SQLITE receives no credentials (local file).
        if (config.getType() != DatabaseType.SQLITE) {
            hikari.setUsername(config.getUsername());
            hikari.setPassword(config.getPassword());
        }
        hikari.setMaximumPoolSize(config.getMaxPoolSize());
        hikari.setMinimumIdle(config.getMinIdle());
        hikari.setConnectionTimeout(config.getConnectionTimeout());
        hikari.setIdleTimeout(config.getIdleTimeout());
        hikari.setMaxLifetime(config.getMaxLifetime());
        hikari.setKeepaliveTime(config.getKeepaliveTime());
        dataSource = new HikariDataSource(hikari);
    }

    @Override
    protected Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public boolean isConnected() {
        // Connected if the pool can hand out a connection
        try (Connection ignored = getConnection()) {
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public void close() {
        if (dataSource != null) {
            dataSource.close();
        }
    }

    @Override
    public void reconnect() {
        close();
        connect();
    }
}
