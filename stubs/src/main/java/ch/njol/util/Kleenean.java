// Stand-in for Skript's three-valued logic type.
package ch.njol.util;

public enum Kleenean {
    FALSE, UNKNOWN, TRUE
}
