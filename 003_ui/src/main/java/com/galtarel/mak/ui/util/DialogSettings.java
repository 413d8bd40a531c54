package com.galtarel.mak.ui.util;

import com.galtarel.mak.ui.MAKUIPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * Dialog settings for the plugin. This class is in some ways a wrapper to the
 * DialogSettings class in the eclipse platform. It provides easy access to the
 * settings necessary for the plugin.
 */
public final class DialogSettings {

    /** Setting for recently used items. */
    public static final String RECENT = "recent";

    private DialogSettings() {
    }

    /**
     * Returns settings for the entire section.
     *
     * @param sectionKey
     *            The key for the section.
     * @return Dialog settings for the section.
     */
    public static IDialogSettings getSection(String sectionKey) {
        // A missing section is created on first access, so this never returns null.
        IDialogSettings allSettings = MAKUIPlugin.getDefault().getDialogSettings();
        IDialogSettings section = allSettings.getSection(sectionKey);
        if (section == null) {
            section = allSettings.addNewSection(sectionKey);
        }
        return section;
    }

    /**
     * Return value for given key.
     *
     * @param sectionKey
     *            The key for the section.
     * @param key
     *            The key for the value.
     * @return The value (empty string if not defined).
     */
    public static String get(String sectionKey, String key) {
        return get(sectionKey, key, "");
    }

    /**
     * Return value for given key.
     *
     * @param sectionKey
     *            The key for the section.
     * @param key
     *            The key for the value.
     * @param defaultValue
     *            The default value.
     * @return The value
     */
    public static String get(String sectionKey, String key, String defaultValue) {
        IDialogSettings section = getSection(sectionKey);
        String value = section.get(key);
        // Only an absent key falls back to the default; a stored empty string is returned as is.
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Return value for given key.
     *
     * @param sectionKey
     *            The key for the section.
     * @param key
     *            The key for the value.
     * @return The value
     */
    public static int getInt(String sectionKey, String key) {
        IDialogSettings section = getSection(sectionKey);
        // Unlike get, there is no default here. Eclipse's getInt throws NumberFormatException when
        // the value is absent or not an integer.
        return section.getInt(key);
    }

    /**
     * Set value for given key.
     *
     * @param sectionKey
     *            The key for the section.
     * @param key
     *            The key for the value.
     * @param value
     *            The value.
     */
    public static void put(String sectionKey, String key, String value) {
        IDialogSettings section = getSection(sectionKey);
        // The section is created if needed, so a put never fails for an unknown section key.
        section.put(key, value);
    }

}
