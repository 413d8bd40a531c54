package com.galtarel.mak.core.m3.classpath;

import org.eclipse.core.runtime.IPath;

/**
 * M3ClassPathEntry equality delegates to this type, so implementations must keep equals and
 * hashCode consistent.
 */
public interface M3Path {

	/**
	 * Returns the the path to the pointed out file.
	 * May differ from the real path it points to.
	 */
	IPath getPath();

	/**
	 * Real path of the pointed out file.
	 */
	IPath getRealPath();

	int hashCode();

	boolean equals(Object obj);

}
