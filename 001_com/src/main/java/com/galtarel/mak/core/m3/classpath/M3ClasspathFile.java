/*
 * Points at a classpath file under a MovexSystem root by resolving a relative path onto the root
 * once, at construction. getPath and getRealPath both return that same resolved IPath. Identity
 * and toString use the relative string exactly as given, so "lib\\x.jar" and "lib/x.jar" are
 * unequal even though both resolve to the same file.
 */
package com.galtarel.mak.core.m3.classpath;

import com.galtarel.mak.core.movex.MovexSystem;

import org.eclipse.core.runtime.IPath;

public final class M3ClasspathFile implements M3Path {
	private final String m_relativePath;
	private final IPath m_realPath;
	
	public M3ClasspathFile(MovexSystem system, String relativePath) {
		m_relativePath = relativePath;
		// Backslashes become slashes before appending. For example, a root of /m3 and "lib\\x.jar"
		// give /m3/lib/x.jar. The root is read only here.
		m_realPath = system.getRootPath().append(relativePath.replace('\\', '/'));
	}

	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.m3.classpath.M3Path#getPath()
	 */
	@Override
	public IPath getPath() {
		return m_realPath;
	}
	
	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.m3.classpath.M3Path#getRealPath()
	 */
	@Override
	public IPath getRealPath() {
		return m_realPath;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_relativePath == null) ? 0 : m_relativePath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		M3ClasspathFile other = (M3ClasspathFile) obj;
		if (m_relativePath == null) {
			if (other.m_relativePath != null)
				return false;
		} else if (!m_relativePath.equals(other.m_relativePath))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return m_relativePath;
	}
}
