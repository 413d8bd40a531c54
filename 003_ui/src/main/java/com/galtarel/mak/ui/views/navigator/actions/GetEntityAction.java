/*
 * Navigator menu action that opens the Get wizard in a dialog, seeded with the selection recorded
 * through selectionChanged; addToMenu adds it for any selection, with no access check.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.wizards.get.GetWizard;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * This <code>Action</code> displays the Get dialog.
 */
public final class GetEntityAction extends AbstractNavigatorAction {

    /**
     * Creates a new Action with the label 'Entity...'.
     */
    public GetEntityAction() {
        super("Entity...");
    }

    /**
     * Opens the Get wizard.
     */
    public void run() {
        IStructuredSelection selection = getStructuredSelection();
        GetWizard getWizard = new GetWizard();
        // Help is turned on before the dialog is built, so the wizard dialog shows its help
        // control.
        getWizard.setHelpAvailable(true);
        getWizard.init(PlatformUI.getWorkbench(), selection);
        // open blocks until the wizard is finished or cancelled, because a JFace dialog blocks in
        // open by default.
        new WizardDialog(PlatformUI.getWorkbench().getDisplay()
            .getActiveShell(), getWizard).open();
    }

    /**
     * @see com.galtarel.mak.ui.views.navigator.actions.MAKNavigatorAction#addToMenu(org.eclipse.jface.action.IMenuManager,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
        selectionChanged(selection);
        menu.add(this);
    }

}
