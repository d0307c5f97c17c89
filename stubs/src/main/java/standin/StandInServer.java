// The stand-in server, not a Minecraft server: run in a server folder, it enables the stand-in
// Skript, loads every plug-in jar in plugins/, then reads console lines:
//   join <name>                          that player joins (offline-mode UUID of the name)
//   skript execute <database or -> <sql> runs: execute sql "<sql>" in database "<database>"
//                                        then prints last sql affected rows
//   skript query <database or -> <sql>   runs: query sql "<sql>" in database "<database>":
//                                        whose body prints every value of every row through
//                                        column "<column>" of row <n> of last sql result
//   skript print <expression>            prints the expression in the event of the last skript
//                                        execute or query line
//   stop (or the end of input)           disables every plug-in and exits
// After each line it runs the main-thread tasks until no scheduled task is left.
package standin;

import ch.njol.skript.Skript;
import ch.njol.skript.config.SectionNode;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.TriggerItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;

public final class StandInServer {

    private static final Logger LOG = Logger.getLogger("Server");
    /** The event of the last skript execute or query line, which holds its results. */
    private static Event lastEvent = new Event() {};

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Server server = new Server();
        server.getPluginManager().enablePlugin(new Skript(), "Skript", new File("plugins", "Skript"), null);
        server.getPluginManager().loadPlugins(new File("plugins"));
        server.getScheduler().drain();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                command(server, line.trim());
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Command failed: " + line, e);
            }
            server.getScheduler().drain();
        }
        server.getPluginManager().disablePlugins();
        System.exit(0);
    }

    private static void command(Server server, String line) {
        String[] words = line.split(" +", 4);
        if (words[0].equals("join") && words.length == 2) {
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
            server.getPluginManager().callEvent(new PlayerJoinEvent(new Player(words[1], uuid)));
        } else if (words[0].equals("skript") && words.length >= 3 && words[1].equals("print")) {
            TriggerItem.walk(new Print(line.split(" +", 3)[2]), lastEvent);
        } else if (words[0].equals("skript") && words.length >= 3 && words[1].matches("execute|query")) {
            String sql = words.length == 4 ? words[3] : "";
            String section = words[1] + " sql " + quote(sql) + (words[2].equals("-") ? "" : " in database " + quote(words[2]));
            TriggerItem trigger = words[1].equals("execute")
                    ? SkriptParser.parseSection(section, null).setNext(new Print("last sql affected rows"))
                    : SkriptParser.parseSection(section + ":", new SectionNode(List.of(new PrintRows())));
            lastEvent = new Event() {};
            TriggerItem.walk(trigger, lastEvent);
        } else if (!line.isEmpty()) {
            LOG.warning("Unknown command. Commands: join <name>, skript execute|query <database or -> <sql>, "
                    + "skript print <expression>, stop");
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    /** The effect: print <expression>. */
    private static final class Print extends TriggerItem {
        private final Expression<?> expression;

        Print(String expression) {
            this.expression = SkriptParser.parseExpression(expression);
        }

        @Override
        protected TriggerItem walk(Event e) {
            System.out.println(expression.getSingle(e));
            return getNext();
        }

        @Override
        public String toString(Event e, boolean debug) { return "print " + expression.toString(e, debug); }
    }

    /** A loop over the rows and columns of the last sql result, printing each value through column ... of row ... */
    private static final class PrintRows extends TriggerItem {
        private final Expression<?> result = SkriptParser.parseExpression("last sql result");

        @Override
        @SuppressWarnings("unchecked")
        protected TriggerItem walk(Event e) {
            Object value = result.getSingle(e);
            try {
                List<Map<String, ?>> rows = value == null ? List.of() : (List<Map<String, ?>>) value.getClass().getMethod("getRows").invoke(value);
                System.out.println(rows.size() + " row(s)");
                for (int n = 1; n <= rows.size(); n++) {
                    for (String column : rows.get(n - 1).keySet()) {
                        Object cell = SkriptParser.parseExpression("column " + quote(column) + " of row " + n + " of last sql result").getSingle(e);
                        System.out.println("row " + n + " " + column + " = " + cell);
                    }
                }
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
            return getNext();
        }

        @Override
        public String toString(Event e, boolean debug) { return "print every row of " + result.toString(e, debug); }
    }
}
