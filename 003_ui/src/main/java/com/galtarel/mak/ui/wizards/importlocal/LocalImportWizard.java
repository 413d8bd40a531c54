package com.galtarel.mak.ui.wizards.importlocal;

import com.galtarel.mak.core.movex.MovexSystem;

import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Imports local files (programs, database interfaces, data structures, view
 * definitions, out interfaces, languages, field helps, temp fixes) into the Local
 * folder of a configuration project, generating their MAK entity files.
 */
public final class LocalImportWizard extends Wizard implements IImportWizard {

    private final MovexSystem m_movexSystem;

    private IFolder m_targetFolder;

    private LocalImportPage m_page;

    /**
     * Constructor
     * 
     * @param movexSystem the M3 configuration of the project
     */
    public LocalImportWizard(MovexSystem movexSystem) {
        m_movexSystem = movexSystem;
    }

    /**
     * @param selection holds the target folder
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // A null selection, an empty one, or a first element that is not a folder leaves the
        // target folder null.
        Object element = selection == null ? null : selection.getFirstElement();
        if (element instanceof IFolder) {
            m_targetFolder = (IFolder) element;
        }
    }

    @Override
    public void addPages() {
        // The workbench calls init before addPages, so the folder taken from the selection is
        // already set here.
        m_page = new LocalImportPage(m_movexSystem, m_targetFolder);
        addPage(m_page);
    }

    @Override
    public boolean performFinish() {
        // Returning false keeps the wizard open, so the dialog closes only when importFiles
        // returns true.
        return m_page.importFiles();
    }
}
