package com.galtarel.mak.ui.editors.datastructure;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.datastructure.model.DSModelManager;
import com.galtarel.mak.ui.editors.datastructure.pages.DSMasterPage;
import com.galtarel.mak.ui.util.FormUtils;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.EditorPart;

/**
 * Data structure form based editor.
 */
public final class DataStructureEditor
extends EditorPart
{
    /** Module logger. */
    private static final Logger LOG = Logger.getLogger(DataStructureEditor.class);

    /** The MovexSystem that this file comes from. */
    private MovexSystem m_system;

    /** The model for the DS. */
    private DSModelManager m_model;

    /** The managed form that tracks the different master/detail parts. */
    private IManagedForm m_managedForm;

    /** The master page. */
    private DSMasterPage m_masterPage;

    /** The table used as master viewer. */
    private TableViewer m_viewer;

    /** The file associated with this DS. */
    private IFile m_file;

    /** Is this editor dirty? */
    private boolean m_dirty;

    /** Will the save perform a normal file save(), or not. */
    private boolean m_performSave;

    /** {@inheritDoc} */
    public void doSave(IProgressMonitor monitor)
    {
        // The commit step reports 1000 of 3000 units. done() ends the task however many units were
        // reported.
        monitor.beginTask("Saving", 3000);
        // This must run first, because it sets m_performSave, which decides whether anything is
        // written.
        commitCurrent();
        monitor.worked(1000);

        // Will only perform the save if there are no input errors. If there
        // are input errors an error message is shown to the user.
        if(m_performSave)
        {
            try
            {
                m_model.save();
                monitor.worked(1);
                setDirty(false);
            }
            catch(MAKException e)
            {
                MessageDialog.openError(
                    m_viewer.getTable().getShell(),
                        "Error",
                        "Unable to save data structure: " + e);
                LOG.error("Unable to save data structure.", e);
                // The editor stays dirty after a failed save, so the changes are not marked as
                // saved.
                monitor.setCanceled(true);
            }
            monitor.done();
        }
        else
        {
            // Input errors cancel the save. The dirty flag is left as it was.
            monitor.setCanceled(true);
        }
    }

    /**
     * Save As is never offered, because isSaveAsAllowed returns false.
     */
    public void doSaveAs() {}

    /**
     * Commits the current changes in the model to the master - detail page
     * framework.
     */
    private void commitCurrent()
    {
        // Validates the current details page and commits it to the model only if it is valid. A
        // page that is not IValidatableDetails counts as valid but is not committed.
        DetailsPart part = m_masterPage.getCurrentDetailsPart();
        // check input
        boolean inputOk = true;
        // check field list
        boolean checkList = true;
        if(part.getCurrentPage() instanceof IValidatableDetails)
        {
            IValidatableDetails details = (IValidatableDetails)part.getCurrentPage();
            inputOk = details.checkInput();
            checkList = details.checkFieldList();
            
            if((inputOk) && (checkList))
            {
                // Invalid input never reaches the model, because commit only happens when both
                // checks pass.
                m_managedForm.commit(true);
            }
        }
        // In effect m_performSave = inputOk && checkList.
        if(checkList)
        {
            m_performSave = inputOk;
        }
        else
        {
            m_performSave = checkList;
        }
    }

    /**
     * Create the new DS model. We are expecting {@link IFileEditorInput} here.
     * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
     */
    public void init(IEditorSite site, IEditorInput input)
    throws PartInitException
    {
        try
        {
            // Any input other than IFileEditorInput fails here with a ClassCastException, which
            // this catch does not handle.
            IFileEditorInput fileEditorInput = (IFileEditorInput)input;
            m_file = fileEditorInput.getFile();
            m_system = EditorUtils.getMovexSystem(m_file);

            // Site and input are set only after the system lookup succeeds. If the lookup throws,
            // they stay unset.
            setSite(site);
            setInput(input);
            setPartName(input.getName());
            // Each init, including a refresh from the toolbar, replaces the model with a new one
            // read from the file. Edits in the old model are dropped, and the dirty flag is not
            // reset.
            m_model = new DSModelManager(m_file, m_system);
        }
        catch(MAKException e)
        {
            String msg = "Failed to initialize the DS editor";
            LOG.error(msg, e);
            throw new PartInitException(msg, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDirty() { return m_dirty; }

    /** Set the dirty flag and fire a change. */
    public void setDirty(boolean dirty)
    {
        m_dirty = dirty;
        // PROP_DIRTY tells the workbench to update the dirty marker and the save enablement.
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    /** {@inheritDoc} */
    public boolean isSaveAsAllowed() { return false; }

    public DSModelManager getModelManager() { return m_model; }

    public void createPartControl(Composite parent)
    {
        // create all widgets
        FormToolkit toolkit = FormUtils.createToolkit(parent.getDisplay());
        ScrolledForm form = toolkit.createScrolledForm(parent);
        // The managed form must exist before the master page builds its content into it.
        m_managedForm = new ManagedForm(toolkit, form);
        form.setText("Data Structure Editor");
        form.setBackgroundImage(
            MAKUIPlugin.getImageDescriptor("icons/form_banner.gif").createImage());
        m_masterPage = new DSMasterPage(this);
        m_masterPage.createContent(m_managedForm);
    }

    public MovexSystem getMovexSystem() { return m_system; }

    public IFile getFile() { return m_file; }

    /** {@inheritDoc} */
    public void setFocus()
    {    }

    public void setViewer(TableViewer viewer) { m_viewer = viewer; }

    public TableViewer getViewer() { return m_viewer; }

    /**
     * After dispose, getModelManager and getMovexSystem return null, and isMI fails because
     * m_system is null.
     */
    public void dispose()
    {
        m_model = null;
        m_system = null;
        m_managedForm = null;
        super.dispose();
    }
    
    /**
     * Returns TRUE if the underlying file is an MI data structure.
     * @return TRUE if the underlying file is an MI data structure,
     * FALSE otherwise.
     */
    public boolean isMI()
    {
      // Needs init to have run, since both m_system and m_file are set there.
      return m_system.isMIDataStructure(m_file.getLocation());
    }    
}
