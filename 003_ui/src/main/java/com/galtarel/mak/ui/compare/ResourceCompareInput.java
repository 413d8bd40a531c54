package com.galtarel.mak.ui.compare;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * The input of the compare editor for two entities, or three with one of them as
 * the common ancestor. Local entities are shown read-only; changes to the others
 * are saved into their files.
 */
public final class ResourceCompareInput extends CompareEditorInput {

    private ComparableEntity m_ancestor;

    private ComparableEntity m_left;

    private ComparableEntity m_right;

    /**
     * Starts empty so that saving before prepareInput has run commits nothing.
     */
    private EntityNode[] m_nodes = new EntityNode[0];

    public ResourceCompareInput(final CompareConfiguration configuration) {
        super(configuration);
    }

    /**
     * Sets the entities to compare; of three, the user chooses the common ancestor.
     * 
     * @param entities two or three entities
     * @param shell the shell for the choice of the ancestor
     * @return <code>false</code> if there is nothing to compare (wrong number of entities, no
     *         ancestor chosen)
     */
    public boolean setSelection(final ComparableEntity[] entities, final Shell shell) {
        // Two entities give a two-way comparison without an ancestor.
        if (entities.length == 2) {
            m_ancestor = null;
            m_left = entities[0];
            m_right = entities[1];
            return true;
        }
        // Any count other than two or three leaves the sides unchanged and reports nothing to
        // compare.
        if (entities.length != 3) {
            return false;
        }
        ListDialog dialog = new ListDialog(shell);
        dialog.setTitle("Select Common Ancestor");
        dialog.setMessage("Select the entity that is the common ancestor of the other two:");
        dialog.setContentProvider(ArrayContentProvider.getInstance());
        dialog.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(final Object element) {
                return ((ComparableEntity) element).getDisplayName();
            }
        });
        dialog.setInput(entities);
        // The first entity is preselected, so OK without a click takes it as the ancestor.
        dialog.setInitialSelections(new Object[] { entities[0] });
        // Cancel, or a result that is not exactly one entity, leaves the previous sides unchanged.
        if (dialog.open() != Window.OK || dialog.getResult() == null || dialog.getResult().length != 1) {
            return false;
        }
        m_ancestor = (ComparableEntity) dialog.getResult()[0];
        List<ComparableEntity> others = new ArrayList<ComparableEntity>(Arrays.asList(entities));
        // remove drops only the first equal entity, so the other two keep their given order as
        // left and right.
        others.remove(m_ancestor);
        m_left = others.get(0);
        m_right = others.get(1);
        return true;
    }

    /**
     * Sets the labels of the sides and makes the local entities read-only.
     */
    public void initializeCompareConfiguration() {
        // Needs a successful setSelection first; the left and right entities are used without a
        // null check.
        CompareConfiguration configuration = getCompareConfiguration();
        configuration.setLeftLabel(m_left.getDisplayName());
        configuration.setLeftEditable(!m_left.isLocal());
        configuration.setRightLabel(m_right.getDisplayName());
        configuration.setRightEditable(!m_right.isLocal());
        if (m_ancestor != null) {
            configuration.setAncestorLabel(m_ancestor.getDisplayName());
        }
    }

    @Override
    protected Object prepareInput(final IProgressMonitor monitor) throws InvocationTargetException,
            InterruptedException {
        monitor.beginTask("Comparing", IProgressMonitor.UNKNOWN);
        try {
            EntityNode left = new EntityNode(m_left.getFile(), !m_left.isLocal());
            EntityNode right = new EntityNode(m_right.getFile(), !m_right.isLocal());
            // The ancestor is never editable; only left and right go into m_nodes and can be
            // saved.
            EntityNode ancestor = m_ancestor == null ? null : new EntityNode(m_ancestor.getFile(), false);
            m_nodes = new EntityNode[] { left, right };
            setTitle("Compare (" + m_left.getDisplayName() + " - " + m_right.getDisplayName() + ")");
            // Three-way only when an ancestor was chosen; the result is null when there are no
            // differences.
            Object result = new Differencer().findDifferences(ancestor != null, monitor, null, ancestor, left, right);
            // A cancelled comparison is turned into InterruptedException so that no partial result
            // is shown.
            if (monitor.isCanceled()) {
                throw new InterruptedException();
            }
            return result;
        } finally {
            monitor.done();
        }
    }

    @Override
    public void saveChanges(final IProgressMonitor monitor) throws CoreException {
        // The superclass flushes the viewers' edits into the nodes, through setContent, before
        // they are written here.
        super.saveChanges(monitor);
        for (int i = 0; i < m_nodes.length; i++) {
            m_nodes[i].commit(monitor);
        }
        setDirty(false);
    }

    /**
     * The content of an entity's file; the changes made in the editor are written into
     * the file by {@link #commit(IProgressMonitor)}.
     */
    private static final class EntityNode extends ResourceNode {

        private final boolean m_editable;

        private boolean m_changed;

        EntityNode(final IFile file, final boolean editable) {
            super(file);
            m_editable = editable;
        }

        @Override
        public boolean isEditable() {
            return m_editable;
        }

        @Override
        public boolean isReadOnly() {
            // Read-only if the side is not editable or the workspace resource itself is read-only.
            return !m_editable || super.isReadOnly();
        }

        @Override
        public void setContent(final byte[] contents) {
            // Marks the node so that commit writes only nodes that were edited.
            m_changed = true;
            super.setContent(contents);
        }

        void commit(final IProgressMonitor monitor) throws CoreException {
            if (m_changed) {
                ((IFile) getResource()).setContents(new ByteArrayInputStream(getContent()), true, true, monitor);
                // Reset only after a successful write, so a failed save is written again by the
                // next commit.
                m_changed = false;
            }
        }
    }
}
