/*
 * Starts the plug-in in a class loader that sees no JDBC driver, so the PostgreSQL driver JAR must
 * be downloaded into the drivers folder and registered, then found and reused on the next start.
 * An empty JAR placed there beforehand must be detected and downloaded again.
 */
package com.almelio;

import static org.junit.jupiter.api.Assertions.*;

import com.zaxxer.hikari.HikariConfig;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** Needs Maven Central, as the plug-in does on a server. */
class DriverDownloadTest extends PluginTestBase {

    /** The plug-in and HikariCP in a class loader of their own that sees no JDBC driver, as on a server. */
    private static final ClassLoader PLUGIN_LOADER = new URLClassLoader(new URL[]{
            DDatabasePlugin.class.getProtectionDomain().getCodeSource().getLocation(),
            HikariConfig.class.getProtectionDomain().getCodeSource().getLocation()},
            new ClassLoader(DriverDownloadTest.class.getClassLoader()) {
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    // Refusing these packages in the parent makes the URLClassLoader load the
                    // plug-in and HikariCP from their own locations, and hides the drivers on the
                    // test class path.
                    if (name.matches("(com\\.almelio|com\\.zaxxer|org\\.postgresql|org\\.sqlite|com\\.mysql)\\..*")) {
                        throw new ClassNotFoundException(name);
                    }
                    return super.loadClass(name, resolve);
                }
            });

    private JavaPlugin startWithoutDrivers() throws Exception {
        // Created reflectively so that the plug-in's classes come from PLUGIN_LOADER, not the
        // test's loader.
        JavaPlugin plugin = (JavaPlugin) PLUGIN_LOADER.loadClass("com.almelio.DDatabasePlugin")
                .getDeclaredConstructor().newInstance();
        return start(plugin, PG, NO_PLAYERS);
    }

    @Test
    void aMissingDriverIsDownloadedRegisteredAndThenReused() throws Exception {
        // Named as DriverInfo.getFileName gives for POSTGRESQL, so the download step finds this
        // empty file.
        Path jar = Files.createDirectories(root.resolve("drivers")).resolve("postgresql-42.7.15.jar");
        Files.createFile(jar);

        // The plug-in disables itself when no database connects.
        assertTrue(startWithoutDrivers().isEnabled());
        assertTrue(logged("Corrupted driver file (0 bytes), re-downloading: postgresql-42.7.15.jar"));
        assertTrue(logged("Registered JDBC driver: org.postgresql.Driver"));
        assertTrue(Files.size(jar) > 0);

        server.getPluginManager().disablePlugins();
        // Cleared so the next check sees only the second start's messages.
        logs.clear();
        assertTrue(startWithoutDrivers().isEnabled());
        // The JAR now on disk is reused, so nothing is downloaded.
        assertFalse(logged("Downloading"));
    }
}
