/*
 * Opens a wizard that brings source entities back from a verification area for the current
 * selection. run first saves all dirty editors with confirmation and stops if the user cancels. It
 * then passes the selected entities and the project of the first tree node to
 * GetFromVerificationAreaWizard.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.wizards.deploy.GetFromVerificationAreaWizard;

import java.util.Iterator;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Restore source entities from a verification area.
 */
public final class VerifyFromVerificationAreaAction extends AbstractNavigatorAction {
    /**
     * Creates a new action and sets its text.
     */
    public VerifyFromVerificationAreaAction() {
        super("Import...");
    }

    /** {@inheritDoc} */
    public void run() {
        IStructuredSelection selection = getStructuredSelection();
        // Returning on a cancelled save keeps the wizard from opening while editors still hold
        // unsaved changes.
        if (!PlatformUI.getWorkbench().saveAllEditors(true /*confirm*/)) {
            return;
        }
        Entity[] entities = getEntities(selection);
        Project project = getProject(selection);
        GetFromVerificationAreaWizard wizard = new GetFromVerificationAreaWizard(entities, project);
        WizardDialog wiz = new WizardDialog(getShell(), wizard);
        wiz.open();
    }

    private Project getProject(IStructuredSelection selection) {
        // Only the first TreeNode decides the project; any other nodes are ignored, and a
        // selection without a TreeNode yields null.
        for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
            Object obj =  iterator.next();
            if (obj instanceof TreeNode) {
                TreeNode node = (TreeNode) obj;
                return getProject(node);
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
        // The entry is offered when at least one open project is represented in the selection.
        if (hasAtLeastOneOpenProjectRepresented(selection)) {
            selectionChanged(selection);
            menu.add(this);
        }
    }
}
