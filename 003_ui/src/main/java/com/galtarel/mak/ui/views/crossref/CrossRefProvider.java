/*
 * Supplies the cross reference table's rows by asking the factory set as viewer input for a
 * manager and selecting the targets named in the latest change data. When the viewer input
 * changes, this provider moves its listener from the old factory to the new one and calls
 * refreshAgain on the new one. Each property change event stores the event's new value as change
 * data and schedules a viewer refresh on the display thread, which calls getElements again. Until
 * such an event arrives, or after one arrives while the viewer is missing or disposed, getElements
 * returns an empty array.
 */
package com.galtarel.mak.ui.views.crossref;

import com.galtarel.mak.legacy.xref.CrossReferenceManager;
import com.galtarel.mak.legacy.xref.CrossReferenceManagerFactory;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * Provides the cross reference targets for a structured viewer.
 */
final class CrossRefProvider implements IStructuredContentProvider,
		IPropertyChangeListener {
	/**
	 * Used only for trace messages about listener changes and refreshes.
	 */
	static final Logger LOGGER = Logger.getLogger(CrossRefProvider.class);
	/**
	 * One shared empty array is returned whenever there is nothing to show, so no array is
	 * allocated for that case.
	 */
	private static final Object[] EMPTY = new Object[0];
	/**
	 * The displayed viewer.
	 */
	protected StructuredViewer m_viewer = null;
	/** The change data. */
	private CrossRefChangeData m_changeData;

	/**
	 * Constructor for CrossRefProvider.
	 */
	public CrossRefProvider() {
	}

	/*
	 * @see IStructuredContentProvider#getElements(Object)
	 */
	public Object[] getElements(Object inputElement) {
		// Both the stored change data and a factory input are needed; a null or other input yields
		// no rows.
		if (m_changeData != null
				&& inputElement instanceof CrossReferenceManagerFactory) {
			final CrossReferenceManagerFactory factory = (CrossReferenceManagerFactory) inputElement;
			// A new manager is created on every call, from the system of the project carried in
			// the change data.
			final CrossReferenceManager manager = factory
					.create(m_changeData.project().getMovexSystem());
			// The targets matching the change data's target name become the rows, in the order the
			// manager returns them.
			return manager.select(m_changeData.targetName()).toArray();
		}

		return EMPTY;
	}

	/*
	 * @see IContentProvider#dispose()
	 */
	public void dispose() {
	    // do nothing.
	}

	/*
	 * @see IContentProvider#inputChanged(Viewer, Object, Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The cast requires a StructuredViewer; propertyChange later uses this field to find the
		// control and refresh it.
		m_viewer = (StructuredViewer) viewer;

		if (oldInput instanceof CrossReferenceManagerFactory) {
			LOGGER.trace("CrossRefProvider.inputChanged(): removing listner");
			final CrossReferenceManagerFactory factory = (CrossReferenceManagerFactory) oldInput;

			// Deregistering from the old factory stops it from calling this provider after the
			// viewer has moved to another input.
			factory.removePropertyChangeListner(this);
		}

		if (newInput instanceof CrossReferenceManagerFactory) {
			LOGGER.trace("CrossRefProvider.inputChanged(): adding listner");
			final CrossReferenceManagerFactory factory = (CrossReferenceManagerFactory) newInput;

			factory.addPropertyChangeListner(this);
			// Runs only after this provider is registered, so any event raised by refreshAgain
			// reaches propertyChange.
			factory.refreshAgain();
		}
	}

	/*
	 * @see IPropertyChangeListener#propertyChange(PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event) {
		LOGGER.trace("CrossRefProvider.propertyChange()");
		// Cleared first, so if the viewer is missing or disposed, getElements returns no rows
		// instead of data from an earlier event.
		m_changeData = null;

		if (m_viewer == null) {
			// The viewer is not activated
			return;
		}

		final Control control = m_viewer.getControl();

		if (control == null || control.isDisposed()) {
			return;
		}

		// The event's new value must be a CrossRefChangeData; getElements reads its project and
		// target name.
		m_changeData = (CrossRefChangeData) event.getNewValue();
		LOGGER.trace("CrossRefProvider.propertyChange(): "
				+ m_changeData.toString());
		// The event may arrive on a thread other than the UI thread, so the refresh is queued to
		// run on the control's display thread.
		control.getDisplay().asyncExec(new Runnable() {
			public void run() {
				LOGGER.trace("CrossRefProvider.propertyChange(): viewer.refresh()");
				// Refreshing makes the viewer call getElements, which now uses the change data
				// stored above.
				m_viewer.refresh();
			}
		});
	}
}
