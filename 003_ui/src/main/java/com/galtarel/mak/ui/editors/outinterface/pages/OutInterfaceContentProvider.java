/*
 * Feeds the out interface tree viewer from the model. getElements turns a Base input into two
 * roots, the record-format container and the page container. getChildren expands these into their
 * records and pages, a record into its fields, and a page into its page record formats.
 * hasChildren returns true for exactly those four parent types without checking whether their
 * lists hold anything, so an empty record or page can still show an expand arrow. inputChanged
 * keeps the viewer and refreshes it when it gets its first input.
 */
package com.galtarel.mak.ui.editors.outinterface.pages;

import com.galtarel.mak.fom.xml.Base;
import com.galtarel.mak.fom.xml.PageType;
import com.galtarel.mak.fom.xml.PagesType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.fom.xml.RecordFormatsType;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * The content provider for the out interface tree viewer
 * 
 */
public class OutInterfaceContentProvider implements ITreeContentProvider,
        IPropertyChangeListener {

    /**
     * Set on every input change and cast to StructuredViewer so that refresh can be called on it.
     */
    protected StructuredViewer m_viewer;

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
     */
    public final Object[] getChildren(Object parentElement) {
        // Container nodes yield the list of model objects they wrap, in model order.
        if (parentElement instanceof RecordFormatsType) {
            return ((RecordFormatsType) parentElement).getRecordFormat().toArray();
        } else if (parentElement instanceof PagesType) {
            return ((PagesType) parentElement).getPage().toArray();
        } else if (parentElement instanceof RecordFormatType) {
            // A record's children come from its nested Fields element, not directly from the
            // record.
            return ((RecordFormatType) parentElement).getFields().getField().toArray();
        } else if (parentElement instanceof PageType) {
            return ((PageType) parentElement).getPageRecordFormat().toArray();
        }

        // Fields, page record formats and any other element have no children here, so this returns
        // null.
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getElements(java.lang.Object)
     */
    public final Object[] getElements(Object inputElement) {

        if (inputElement instanceof Base) {
            Base base = (Base) inputElement;
            // Record formats come first and pages second, which fixes the order of the two
            // top-level folders.
            return new Object[] { base.getOutDatas().getOutData().getRecordFormats(),
                    base.getOutDatas().getOutData().getPages() };
        }

        // An input that is not a Base gives no root elements.
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public void dispose() {

    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
     *      java.lang.Object, java.lang.Object)
     */
    public final void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        m_viewer = (StructuredViewer) viewer;
        // Refresh only when the viewer receives its first input and its control is still alive,
        // because SWT rejects calls on a disposed widget.
        if (oldInput == null && viewer.getControl() != null
                && !viewer.getControl().isDisposed()) {
            m_viewer.refresh();
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
     */
    public final Object getParent(Object element) {
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
     */
    public final boolean hasChildren(Object element) {
        if ((element instanceof RecordFormatsType) || (element instanceof RecordFormatType)
                || (element instanceof PagesType) || (element instanceof PageType)) {
            return true;
        }

        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent event) {

    }

}
