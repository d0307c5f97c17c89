package com.almelio.download;

import com.almelio.DDatabasePlugin;
import com.almelio.database.DatabaseType;
import com.almelio.database.DriverShim;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Downloads JDBC driver JARs from Maven Central and loads them via URLClassLoader.
 *
 * <p>JAR files are cached in the driver directory and reused, so a download
 * only happens when the file is missing or empty.
 */
public final class DriverDownloader {

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 120_000;

    private final DDatabasePlugin plugin;
    private final File driverDir;
    private final Set<DatabaseType> loadedDrivers = new HashSet<>();
    /** URL class loaders holding the loaded driver JARs. */
    private final List<URLClassLoader> openLoaders = new ArrayList<>();

    public DriverDownloader(DDatabasePlugin plugin, File driverDir) {
        this.plugin = plugin;
        this.driverDir = driverDir;
        // Return value is intentionally ignored: if the directory already exists,
        // mkdirs() returns false.
        driverDir.mkdirs();
    }

    /**
     * Ensures all drivers for the given database types are available.
     * Downloads if not present, loads via URLClassLoader, registers with DriverManager.
     *
     * @param required set of database types that need drivers
     */
    public void ensureDrivers(Set<DatabaseType> required) {
        for (DatabaseType type : required) {
            try {
                ensureDriver(type);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING,
                        "[DDatabase] Could not load JDBC driver for " + type + ". " +
                        "Connections to this database will fail.", e);
            }
        }
    }

    /**
     * Ensures a single driver is downloaded and loaded.
     * Skips if the driver class is already on the classpath.
     */
    public void ensureDriver(DatabaseType type) throws Exception {
        if (loadedDrivers.contains(type)) return;

        DriverInfo info = DriverInfo.forType(type);

        // Check if driver is already available on classpath (e.g. server provides it)
        if (isOnClasspath(info.getDriverClass())) {
            loadedDrivers.add(type);
            plugin.getLogger().info("[DDatabase] Driver already on classpath: " + info.getDriverClass());
            return;
        }

        File jarFile = new File(driverDir, info.getFileName());

        // If the file exists but is *empty*, the previous download was truncated
        // (e.g. crash mid-download). Re-download it so we don't try to load a
        // corrupt JAR and fail.
        if (jarFile.exists() && jarFile.length() == 0L) {
            plugin.getLogger().warning(
                    "[DDatabase] Corrupted driver file (0 bytes), re-downloading: "
                            + jarFile.getName());
            //noinspection ResultOfMethodCallIgnored
            jarFile.delete();
        }

        if (!jarFile.exists()) {
            plugin.getLogger().info("[DDatabase] Downloading " + info.getFileName() + " from Maven Central ...");
            downloadFile(info.getDownloadUrl(), jarFile);
            plugin.getLogger().info("[DDatabase] Download complete: " + info.getFileName()
                + " (" + (jarFile.length() / 1024) + " KB)");
        }

        loadDriver(jarFile, info.getDriverClass(), type);
    }

    /** Checks if a class is already available on the current classpath. */
    private boolean isOnClasspath(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Downloads a file from the given URL to the target file. */
    private void downloadFile(String urlString, File target) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "DDatabase-Plugin/1.0");

        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + status + " while downloading " + urlString);
        }

        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            // Do NOT leave a partial/0-byte file behind — a truncated JAR
            // that the next ensureDriver() call thinks is "already downloaded"
            // would break the plugin on that next run. Delete so we retry.
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            throw new IOException("Download failed for " + urlString, e);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Loads a driver JAR via URLClassLoader and registers it with DriverManager
     * using a {@link DriverShim} to bypass ClassLoader restrictions.
     */
    private void loadDriver(File jarFile, String driverClass, DatabaseType type) throws Exception {
        URL jarUrl = jarFile.toURI().toURL();
        URLClassLoader loader = new URLClassLoader(
                new URL[]{jarUrl},
                getClass().getClassLoader() // parent = plugin's classloader
        );

        try {
            Class<?> rawDriver = Class.forName(driverClass, true, loader);
            Driver driver = (Driver) rawDriver.getDeclaredConstructor().newInstance();

            // Register the driver wrapped in a DriverShim.
            DriverManager.registerDriver(new DriverShim(driver));
            // Keep the loader reachable while its driver is registered.
            openLoaders.add(loader);
            loadedDrivers.add(type);

            plugin.getLogger().info("[DDatabase] Registered JDBC driver: " + driverClass);
        } catch (Exception e) {
            // Close the loader we just opened so its file handle doesn't leak.
            loader.close();
            throw new Exception("Failed to instantiate JDBC driver class '" + driverClass + "'", e);
        }
    }
}
