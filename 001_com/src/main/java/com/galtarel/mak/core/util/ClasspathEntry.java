package com.galtarel.mak.core.util;

import org.eclipse.core.runtime.IPath;

/**
 * Class for holding the original classpath and the potential mapped
 * project classpath, in a preferably eclipse friendly format.
 *
 */
public final class ClasspathEntry {

	private IPath m_currentPath;
	private IPath m_originalPath;

	/**
	 * Creates an instance that maps the <code>currentPath</code> classpath entry
	 * onto the <code>originalPath</code> entry. The <code>currentPath</code>
	 * may be the same as the <code>originalPath</code> for non-project entries.
	 *
	 *
	 * @param currentPath
	 *            the current path of the entry
	 * @param originalPath
	 *             the original path of the entry
	 */
	public ClasspathEntry(IPath currentPath, IPath originalPath) {
		// Neither path is checked here, but toString needs both to be non-null.
		m_currentPath = currentPath;
		m_originalPath = originalPath;
	}

	public IPath getOriginalPath() {
		return m_originalPath;
	}

	public IPath getCurrentPath() {
		return m_currentPath;
	}

	/**
	 * Prints the current path, then the original in parentheses, e.g. "/ws/proj/bin
	 * (/lib/proj.jar)".
	 */
	@Override
	public String toString() {
		return m_currentPath.toOSString() + " (" +
				m_originalPath.toOSString() + ")";
	}

}
