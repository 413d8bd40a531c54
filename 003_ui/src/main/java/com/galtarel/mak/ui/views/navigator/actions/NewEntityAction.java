/*
 * Navigator menu action that opens the new-entity wizard in a dialog, seeded with the selection
 * recorded through selectionChanged; addToMenu adds it for any selection.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.wizards.create.NewEntityWizard;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Action that creates an Entity.
 */
public final class NewEntityAction extends AbstractNavigatorAction {

    /**
     * Creates a new Action with the label 'Entity...'.
     */
    public NewEntityAction() {
        super("Entity...");
    }

    /**
     * Opens the new entity wizard.
     */
    public void run() {
        IStructuredSelection selection = getStructuredSelection();
        NewEntityWizard newWizard = new NewEntityWizard();
        // init runs before the dialog opens, so the wizard sees the selection when its pages are
        // built.
        newWizard.init(PlatformUI.getWorkbench(), selection);
        new WizardDialog(Display.getDefault().getActiveShell(), newWizard)
        .open();
    }

    /**
     * @see com.galtarel.mak.ui.views.navigator.actions.MAKNavigatorAction#addToMenu(org.eclipse.jface.action.IMenuManager,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
        // Recording the selection before adding the action keeps both the enabled state and the
        // selection that run uses in step with the menu being shown.
        selectionChanged(selection);
        menu.add(this);
    }

}
