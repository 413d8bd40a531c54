package com.galtarel.mak.ui.editors;

import com.galtarel.mak.ui.MAKUIPlugin;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * Draws the base image with the error overlay in its lower-left corner. The result always has the
 * size of the base image.
 */
public class OverlayImageIcon extends CompositeImageDescriptor
{
    /**
     * The base image contains all elements that are not decorated.
     */
    private Image m_baseImage;
    
    /**
     * The size of the final icon.
     */
    private Point m_sizeOfImage;
    
    /**
     * Image descriptor for error overlay.
     */
    private ImageDescriptor m_errorOverlay =
        MAKUIPlugin.getImageDescriptor("icons/error_overlay.gif");

    /**
     * Create a new image descriptor which decorates the base image 
     * with an error overlay.
     * @param baseImage Base image that should be decorated.
     * This parameter should not be null.
     */
    public OverlayImageIcon(Image baseImage)
    {
        m_baseImage = baseImage;
        // The size is read once, here, and the composite keeps it, so anything drawn past the base
        // image's bounds is cut off.
        m_sizeOfImage =  new Point(
           baseImage.getBounds().width,
           baseImage.getBounds().height);
    }

    /**
     * @see org.eclipse.jface.resource.CompositeImageDescriptor#drawCompositeImage(int, int)
     */
    protected final void drawCompositeImage(int arg0, int arg1)
    {
        drawImage(m_baseImage.getImageData(), 0, 0);
        ImageData imageData = m_errorOverlay.getImageData();
        // This anchors the overlay to the bottom edge. For example, with a base 16 high and an
        // overlay 8 high, the overlay is drawn from y = 8.
        drawImage(imageData, 0, m_sizeOfImage.y - imageData.height);
    }

    /**
     * @see org.eclipse.jface.resource.CompositeImageDescriptor#getSize()
     */
    protected final Point getSize() { return m_sizeOfImage; }

    /**
     * @return a new image with the error decoration.
     */
    public final Image getImage() { return createImage(); }
}
