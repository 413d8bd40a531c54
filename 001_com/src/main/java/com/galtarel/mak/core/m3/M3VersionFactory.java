package com.galtarel.mak.core.m3;

import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.util.MAKException;

/**
 * Factory that can create MovexSystems
 */
public interface M3VersionFactory {

    /**
     * Create a systems means:
     * <ul>
     * <li>Create the system</li>
     * <li>Initiate it with supplied environment, configuration and MI</li>
     * </ul>
     * 
     * @param ep
     * @param cp
     * @param uiSites
     * @return a system.
     * @throws MAKException if system could not be instantiated, note that even
     *             though an exception haven't been thrown, null can be
     *             returned, it's a typical normal state when mak is initializing
     */
    MovexSystem create(EnvironmentProperties ep, ConfigurationProperties cp, MovexUISiteList uiSites) throws MAKException;

    /**
     * Get the version number that this factory supports
     * 
     * @return m3 version number supported by this factory
     */
    String getVersion();

}
