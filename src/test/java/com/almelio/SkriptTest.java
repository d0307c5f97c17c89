/*
 * Drives the execute sql and query sql sections through the stub parser and checks what a script
 * would read. Each run parses one section line with a body of Record items, chains one more Record
 * after it, walks the chain for a new event and drains the scheduler. Records append their value
 * and thread to shared lists, so each test compares values in walk order.
 */
package com.almelio;

import static org.junit.jupiter.api.Assertions.*;

import ch.njol.skript.config.SectionNode;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.TriggerItem;

import com.almelio.api.DDatabase;
import com.almelio.api.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.event.Event;
import org.junit.jupiter.api.Test;

/** The syntax that onEnable registers through SkriptHook, parsed and walked as Skript would. */
class SkriptTest extends PluginTestBase {

    private final List<Object> values = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();

    /** An effect that records the value of its expression and the thread it ran on. */
    private final class Record extends TriggerItem {
        private final Expression<?> expression;

        Record(String expression) {
            // Parsed when the item is built, so a phrase that no registered syntax matches fails
            // the test here with IllegalArgumentException.
            this.expression = SkriptParser.parseExpression(expression);
        }

        @Override
        protected TriggerItem walk(Event e) {
            values.add(expression.getSingle(e));
            threads.add(Thread.currentThread());
            return getNext();
        }

        @Override
        public String toString(Event e, boolean debug) { return "record " + expression.toString(e, debug); }
    }

    /** Walks the section line, with the given body and one item after it, for a new event on this (the main) thread. */
    private void run(String line, List<TriggerItem> body, String after) throws InterruptedException {
        // setNext comes after parseSection has loaded the body, and Section.setNext passes it on
        // to the body's last item, so the after record follows the body.
        TriggerItem.walk(SkriptParser.parseSection(line, new SectionNode(body)).setNext(new Record(after)), new Event() {});
        server.getScheduler().drain();
        // Covers every record of this test so far, so any item walked off this thread fails here.
        assertTrue(threads.stream().allMatch(t -> t == Thread.currentThread()));
    }

    @Test
    void executeSqlStoresTheRowCountThenRunsItsBodyAndWhatFollows() throws Exception {
        start(LITE + MY, NO_PLAYERS);
        DDatabase.execute("CREATE TABLE t (x INTEGER)").join();
        // Dropping first keeps the CREATE from failing when skript_test is already there.
        DDatabase.execute("my", "DROP TABLE IF EXISTS skript_test").join();
        DDatabase.execute("my", "CREATE TABLE skript_test (x INT)").join();

        run("execute sql \"INSERT INTO t VALUES (1), (2)\":", List.of(new Record("last sql affected rows")), "the last sql execute count");
        run("execute sql \"INSERT INTO skript_test VALUES (1), (2), (3)\" in database \"my\"", List.of(), "last sql affected rows");
        // Two inserted rows give 2 in the body and 2 again after it; three rows in "my" give 3.
        // The counts must come out as Integer, since a Long 2 would not equal these.
        assertEquals(Arrays.asList(2, 2, 3), values);
    }

    @Test
    void querySqlGivesEachCellThroughColumnOfRow() throws Exception {
        start(LITE, NO_PLAYERS);
        DDatabase.execute("CREATE TABLE t (id INTEGER, name TEXT)").join();
        DDatabase.execute("INSERT INTO t VALUES (1, 'a'), (2, 'b')").join();

        run("query sql \"SELECT id, name FROM t ORDER BY id\" in database \"lite\":", List.of(
                new Record("column \"name\" of row 1"),
                new Record("value of column \"id\" in row 2 of last sql result"),
                new Record("column \"name\" of row 3 of last sql result")), "column \"name\" of row 2");
        // Rows count from 1: "a", id 2, then null for row 3 past the two rows, then "b" after the
        // body, so a missing row does not stop the trigger.
        assertEquals(Arrays.asList("a", 2, null, "b"), values);
    }

    @Test
    void mistakesAreLoggedAndTheTriggerGoesOn() throws Exception {
        start(LITE, NO_PLAYERS);

        run("execute sql \" \"", List.of(), "last sql affected rows");
        assertTrue(logged("execute sql received null/blank SQL, skipping."));
        run("execute sql \"NOT SQL\"", List.of(), "last sql affected rows");
        run("execute sql \"SELECT 1\" in database \"nope\"", List.of(), "last sql affected rows");
        assertTrue(logged("Database not found: 'nope'"));
        run("query sql \"NOT SQL\"", List.of(), "last sql result");
        // Blank SQL, bad SQL and an unknown database each give -1, and each run's after record
        // still ran.
        assertEquals(Arrays.asList(-1, -1, -1), values.subList(0, 3));
        // A failed query leaves an empty result, not null.
        assertTrue(((QueryResult) values.get(3)).isEmpty());
        assertTrue(logged("query sql failed: NOT SQL"));
    }
}
