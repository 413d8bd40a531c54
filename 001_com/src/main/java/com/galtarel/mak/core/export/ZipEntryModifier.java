package com.galtarel.mak.core.export;

import com.galtarel.mak.util.MAKException;

import java.util.zip.ZipEntry;

/**
 * Interface for classes capable of modifying zip entries.
 *
 */
public interface ZipEntryModifier {

	/**
	 * Modify a zip entry. The returned entry path has to be separated by forward slashes.
	 * 
	 * @param source The source entry
	 * @return A new zip entry or <tt>null</tt> if the source entry will not be used.
	 */
	public ZipEntry modify(ZipEntry source) throws MAKException;
}
