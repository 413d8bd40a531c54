/*
 * Supplies a JFace structured viewer with the path array of a FilePaths input, and refreshes the
 * viewer whenever that FilePaths notifies its observers. inputChanged moves the observer
 * registration from the old input to the new one, and update queues the refresh on the control's
 * display.
 */
package com.galtarel.mak.ui.common.widgets.movex.ui;

import com.galtarel.mak.core.util.FilePaths;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

final public class FilePathsContentProvider implements IStructuredContentProvider, Observer {
    protected Viewer m_viewer;

    public Object[] getElements(final Object inputElement) {
        return ((FilePaths) inputElement).toPathArray();
    }

    public void dispose() {}

    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        m_viewer = viewer;
        if (oldInput == newInput) return;

        // Remove old
        if (oldInput != null) ((FilePaths) oldInput).deleteObserver(this);

        // Add new
        if (newInput != null) ((FilePaths) newInput).addObserver(this);
    }

    public void update(final Observable obj, final Object arg) {
        final Control control = m_viewer.getControl();
        if (control != null && !control.isDisposed()) {
            // asyncExec runs the refresh later on the display's UI thread, so update may be called
            // from another thread; nothing is queued once the control is disposed.
            control.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    m_viewer.refresh();
                }
            });
        }
    }
}
