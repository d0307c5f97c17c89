package com.almelio.api;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Service interface registered with Bukkit's ServicesManager.
 * Dependent plugins can obtain this via:
 * <pre>
 *   DatabaseService ddb = Bukkit.getServicesManager().load(DatabaseService.class);
 *   IDatabaseManager mysql = ddb.getDatabase("mysql");
 * </pre>
 */
public interface DatabaseService {

    /** Get a named database manager. Returns null if not found. */
    @Nullable
    IDatabaseManager getDatabase(String name);

    /** Get the default database. Never null. */
    @NotNull
    IDatabaseManager getDefaultDatabase();

    /** Get all registered database names. */
    @NotNull
    Set<String> getDatabaseNames();

    /** True if a database with the given name is registered. */
    boolean hasDatabase(String name);
}
