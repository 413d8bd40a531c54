package com.galtarel.mak.ui.util;

import org.eclipse.ui.internal.ConfigurationInfo;

/**
 * Collects the configuration details of the running Eclipse installation for the MAK
 * info file.
 */
public final class ConfigDetailsCollector {

    /**
     * Only static helpers use this; no instance is ever created.
     */
    private ConfigDetailsCollector() {
    }

    /**
     * Returns the system summary of the installation, the text that Eclipse shows under
     * Installation Details, Configuration: system properties, features, plug-ins and
     * their states, preferences and the other summary sections of the installed
     * plug-ins.
     * 
     * @return the system summary
     */
    public static String getSystemSummary() {
        return ConfigurationInfo.getSystemSummary();
    }
}
