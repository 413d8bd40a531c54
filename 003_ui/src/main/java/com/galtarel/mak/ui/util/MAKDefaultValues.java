/*
 * Keeps the path of the last exported properties file in the plugin's dialog settings, under the
 * ProjectProperties section, so it can be offered again.
 */
package com.galtarel.mak.ui.util;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Class for storing and restoring default values for various actions.
 */
public final class MAKDefaultValues {

    private static final String PROJECT_PROPERTIES = "ProjectProperties";
    private static final String LAST_EXPORTED_PROPERTIES_FILE = "LastExportedPropertiesFile";

    private MAKDefaultValues() {
    }

    public static IPath getLastExportedPropertiesFile() {
        return new Path(DialogSettings.get(PROJECT_PROPERTIES, LAST_EXPORTED_PROPERTIES_FILE, ""));
    }

    /**
     * Null or empty paths are ignored and the stored value is kept. The getter returns an empty
     * path when nothing was ever stored.
     */
    public static void setLastExportedPropertiesFile(IPath path) {
        if (path != null && !path.isEmpty()) {
            DialogSettings.put(PROJECT_PROPERTIES, LAST_EXPORTED_PROPERTIES_FILE, path.toOSString());
        }
    }
}
