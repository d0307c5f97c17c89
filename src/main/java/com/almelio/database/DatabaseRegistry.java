/*
 * Keeps every configured database manager by name and lets other code look them up. initializeAll
 * reads the configs and builds each manager through createDatabase, which tries a pooled manager
 * when pooling is enabled and falls back to plain JDBC. The first manager that loads becomes the
 * default. Every manager shares the one AsyncExecutor made in the constructor. closeAll shuts that
 * executor down, then closes each manager and empties the map, so lookups find nothing before
 * initializeAll or after closeAll.
 */
package com.almelio.database;

import com.almelio.DDatabasePlugin;
import com.almelio.api.DatabaseService;
import com.almelio.api.IDatabaseManager;
import com.almelio.async.AsyncExecutor;
import com.almelio.config.ConfigLoader;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the {@link DatabaseService} interface — the public API surface
 * for other plugins.
 *
 * <p>Initialises all configured databases on startup, provides name-based lookup,
 * and handles graceful shutdown.
 */
public final class DatabaseRegistry implements DatabaseService {

    private final DDatabasePlugin plugin;
    private final ConfigLoader configLoader;
    /**
     * Insertion order follows the config order; a later config with the same name replaces the
     * earlier manager under that key.
     */
    private final Map<String, IDatabaseManager> databases = new LinkedHashMap<>();
    private final AsyncExecutor executor;
    /**
     * Null until the first database loads, and never changed after that.
     */
    private String defaultName;

    public DatabaseRegistry(DDatabasePlugin plugin, ConfigLoader configLoader) {
        this.plugin = plugin;
        this.configLoader = configLoader;
        // The executor is made once and handed to every manager, so all databases run their
        // queries on the same threads.
        this.executor = new AsyncExecutor(configLoader.getThreadPoolSize());
    }

    /**
     * Initialises all databases defined in {@code config.yml}.
     * Each database that fails to connect is logged but does not block others.
     */
    public void initializeAll() {
        List<DatabaseConfig> configs;
        try {
            configs = configLoader.loadDatabaseConfigs();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[DDatabase] Failed to parse config.yml", e);
            // Returning here leaves the map empty, so getDefaultDatabase will throw.
            return;
        }

        if (configs.isEmpty()) {
            plugin.getLogger().warning("[DDatabase] No databases configured in config.yml");
            return;
        }

        for (DatabaseConfig cfg : configs) {
            try {
                IDatabaseManager db = createDatabase(cfg);
                databases.put(cfg.getName(), db);
                // Only the first successful manager becomes the default; if the first config fails
                // and the second loads, the second is the default.
                if (defaultName == null) {
                    defaultName = cfg.getName();
                }
                plugin.getLogger().info("[DDatabase] Loaded database: " + cfg.getName()
                        + " (" + cfg.getType() + ")");
            } catch (Exception e) {
                // Each config has its own catch, so one failure does not stop the rest; a failed
                // database is simply absent from the map.
                plugin.getLogger().log(Level.SEVERE,
                        "[DDatabase] Failed to connect to '" + cfg.getName() + "'. Skipping.", e);
            }
        }
    }

    /**
     * Creates a database instance, using HikariCP if enabled, otherwise
     * falling back to basic JDBC.
     */
    private IDatabaseManager createDatabase(DatabaseConfig cfg) throws Exception {
        if (cfg.isPoolEnabled()) {
            try {
                HikariDatabase hikari = new HikariDatabase(cfg, executor, plugin.getLogger());
                hikari.connect();
                return hikari;
            } catch (Exception e) {
                // A pooled connect failure is only logged, and control drops through to the
                // fallback; if the fallback connect also throws, the exception reaches
                // initializeAll.
                plugin.getLogger().log(Level.WARNING,
                        "[DDatabase] HikariCP init failed for '" + cfg.getName()
                        + "', falling back to basic JDBC", e);
            }
        }
        // Fallback (pool disabled, or HikariCP init failed)
        FallbackDatabase fallback = new FallbackDatabase(cfg, executor, plugin.getLogger());
        fallback.connect();
        return fallback;
    }

    // ------------------------------------------------------------------ //
    //  DatabaseService implementation
    // ------------------------------------------------------------------ //

    @Override
    @Nullable
    public IDatabaseManager getDatabase(String name) {
        return databases.get(name);
    }

    @Override
    @NotNull
    public IDatabaseManager getDefaultDatabase() {
        // The containsKey check also covers the map having been cleared by closeAll after
        // defaultName was set.
        if (defaultName == null || !databases.containsKey(defaultName)) {
            throw new IllegalStateException(
                    "[DDatabase] No default database is available. Check config.yml.");
        }
        return databases.get(defaultName);
    }

    @Override
    @NotNull
    public Set<String> getDatabaseNames() {
        // A read-only view of the live key set, so it reflects later changes such as closeAll
        // clearing the map.
        return Collections.unmodifiableSet(databases.keySet());
    }

    @Override
    public boolean hasDatabase(String name) {
        return databases.containsKey(name);
    }

    // ------------------------------------------------------------------ //
    //  Lifecycle
    // ------------------------------------------------------------------ //

    /**
     * Closes all databases and shuts down the executor.
     */
    public void closeAll() {
        // The executor is shut down first; close errors are logged per database so the remaining
        // ones still close.
        executor.shutdown();
        for (IDatabaseManager db : databases.values()) {
            try {
                db.close();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING,
                        "[DDatabase] Error while closing database '" + db.getName() + "'", e);
            }
        }
        databases.clear();
    }

    /** Returns the shared executor. */
    public AsyncExecutor getExecutor() {
        return executor;
    }
}
