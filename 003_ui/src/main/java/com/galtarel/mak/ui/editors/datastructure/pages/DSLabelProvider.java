package com.galtarel.mak.ui.editors.datastructure.pages;

import com.galtarel.mak.ui.editors.datastructure.model.DSField;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Column text for the field table: name, type, length, from, to. The last column shows decimals
 * for non-MI, or "1" for mandatory MI fields.
 */
public class DSLabelProvider implements ITableLabelProvider {

    private boolean m_isMI;

    /**
     * Creates the label provider.
     * 
     * @param isMI whether the data structure is an MI data structure
     */
    public DSLabelProvider(boolean isMI) {
        this.m_isMI = isMI;
    }

    /**
     * Returns an image for the element.
     * 
     * @param element - element object
     * @return always <code>null</code>
     */
    public final Image getImage(final Object element) {
        return null;
    }

    /**
     * Returns an image representing the column.
     * 
     * @param element - column element
     * @param columnIndex - column index
     * @return image for the column
     */
    public final Image getColumnImage(final Object element, final int columnIndex) {
        // No images
        return null;
    }

    /**
     * Returns the column text.
     * 
     * @param element - column element
     * @param columnIndex - column index
     * @return string for text column
     */
    public final String getColumnText(final Object element, final int columnIndex) {
        // Elements must be DSField. Column 1 also requires a non-null field type.
        final DSField field = (DSField) element;
        switch (columnIndex) {
        case 0:
            return (field).getFieldName();
        case 1:
            return (field).getFieldType().name();
        case 2:
            return (field).getFieldLength();
        case 3:
            // From and to are converted with String.valueOf, so a null becomes the text "null".
            return String.valueOf(((DSField) element).getFrom());
        case 4:
            return String.valueOf(((DSField) element).getTo());
        case 5:
            if (!m_isMI) {
                if (field.getFieldDecimals() != null) {
                    return (field).getFieldDecimals();
                }
            } else {
                // Non-mandatory MI fields, and non-MI fields with null decimals, show an empty
                // cell.
                if(field.isMandatory()) {
                    return "1";
                }
            }
            break;
        default:
            // unknown index.
            break;
        }
        return "";
    }

    /**
     * Adds a listener to this label provider.
     * 
     * @param listener - listener object to add
     */
    public void addListener(ILabelProviderListener listener) {
        // not required
    }

    /**
     * Disposes of this label provider.
     */
    public final void dispose() {
        // nothing to dispose
    }

    /**
     * Returns true if property is affecting the label, otherwise false.
     * 
     * @param element - element object
     * @param property - property string
     * @return true if label is affected by property, otherwise false
     */
    public final boolean isLabelProperty(final Object element, final String property) {
        // Every property change counts as affecting the label, so the viewer always relabels the
        // row on update.
        return true;
    }

    /**
     * Removes the listener.
     * 
     * @param listener - listener to remove
     */
    public void removeListener(ILabelProviderListener listener) {
        // not required
    }
}
