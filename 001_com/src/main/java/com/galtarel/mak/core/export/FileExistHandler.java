package com.galtarel.mak.core.export;

import java.io.File;

/**
 * Handler for confirming if to override an existing file.
 * <p>
 */
public interface FileExistHandler
{
	/**
	 * Returns true when the existing file may be overwritten.
	 */
	public boolean confirmOverwrite(File file);
}
