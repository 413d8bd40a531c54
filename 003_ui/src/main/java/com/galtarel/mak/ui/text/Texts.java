package com.galtarel.mak.ui.text;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * This is a helper class to get access to the resource string given key and the
 * bundle. It is not part of the public API.
 */
public final class Texts {

    private static final Logger LOGGER = Logger.getLogger(Texts.class);

    private Texts() {}

    /**
     * Returns the resource bundle with the given name.
     * 
     * @param bundleName
     *            Name of resourcebundle.
     * @return The resource bundle.
     */
    static ResourceBundle getBundle(String bundleName) {
        ResourceBundle ret;
        try {
            // The base name is this package plus the given name, e.g.
            // "com.galtarel.mak.ui.text.labels".
            ret = ResourceBundle.getBundle(Texts.class.getPackage().getName() + "." + bundleName, Locale.getDefault());
            LOGGER.debug("Using resource bundle " + bundleName + ", locale=" + Locale.getDefault());
        } catch (MissingResourceException e) {
            // Returning null instead of throwing keeps the static initialisers of Labels, Messages
            // and ToolTips from failing.
            ret = null;
            LOGGER.warn("No resource bundle available for " + bundleName);
        }
        return ret;
    }

    /**
     * Returns the resource string for given key.
     * 
     * @param key
     *            Key name.
     * @return The string.
     */
    public static String getString(ResourceBundle bundle, String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            // Missing keys are shown as "!key!" so they stand out on screen instead of raising an
            // exception.
            return "!" + key + "!";
        }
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
    static String getString(ResourceBundle bundle, String key, Object arg) {
        try {
            String format = bundle.getString(key);
            // MessageFormat would print "null" for a null argument, so an empty string is passed
            // instead.
            if (arg == null) {
                return MessageFormat.format(format, "");
            }
            return MessageFormat.format(format, arg);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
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
    static String getString(ResourceBundle bundle, String key, String[] args) {
        try {
            // The array is spread as the argument list, so args[0] fills {0}, args[1] fills {1},
            // and so on.
            return MessageFormat.format(bundle.getString(key), (Object[])args);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }
}
