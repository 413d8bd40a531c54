/*
 * Navigator action that opens an import wizard aimed at a local folder. addToMenu offers it when
 * the selection contains a local folder. updateSelection narrows enablement to exactly one
 * selected element that is a local folder, which run relies on when it casts the first element.
 * run hands the folder's underlying workspace folder to the wizard and ties the wizard to the
 * project's system.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.model.LocalFolder;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UILocalFolder;
import com.galtarel.mak.ui.wizards.importlocal.LocalImportWizard;

import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Imports file into local project.
 */
public final class ImportToLocalAction extends AbstractNavigatorAction {

    /**
     * Creates a new Action with the label 'Import...'.
     */
    public ImportToLocalAction() {
        super("Import...");
    }

    /**
     * Opens the import wizard for the selected local folder.
     */
    public void run() {
        IStructuredSelection selection = getStructuredSelection();

        // This cast holds because updateSelection enables the action only for a single
        // local-folder selection.
        UILocalFolder uiLocalFolder = (UILocalFolder) selection
        .getFirstElement();
        LocalFolder localFolder = uiLocalFolder.getLocalFolder();
        // The UI wrapper is unwrapped twice, first to the model folder and then to its workspace
        // IFolder.
        IFolder folder = (IFolder) localFolder.getActualResource();

        LocalImportWizard wiz = new LocalImportWizard(uiLocalFolder
            .getProject().getMovexSystem());
        wiz.setWindowTitle("Import to Local folder");
        wiz.setHelpAvailable(false);
        wiz.setDefaultPageImageDescriptor(MAKUIPlugin
            .getImageDescriptor("icons/import_wiz.gif"));
        // The wizard is initialised with a new selection holding only the underlying folder, not
        // the navigator's UI element.
        wiz.init(PlatformUI.getWorkbench(), new StructuredSelection(folder));
        new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
            .getShell(), wiz).open();
    }

    /**
     * @see com.galtarel.mak.ui.views.navigator.actions.MAKNavigatorAction#addToMenu(org.eclipse.jface.action.IMenuManager,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
        if (isInSelection(selection, MAKUICst.LOCAL_FOLDER)) {
            selectionChanged(selection);
            menu.add(this);
        }
    }

    /**
     * Should this action be enabled or disabled?
     * 
     * @param selection
     *            the selection
     * 
     * @return true:enable, false:disable.
     */
    protected boolean updateSelection(IStructuredSelection selection) {
        // The base check runs first; if it already disables the action, the local-folder test is
        // skipped.
        boolean enable = super.updateSelection(selection);

        if (enable) {
            // Selecting two local folders, or a folder plus another item, disables the action even
            // though addToMenu may still have added it.
            enable = (selection.size() == 1)
            && (isInSelection(selection, MAKUICst.LOCAL_FOLDER));

        }
        return enable;
    }
}
