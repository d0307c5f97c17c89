/*
 * Reads the plugin's Bukkit configuration and turns it into typed settings, plus one
 * DatabaseConfig for each subsection under databases. The simple getters fall back to defaults and
 * clamp values to lower bounds, and getDriverDir also creates the directory it returns.
 * loadDatabaseConfigs is strict: it passes each subsection to parseConfig, which throws
 * IllegalArgumentException naming the database and the field. getRequiredDriverTypes walks the
 * same section leniently and skips entries whose type is missing or unknown. The data folder is
 * kept only to resolve relative SQLite file paths.
 */
package com.almelio.config;

import com.almelio.database.DatabaseConfig;
import com.almelio.database.DatabaseType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Loads and validates DatabaseConfig instances from Bukkit's FileConfiguration.
 * Throws IllegalArgumentException with detailed messages on missing / invalid fields.
 */
public final class ConfigLoader {

    private final FileConfiguration config;
    private final File dataFolder;

    public ConfigLoader(FileConfiguration config, File dataFolder) {
        this.config     = config;
        this.dataFolder = dataFolder;
    }

    // ── Global settings ────────────────────────────────────────────────────

    public int getThreadPoolSize() {
        // A missing key gives 4, and zero or a negative value is raised to 1, so the pool size is
        // always at least one thread.
        return Math.max(1, config.getInt("settings.async-thread-pool-size", 4));
    }

    public int getQueryTimeoutSeconds() {
        // A missing key gives 30 seconds; anything under 5, such as 2, becomes 5.
        return Math.max(5, config.getInt("settings.query-timeout-seconds", 30));
    }

    // ── Player-tracking config ─────────────────────────────────────────────

    public boolean isPlayersEnabled() {
        // Tracking is on unless the key is explicitly false.
        return config.getBoolean("players.enabled", true);
    }

    /** Returns the configured database name, or empty string to use the default. */
    public String getPlayersDatabase() {
        String v = config.getString("players.database", "");
        // Trimmed so that " main " matches a database named main.
        return v == null ? "" : v.trim();
    }

    public String getPlayersTable() {
        String v = config.getString("players.table", "players");
        // A missing, empty or whitespace-only value all give "players".
        return (v == null || v.isBlank()) ? "players" : v.trim();
    }

    // ── Driver directory ───────────────────────────────────────────────────

    public File getDriverDir() {
        // A relative path such as the default is resolved by java.io.File against the process
        // working directory, not the data folder.
        String path = config.getString("settings.driver-download-dir", "plugins/DDatabase/drivers/");
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException(
                    "Could not create driver directory: " + dir.getAbsolutePath() +
                    ". Check server file permissions."
            );
        }
        return dir;
    }

    // ── Database configs ───────────────────────────────────────────────────

    public List<DatabaseConfig> loadDatabaseConfigs() {
        ConfigurationSection dbSection = config.getConfigurationSection("databases");
        // With no databases section, the result is an empty list rather than an exception.
        if (dbSection == null) return Collections.emptyList();

        List<DatabaseConfig> result = new ArrayList<>();
        // getKeys(false) returns only direct children, so each key is one database name; a plain
        // value instead of a section is skipped below.
        for (String name : dbSection.getKeys(false)) {
            ConfigurationSection section = dbSection.getConfigurationSection(name);
            if (section == null) continue;
            // An exception from any single entry propagates out of the loop, so the caller never
            // receives a partial list.
            result.add(parseConfig(name, section));
        }
        return result;
    }

    /**
     * Returns the set of DatabaseTypes used by the configured databases.
     * Used by DriverDownloader to download only what is needed.
     */
    public Set<DatabaseType> getRequiredDriverTypes() {
        ConfigurationSection dbSection = config.getConfigurationSection("databases");
        if (dbSection == null) return Collections.emptySet();

        // Unlike parseConfig, bad entries are dropped here so that drivers can still be fetched
        // for the valid ones, and duplicate types collapse into one set element.
        return dbSection.getKeys(false).stream()
                .map(name -> {
                    ConfigurationSection sec = dbSection.getConfigurationSection(name);
                    if (sec == null) return null;
                    String typeStr = sec.getString("type");
                    if (typeStr == null || typeStr.isBlank()) return null;
                    try { return DatabaseType.fromString(typeStr); }
                    catch (IllegalArgumentException e) { return null; }
                })
                .filter(t -> t != null)
                .collect(Collectors.toSet());
    }

    // ── Private parsing ────────────────────────────────────────────────────

    private DatabaseConfig parseConfig(String name, ConfigurationSection section) {
        String typeStr = section.getString("type");
        if (typeStr == null || typeStr.isBlank()) {
            throw new IllegalArgumentException(
                    "Database '" + name + "' is missing required field 'type' (MYSQL / POSTGRESQL / SQLITE)."
            );
        }

        DatabaseType type;
        try {
            type = DatabaseType.fromString(typeStr);
        } catch (IllegalArgumentException e) {
            // Rethrown with the database name and the allowed values, keeping the original
            // exception as its cause.
            throw new IllegalArgumentException(
                    "Database '" + name + "' has invalid type '" + typeStr +
                    "'. Allowed values: MYSQL, POSTGRESQL, SQLITE.", e
            );
        }

        DatabaseConfig cfg = new DatabaseConfig(name, type);

        if (type == DatabaseType.SQLITE) {
            String file = section.getString("file");
            if (file == null || file.isBlank()) {
                throw new IllegalArgumentException(
                        "SQLite database '" + name + "' is missing required field 'file'."
                );
            }
            // Resolve relative path against the server root (parent of plugins/)
            File f = new File(file);
            // Relative paths are taken from the server root, two levels above the data folder. For
            // example, with a data folder of /srv/mc/plugins/DDatabase, the file data/a.db becomes
            // /srv/mc/data/a.db. If the data folder path runs out of parents, the file falls back
            // to the working directory.
            if (!f.isAbsolute()) {
                File serverRoot = dataFolder.getParentFile();
                if (serverRoot != null) serverRoot = serverRoot.getParentFile(); // plugins/ -> server root
                f = serverRoot != null ? new File(serverRoot, file) : new File(file);
            }
            File parent = f.getParentFile();
            // Creates the missing parent directories before any connection tries to open the file.
            if (parent != null) parent.mkdirs();
            cfg.setFile(f.getAbsolutePath());
        } else {
            String host = section.getString("host");
            if (host == null || host.isBlank()) {
                throw new IllegalArgumentException(
                        "Database '" + name + "' is missing required field 'host'."
                );
            }
            String database = section.getString("database");
            if (database == null || database.isBlank()) {
                throw new IllegalArgumentException(
                        "Database '" + name + "' is missing required field 'database'."
                );
            }
            // Only absence is rejected, so an empty username is accepted.
            String username = section.getString("username");
            if (username == null) {
                throw new IllegalArgumentException(
                        "Database '" + name + "' is missing required field 'username'."
                );
            }

            cfg.setHost(host);
            // Without a port, POSTGRESQL uses 5432 and every other non-SQLite type uses 3306.
            cfg.setPort(section.getInt("port", type == DatabaseType.POSTGRESQL ? 5432 : 3306));
            cfg.setDatabase(database);
            cfg.setUsername(username);
            cfg.setPassword(section.getString("password", ""));
        }

        // Pool settings — apply defaults for anything not specified
        ConfigurationSection pool = section.getConfigurationSection("pool");
        if (pool != null) {
            // Each pool key has its own default, and pooling defaults to on for every type except
            // SQLITE.
            cfg.setPoolEnabled(pool.getBoolean("enabled", type != DatabaseType.SQLITE));
            cfg.setMaxPoolSize(Math.max(1, pool.getInt("maximum-pool-size", 10)));
            cfg.setMinIdle(Math.max(0, pool.getInt("minimum-idle", 2)));
            // Values below 1000 ms, such as 500, are raised to 1000; idle-timeout, max-lifetime
            // and keepalive-time below are taken as written.
            cfg.setConnectionTimeout(Math.max(1000L, pool.getLong("connection-timeout", 30000L)));
            cfg.setIdleTimeout(pool.getLong("idle-timeout", 600000L));
            cfg.setMaxLifetime(pool.getLong("max-lifetime", 1800000L));
            cfg.setKeepaliveTime(pool.getLong("keepalive-time", 0L));
        } else {
            // Without a pool section only the enabled flag is set; the other pool fields keep
            // whatever DatabaseConfig was constructed with.
            cfg.setPoolEnabled(type != DatabaseType.SQLITE);
        }

        return cfg;
    }
}
