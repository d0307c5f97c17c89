/*
 * Maps each DatabaseType to the JDBC driver class to register and to the Maven Central coordinates
 * of its JAR, from which the JAR's file name and download URL are built.
 */
package com.almelio.download;

import com.almelio.database.DatabaseType;

/**
 * The JDBC driver of each database type: its driver class and the pinned version of its JAR on
 * Maven Central.
 */
public enum DriverInfo {

    MYSQL("com.mysql.cj.jdbc.Driver", "com/mysql", "mysql-connector-j", "26.10.0"),
    POSTGRESQL("org.postgresql.Driver", "org/postgresql", "postgresql", "42.7.15"),
    SQLITE("org.sqlite.JDBC", "org/xerial", "sqlite-jdbc", "3.54.1.0");

    private static final String MAVEN_CENTRAL = "https://repo1.maven.org/maven2/";

    private final String driverClass;
    private final String groupPath;
    private final String artifact;
    private final String version;

    DriverInfo(String driverClass, String groupPath, String artifact, String version) {
        this.driverClass = driverClass;
        this.groupPath = groupPath;
        this.artifact = artifact;
        this.version = version;
    }

    /**
     * Matches by constant name, so each DatabaseType constant needs a constant here with the same
     * name, or valueOf throws IllegalArgumentException.
     */
    public static DriverInfo forType(DatabaseType type) {
        return valueOf(type.name());
    }

    public String getDriverClass() { return driverClass; }

    public String getFileName() { return artifact + "-" + version + ".jar"; }

    /**
     * For POSTGRESQL this is the base followed by
     * org/postgresql/postgresql/42.7.15/postgresql-42.7.15.jar.
     */
    public String getDownloadUrl() {
        return MAVEN_CENTRAL + groupPath + "/" + artifact + "/" + version + "/" + getFileName();
    }
}
