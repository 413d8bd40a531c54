/*
 * Lets a caller close an item's editor and delete it with a progress monitor, console output and a
 * lock-release choice.
 */
package com.galtarel.mak.ui.model;

import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IProgressMonitor;

public interface Editable {
	void closeEditor();
	void delete(IProgressMonitor monitor, ConsoleWriter console, boolean releaseLock) throws MAKException;
}
