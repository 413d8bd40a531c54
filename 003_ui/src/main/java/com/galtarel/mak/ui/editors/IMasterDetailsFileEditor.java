/*
 * Gives error reporting the editor's file, which receives problem markers, and its master page,
 * which is then refreshed.
 */
package com.galtarel.mak.ui.editors;

import org.eclipse.core.resources.IFile;

public interface IMasterDetailsFileEditor {

	public IFile getFile();
	
	public IMasterViewer getMasterPage();
	
}
