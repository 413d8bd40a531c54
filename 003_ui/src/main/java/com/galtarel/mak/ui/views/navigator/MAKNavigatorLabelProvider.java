package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.ui.common.tree.AdaptableNode;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider of the MAK navigator: the text and image of each node (project,
 * Local folder and files, component, entity type folder, entity). The images belong
 * to the nodes and are not disposed here.
 */
public final class MAKNavigatorLabelProvider extends LabelProvider {

    public String getText(final Object element) {
        if (element instanceof AdaptableNode) {
            // Elements that are not AdaptableNodes fall back to the default toString() text.
            return ((AdaptableNode) element).getText();
        }
        return super.getText(element);
    }

    public Image getImage(final Object element) {
        if (element instanceof AdaptableNode) {
            // The node owns its image, so this provider has nothing to dispose.
            return ((AdaptableNode) element).getImage();
        }
        return null;
    }
}
