/*
 * Supplies the JFace viewer that is refreshed after a new problem marker is set.
 */
package com.galtarel.mak.ui.editors;

import org.eclipse.jface.viewers.Viewer;

public interface IMasterViewer {

	public Viewer getViewer();
	
}
