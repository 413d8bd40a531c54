package com.galtarel.mak.ui.text;

import java.util.ResourceBundle;

/**
 * Functions to look up string resources. Access to strings used in the
 * messages and errors of the plugin.
 */
public final class Messages {

    private static final String BUNDLE_NAME = "messages";
    /**
     * Loaded once when the class initialises, using the default locale at that moment. A later
     * locale change does not reload it, and a missing bundle leaves this null.
     */
    private static final ResourceBundle BUNDLE = Texts.getBundle(BUNDLE_NAME);

    private Messages() {}

    /**
     * Returns the resource string for given key.
     * 
     * @param key
     *            Key name.
     * @return The string.
     */
    public static String getString(String key) {
        // A key missing from the bundle comes back wrapped in exclamation marks, e.g. "!error!".
        return Texts.getString(BUNDLE, key);
    }

    /**
     * Returns formatted resource string for the given key.
     * 
     * @param key
     *            Key name.
     * @param arg
     *            Argument to include in string.
     * @return Formatted string.
     */
    public static String getString(String key, Object arg) {
        // A null argument fills the placeholder with an empty string rather than "null".
        return Texts.getString(BUNDLE, key, arg);
    }

    /**
     * Returns formatted resource string for the given key.
     * 
     * @param key
     *            Key name.
     * @param args
     *            Arguments to include in string.
     * @return Formatted string.
     */
    public static String getString(String key, String[] args) {
        return Texts.getString(BUNDLE, key, args);
    }

}
