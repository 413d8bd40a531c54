package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * This class represents the class "Label Provider" for the entity table.
 */
public class BrowserViewLabelProvider implements ITableLabelProvider {

    /**
     * Constructor.
     */
    public BrowserViewLabelProvider() {
    }


    /**
     * Add this image label listener.
     *
     * @see IBaseLabelProvider#addListener(ILabelProviderListener)
     * @param listener
     */
    @Override
    public void addListener(final ILabelProviderListener listener) {
    }

    /**
     * Dispose this image.
     *
     * @see IBaseLabelProvider#dispose()
     */
    @Override
    public void dispose() {
    }

    /**
     * Is the image a label.
     *
     * @see IBaseLabelProvider#isLabelProperty(Object, String)
     * @param element
     * @param property
     * @return boolean
     */
    @Override
    public final boolean isLabelProperty(final Object element, final String property) {
        // No property change makes the viewer refresh a label.
        return false;
    }

    /**
     * Remove the image label listener.
     *
     * @see IBaseLabelProvider#removeListener(ILabelProviderListener)
     * @param listener
     */
    @Override
    public void removeListener(final ILabelProviderListener listener) {
    }

    /**
     * Get the column image.
     *
     * @see ITableLabelProvider#getColumnImage(Object, int)
     * @param element
     * @param columnIndex
     *
     * @return Image
     */
    @Override
    public final Image getColumnImage(final Object element, final int columnIndex) {
        // The entity table shows text only, no icons.
        return null;
    }

    /**
     * Get the column text.
     *
     * @see ITableLabelProvider#getColumnText(Object, int)
     * @param element
     * @param columnIndex
     *
     * @return String
     */
    @Override
    public final String getColumnText(final Object element, final int columnIndex) {
        // The column index is one of the BrowserViewResults column constants. Unknown indexes and
        // non-record elements give null text. Keep these cases in step with the comparator and the
        // filter's position-on check, so each column shows, sorts and positions on the same value.
        if (element instanceof BrowserViewResultRecord) {
            final BrowserViewResultRecord rec =
                (BrowserViewResultRecord) element;
            switch (columnIndex) {
               case BrowserViewResults.COLUMN_ENTITY:
                   return rec.getDisplayName();
               case BrowserViewResults.COLUMN_ENTITY_TYPE:
                   // String.valueOf turns a null type into the text "null" rather than a null
                   // label.
                   return String.valueOf(rec.getDisplayEntityType());
               case BrowserViewResults.COLUMN_PACKAGE:
                   return rec.getDisplayPackage();
               case BrowserViewResults.COLUMN_COMPONENT:
                   return rec.getDisplayComponent();
               case BrowserViewResults.COLUMN_LOCATION:
                   return rec.getDisplayLocation();
              case BrowserViewResults.COLUMN_DESCRIPTION:
                   return rec.getDisplayDescription();
              case BrowserViewResults.COLUMN_STATUS:
                   return rec.getDisplayStatus();
              case BrowserViewResults.COLUMN_MAINTAREA:
                   return rec.getDisplayMaintPgm();
              case BrowserViewResults.COLUMN_MOD_DATE:
                   return rec.getDisplayTimeStamp();
               default:
                   return null;
            }
        }
        return null;
    }

}
