package com.almelio;

import ch.njol.skript.Skript;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in as the stand-in server does: a new server with Skript, config.yml in
 * plugins/DDatabase of a temporary server folder, and the plug-in enabled through its onEnable.
 * MySQL and PostgreSQL are the servers that the README's test command starts.
 */
abstract class PluginTestBase {

    static final String LITE = "  lite:\n    type: SQLITE\n    file: lite.db\n";
    static final String MY = "  my:\n    type: MYSQL\n    host: 127.0.0.1\n    database: ddb\n    username: ddb\n    password: ddb\n";
    static final String PG = "  pg:\n    type: POSTGRESQL\n    host: 127.0.0.1\n    database: ddb\n    username: ddb\n    password: ddb\n";
    static final String NO_PLAYERS = "players:\n  enabled: false\n";

    @TempDir
    Path root;
    Server server;
    /** Messages that the plug-in logged, each followed by its exception's message. */
    final List<String> logs = new CopyOnWriteArrayList<>();
    private final Logger logger = Logger.getLogger("DDatabase");
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord r) {
            logs.add(r.getMessage() + (r.getThrown() != null ? " " + r.getThrown().getMessage() : ""));
        }

        @Override
        public void flush() {}

        @Override
        public void close() {}
    };

    @BeforeEach
    void captureLogs() {
        logger.addHandler(handler);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.getPluginManager().disablePlugins();
        logger.removeHandler(handler);
    }

    JavaPlugin start(String databases, String players) throws IOException {
        return start(new DDatabasePlugin(), databases, players);
    }

    /** One worker thread, so that a query runs after the writes submitted before it. */
    JavaPlugin start(JavaPlugin plugin, String databases, String players) throws IOException {
        Path folder = Files.createDirectories(root.resolve("plugins/DDatabase"));
        Files.writeString(folder.resolve("config.yml"), "settings:\n  async-thread-pool-size: 1\n"
                + "  driver-download-dir: " + root.resolve("drivers") + "\ndatabases:\n" + databases + players);
        server = new Server();
        server.getPluginManager().enablePlugin(new Skript(), "Skript", root.resolve("plugins/Skript").toFile(), null);
        server.getPluginManager().enablePlugin(plugin, "DDatabase", folder.toFile(), null);
        return plugin;
    }

    JavaPlugin restart(String databases, String players) throws IOException {
        server.getPluginManager().disablePlugins();
        return start(databases, players);
    }

    boolean logged(String text) {
        return logs.stream().anyMatch(m -> m.contains(text));
    }

    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void join(UUID uuid, String name) {
        server.getPluginManager().callEvent(new PlayerJoinEvent(new Player(name, uuid)));
    }

    /** Drops a table left in MySQL and PostgreSQL by an earlier run. */
    static void dropTable(String table) throws SQLException {
        for (String url : List.of("jdbc:mysql://127.0.0.1:3306/ddb", "jdbc:postgresql://127.0.0.1:5432/ddb")) {
            try (Connection c = DriverManager.getConnection(url, "ddb", "ddb")) {
                c.createStatement().execute("DROP TABLE IF EXISTS " + table);
            }
        }
    }
}
