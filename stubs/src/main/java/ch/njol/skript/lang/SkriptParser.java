// Stand-in for Skript's parser: matches one line against the patterns that were registered with
// Skript ([optional] parts, (a|b) choices, %type% expressions), creates the matching element and
// inits it with its parsed expressions. A quoted text or a number becomes a literal.
package ch.njol.skript.lang;

import ch.njol.skript.Skript;
import ch.njol.skript.config.SectionNode;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.skript.lang.util.SimpleLiteral;
import ch.njol.util.Kleenean;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkriptParser {

    public static class ParseResult {}

    private static final String QUOTED = "\"(?:[^\"]|\"\")*\"";

    /** A line that opens an indented body ends in ':'; its body's items are in the node. */
    public static Section parseSection(String line, SectionNode sectionNode) {
        String text = line.endsWith(":") ? line.substring(0, line.length() - 1) : line;
        for (Skript.SyntaxInfo info : Skript.getSections()) {
            for (int i = 0; i < info.patterns().length; i++) {
                Expression<?>[] exprs = match(info.patterns()[i], text);
                if (exprs == null) continue;
                Section section = (Section) create(info.type());
                if (section.init(exprs, i, Kleenean.FALSE, new ParseResult(), sectionNode, new ArrayList<>())) return section;
            }
        }
        throw new IllegalArgumentException("Can't understand this section: " + line);
    }

    public static Expression<?> parseExpression(String text) {
        text = text.trim();
        if (text.matches(QUOTED)) return new SimpleLiteral<>(text.substring(1, text.length() - 1).replace("\"\"", "\""));
        if (text.matches("-?\\d+")) return new SimpleLiteral<>(Long.parseLong(text));
        if (text.matches("-?\\d*\\.\\d+")) return new SimpleLiteral<>(Double.parseDouble(text));
        for (Skript.SyntaxInfo info : Skript.getExpressions()) {
            for (int i = 0; i < info.patterns().length; i++) {
                Expression<?>[] exprs = match(info.patterns()[i], text);
                if (exprs == null) continue;
                SimpleExpression<?> expression = (SimpleExpression<?>) create(info.type());
                if (expression.init(exprs, i, Kleenean.FALSE, new ParseResult())) return expression;
            }
        }
        throw new IllegalArgumentException("Can't understand this expression: " + text);
    }

    /** The expressions of the pattern's %type% parts (null for an optional one left out), or null when the text does not match. */
    private static Expression<?>[] match(String pattern, String text) {
        Matcher matcher = toRegex(pattern).matcher(text);
        if (!matcher.matches()) return null;
        Expression<?>[] exprs = new Expression<?>[matcher.groupCount()];
        for (int i = 0; i < exprs.length; i++) {
            String group = matcher.group(i + 1);
            try {
                exprs[i] = group == null ? null : parseExpression(group);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return exprs;
    }

    private static Pattern toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            switch (c) {
                case '[', '(' -> regex.append("(?:");
                case ']' -> regex.append(")?");
                case ')', '|' -> regex.append(c);
                case ' ' -> regex.append(" *");
                case '%' -> {
                    i = pattern.indexOf('%', i + 1);
                    regex.append("(" + QUOTED + "|.+?)");
                }
                default -> regex.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : "\\" + c);
            }
        }
        return Pattern.compile(regex.toString());
    }

    private static Object create(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
