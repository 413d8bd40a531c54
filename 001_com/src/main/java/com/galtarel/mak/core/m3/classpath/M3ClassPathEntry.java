/*
 * Wraps one M3Path as a classpath entry, with optional javadoc and source attachment paths that
 * are set after construction. getPath comes from the wrapped M3Path's getPath and getOriginalPath
 * from its getRealPath. Equality and hash depend only on the wrapped M3Path, so two entries that
 * differ only in their attachments compare equal and collapse in hash-based collections.
 */
package com.galtarel.mak.core.m3.classpath;

import org.eclipse.core.runtime.IPath;

public final class M3ClassPathEntry {
	private M3Path m_m3Path;
	private M3Path m_javaDocPath;
	private M3Path m_srcAttachmentPath;
	
	public M3ClassPathEntry(M3Path m3Path) {
		m_m3Path = m3Path;
	}
	
	public IPath getPath() {
		return m_m3Path.getPath();
	}
	
	/**
	 * Returns null until setJavaDoc has been given a non-null path. Otherwise it resolves through
	 * that path's getPath, not its real path.
	 */
	public IPath getJavaDoc(){
		if(m_javaDocPath != null)
			return m_javaDocPath.getPath();
		else 
			return null;
	}
	
	public IPath getSourceAttachment(){
		if(m_srcAttachmentPath != null)
			return m_srcAttachmentPath.getPath();
		else
			return null;
	}
	
	public void setJavaDoc(M3Path javaDocPath){
		m_javaDocPath = javaDocPath;
	}
	
	public void setSourceAttachment(M3Path srcPath){
		m_srcAttachmentPath = srcPath;
	}
	
	/**
	 * M3ConfigurationClasspath reads component names from this path, not from getPath.
	 */
	public IPath getOriginalPath() {
		return m_m3Path.getRealPath();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_m3Path == null) ? 0 : m_m3Path.hashCode());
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
		M3ClassPathEntry other = (M3ClassPathEntry) obj;
		if (m_m3Path == null) {
			if (other.m_m3Path != null)
				return false;
		} else if (!m_m3Path.equals(other.m_m3Path))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return getOriginalPath().toString();
	}
}
