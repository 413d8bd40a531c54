package com.galtarel.mak.core.util;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * The Class is used to get, set a colon separated(on Linux/Unix) or
 * semicolon(on Windows) separated string(like PATH attribute in CLASSPATH
 * environment variable) Used as a helper class to manipulate path strings
 */
public final class FilePaths extends Observable {

	/**
	 * Insertion-ordered and duplicate-free. The order matters for equals, hashCode and toString.
	 */
	private Set<IPath> m_paths;
	private String m_pathSeparator;

	/**
	 * Constructs a FilePath object with an empty path set
	 */
	public FilePaths() {
		this(null, "", File.pathSeparator);
	}

	/**
	 *
	 * Constructs a FilePath object with a path set from a string
	 *
	 * @param filePaths
	 *            a colon( :) separated on Unix/Linux or semicolon (;) separated
	 *            on windows string of file/directory paths
	 *
	 */
	public FilePaths(String filePaths) {
		this(null, filePaths, File.pathSeparator);
	}

	/**
	 *
	 * Constructs a FilePath object with a path set from a string and a given
	 * path separator
	 *
	 * @param filePaths
	 *            a string of file/directory paths
	 * @param pathSeparator
	 *            the separator
	 *
	 */
	public FilePaths(String filePaths, String pathSeparator) {
		this(null, filePaths, pathSeparator);
	}

	/**
	 *
	 * Constructs a FilePath object with a path set from a string, each path
	 * relative to the given prefix
	 *
	 * @param relativeFilePaths
	 *            a colon( :) separated on Unix/Linux or semicolon (;) separated
	 *            on windows string of file/directory paths
	 *
	 */
	public FilePaths(IPath prefix, String relativeFilePaths) {
		this(prefix, relativeFilePaths, File.pathSeparator);
	}

	/**
	 *
	 * Constructs a FilePath object with a path set from a string, each path
	 * relative to the given prefix
	 *
	 * @param pathSeparator
	 *            a user-specified path separator
	 *
	 * @param relativeFilePaths
	 *            a string of file/directory paths
	 *
	 */
	public FilePaths(IPath prefix, String relativeFilePaths, String pathSeparator) {
		// A null or blank separator falls back to the platform separator.
		if ((pathSeparator == null) || (pathSeparator.trim().length() <= 0)) {
			set(prefix, relativeFilePaths, File.pathSeparator);
		} else {
			set(prefix, relativeFilePaths, pathSeparator);
		}
	}

	/**
	 * Constructs a FilePath object with a path set from an IPath array
	 *
	 * @param filePaths
	 *            an array of IPath
	 */
	public FilePaths(IPath[] filePaths) {
		// Array constructors keep entries as given, without trimming, skipping blanks or applying
		// a prefix; duplicates collapse.
		m_paths = new LinkedHashSet<IPath>();
		if (filePaths != null) {
			m_paths.addAll(Arrays.asList(filePaths));
		}
		m_pathSeparator = File.pathSeparator;
	}

	/**
	 * Constructs a FilePath object with a path set from a String array
	 *
	 * @param filePaths
	 *            an array of strings
	 */
	public FilePaths(String[] filePaths) {
		m_paths = new LinkedHashSet<IPath>();
		if (filePaths != null) {
			for (int i = 0; i < filePaths.length; i++) {
				m_paths.add(new Path(filePaths[i]));
			}
		}
		m_pathSeparator = File.pathSeparator;
	}

	/**
	 * Parse an input String of Strings(paths) separated by the path separator
	 * and adds these paths to the m_paths member as Path objects
	 *
	 * @param filePaths
	 *            the string to parse and get paths
	 */
	private void parseRelativePaths(IPath prefix, String filePaths) {
		// split takes a regular expression, so a separator such as "|" or "." must be escaped to
		// be taken literally.
		String[] paths = filePaths.split(m_pathSeparator);

		for (int i = 0; i < paths.length; i++) {
			// Blank entries are skipped, so "a;;b" yields two paths. Non-blank entries are kept
			// untrimmed.
			if (paths[i].trim().length() > 0) {
				// With a prefix of /ws, "lib/a.jar" becomes /ws/lib/a.jar.
				if (prefix != null) {
					m_paths.add(prefix.append(paths[i]));
				} else {
					m_paths.add(new Path(paths[i]));
				}
			}
		}
	}

	/**
	 * This method inserts a path to the beginning of the path Set.
	 *
	 * @param path
	 *            Path to insert into the set
	 */
	public void insertPath(IPath path) {
		if (path != null) {
			// Rebuilding the set puts path first. If it was already present, it moves to the front
			// instead of being duplicated.
			Set<IPath> tmp = m_paths;
			m_paths = new LinkedHashSet<IPath>();
			m_paths.add(path);
			m_paths.addAll(tmp);

			setChanged();
			notifyObservers();
		}
	}

	/**
	 * This method adds a path to the end of the path Set.
	 *
	 * @param path
	 *            Path to add to the set
	 */
	public void addPath(IPath path) {
		if (path != null) {
			// A path that is already present is neither moved nor reported to observers.
			if (!m_paths.contains(path)) {
				m_paths.add(path);
				setChanged();
				notifyObservers();
			}
		}
	}

	/**
	 * This method removes a path from the path Set.
	 *
	 * @param path
	 *            Path to delete from the set
	 */
	public void deletePath(IPath path) {
		if (path != null) {
			// A set holds a path at most once, so the loop ends after one removal. Observers are
			// notified even if the path was absent.
			while (m_paths.remove(path)) {
			}
			setChanged();
			notifyObservers();
		}

	}

	/**
	 * Returns an array of paths
	 */
	public IPath[] toPathArray() {
		return m_paths.toArray(new IPath[m_paths.size()]);
	}

	/**
	 * Reassembles an input string from the Path objects currently in the Set
	 * using the path separator
	 */
	@Override
	public String toString() {
		if (m_paths == null) {
			return "";
		}
		StringBuffer result = new StringBuffer();
		// add paths separated with the path separator
		if (!m_paths.isEmpty()) {
			boolean isFirst = true;
			for (IPath path : m_paths) {
				if (!isFirst) {
					result.append(m_pathSeparator);
				}
				// toOSString uses the platform's file separators, so the result may differ from
				// the parsed input.
				result.append(path.toOSString());
				isFirst = false;
			}
		}
		return result.toString();
	}

	/**
	 * Returns an array of File objects representing the paths in this object.
	 *
	 * @return an array of file IO File objects
	 */
	public File[] toFileArray() {
		File[] fileArray = new File[m_paths.size()];
		int i = 0;
		for (IPath path : m_paths) {
			fileArray[i++] = path.toFile();
		}
		return fileArray;
	}

	/**
	 * Returns true if this FilePaths does not contain any paths
	 */
	public boolean isEmpty() {
		return m_paths.isEmpty();
	}

	/**
	 * Remove all paths in this FilePaths.
	 */
	public void clear() {
		// clear and set replace or empty the paths without notifying observers.
		m_paths.clear();
	}

	/**
	 * Sets the path sets from a string
	 *
	 * @param filePaths
	 *            a colon ':' separated on linux or semicolon ';' string
	 */
	public void set(String filePaths) {
		set(filePaths, m_pathSeparator);
	}

	/**
	 * Sets the path sets from a string using the specified path separator
	 *
	 * @param filePaths
	 *            a string of paths
	 * @param pathSeparator
	 *            a string used for splitting paths
	 */
	public void set(String filePaths, String pathSeparator) {
		set(null, filePaths, pathSeparator);
	}

	/**
	 * Sets the path sets from a string
	 *
	 * @param relativeFilePaths
	 *            a colon ':' separated on linux or semicolon ';' string
	 */
	public void set(IPath prefix, String relativeFilePaths) {
		set(prefix, relativeFilePaths, m_pathSeparator);
	}

	/**
	 * Sets the path sets from a string using the specified path separator
	 *
	 * @param relativeFilePaths
	 *            a string of paths
	 * @param pathSeparator
	 *            a string used for splitting paths
	 */
	public void set(IPath prefix, String relativeFilePaths, String pathSeparator) {
		// A blank separator keeps the current one, and a null string leaves an empty set. The old
		// set is replaced, not cleared in place.
		if ((pathSeparator != null) && (pathSeparator.trim().length() > 0)) {
			m_pathSeparator = pathSeparator;
		}
		m_paths = new LinkedHashSet<IPath>();
		if (relativeFilePaths != null) {
			parseRelativePaths(prefix, relativeFilePaths);
		}
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object arg0) {
		if (this == arg0) {
			return true;
		}

		if (!(arg0 instanceof FilePaths)) {
			return false;
		}

		FilePaths that = (FilePaths) arg0;
		if ((m_paths != null) && (that.m_paths != null)) {
			return compareLists(m_paths, that.m_paths);

		} else if ((m_paths == null) && (that.m_paths == null)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Paths are compared pairwise in iteration order, so the same paths in a different order are
	 * not equal, unlike Set.equals.
	 */
	private boolean compareLists(Set<IPath> thisList, Set<IPath> thatList) {
		if (thisList.size() != thatList.size()) {
			return false;
		}
		Iterator<IPath> i = thisList.iterator();
		Iterator<IPath> j = thatList.iterator();
		while (i.hasNext()) {
			IPath thisPath = i.next();
			IPath thatPAth = j.next();
			if (!thisPath.equals(thatPAth)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		// The hash depends on order, matching equals.
		int result = 1;
		if (m_paths != null) {
			for (IPath path : m_paths) {
				result = 31 * result + (path == null ? 0 : path.hashCode());
			}
		}
		return result;
	}

}
