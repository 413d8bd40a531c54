/*
 * Supplies the table rows from a MovexSystem's UI site list and observes that list so the viewer
 * refreshes when it changes. inputChanged moves the observer registration from the old input's
 * list to the new one, and update schedules the refresh on the display thread.
 */
package com.galtarel.mak.ui.common.widgets.movex.ui;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public final class SiteContentProvider implements IStructuredContentProvider,
    Observer {
    protected Viewer m_viewer;

    private MovexUISiteList m_sites;

    public Object[] getElements(final Object inputElement) {
        if (inputElement == null) {
            // A null input gives an empty table instead of failing on the cast.
            return new MovexUISite[0];
        } else {
            return ((MovexSystem) inputElement).getMovexUISites().toArray();
        }
    }

    public void dispose() {
        if (m_sites != null) {
            m_sites.deleteObserver(this);
        }
    }

    public void inputChanged(final Viewer viewer, final Object oldInput,
        final Object newInput) {
        m_viewer = viewer;

        // Same input again: the observer is already registered, so adding it again is skipped.
        if (oldInput == newInput) {
            return;
        }

        if (oldInput != null) {
            ((MovexSystem) oldInput).getMovexUISites().deleteObserver(this);
        }

        if (newInput != null) {
            ((MovexSystem) newInput).getMovexUISites().addObserver(this);
            m_sites = ((MovexSystem) newInput).getMovexUISites();
        }
    }

    /**
     * Posts the refresh with asyncExec, which runs it later on the display's UI thread whatever
     * thread sent the notification.
     */
    public void update(final Observable observable, final Object data) {
        final Control control = m_viewer.getControl();

        if ((control != null) && !control.isDisposed()) {
            control.getDisplay().asyncExec(new Runnable() {

                public void run() {
                    // Checked again because the control can be disposed between posting and
                    // running.
                    if ((control != null) && !control.isDisposed()) {
                        m_viewer.refresh();
                    }
                }
            });
        }
    }
}
