package com.galtarel.mak.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * This class holds static methods providing utility for file and directory
 * operations.
 *
 */
public final class FileAndDirUtil {

	private static final Logger LOGGER = Logger.getLogger(FileAndDirUtil.class);

	private FileAndDirUtil() {
		// Used to prohibit instances of this utility class
	}

	/**
	 * Returns an integer that represents the size
	 *
	 * @param totalWork
	 *            total work
	 * @param totalSize
	 *            total size
	 * @param size
	 *            the part of totalSize that is done/to be done
	 * @return the integer that represents the size in the totalWork space
	 */
	public static int getWorkPart(int totalWork, long totalSize, long size) {
		// Zero or negative size gives no work; totalSize must be positive otherwise. The share is
		// rounded to the nearest unit: totalWork 1000, totalSize 4000 and size 1000 give 250; size
		// 1 gives 0.25 + 0.5, truncated to 0.
		if (size <= 0) {
			return 0;
		}
		return (int) (((double) size / totalSize * totalWork) + 0.5);
	}

	/**
	 * Makes dest similar to src. This method adds items not present, and if
	 * forceUpdate is true it replaces them otherwise it doesn't.
	 *
	 * @param src the source
	 * @param dest the dest
	 * @param forceUpdate the force update
	 * @param monitor the monitor
	 */
	private static void copyDirectory(final File src, final File dest, boolean forceUpdate, IProgressMonitor monitor) {
		// Each child gets 1000 units of the parent monitor, and cancellation is checked between
		// children. dest itself is never created here, so an empty source directory leaves nothing
		// at dest.
		try {
			File[] files = src.listFiles();
			if (files == null) {
				LOGGER.warn("Copy dir failed. Couldn't find " + src);
				return;
			}

			final int scale = 1000;
			monitor.beginTask("", files.length * scale);
			monitor.setTaskName("Copying " + src.getAbsolutePath());

			for (int i = 0; !monitor.isCanceled() && i < files.length; i++) {
				copy(files[i], new File(dest, files[i].getName()), forceUpdate, new SubProgressMonitor(monitor, scale));
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Copies the file src on top of dest
	 *
	 * @param src the source
	 * @param dest the destination
	 * @param monitor the progress monitor
	 */
	private static void copyFile(File src, File dest, IProgressMonitor monitor) {
		BufferedInputStream is = null;
		BufferedOutputStream os = null;

		try {
			final int totalWork = 1000;
			monitor.beginTask("", totalWork);
			monitor.setTaskName("Copying " + src.getAbsolutePath());

			final int bufferSize = 4096;
			// Example: a 2,048,000-byte file gives 2048 bytes per step, so each 4096-byte read
			// advances 2 steps. For an empty file the loop never runs, so the infinite ratio is
			// never used.
			final double bytesPerStep = src.length() / (double) totalWork;
			final double stepsPerTrans = bufferSize / bytesPerStep;

			is = new BufferedInputStream(new FileInputStream(src), bufferSize);
			// Parents are created first so the output stream can open inside a nested directory
			// that does not exist yet.
			dest.getParentFile().mkdirs();
			os = new BufferedOutputStream(new FileOutputStream(dest), bufferSize);

			byte[] bytes = new byte[bufferSize];

			double worked = 0;
			int nrOfBytesRead = is.read(bytes, 0, bytes.length);
			while (!monitor.isCanceled() && nrOfBytesRead > 0) {
				os.write(bytes, 0, nrOfBytesRead);
				worked += stepsPerTrans;
				// Fractions are carried over in worked, so small reads still add up to whole
				// units.
				if (worked > 1) {
					monitor.worked((int) worked);
					worked -= (int) worked;
				}
				nrOfBytesRead = is.read(bytes, 0, bytes.length);
			}
		} catch (FileNotFoundException e) {
			LOGGER.error("Failed to copy " + src + " to " + dest, e);
		} catch (IOException e) {
			LOGGER.error("Failed to copy " + src + " to " + dest, e);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);

			// Streams are closed before the delete, since an open file may not be removable. A
			// cancelled copy leaves no partial dest.
			if (monitor.isCanceled()) {
				dest.delete();
			}
			monitor.done();
		}
	}

	/**
	 * Copies the file or the directory into destDir. In the destDir directory,
	 * for the copied directory, files are added not present, and if forceUpdate
	 * is true it replaces them otherwise it doesn't. Files present in the
	 * destDir copied directory but not in src, stay as they are.
	 *
	 * @param src
	 *            file or directory to copy
	 * @param dest
	 *            absolute file path or directory under which to copy,
	 * @param forceUpdate
	 *            forceUpdate
	 */
	public static void copy(
			File src,
			File dest,
			boolean forceUpdate,
			IProgressMonitor monitor) {

		if (!src.exists()) {
			return;
		}

		if (src.isDirectory()) {
			copyDirectory(src, dest, forceUpdate, monitor);
		} else {
			// An existing dest is replaced only when forceUpdate is set and dest is not newer than
			// src; otherwise it is left alone.
			if (dest.exists() == false || (dest.lastModified() <= src.lastModified() && forceUpdate)) {
				copyFile(src, dest, monitor);
			}
		}

	}

	/**
	 * Determines whether the two <code>IPath</code>'s are equal
	 * (case insensitive)
	 *
	 * @param file1
	 * @param file2
	 * @return <code>true</code> if they file paths are equal
	 *         <code>false</code> otherwise
	 */
	public static boolean isEqual(IPath file1, IPath file2) {
		if (file1 == null || file2 == null) {
			return false;
		}

		return isEqual(file1.toFile(), file2.toFile());
	}

	/**
	 * Determines whether the two files are equal (case insensitive). In other
	 * words if the two file paths point to the same file, the result will be
	 * <code>true</code>.
	 *
	 * @param file1
	 * @param file2
	 * @return <code>true</code> if they point to the same file
	 */
	public static boolean isEqual(File file1, File file2) {
		if (file1 == null || file2 == null) {
			return false;
		}

		// Only absolute path strings are compared, ignoring case; links and ".." segments are not
		// resolved.
		return file1.getAbsolutePath().equalsIgnoreCase(file2.getAbsolutePath());
	}

	/**
	 * Determine whether the parameter <code>prefix</code> is a prefix
	 * (i.e. some containing directory) of the <code>path</code>.
	 *
	 * @param prefix the prefix to test
	 * @param path the path to be tested
	 * @return <code>true</code> if prefix is a prefix of path,
	 *         <code>false</code> otherwise
	 */
	public static boolean isPrefixOf(IPath prefix, IPath path) {
		if (prefix == null || path == null) {
			return false;
		}

		return isPrefixOf(prefix.toFile(), path.toFile());
	}

	/**
	 * Determine whether the parameter <code>prefix</code> is a prefix
	 * (i.e. some containing directory) of the <code>path</code>. This case
	 * insensitive method also works with non-existing paths.
	 *
	 * @param prefix the prefix as a {@link File}
	 * @param path the path to be tested as a {@link File}
	 * @return <code>true</code> if prefix is a prefix of path,
	 *         <code>false</code> otherwise
	 */
	public static boolean isPrefixOf(File prefix, File path) {
		if (prefix == null || path == null) {
			return false;
		}

		// Lowercasing makes the test case-insensitive on every platform.
		String prefixPath = prefix.getAbsolutePath().toLowerCase();
		String testedPath = path.getAbsolutePath().toLowerCase();
		if (testedPath.equals(prefixPath)) {
			return true;
		}
		// The trailing separator keeps "/a/b" from matching "/a/bc". Equal paths have already
		// returned true.
		if (!prefixPath.endsWith(File.separator)) {
			prefixPath = prefixPath + File.separator;
		}
		return testedPath.startsWith(prefixPath);
	}

	/**
	 *
	 * Deletes all subdirectories at the specified directory in an recursive
	 * way.<br>
	 *
	 * @param path the directory to be deleted
	 * @return success or not of deleting
	 */
	public static boolean deleteDirectory(File path) {
		// Failures on children are ignored and only surface as the final delete returning false. A
		// missing path also returns false.
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}

		return path.delete();
	}
}
