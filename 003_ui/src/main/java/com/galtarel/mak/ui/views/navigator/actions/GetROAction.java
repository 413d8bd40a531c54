/*
 * Navigator menu action that opens the read-only Get wizard in a dialog for the recorded
 * selection, offered only when AccessControl allows debugging.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.ui.wizards.get.GetROWizard;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public final class GetROAction extends AbstractNavigatorAction {

    /**
     * Creates a new Action with the label 'Program read-only...'.
     */
    public GetROAction() {
        super("Program read-only...");
    }

    /**
     * Opens the read-only Get wizard.
     */
    public void run() {
        IStructuredSelection selection = getStructuredSelection();
        GetROWizard getWizard = new GetROWizard();
        // init receives the selection that addToMenu last passed to selectionChanged.
        getWizard.init(PlatformUI.getWorkbench(), selection);
        // The dialog is parented to the active shell of the default display, which is whichever
        // window is active at that moment.
        new WizardDialog(Display.getDefault().getActiveShell(), getWizard)
        .open();
    }

    /**
     * @see com.galtarel.mak.ui.views.navigator.actions.MAKNavigatorAction#addToMenu(org.eclipse.jface.action.IMenuManager,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
        // When debugging is not allowed, neither the enabled state nor the menu is touched.
        if (AccessControl.isDebuggingAllowed()) {
            selectionChanged(selection);
            menu.add(this);
        }
    }
}
