package com.galtarel.mak.ui.views.debug;

import com.galtarel.mak.core.preferences.MAKPreferences;

/**
 * This class wraps the preferences for the debugger.
 * The settings will be read from the preferences when first referenced and
 * all settings should then go through the exposed get- and set- methods.
 *
 */
public final class DebuggerSettings {
    /**
     * The smallest allowed port value. Ports in the range 0-1023 are used for standard processes.
     */
    public static final int MIN_PORT_VALUE = 1024;
    /**
     * The largest allowed port value.
     */
    public static final int MAX_PORT_VALUE = 65535;
    /**
     * The default port range is 19991 to 20991 (DEFAULT_PORT + 1000).
     */
    private static final int DEFAULT_PORT = 19991;

    private static final String AUTO_CONNECT = "debug.auto_connect";
    private static final String MIN_PORT = "debug.min_port";
    private static final String MAX_PORT = "debug.max_port";

    /**
     * Loaded once when the class is initialized. setAutoConnect changes only this cached value,
     * while the port setters also store theirs.
     */
    private static boolean autoConnect;
    private static int minPort;
    private static int maxPort;

    static {
        init();
    }

    /**
     * Private constructor to avoid instance creation. This is a static class.
     */
    private DebuggerSettings() {
    }

    /**
     * Init.
     */
    private static void init() {
        initAutoConnect();
        initPorts();
    }

    /**
     * Init ports.
     */
    private static void initPorts() {
        // Each key falls back to its own default independently.
        minPort = getStoredPort(MIN_PORT, getDefaultMinPort());
        maxPort = getStoredPort(MAX_PORT, getDefaultMaxPort());
    }

    /**
     * Get default max port.
     * @return default max port
     */
    public static int getDefaultMaxPort() {
        return DEFAULT_PORT + 1000;
    }

    /**
     * Get default min port.
     * @return default min port
     */
    public static int getDefaultMinPort() {
        return DEFAULT_PORT;
    }

    /**
     * Get port from preferences.
     * @param key key
     * @param defaultValue default value
     * @return port
     */
    private static int getStoredPort(String key, int defaultValue) {
        int port;

        try {
            String portString = MAKPreferences.getString(key);
            // parseInt throws NumberFormatException for empty, null or non-numeric text, so any
            // unusable stored value gives the default.
            port = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            /* There was no valid port value stored for this key. */
            port = defaultValue;
        }

        return port;
    }

    /**
     * Init auto connect.
     */
    private static void initAutoConnect() {
        // Defaults to true when the stored text is blank. Any other text except "true" (in any
        // case) gives false.
        autoConnect = true;

        String isAutoConnectString = MAKPreferences.getString(AUTO_CONNECT);
        if (isAutoConnectString.trim().length() > 0) {
            autoConnect = Boolean.parseBoolean(isAutoConnectString);
        }
    }

    /**
     * Get auto connect.
     * @return auto connect
     */
    public static boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * Get min port.
     * @return min port
     */
    public static int getMinPort() {
        return minPort;
    }

    /**
     * Get max port.
     * @return max port
     */
    public static int getMaxPort() {
        return maxPort;
    }

    /**
     * Set auto connection.
     * @param isSelected if auto connect
     */
    public static void setAutoConnect(boolean isSelected) {
        autoConnect = isSelected;
    }

    /**
     * Set min port.
     * @param value port to set
     */
    public static void setMinPort(int value) {
        verifyPortValue(value);
        // The cached value changes first, so the next server socket creation uses it.
        minPort = value;
        MAKPreferences.setString(MIN_PORT, Integer.toString(value));
    }

    /**
     * Verify port in range permitted.
     * @param value the port value to verify
     */
    private static void verifyPortValue(int value) {
        // Accepts 0 through MAX_PORT_VALUE. A minimum of 0 makes the server let the system pick a
        // port.
        if (value < 0 || MAX_PORT_VALUE < value) {
            throw new IllegalArgumentException("Invalid port number: " + value);
        }
    }

    /**
     * Set max port.
     * @param value port to set
     */
    public static void setMaxPort(int value) {
        verifyPortValue(value);
        maxPort = value;
        MAKPreferences.setString(MAX_PORT, Integer.toString(value));
    }
}
