/*
 * Probes real file system access by trying the operation itself rather than reading permission
 * flags, and reports the outcome as one of the short marker strings below. Reading opens a stream
 * on a file or lists a directory. Writing creates and then deletes a probe file inside a
 * directory. Plain files are not probed for writing.
 */
package com.galtarel.mak.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public final class AccessCheckerUtil {
	/**
	 * Returned by canWrite for plain files, which it does not probe.
	 */
	public static final String IGNORED = "";
	public static final String READ_PERMITTED = "+R";
	public static final String READ_DENIED = "-R";
	public static final String WRITE_PERMITTED = "+W";
	public static final String WRITE_DENIED = "-W";

	private AccessCheckerUtil() {
		// just preventing instances of this class since there are only static
		// methods in it anyway
	}

	public static String canRead(File file) {
		if (file.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				return READ_DENIED;
			} finally {
				IOUtils.closeQuietly(in);
			}

			return READ_PERMITTED;
		} else if (file.isDirectory() && file.list() != null) {
			return READ_PERMITTED;
		}

		return READ_DENIED;
	}

	public static String canWrite(File file) {
		if (file.isDirectory()) {
			// The finally block closes and deletes this probe file whether or not opening it
			// succeeded.
			File tester = new File(file.getPath() + "/maktester.tmp");
			OutputStream out = null;
			try {
				out = new FileOutputStream(tester);
			} catch (FileNotFoundException e) {
				return WRITE_DENIED;
			} finally {
				IOUtils.closeQuietly(out);
				tester.delete();
			}

			return WRITE_PERMITTED;
		} else if (file.isFile()) {
			return IGNORED;
		}

		// Reached for paths that are neither a file nor a directory, such as paths that do not
		// exist.
		return WRITE_DENIED;
	}
}
