/*
 * Binds the version string "15" to MovexSystem1510; the inherited create calls newSystem for a
 * fresh instance and names this version when initialization fails.
 */
package com.galtarel.mak.core.m3;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.MovexSystem1510;
import com.galtarel.mak.util.MAKException;

/**
 * Factory for M3 version 15
 */
public final class M3Version1510Factory extends AbstractM3VersionFactory {

	private static final String VERSION = "15";

	/**
	 * {@inheritDoc}
	 */
	public String getVersion() {
		return VERSION; 
	}

	/**
	 * {@inheritDoc}
	 */
	protected MovexSystem newSystem() throws MAKException {
		return new MovexSystem1510();
	}

}
