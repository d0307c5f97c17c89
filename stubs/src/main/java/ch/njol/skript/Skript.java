// Stand-in for the Skript plug-in: keeps the syntax that other plug-ins register, which the
// stand-in parser (SkriptParser) builds triggers from. Not the real Skript.
package ch.njol.skript;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.ExpressionType;
import ch.njol.skript.lang.Section;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

public final class Skript extends JavaPlugin {

    public record SyntaxInfo(Class<?> type, String[] patterns) {}

    private static final List<SyntaxInfo> sections = new CopyOnWriteArrayList<>();
    private static final List<SyntaxInfo> expressions = new CopyOnWriteArrayList<>();

    public static void registerSection(Class<? extends Section> type, String... patterns) {
        sections.add(new SyntaxInfo(type, patterns));
    }

    public static void registerExpression(Class<? extends Expression<?>> type, Class<?> returnType,
                                          ExpressionType expressionType, String... patterns) {
        expressions.add(new SyntaxInfo(type, patterns));
    }

    /** The registered syntax goes away with Skript. */
    @Override
    public void onDisable() {
        sections.clear();
        expressions.clear();
    }

    public static List<SyntaxInfo> getSections() { return sections; }

    public static List<SyntaxInfo> getExpressions() { return expressions; }
}
