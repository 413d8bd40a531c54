/*
 * Saves the raw body of one ServerView page to a file. getCommand joins the base URL with the
 * relative address given at construction, and handleResponse copies the whole response stream into
 * the dump file.
 */
package com.galtarel.mak.core.m3.foundation.http.handlers;

import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class DumpPageHandler implements ServerViewHandler {
	private String m_relativeAddress;
	private File m_dumpFile;

	public DumpPageHandler(String relativeAddress, File dumpFile) {
		this.m_relativeAddress = relativeAddress;
		this.m_dumpFile = dumpFile;
	}

	public String getCommand(String baseURL) {
		return baseURL + m_relativeAddress;
	}

	public void handleResponse(InputStream response) throws MAKException {
		// The file is overwritten and closed even on failure; any IOException becomes a
		// MAKException naming the file.
		try (FileOutputStream out = new FileOutputStream(m_dumpFile)) {
			IOUtils.copy(response, out);
		}
		catch (IOException e) {
			throw new MAKException("Failed to save http response to "
					+ m_dumpFile, e);
		}
	}
}
