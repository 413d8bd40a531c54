/*
 * Binds the version string 13.1.0 to MovexSystem1310; the inherited create calls newSystem for a
 * fresh instance and names this version when initialization fails.
 */
package com.galtarel.mak.core.m3;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.MovexSystem1310;
import com.galtarel.mak.util.MAKException;

/**
 * Factory for M3 version 13
 */
public final class M3Version1310Factory extends AbstractM3VersionFactory {

    private static final String VERSION = "13.1.0";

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
	return new MovexSystem1310();
    }

}
