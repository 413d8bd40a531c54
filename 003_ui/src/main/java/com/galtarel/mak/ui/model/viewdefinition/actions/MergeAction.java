/*
 * A menu action delegate that merges a contribution file into a selected view definition.
 * selectionChanged records up to two selected entities and must run before run, because run reads
 * only those stored fields.
 */
package com.galtarel.mak.ui.model.viewdefinition.actions;

import com.galtarel.mak.ui.model.viewdefinition.ViewDefinitionUIEntity;
import com.galtarel.mak.ui.util.WorkspaceUtil;

import java.util.Iterator;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IActionDelegate;

public final class MergeAction implements IActionDelegate {
    private ViewDefinitionUIEntity m_selection1;
    private ViewDefinitionUIEntity m_selection2;

    /**
     * The first selected entity is the merge target. With two selected, the second entity's file
     * location is the contribution; with one, the user picks a file in a dialog.
     */
    public void run(IAction action) {
        if (m_selection1 == null) {
            return;
        }

        IPath contributionfile;
        if (m_selection2 != null) {
            contributionfile = m_selection2.getEntity().getFileResource().getLocation();
        } else {
            contributionfile = getPath();
        }
        // The path is null when the dialog is cancelled or the second entity's file has no
        // location, and in that case nothing is merged.
        if (contributionfile == null) {
            return;
        }

        m_selection1.merge(contributionfile);
    }

    /**
     * Opens a file dialog filtered to .mvx and .xml files, starting from the last chosen path
     * saved under "contribution_path". It returns null on cancel.
     */
    private IPath getPath() {
        FileDialog dlg = new FileDialog(Display.getDefault().getActiveShell());
        dlg.setText("Select contribution file");
        dlg.setFilterExtensions(new String[] {"*.mvx;*.xml"});
        dlg.setFilterPath(WorkspaceUtil.getDialogSetting(this, "contribution_path", ""));

        String tmp = dlg.open();
        if (tmp != null) {
            // Saves the full file path as the start point for the next dialog.
            WorkspaceUtil.putDialogSetting(this, "contribution_path", tmp);
            return new Path(tmp);
        }
        return null;
    }

    public void selectionChanged(IAction action, ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection sel = (IStructuredSelection) selection;
            // The action is enabled only for selections of one or two items; for example,
            // selecting three view definitions disables it.
            if (sel.size() > 0 && sel.size() < 3) {
                action.setEnabled(parseSelection(sel.iterator()));
                return;
            }
        }
        action.setEnabled(false);
    }

    /**
     * Resets both fields, then takes at most two elements in selection order. Every element is
     * cast to ViewDefinitionUIEntity, so the selection must hold only that type.
     */
    private boolean parseSelection(Iterator iterator) {
        m_selection1 = null;
        m_selection2 = null;

        if (iterator.hasNext()) {
			Object o = (Object)iterator.next();
			m_selection1 = (ViewDefinitionUIEntity)o;
        }
        if (iterator.hasNext()) {
            Object o = (Object)iterator.next();
			m_selection2 = (ViewDefinitionUIEntity)o;
        }

        if (m_selection1 != null) {
            return true;
        }

        return false;
    }
}
