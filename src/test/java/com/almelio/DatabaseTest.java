/*
 * Starts the plug-in through PluginTestBase with databases given as YAML fragments, then checks
 * which entries connect and with which class, how config mistakes are reported, the JDBC URL built
 * for each type, the static DDatabase facade and the Bukkit service, and that disabling closes the
 * pools. Fragments are concatenated in config order, and POOLED or PLAIN append a pool section to
 * the entry just before them.
 */
package com.almelio;

import static org.junit.jupiter.api.Assertions.*;

import com.almelio.api.DDatabase;
import com.almelio.api.DatabaseService;
import com.almelio.api.IDatabaseManager;
import com.almelio.api.QueryResult;
import com.almelio.config.ConfigLoader;
import com.almelio.database.DatabaseConfig;
import com.almelio.database.FallbackDatabase;
import com.almelio.database.HikariDatabase;

import java.io.File;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class DatabaseTest extends PluginTestBase {

    /**
     * Indented one level deeper than an entry's key, so LITE + POOLED puts the pool section inside
     * lite's entry.
     */
    private static final String POOLED = "    pool:\n      enabled: true\n";
    private static final String PLAIN = "    pool:\n      enabled: false\n";

    @Test
    void connectsEveryDatabasePooledOrPlainAndSkipsOneThatFails() throws Exception {
        // Copies the PostgreSQL entry under the key bad with a wrong password; "pg:" occurs only
        // on the key line.
        String wrongPassword = PG.replace("pg:", "bad:").replace("password: ddb", "password: wrong");
        JavaPlugin plugin = start(LITE + POOLED + MY + PG + PLAIN + wrongPassword, NO_PLAYERS);

        assertTrue(plugin.isEnabled());
        // The failing entry bad is left out while the others keep config order, and the plug-in
        // stays enabled.
        assertEquals(List.of("lite", "my", "pg"), List.copyOf(DDatabase.getDatabaseNames()));
        assertEquals("lite", DDatabase.getDefaultDatabase().getName());
        // An explicit pool section makes SQLite pooled, MySQL is pooled without one, and pg's
        // enabled: false gives the unpooled FallbackDatabase.
        assertInstanceOf(HikariDatabase.class, DDatabase.getDatabase("lite"));
        assertInstanceOf(HikariDatabase.class, DDatabase.getDatabase("my"));
        assertInstanceOf(FallbackDatabase.class, DDatabase.getDatabase("pg"));
        for (String name : DDatabase.getDatabaseNames()) {
            // Read as Number and compared by intValue, since drivers may return different numeric
            // types for the literal 1.
            Object one = DDatabase.query(name, "SELECT 1 AS one").join().getValue(0, "one");
            assertEquals(1, ((Number) one).intValue(), name);
        }
        assertTrue(logged("Failed to connect to 'bad'"));
    }

    @Test
    void disablesItselfWhenNoDatabaseConnects() throws Exception {
        // The only entry fails, so no database connects.
        JavaPlugin plugin = start(PG.replace("password: ddb", "password: wrong"), NO_PLAYERS);

        assertFalse(plugin.isEnabled());
        assertThrows(IllegalStateException.class, DDatabase::getDefaultDatabase);
        // No DatabaseService is registered when enabling fails.
        assertNull(Bukkit.getServicesManager().load(DatabaseService.class));
    }

    @Test
    void aConfigMistakeIsReportedWithItsMessage() throws Exception {
        // The allowed values in the expected message are the DatabaseType constants in declaration
        // order.
        JavaPlugin plugin = start("  a:\n    type: oracle\n", NO_PLAYERS);

        assertFalse(plugin.isEnabled());
        assertTrue(logged("Database 'a' has invalid type 'oracle'. Allowed values: MYSQL, POSTGRESQL, SQLITE."));
    }

    @Test
    void configParsingRulesAndUrlPerType() {
        // Each YAML lacks one required field; the message is checked with startsWith, so text
        // after it is allowed.
        Map<String, String> mistakes = Map.of(
                "a:\n  file: x.db", "Database 'a' is missing required field 'type'",
                "a:\n  type: sqlite", "SQLite database 'a' is missing required field 'file'",
                "a:\n  type: mysql\n  database: d\n  username: u", "Database 'a' is missing required field 'host'",
                "a:\n  type: postgresql\n  host: h\n  username: u", "Database 'a' is missing required field 'database'",
                "a:\n  type: mysql\n  host: h\n  database: d", "Database 'a' is missing required field 'username'");
        mistakes.forEach((yaml, message) -> {
            // ConfigLoader throws directly here, without a running plug-in.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> parse(yaml));
            assertTrue(e.getMessage().startsWith(message), e.getMessage());
        });

        File serverRoot = root.toFile();
        // Type names in any case are accepted; my has no port and gets 3306, pg keeps 6000, and an
        // empty username counts as present.
        List<DatabaseConfig> configs = parse("lite:\n  type: SQLite\n  file: data/x.db\n"
                + "my:\n  type: MYSQL\n  host: h\n  database: d\n  username: u\n"
                + "pg:\n  type: postgresql\n  host: h\n  port: 6000\n  database: d\n  username: ''\n  pool:\n    enabled: false\n");
        // The relative SQLite file is resolved against the server folder, not the plug-in folder
        // given to ConfigLoader.
        assertEquals("jdbc:sqlite:" + new File(serverRoot, "data/x.db").getAbsolutePath(), configs.get(0).buildJdbcUrl());
        assertEquals("jdbc:mysql://h:3306/d", configs.get(1).buildJdbcUrl());
        assertEquals("jdbc:postgresql://h:6000/d?stringtype=unspecified", configs.get(2).buildJdbcUrl());
        // Without a pool section SQLite is unpooled and MySQL pooled; pg disables its pool
        // explicitly.
        assertEquals(List.of(false, true, false), configs.stream().map(DatabaseConfig::isPoolEnabled).toList());
    }

    private List<DatabaseConfig> parse(String databases) {
        // The multiline regex indents every line by two spaces, so "a:\n  file: x.db" becomes "
        // a:\n    file: x.db" under databases.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new StringReader("databases:\n"
                + databases.replaceAll("(?m)^", "  ")));
        return new ConfigLoader(yaml, root.resolve("plugins/DDatabase").toFile()).loadDatabaseConfigs();
    }

    @Test
    void otherPluginsUseTheFacadeAndTheService() throws Exception {
        // Before any start the facade has no databases and throws.
        assertThrows(IllegalStateException.class, () -> DDatabase.query("SELECT 1"));
        start(LITE + MY, NO_PLAYERS);
        // The MySQL server keeps tables between runs, so the table is dropped first.
        DDatabase.execute("my", "DROP TABLE IF EXISTS api_test").join();
        DDatabase.execute("my", "CREATE TABLE api_test (id INT PRIMARY KEY, name VARCHAR(20))").join();

        assertEquals(1, DDatabase.execute("my", "INSERT INTO api_test VALUES (?, ?)", 1, "a").join());
        // Each batch row inserts one row, giving one count per parameter array.
        assertArrayEquals(new int[]{1, 1}, DDatabase.executeBatch("my", "INSERT INTO api_test VALUES (?, ?)",
                List.of(new Object[]{2, "b"}, new Object[]{3, "c"})).join());
        CompletableFuture<QueryResult> queried = new CompletableFuture<>();
        // Callback overload: the callback completes the future, and get with a timeout keeps the
        // test from hanging.
        DDatabase.query("my", "SELECT name FROM api_test WHERE id = ?", queried::complete, 2);
        assertEquals("b", queried.get(10, TimeUnit.SECONDS).getValue(0, "name"));
        CompletableFuture<Integer> deleted = new CompletableFuture<>();
        DDatabase.execute("my", "DELETE FROM api_test WHERE id = ?", deleted::complete, 3);
        assertEquals(1, deleted.get(10, TimeUnit.SECONDS));

        // Without a database name the default, lite (the first entry), is used.
        DDatabase.execute("CREATE TABLE t (x INTEGER)").join();
        DDatabase.execute("INSERT INTO t VALUES (?)", 7).join();
        assertEquals(7, DDatabase.query("SELECT x FROM t").join().getValue(0, "x"));

        DDatabase.transaction("my", c -> c.createStatement().executeUpdate("UPDATE api_test SET name = 'z'")).join();
        // The exception inside the transaction must roll back the DELETE; join wraps it in a
        // CompletionException whose cause is the original.
        CompletionException failed = assertThrows(CompletionException.class, () -> DDatabase.transaction("my", c -> {
            c.createStatement().executeUpdate("DELETE FROM api_test");
            throw new IllegalStateException("boom");
        }).join());
        assertEquals("boom", failed.getCause().getMessage());
        // Two rows still named z show that the first update was committed and the DELETE was
        // undone.
        assertEquals(2, DDatabase.query("my", "SELECT * FROM api_test WHERE name = 'z'").join().size());

        // An unknown name throws at the call rather than failing the future.
        assertThrows(IllegalArgumentException.class, () -> DDatabase.query("nope", "SELECT 1"));
        assertSame(DDatabase.getDatabase("my"), Bukkit.getServicesManager().load(DatabaseService.class).getDatabase("my"));
        server.getPluginManager().disablePlugins();
        // After disabling, the facade again has no databases.
        assertThrows(IllegalStateException.class, () -> DDatabase.execute("my", "SELECT 1"));
    }

    @Test
    void stopClosesEveryPool() throws Exception {
        start(LITE + POOLED + MY, NO_PLAYERS);
        List<IDatabaseManager> databases = List.of(DDatabase.getDatabase("lite"), DDatabase.getDatabase("my"));
        assertTrue(databases.stream().allMatch(IDatabaseManager::isConnected));

        server.getPluginManager().disablePlugins();
        // HikariDatabase.isConnected asks the closed pool for a connection, which fails.
        assertTrue(databases.stream().noneMatch(IDatabaseManager::isConnected));
    }
}
