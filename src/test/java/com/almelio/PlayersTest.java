/*
 * Tests the players table that the plug-in fills on join: the first join inserts a row with uuid,
 * name and times, and later joins update the name and last_join but keep first_join. An unknown
 * players database falls back to the default, and changing database or table copies the rows from
 * the old place, keeping rows already in the new one.
 */
package com.almelio;

import static org.junit.jupiter.api.Assertions.*;

import com.almelio.api.DDatabase;
import com.almelio.api.QueryResult;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PlayersTest extends PluginTestBase {

    /**
     * Marks times written by the test, so a kept time can be told from one the plug-in refreshed.
     */
    private static final String OLD = "2020-01-02 03:04:00";

    private static String players(String database, String table) {
        return "players:\n  database: " + database + "\n  table: " + table + "\n";
    }

    /** The time as text, whatever type the driver returns it as. */
    private static String time(QueryResult result, int row, String column) {
        // LocalDateTime prints with a 'T' and drops zero seconds, so OLD read back that way
        // becomes "2020-01-02 03:04", hence the startsWith checks.
        return String.valueOf(result.getValue(row, column)).replace('T', ' ');
    }

    @ParameterizedTest
    @ValueSource(strings = {"lite", "my", "pg"})
    void joinInsertsThePlayerThenUpdatesNameAndLastJoin(String database) throws Exception {
        // MySQL and PostgreSQL keep tables between runs, so the plug-in must create this one
        // fresh.
        dropTable("join_test");
        start(LITE + MY + PG, players(database, "join_test"));
        UUID uuid = uuidOf("Alice");

        join(uuid, "Alice");
        QueryResult first = DDatabase.query(database, "SELECT * FROM join_test").join();
        assertEquals(1, first.size());
        assertEquals(uuid.toString(), first.getValue(0, "uuid"));
        assertEquals("Alice", first.getValue(0, "name"));

        // Both times are bound as text; PostgreSQL accepts it through stringtype=unspecified in
        // its URL.
        DDatabase.execute(database, "UPDATE join_test SET first_join = ?, last_join = ?", OLD, OLD).join();
        join(uuid, "Alicia");
        QueryResult later = DDatabase.query(database, "SELECT * FROM join_test").join();
        assertEquals(1, later.size());
        assertEquals("Alicia", later.getValue(0, "name"));
        // first_join keeps OLD while the second join sets last_join to a new time.
        assertTrue(time(later, 0, "first_join").startsWith("2020-01-02 03:04"));
        assertFalse(time(later, 0, "last_join").startsWith("2020"));
    }

    @Test
    void anUnknownPlayersDatabaseFallsBackToTheDefault() throws Exception {
        // nope is not configured, so the players table goes to the default database, lite.
        start(LITE + MY, players("nope", "players"));
        join(uuidOf("Carol"), "Carol");

        assertEquals("Carol", DDatabase.query("SELECT name FROM players").join().getValue(0, "name"));
        assertTrue(logged("players.database 'nope' not found"));
    }

    @Test
    void aChangedPlaceGetsEveryRowWithItsTimes() throws Exception {
        dropTable("moved");
        start(LITE + MY + PG, players("my", "moved"));
        join(uuidOf("Alice"), "Alice");
        join(uuidOf("Bob"), "Bob");
        DDatabase.execute("my", "UPDATE moved SET first_join = ?, last_join = ?", OLD, OLD).join();
        // A row already in the new place is kept.
        DDatabase.execute("lite", "CREATE TABLE people (uuid TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, "
                + "first_join TEXT NOT NULL, last_join TEXT NOT NULL)").join();
        // Alice already has a row in the new place under the name Kept, so migration must not
        // replace it.
        DDatabase.execute("lite", "INSERT INTO people VALUES (?, 'Kept', ?, ?)", uuidOf("Alice").toString(), OLD, OLD).join();

        // Out of MySQL into SQLite, which keeps the times as text.
        restart(LITE + MY + PG, players("lite", "people"));
        // Only Bob is copied, as Alice's row already exists.
        assertTrue(logged("Migration done: 1/2 row(s) copied."));
        QueryResult lite = DDatabase.query("lite", "SELECT * FROM people ORDER BY name").join();
        assertEquals("Bob", lite.getValue(0, "name"));
        // SQLite keeps the copied times as the exact text.
        assertEquals(OLD, lite.getValue(0, "first_join"));
        assertEquals(OLD, lite.getValue(0, "last_join"));
        assertEquals("Kept", lite.getValue(1, "name"));

        // Into PostgreSQL, bound as text.
        restart(LITE + MY + PG, players("pg", "moved"));
        // From lite's people into pg's moved: Bob and the Kept row.
        QueryResult pg = DDatabase.query("pg", "SELECT * FROM moved ORDER BY name").join();
        assertEquals(2, pg.size());
        assertTrue(time(pg, 0, "first_join").startsWith(OLD));
        assertEquals("Kept", pg.getValue(1, "name"));
        // The state file records the current place, which the next start uses as the old place.
        String state = Files.readString(root.resolve("plugins/DDatabase/player_db_state.yml"));
        assertTrue(state.contains("players-database: pg") && state.contains("players-table: moved"), state);

        // An old place whose database is no longer configured is skipped.
        restart(LITE, players("lite", "people"));
        // The next config has only lite, so the recorded place pg cannot be read.
        assertTrue(logged("Migration skipped: old database 'pg' is not in config."));
    }
}
