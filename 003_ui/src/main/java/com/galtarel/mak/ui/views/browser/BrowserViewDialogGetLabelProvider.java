package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * this class represents the class "Label Provider" for the get table viewer.
 */
public class BrowserViewDialogGetLabelProvider implements
        ITableLabelProvider {

    /**
     * Get the column image.
     *
     * @see ITableLabelProvider#getColumnImage(Object, int)
     * @param element
     * @param columnIndex
     *
     * @return image
     */
    @Override
    public final Image getColumnImage(final Object element,
            final int columnIndex) {
        // The get table shows text only, no icons.
        return null;
    }


    /**
     * Get the column text.
     *
     * @see ITableLabelProvider#getColumnText(Object, int)
     * @param element
     * @param columnIndex
     * @return String
     */
    @Override
    public final String getColumnText(final Object element,
            final int columnIndex) {
        // Only the first six result columns (entity to description) have text here. Status,
        // maintenance area, modification date, other indexes and non-record elements give null.
        if (element instanceof BrowserViewResultRecord) {
            final BrowserViewResultRecord rec = (BrowserViewResultRecord) element;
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
               default:
                   return null;
            }
        }
        return null;
    }

    /**
     * This is called to add a listener to the object.
     *
     * @param listener
     */
    @Override
    public void addListener(final ILabelProviderListener listener) {
    }

    /**
     * This is called to dispose the object.
     *
     */
    @Override
    public void dispose() {

    }

    /**
     * This is called when the label is a property.
     *
     * @param element
     * @param property
     */
    @Override
    public final boolean isLabelProperty(final Object element, final String property) {
        // No property change makes the viewer refresh a label.
        return false;
    }

    /**
     * This is called to remove the listener for the object.
     *
     * @param listener
     */
    @Override
    public void removeListener(final ILabelProviderListener listener) {
    }
}
