/*
 * Binds the version string 14.1.2 to MovexSystem1412; the inherited create calls newSystem for a
 * fresh instance and names this version when initialization fails.
 */
package com.galtarel.mak.core.m3;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.MovexSystem1412;
import com.galtarel.mak.util.MAKException;

/**
 * Factory for M3 version 14.1.2
 */
public final class M3Version1412Factory extends AbstractM3VersionFactory {

    private static final String VERSION = "14.1.2";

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
	return new MovexSystem1412();
    }

}
