package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UIProjectRoot;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * Content provider of the MAK navigator: the projects of the UI project root, their
 * Local folder and components, the entity type folders of a component and their
 * entities. Refreshes the viewer when the project root reports a change.
 */
public final class MAKNavigatorContentProvider implements ITreeContentProvider, IPropertyChangeListener {

    private static final Object[] NO_CHILDREN = new Object[0];

    /** The viewer. */
    protected StructuredViewer m_viewer;

    /** Whether a refresh of the whole viewer is already queued. */
    private boolean m_refreshQueued;

    public Object[] getElements(final Object inputElement) {
        // The input is itself a tree node, and its children are the top-level elements.
        return getChildren(inputElement);
    }

    public Object[] getChildren(final Object parentElement) {
        if (parentElement instanceof TreeNode) {
            Object[] children = ((TreeNode) parentElement).getChildren();
            // A node may answer null; the viewer then gets the shared empty array.
            if (children != null) {
                return children;
            }
        }
        return NO_CHILDREN;
    }

    public Object getParent(final Object element) {
        if (element instanceof TreeNode) {
            return ((TreeNode) element).getParent();
        }
        return null;
    }

    public boolean hasChildren(final Object element) {
        if (element instanceof TreeNode) {
            return ((TreeNode) element).hasChildren();
        }
        return false;
    }

    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        // The viewer is stored even when the input did not change, since propertyChange needs it.
        m_viewer = (StructuredViewer) viewer;
        if (oldInput == newInput) {
            return;
        }
        // The listener moves from the old root to the new one. Only the current root then causes
        // refreshes, and the old root no longer holds this provider.
        if (oldInput instanceof UIProjectRoot) {
            ((UIProjectRoot) oldInput).removePropertyChangeListener(this);
        }
        if (newInput instanceof UIProjectRoot) {
            ((UIProjectRoot) newInput).addPropertyChangeListener(this);
        }
    }

    public void dispose() {
        if (m_viewer != null && m_viewer.getInput() instanceof UIProjectRoot) {
            ((UIProjectRoot) m_viewer.getInput()).removePropertyChangeListener(this);
        }
    }

    /**
     * Called on any thread when the project root changes: refreshes the changed entity,
     * or the whole tree when the projects changed.
     */
    public void propertyChange(final PropertyChangeEvent event) {
        // The field is read once, because inputChanged may replace it while this runs on another
        // thread.
        final StructuredViewer viewer = m_viewer;
        if (viewer == null) {
            return;
        }
        final Control control = viewer.getControl();
        // Events that arrive after the viewer's control is gone are dropped.
        if (control == null || control.isDisposed()) {
            return;
        }
        final Object changed = event.getNewValue();
        if (changed instanceof UIEntity) {
            // Viewer calls must run on the UI thread. asyncExec does not block the notifying
            // thread. An entity change refreshes only that element, including its labels.
            control.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    // The control may be disposed between queuing and running.
                    if (!control.isDisposed()) {
                        viewer.refresh(changed, true);
                    }
                }
            });
            return;
        }
        // A burst of project changes queues a single full refresh. The flag is guarded because
        // events can come from several threads.
        synchronized (this) {
            if (m_refreshQueued) {
                return;
            }
            m_refreshQueued = true;
        }
        control.getDisplay().asyncExec(new Runnable() {
            public void run() {
                synchronized (MAKNavigatorContentProvider.this) {
                    // The flag is cleared before refreshing, so a change that arrives during the
                    // refresh queues another one instead of being lost.
                    m_refreshQueued = false;
                }
                if (!control.isDisposed()) {
                    viewer.refresh();
                }
            }
        });
    }
}
