/*
 * Starts the database layer when the server enables the plugin and shuts it down on disable.
 * onEnable works in a fixed order: it reads config, ensures the drivers are present, and connects
 * every configured database through the registry. Only then does it hand that registry to the
 * static DDatabase facade and to Bukkit's services manager, so no caller can reach a database
 * before the drivers and connections exist. Player tracking and Skript support are added last, and
 * their failures are logged without stopping the plugin. onDisable closes the registry's
 * connections and clears both the facade and the static instance.
 */
package com.almelio;

import com.almelio.api.DDatabase;
import com.almelio.api.DatabaseService;
import com.almelio.api.IDatabaseManager;
import com.almelio.config.ConfigLoader;
import com.almelio.database.DatabaseRegistry;
import com.almelio.download.DriverDownloader;
import com.almelio.players.PlayerLoginListener;
import com.almelio.players.PlayerTracker;
import com.almelio.players.PlayersMigration;
import com.almelio.skript.SkriptHook;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class DDatabasePlugin extends JavaPlugin {

    private static DDatabasePlugin instance;
    private DatabaseRegistry registry;
    private ConfigLoader configLoader;

    // ---------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------

    @Override
    public void onEnable() {
        // Set first so that getInstance returns this plugin to any code run by the later steps,
        // even when enabling stops early.
        instance = this;

        // 1. Load config
        saveDefaultConfig();
        // saveDefaultConfig writes the bundled config.yml only when none exists, so getConfig here
        // reads either that file or the server owner's edited copy.
        configLoader = new ConfigLoader(getConfig(), getDataFolder());

        // 2. Download drivers if needed (blocking, before any database is connected)
        try {
            DriverDownloader downloader = new DriverDownloader(this, configLoader.getDriverDir());
            downloader.ensureDrivers(configLoader.getRequiredDriverTypes());
        } catch (Exception e) {
            // Driver problems don't abort enabling; for example, an IllegalStateException from
            // getDriverDir ends up here, and the databases whose drivers are missing simply fail
            // to connect in the next step.
            getLogger().log(Level.WARNING,
                    "[DDatabase] Driver setup encountered an error. Some databases may not connect.", e);
        }

        // 3. Connect all databases
        registry = new DatabaseRegistry(this, configLoader);
        registry.initializeAll();

        if (registry.getDatabaseNames().isEmpty()) {
            getLogger().severe("[DDatabase] No databases could be connected. " +
                    "Check config.yml and database credentials. Disabling plugin.");
            // Bukkit then runs onDisable, which closes anything the registry opened. Returning
            // here also means the facade is never initialised, so DDatabase calls keep throwing
            // IllegalStateException.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 4. Register the static facade
        DDatabase.init(registry);

        // 5. Register plugin service (for other Bukkit plugins to get DatabaseService)
        Bukkit.getServicesManager().register(DatabaseService.class, registry, this, ServicePriority.Normal);

        // 6. Player tracking (optional)
        if (configLoader.isPlayersEnabled()) {
            String dbName = configLoader.getPlayersDatabase();
            IDatabaseManager playersDb;
            // An unset or blank players.database becomes an empty string in ConfigLoader, which
            // selects the default database.
            if (!dbName.isBlank()) {
                playersDb = registry.getDatabase(dbName);
                if (playersDb == null) {
                    getLogger().warning("[DDatabase] players.database '" + dbName +
                            "' not found \u2014 falling back to default database.");
                    playersDb = registry.getDefaultDatabase();
                }
            } else {
                playersDb = registry.getDefaultDatabase();
            }
            String table = configLoader.getPlayersTable();
            PlayerTracker tracker = new PlayerTracker(playersDb, table);
            try {
                // join blocks the server thread until the table exists, so that migration and the
                // login listener never run before it. If creation fails, a warning is logged and
                // setup continues anyway.
                tracker.initTable().join();
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "[DDatabase] Could not create players table", e);
            }
            PlayersMigration.migrateIfNeeded(this, tracker, registry);
            getServer().getPluginManager().registerEvents(new PlayerLoginListener(tracker), this);
            getLogger().info("[DDatabase] Player auto-tracking enabled (" +
                    playersDb.getName() + "." + table + ")");
        }

        // 7. Skript integration (optional)
        if (Bukkit.getPluginManager().getPlugin("Skript") != null) {
            try {
                SkriptHook.register(this);
                getLogger().info("[DDatabase] Skript integration enabled.");
            } catch (Exception e) {
                getLogger().log(Level.WARNING,
                        "[DDatabase] Failed to register Skript integration. Skript syntax will not work.", e);
            }
        }

        getLogger().info("[DDatabase] Enabled with " + registry.getDatabaseNames().size()
                + " database(s): " + registry.getDatabaseNames());
    }

    @Override
    public void onDisable() {
        // registry is still null when onEnable stopped before creating it.
        if (registry != null) {
            registry.closeAll();
        }
        // Clearing the facade makes later API calls fail fast with IllegalStateException instead
        // of using closed pools.
        DDatabase.shutdown();
        instance = null;
        getLogger().info("[DDatabase] Disabled. All connections closed.");
    }

    // ---------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------

    public static DDatabasePlugin getInstance() { return instance; }

    public DatabaseRegistry getRegistry()      { return registry; }
    public ConfigLoader getConfigLoader()      { return configLoader; }
}
