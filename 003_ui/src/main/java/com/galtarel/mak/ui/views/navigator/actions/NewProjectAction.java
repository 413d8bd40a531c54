package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.wizards.project.NewProjectWizard;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Handles the creation of a project. Uses the NewProjectWizard to interact with
 * the user about the actual project object.
 */
public final class NewProjectAction extends AbstractNavigatorAction {

    /**
     * Creates a new action with the label 'Project...'.
     */
    public NewProjectAction() {
        super("Project...");
    }

    /**
     * Opens the new project wizard.
     */
    public void run() {
        // This is called on every run, before the wizard is created.
        EditorUtils.setupVersionStringListeners();
        IStructuredSelection selection = getStructuredSelection();
        NewProjectWizard newWizard = new NewProjectWizard();
        // The wizard is initialised with the selection current at run time.
        newWizard.init(PlatformUI.getWorkbench(), selection);
        new WizardDialog(Display.getDefault().getActiveShell(), newWizard)
        .open();
    }

    /**
     * @see com.galtarel.mak.ui.views.navigator.actions.MAKNavigatorAction#addToMenu(org.eclipse.jface.action.IMenuManager,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
        // The action is added for every selection, with no type or access check.
        selectionChanged(selection);
        menu.add(this);
    }
}
