package com.almelio.database;

/**
 * Connection and pool settings of one database entry in config.yml.
 *
 * <p>The pool fields start at the defaults that ConfigLoader applies, so an entry without a
 * {@code pool} section gets the same values as one with an empty section.
 */
public final class DatabaseConfig {

    private final String name;
    private final DatabaseType type;

    private String file;
    private String host;
    private int port;
    private String database;
    private String username;
    private String password;

    private boolean poolEnabled;
    private int maxPoolSize = 10;
    private int minIdle = 2;
    private long connectionTimeout = 30000L;
    private long idleTimeout = 600000L;
    private long maxLifetime = 1800000L;
    private long keepaliveTime = 0L;

    public DatabaseConfig(String name, DatabaseType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Builds the JDBC URL for this entry's type. PostgreSQL gets {@code stringtype=unspecified}
     * so that text bound to a parameter is read as the column's type, e.g. a 'yyyy-MM-dd HH:mm:ss'
     * time bound to a TIMESTAMP column.
     */
    public String buildJdbcUrl() {
        return switch (type) {
            case MYSQL -> "jdbc:mysql://" + host + ":" + port + "/" + database;
            case POSTGRESQL -> "jdbc:postgresql://" + host + ":" + port + "/" + database + "?stringtype=unspecified";
            case SQLITE -> "jdbc:sqlite:" + file;
        };
    }

    public String getName() { return name; }
    public DatabaseType getType() { return type; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public boolean isPoolEnabled() { return poolEnabled; }
    public int getMaxPoolSize() { return maxPoolSize; }
    public int getMinIdle() { return minIdle; }
    public long getConnectionTimeout() { return connectionTimeout; }
    public long getIdleTimeout() { return idleTimeout; }
    public long getMaxLifetime() { return maxLifetime; }
    public long getKeepaliveTime() { return keepaliveTime; }

    public void setFile(String file) { this.file = file; }
    public void setHost(String host) { this.host = host; }
    public void setPort(int port) { this.port = port; }
    public void setDatabase(String database) { this.database = database; }
    public void setUsername(String username) { this.username = username; }
    public void setPassword(String password) { this.password = password; }
    public void setPoolEnabled(boolean poolEnabled) { this.poolEnabled = poolEnabled; }
    public void setMaxPoolSize(int maxPoolSize) { this.maxPoolSize = maxPoolSize; }
    public void setMinIdle(int minIdle) { this.minIdle = minIdle; }
    public void setConnectionTimeout(long connectionTimeout) { this.connectionTimeout = connectionTimeout; }
    public void setIdleTimeout(long idleTimeout) { this.idleTimeout = idleTimeout; }
    public void setMaxLifetime(long maxLifetime) { this.maxLifetime = maxLifetime; }
    public void setKeepaliveTime(long keepaliveTime) { this.keepaliveTime = keepaliveTime; }
}
