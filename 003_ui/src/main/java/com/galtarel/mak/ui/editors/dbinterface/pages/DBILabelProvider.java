/*
 * Supplies the text and icon shown for each element of the DBI tree viewer. An element that is an
 * AdaptableNode supplies its own image and text, and any other element gets the workbench's shared
 * file icon and its toString value. No state is kept, so adding or removing listeners and
 * disposing do nothing.
 */
package com.galtarel.mak.ui.editors.dbinterface.pages;

import com.galtarel.mak.ui.common.tree.AdaptableNode;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 *
 *         Provides labels and images for the DBI viewer.
 *
 *
 */
public class DBILabelProvider implements ILabelProvider
{


  /**
   * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
   */
  public final Image getImage(final Object element)
  {
    // A null element fails this check and takes the fallback icon.
    if (element instanceof AdaptableNode)
    {
      return ((AdaptableNode) element).getImage();
    }

    // The shared image belongs to the workbench, which is why dispose frees nothing.
    return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
  }

  /**
   * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
   */
  public final String getText(final Object element)
  {
    if (element instanceof AdaptableNode)
    {
      return ((AdaptableNode) element).getText();
    }
    
    // For a null element this call throws NullPointerException, since instanceof is false for
    // null.
    return element.toString();
  }

  /**
   * There are no listeners.
   * 
   * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(
   *                                      org.eclipse.jface.viewers.ILabelProviderListener)
   */
  public void addListener(final ILabelProviderListener listener)
  {

  }

  /**
   * Nothing to dispose.
   * 
   * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
   */
  public final void dispose()
  {

  }

  /**
   * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(
   *                                      java.lang.Object, java.lang.String)
   */
  public final boolean isLabelProperty(final Object element,
                                       final String property)
  {
    // Reporting no label property means a viewer update for a changed property never relabels an
    // element.
    return false;
  }

  /**
   * There are no listeners.
   * 
   * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(
   *                                      org.eclipse.jface.viewers.ILabelProviderListener)
   */
  public void removeListener(final ILabelProviderListener listener)
  {

  }

}
