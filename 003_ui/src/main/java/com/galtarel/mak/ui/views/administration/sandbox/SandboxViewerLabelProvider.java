package com.galtarel.mak.ui.views.administration.sandbox;

import com.galtarel.mak.core.movex.sandbox.SandboxContainer;
import com.galtarel.mak.core.movex.sandbox.SandboxNode;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Labels of the sandbox tree: the name of each sandbox node, with a folder image for
 * the sandbox and its containers and a file image for the files.
 */
public final class SandboxViewerLabelProvider extends LabelProvider {

	public String getText(final Object element) {
		if (element instanceof SandboxNode) {
			return ((SandboxNode) element).getName();
		}
		return super.getText(element);
	}

	/**
	 * Every element that is not a SandboxContainer, non-nodes included, gets the file image.
	 * Shared images belong to the workbench and are never disposed here.
	 */
	public Image getImage(final Object element) {
		final String image;
		if (element instanceof SandboxContainer) {
			image = ISharedImages.IMG_OBJ_FOLDER;
		} else {
			image = ISharedImages.IMG_OBJ_FILE;
		}
		return PlatformUI.getWorkbench().getSharedImages().getImage(image);
	}
}
