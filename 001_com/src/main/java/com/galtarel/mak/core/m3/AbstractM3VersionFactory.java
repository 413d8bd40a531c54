/*
 * Creates and initializes a MovexSystem in a fixed order: a subclass supplies a fresh instance
 * through newSystem, then create calls init with the environment, configuration and UI sites. The
 * system is returned only if it reports itself initialized, otherwise null.
 */
package com.galtarel.mak.core.m3;

import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.UnsupportedJavaVersionException;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.util.MAKException;

public abstract class AbstractM3VersionFactory implements M3VersionFactory {

    public final MovexSystem create(EnvironmentProperties ep, ConfigurationProperties cp, MovexUISiteList uiSites) throws MAKException {
	try {
	    MovexSystem system = newSystem();
	    system.init(ep, cp, uiSites);

	    // When init finishes without an exception but leaves the system uninitialized, the caller
	    // gets null rather than an error.
	    if (!system.isInitialized()) {
		return null;
	    }
	    return system;
	} catch (UnsupportedJavaVersionException e) {
	    throw e;
	} catch (MAKException e) {
	    throw new MAKException("Failed to initialize a " + getVersion() + " system", e);
	}
    }

    protected abstract MovexSystem newSystem() throws MAKException;

    public abstract String getVersion();

}
