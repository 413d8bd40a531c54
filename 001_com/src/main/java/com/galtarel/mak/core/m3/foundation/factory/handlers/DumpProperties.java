/*
 * Asks the inherited runtime to dump properties into an output directory, and keeps the returned
 * file array for getResult.
 */
package com.galtarel.mak.core.m3.foundation.factory.handlers;

import com.galtarel.mak.core.m3.foundation.factory.AbstractRequestHandler;
import com.galtarel.mak.util.MAKException;

import java.io.File;

public final class DumpProperties extends AbstractRequestHandler {

	private File m_outputDir;
	private File[] m_files;

	public DumpProperties(File outputDir) {
		this.m_outputDir = outputDir;
	}

	public void run() throws MAKException {
		m_files = m_runtime.dumpProperties(m_outputDir);
	}

	/**
	 * Null until run returns normally; the stored array reference itself is returned, so callers
	 * share it with this handler.
	 */
	public File[] getResult() {
		return m_files;
	}

}
