/*
 * Binds the version string 12.4.3 to MovexSystem1243; the inherited create calls newSystem for a
 * fresh instance and names this version when initialization fails.
 */
package com.galtarel.mak.core.m3;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.MovexSystem1243;
import com.galtarel.mak.util.MAKException;

/**
 * Factory for M3 version 12.4.3
 */
public final class M3Version1243Factory extends AbstractM3VersionFactory {

    private static final String VERSION = "12.4.3";

    /**
     * {@inheritDoc}
     */
    public String getVersion() {
	return VERSION;
    }

    /**
     * {@inheritDoc}
     */
    public MovexSystem newSystem() throws MAKException {
	return new MovexSystem1243();
    }

}
