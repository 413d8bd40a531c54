package com.galtarel.mak.core.util;

import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;

/**
 * Verifies an already compiled class by checking the contents of the
 * class file for unresolved compilation problem messages.
 *
 */
public final class CompilationVerifier {
	private static final Logger LOGGER = Logger.getLogger(CompilationVerifier.class);

	private CompilationVerifier() {
		// Just prevents instantiation
	}

	/**
	 * Verifies that the parameterized class has been properly compiled
	 * by analyzing the contents of the class file.
	 *
	 * @param binPath
	 *            the binary root path
	 * @param binFilePath
	 *            the path to the .class file to verify
	 * @throws MAKException
	 *             thrown if a compilation error has occured
	 */
	public static void verifyClass(IPath binPath, IPath binFilePath) throws MAKException {
		String qualifiedName = getQualifiedName(binFilePath);

		lookForUnresolvedCompilationProblems(binFilePath, qualifiedName);

		if (Profiler.isEnabled()) {
			Profiler.trace("Class file verification completed for " + binFilePath);
		}
	}

	/**
	 * Finds any unresolved compilation problems within the class.
	 * This indicates either an error in the source or an inner class
	 * that can not be resolved.
	 *
	 * @param binFilePath
	 *            file path to the binary class
	 * @param qualifiedName
	 *            the qualified MVX class name
	 * @throws MAKException
	 *             thrown if a compilation problem is found
	 */
	private static void lookForUnresolvedCompilationProblems(IPath binFilePath, String qualifiedName) throws MAKException {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(binFilePath.toFile()));
			// The whole class file is read as text in the platform default charset. The marker
			// message is plain ASCII, so it is still found among the binary bytes.
			final String classContents = IOUtils.toString(bis);

			if (classContents.indexOf("Unresolved compilation problem") > 0) {
				throw new MAKException("Unresolved compilation problem(s) in class "
						+ qualifiedName + ", " + binFilePath);
			}
		} catch (IOException e) {
			// A read failure is only logged, so verifyClass returns normally and the class counts
			// as verified.
			LOGGER.error("Failed to check for compilation errors in "
					+ qualifiedName + ", " + binFilePath, e);
		} finally {
			IOUtils.closeQuietly(bis);
		}
	}

	/**
	 * Example: .../bin/mvx/app/Foo.class gives "Foo", then "app.Foo", then "mvx.app.Foo", where
	 * the loop stops. Without an "mvx" parent, every segment of the path is prepended.
	 */
	private static String getQualifiedName(IPath binFilePath) {
		String qualifiedName = binFilePath.removeFileExtension().lastSegment();
		IPath segments = binFilePath.removeLastSegments(1);

		// Prepend parent directory names until the name starts
		// with the "mvx." package prefix
		while( qualifiedName.startsWith("mvx.") == false &&
			segments.segmentCount() > 0) {

			qualifiedName = segments.lastSegment() + '.' +  qualifiedName;
			segments = segments.removeLastSegments(1);
		}
		return qualifiedName;
	}
}
