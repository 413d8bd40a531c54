package com.galtarel.mak.ui.wizards.get;

import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.views.navigator.MAKNavigator;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * This is the wizard allowing the user to select a program to be
 * opened in read-only mode.
 */
public final class GetROWizard extends Wizard implements INewWizard {
    protected static final Logger LOG = Logger.getLogger(GetROWizard.class);
    public static final String COPIED = "copied";
    private GetEntityData m_getEntityData;

    /**
     * Prepare the pages.
     */
    public void addPages() {
        // The page shares m_getEntityData, so init must have run first or the page receives null.
        GetProgramROPage page = new GetProgramROPage(m_getEntityData);
        addPage(page);
    }

    /**
     * Runs the read-only open of the selected entity.
     */
    public boolean performFinish() {
        // The processor's outcome is not checked, so the wizard always closes.
        Processor processor = ProcessorFactory.create();
        OpenROInstruction copy = new OpenROInstruction(m_getEntityData);
        processor.add(copy);
        processor.run();
        return true;
    }

    /**
     * 
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     * 
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // Fresh data on every init. A non-empty selection is decoded into it, so the page can
        // preselect its project.
        m_getEntityData = new GetEntityData();
        if (selection != null && !selection.isEmpty()) {
            MAKNavigator.decode(selection, m_getEntityData);
        }
    }

}
