/*
 * Supplies the single heading row for the cross-reference view. It listens for property changes on
 * the CrossReferenceManagerFactory set as the viewer's input. Each event's new value is taken as a
 * CrossRefChangeData, and a refresh of the viewer is queued on the display thread. getElements
 * then returns "Programs that refers to" plus the target name, or one blank row when no change
 * data is held.
 */
package com.galtarel.mak.ui.views.crossref;

import com.galtarel.mak.legacy.xref.CrossReferenceManagerFactory;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Control;

/**
 * The provider for the head items.
 */
final class CrossRefHeadProvider implements IStructuredContentProvider, IPropertyChangeListener {

    private static final Logger LOGGER = Logger.getLogger(CrossRefHeadProvider.class);
	
	/**
	 * A single empty string, so the viewer still shows one blank heading row when no change data
	 * is held.
	 */
	private static final Object[] EMPTY = new Object[] { "" }; //$NON-NLS-1$

	protected ContentViewer m_viewer;
	private CrossRefChangeData m_changeData;
	

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(final Object inputElement) {
		if (this.m_changeData != null)
			return new Object[] { "Programs that refers to " + this.m_changeData.targetName() }; //$NON-NLS-1$
		return EMPTY;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		// On a new input, the listener is moved from the old factory to the new one, so events
		// come only from the current input.
		this.m_viewer = (ContentViewer) viewer;
		if (oldInput != newInput) {
			if (oldInput instanceof CrossReferenceManagerFactory)
				((CrossReferenceManagerFactory) oldInput).removePropertyChangeListner(this);
			if (newInput instanceof CrossReferenceManagerFactory)
				((CrossReferenceManagerFactory) newInput).addPropertyChangeListner(this);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(final PropertyChangeEvent event) {
		// Reset first, so if the viewer is missing or its control is disposed, the heading falls
		// back to the blank row.
		this.m_changeData = null;
		
		if (this.m_viewer == null) {
			return;
		}
		
		final Control control = this.m_viewer.getControl();
		if ((control != null) && !control.isDisposed()) {
			// The event's new value is cast to CrossRefChangeData, so whatever fires the change
			// must supply one.
			this.m_changeData = (CrossRefChangeData) event.getNewValue();

			try {
				// asyncExec queues the refresh on the display thread whatever thread fired the
				// event. An SWTException from queuing is logged, and the change data is kept
				// anyway.
				control.getDisplay().asyncExec(new Runnable() {
					public void run() {
						CrossRefHeadProvider.this.m_viewer.refresh();
					}
				});
			} catch (SWTException e) {
			    LOGGER.error(e);
			}
		}
	}
	
}
