package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.model.ModelResource;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.wizards.create.program.NewProgramWizard;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Action that creates a Program.
 */
public final class NewProgramAction extends AbstractNavigatorAction {

    /**
     * Creates a new Action with the label 'Program by wizard...'.
     */
    public NewProgramAction() {
        super("Program by wizard...");
    }

    /**
     * Opens the new program wizard.
     */
    public void run() {
        IStructuredSelection selection = getStructuredSelection();
        NewProgramWizard programWizard = new NewProgramWizard();
        programWizard.init(PlatformUI.getWorkbench(), selection);
        new WizardDialog(Display.getDefault().getActiveShell(), programWizard)
        .open();
    }

    /**
     * @see com.galtarel.mak.ui.views.navigator.actions.MAKNavigatorAction#addToMenu(org.eclipse.jface.action.IMenuManager,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
        // Besides holding the system, a non-null value marks that an element has already been
        // seen.
        MovexSystem system = null;

        // The action is added only if exactly one model resource is
        // selected and the user has access rights for creating programs
        // on its system.
        for (Object object : selection.toArray()) {
            if (!(object instanceof ModelResource)) {
                // Not the resource we are looking for...
                return;
            }
            // A non-null system from an earlier element means more than one element is selected.
            if (system != null) {
                // More than one item selected
                return;
            }
            ModelResource resource = (ModelResource) object;
            system =
                ((ModelResource) resource).getProject().getMovexSystem();
        }

        // The action is skipped for an empty selection, or when the resource's project has no
        // system.
        if (system == null) {
            // Nothing selected or no system.
            return;
        }

        // Access is checked for the "Program" type on the resource's system.
        if (AccessControl.isAccessAllowed(system, "Program")) {
            selectionChanged(selection);
            menu.add(this);
        }
    }

}
