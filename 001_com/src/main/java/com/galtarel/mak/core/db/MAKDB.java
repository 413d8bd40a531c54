package com.galtarel.mak.core.db;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.util.MAKException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Database access of the LPD features (entity browser, language and field help
 * statuses, language merge). The JDBC driver, URL, user and password of a
 * Movex system are read from its <code>lpd.properties</code>
 * (<code>mak.db.driver</code>, <code>mak.db.url</code>, <code>mak.db.user</code>,
 * <code>mak.db.password</code>).
 */
public final class MAKDB {

    private static final Logger LOGGER = Logger.getLogger(MAKDB.class);

    private static final String DRIVER = "mak.db.driver";
    private static final String URL = "mak.db.url";
    private static final String USER = "mak.db.user";
    private static final String PASSWORD = "mak.db.password";

    private MAKDB() {
    }

    /**
     * Opens a connection to the database of the given system for a unit of
     * work: auto-commit is off, the caller commits or rolls back.
     *
     * @param system the Movex system
     * @return a new connection, to be closed by the caller
     * @throws MAKException if the settings are missing or the database cannot be reached
     */
    public static Connection getConnection(MovexSystem system) throws MAKException {
        Connection connection = getLPDConnection(system);
        try {
            // The connection runs as one unit of work that the caller must commit or roll back.
            connection.setAutoCommit(false);
            return connection;
        } catch (SQLException e) {
            // The caller never receives the connection, so it is closed here to avoid a leak.
            silentClose(connection);
            throw new MAKException("Failed to start a transaction on the database of " + system.getEnvironmentName(), e);
        }
    }

    /**
     * Opens a plain connection (driver defaults) to the database of the given system.
     *
     * @param system the Movex system
     * @return a new connection, to be closed by the caller
     * @throws MAKException if the settings are missing or the database cannot be reached
     */
    public static Connection getLPDConnection(MovexSystem system) throws MAKException {
        // The settings are read anew on every call.
        Properties properties = LPD.getProperties(system);
        String driverName = getProperty(properties, DRIVER);
        String url = getProperty(properties, URL);

        Properties info = new Properties();
        // The user is required; the password may be missing, defaults to empty and, unlike the
        // other settings, is not trimmed.
        info.setProperty("user", getProperty(properties, USER));
        info.setProperty("password", properties.getProperty(PASSWORD, ""));
        try {
            // The driver is loaded by name from this bundle; DriverManager would not see it in OSGi.
            Driver driver = (Driver) Class.forName(driverName).getDeclaredConstructor().newInstance();
            Connection connection = driver.connect(url, info);
            // Driver.connect returns null rather than throwing when the URL is not one the driver
            // handles.
            if (connection == null) {
                throw new MAKException("The JDBC driver " + driverName + " does not accept the URL " + url);
            }
            return connection;
        } catch (SQLException e) {
            throw new MAKException("Failed to connect to " + url, e);
        } catch (ReflectiveOperationException e) {
            throw new MAKException("Failed to load the JDBC driver " + driverName, e);
        } catch (ClassCastException e) {
            throw new MAKException(driverName + " is not a JDBC driver", e);
        }
    }

    private static String getProperty(Properties properties, String key) throws MAKException {
        String value = properties.getProperty(key);
        // A blank value counts as missing; values are returned trimmed.
        if (value == null || value.trim().length() == 0) {
            throw new MAKException("Missing property " + key + " in lpd.properties");
        }
        return value.trim();
    }

    /**
     * The schema (owner) of the MAK tables of the given system: the name of
     * its environment.
     *
     * @param system the Movex system
     * @return the schema name
     * @throws MAKException if the system has no environment name
     */
    public static String getEnvSchema(MovexSystem system) throws MAKException {
        String environment = system.getEnvironmentName();
        // The schema is the environment name unchanged, e.g. "TST".
        if (environment == null || environment.length() == 0) {
            throw new MAKException("No environment name set for the Movex system at " + system.getRootPath());
        }
        return environment;
    }

    /**
     * Logs a database change to the server side log of the system.
     *
     * @param system the Movex system
     * @param message what was changed
     */
    public static void log(MovexSystem system, String message) {
        // The "DB " prefix marks database changes in the server side log.
        system.log("DB " + message);
    }

    /**
     * Failures are only logged, so these helpers can run in finally blocks without hiding the
     * original exception; null is ignored.
     */
    public static void silentClose(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                LOGGER.warn("Failed to close a database connection", e);
            }
        }
    }

    public static void silentClose(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                LOGGER.warn("Failed to close a database statement", e);
            }
        }
    }

    /**
     * Failures are only logged so that an earlier exception stays the one reported; null is
     * ignored.
     */
    public static void silentRollback(Connection connection) {
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException e) {
                LOGGER.warn("Failed to roll back a database transaction", e);
            }
        }
    }
}
