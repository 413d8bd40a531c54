package com.galtarel.mak.ui.editors.datastructure.pages;

import com.galtarel.mak.ui.editors.datastructure.model.DSField;
import com.galtarel.mak.ui.editors.datastructure.model.DSModelManager;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Supplies the rows of the field table. A DSModelManager input gives its fields; any other input
 * gives no rows.
 */
public final class DSContentProvider implements IStructuredContentProvider {

    /**
     * viewer
     */
    protected StructuredViewer m_viewer;

    /**
     * empty
     */
    private final Object[] m_empty = new Object[0];

    // ===================================================================
    // PUBLIC METHODS
    // ===================================================================

    /**
     * Returns the elements to display.
     * 
     * @param element The input object
     * @return An array containing the data
     * @see IStructuredContentProvider#getElements(Object)
     * @see org.eclipse.jface.viewers.IStructuredContentProvider
     */
    @Override
    public Object[] getElements(final Object element) {
        // Any other input, including null, returns the shared empty array, so the table shows no
        // rows.
        if (element instanceof DSModelManager) {
            DSModelManager model = (DSModelManager) element;
            List<DSField> fields = model.getFields();
            // The fields are copied into a new array. Later changes to the list appear only after
            // the viewer refreshes.
            return fields.toArray(new DSField[fields.size()]);
        }
        return m_empty;
    }

    /**
     * Disposes any resources
     */
    public void dispose() {
    }

    /**
     * Notifies this {@link IStructuredContentProvider} that the given {@link Viewer}s input has been switched to a
     * different element.
     * 
     * @param viewer the viewer; may not be <code>null</code>
     * @param oldInput the old input element, or <code>null</code> if the viewer did not previously have an input
     * @param newInput the new input element, or <code>null</code> if the viewer does not have one now
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, final Object newInput) {
        // This cast only works with a StructuredViewer; any other viewer throws ClassCastException
        // here.
        m_viewer = (StructuredViewer) viewer;
        // Refreshes only when the viewer gets its first input, and only while its control still
        // exists and is not disposed.
        if (oldInput == null && viewer.getControl() != null && !viewer.getControl().isDisposed()) {
            m_viewer.refresh();
        }
    }

}
