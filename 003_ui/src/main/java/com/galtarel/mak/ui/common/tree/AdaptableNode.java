package com.galtarel.mak.ui.common.tree;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.graphics.Image;

/**
 * Represents objects that can be viewed in tree/table viewers and therefore has
 * to provide text, an image associated and additional informations support via
 * IAdaptable. Use this interface if the object is not necessarily organized
 * hierarchically.
 *
 */
public interface AdaptableNode extends IAdaptable {

    /**
     * Returns the text string used to label the node in tree/table viewers
     * 
     * @return the text string
     */
    String getText();

    /**
     * Returns the image used to label this node in tree/table viewers, or
     * <code>null</code> if there is no image for this node. In tree/table
     * viewers, the label image should not be disposed by label providers.
     * 
     * @return the image used to label the node or <code>null</code>
     */
    Image getImage();
}
