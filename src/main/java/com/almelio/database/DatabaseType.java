package com.almelio.database;

import java.util.Locale;

/**
 * The database systems DDatabase can connect to.
 */
public enum DatabaseType {

    MYSQL,
    POSTGRESQL,
    SQLITE;

    /**
     * Parses a type name in any case, e.g. "sqlite" or "PostgreSQL".
     *
     * @throws IllegalArgumentException if the name is not a known type
     */
    public static DatabaseType fromString(String name) {
        return valueOf(name.toUpperCase(Locale.ROOT));
    }
}
