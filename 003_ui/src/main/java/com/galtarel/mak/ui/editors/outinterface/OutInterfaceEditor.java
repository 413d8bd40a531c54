/*
 * Eclipse form editor for one OUT interface file. init accepts only a file input, resolves the
 * file's system and config project, builds an OutModelManager over the file and starts a
 * background language load. createPartControl then builds a managed form whose content comes from
 * an OutMasterPage, and the actions reach the model, tree viewer and dirty flag through the
 * getters here. Saving runs in a fixed order: commitCurrent validates and commits the visible
 * details page and sets m_performSave, checkOutInterface validates the whole model, and only when
 * both pass is the model marshalled and the dirty flag cleared.
 */
package com.galtarel.mak.ui.editors.outinterface;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.editors.IMasterDetailsFileEditor;
import com.galtarel.mak.ui.editors.IMasterViewer;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.outinterface.model.OutModelManager;
import com.galtarel.mak.ui.editors.outinterface.pages.OutMasterPage;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.FormUtils;
import com.galtarel.mak.util.MAKException;

import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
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
 * Editor for modelling OUT interfaces.
 *
 */
public final class OutInterfaceEditor extends EditorPart implements IMasterDetailsFileEditor {

	/**
	 * Shared logger for init and save failures.
	 */
	private static final Logger LOGGER = Logger.getLogger(OutInterfaceEditor.class);

    /**
     * Assigned only through setViewer, so it is null until a caller sets it; the language refresh
     * callback checks for that.
     */
    protected TreeViewer m_viewer;
    protected OutModelManager m_model;
    /**
     * Set from the language job's done callback and read through isLangLoaded.
     */
    protected boolean m_isLangLoaded;

    /**
     * Change only through setDirty so the workbench receives PROP_DIRTY.
     */
    private boolean m_dirty;
    private MovexSystem m_system;
    private IProject m_configProject;
    private IFile m_file;
    /**
     * Created in createPartControl; commitCurrent commits through it, so doSave needs the part
     * control to exist first.
     */
    private IManagedForm m_managedForm;

    private OutMasterPage m_masterPage;

    /**
     * If we are about to perform a save operation (i.e. nothing prevents us from doing one, such as the 
     * current details page not having a proper input)
     */
    private boolean m_performSave;

    /**
     * doSave overwrites this through commitCurrent before reading it, so a value set from
     * elsewhere does not survive into a save.
     */
    public void setPerformSave(boolean performSave) {
        m_performSave = performSave;
    }

    /**
     * Runs three model checks in order and stops at the first failure with an error dialog on the
     * tree's shell: record formats the validator reports as empty (names listed one per line), a
     * missing header format, then pages reported by checkPages. Returns true only when all three
     * pass.
     */
    private boolean checkOutInterface() {
        if (!m_model.getModelValidator().getEmptyRecordFormats().isEmpty()) {
            List recordFormats = m_model.getModelValidator().getEmptyRecordFormats();
            Iterator it = recordFormats.iterator();
            StringBuffer recordFormatsStr = new StringBuffer();
            while(it.hasNext()) {
                RecordFormatType record = (RecordFormatType)it.next();
                recordFormatsStr.append(record.getName()).append("\n");
            }
            MessageDialog.openError(
                    m_viewer.getTree().getShell(),
                    Labels.getString( "error" ), //$NON-NLS-1$
                    Messages.getString( "OutInterfaceEditor.error.empty_record_formats", recordFormatsStr)); //$NON-NLS-1$
            return false;
        }
        if (!m_model.getModelValidator().checkHasHeader()) {
            MessageDialog.openError(
                    m_viewer.getTree().getShell(),
                    Labels.getString( "error" ), //$NON-NLS-1$
                    Messages.getString( "OutInterfaceEditor.error.no_header_format")); //$NON-NLS-1$
            return false;
        }
        // An empty string is treated as success; any other text is shown to the user as the list
        // of offending pages.
        String invalidPages = m_model.getModelValidator().checkPages();
        if(invalidPages.length() > 0) {
            MessageDialog.openError(
                    m_viewer.getTree().getShell(),
                    Labels.getString( "error" ), //$NON-NLS-1$
                    Messages.getString( "OutInterfaceEditor.error.no_header_in_page", invalidPages)); //$NON-NLS-1$
            return false;
        }
        return true;
    }


    /**
     * Progress is split into three 1000-unit slices: commit, per-record page checks, and marshal.
     * A rejected details page or failed model check skips the rest and leaves the editor dirty, as
     * does any marshal error, which is reported in a dialog.
     */
    public void doSave(IProgressMonitor monitor) {
        monitor.beginTask("Saving", 3000);
        commitCurrent();
        monitor.worked(1000);

        // && keeps checkOutInterface and its dialogs from running when commitCurrent has just
        // rejected the details input.
        if (m_performSave && checkOutInterface()) {
            // Runs the validator's checkPage on every record format. The sub-monitor owns 1000
            // units but advances by 1 per record, and done() in the finally block consumes the
            // rest of its slice.
            List recordFormats = m_model.getBase().getOutDatas().getOutData().getRecordFormats().getRecordFormat();
            IProgressMonitor subProgressMonitor = new SubProgressMonitor(monitor,
                    1000);
            try {
                Iterator it = recordFormats.iterator();
                while (it.hasNext()) {
                    RecordFormatType record = (RecordFormatType) it.next();
                    m_model.getModelValidator().checkPage(record);
                    subProgressMonitor.worked(1);
                }
            } finally {
                subProgressMonitor.done();
            }
            try {
                m_model.marshal();
                monitor.worked(1000);
                // Only a successful marshal clears the dirty flag.
                setDirty(false);
            } catch (JAXBException e) {
				// JAXBException is taken to mean the model breaks the schema, so the user gets a
				// schema-specific message.
				LOGGER.error("Unable to save Out interface. The data does not comply with the schema constraints", e);
                MessageDialog.openError(
                        m_viewer.getTree().getShell(),
                        Labels.getString( "error" ), //$NON-NLS-1$
                        Messages.getString( "OutModelManager.error.unable_to_save_xml")); //$NON-NLS-1$
            }
            catch (MAKException m) {
                MAKUIPlugin.getDefault().showError(m_viewer.getTree().getShell(), "Unable to save out interface. See log for more information.", m);
            } finally {
                monitor.done();
            }
        }
        monitor.done();
    }

    /**
     * When the visible details page is an IValidatableDetails, its checkInput decides, and only
     * valid input is committed to the model through the managed form. Other page types skip both
     * the check and the commit, and the save is still allowed.
     */
    private void commitCurrent() {
        DetailsPart part = m_masterPage.getCurrentDetailsPart();
        boolean inputOk = true;
        if (part.getCurrentPage() instanceof IValidatableDetails) {
            IValidatableDetails details = (IValidatableDetails) part.getCurrentPage();
            inputOk = details.checkInput();
            if (inputOk) {
                m_managedForm.commit(true);
            }
        }
        setPerformSave(inputOk);
    }

    /**
     * Nothing to be done here.
     */
    public void doSaveAs() {
    }



    /**
     * Any input other than IFileEditorInput throws PartInitException before the site and input are
     * set. A MAKException from the project lookups, model creation or language loading is logged
     * and rethrown as PartInitException so the workbench reports the failure.
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {

    	try {
    		if (input instanceof IFileEditorInput) {
    			IFileEditorInput fileEditorInput = (IFileEditorInput) input;
    			m_file = fileEditorInput.getFile();
    			m_system = EditorUtils.getMovexSystem(m_file);
    			m_configProject = EditorUtils.getConfigProject(m_file);
    		}
    		else
    			throw new PartInitException("Invalid editor input: " + input);

    		setSite(site);
    		setInput(input);
    		setPartName(input.getName());

    		// AddAction and the other actions read this model through getModelManager.
    		m_model = new OutModelManager(m_file);

    		loadLanguages();

    	} catch (MAKException e) {
    		String msg = "Failed to initialize the Out editor";
    		LOGGER.error(msg, e);
    		throw new PartInitException(msg, e);
    	}
    }

    /**
     * Starts the language load only when a config project was found; otherwise m_isLangLoaded
     * stays false. When the job ends, asyncExec queues a viewer refresh on the UI thread. The
     * refresh is skipped if the viewer is unset, disposed or still lacks a label provider.
     */
    private void loadLanguages() {

    	IJobChangeListener listener = new JobChangeAdapter() {
    		public void done(IJobChangeEvent event) {

    			// Set whatever the job's result, since the event's status is never inspected.
    			m_isLangLoaded = true;

    			Display.getDefault().asyncExec( new Runnable() {
                    public void run() {
                        if( m_viewer != null && !m_viewer.getTree().isDisposed() && m_viewer.getLabelProvider() != null) {
                            m_viewer.refresh();
                        }
                    }
                });

    		}
    	};

    	if( m_configProject != null ) {
    		LangUtils.backgroundLoad(m_configProject, m_system, listener);
    	}
    }


    public OutModelManager getModelManager() {
        return m_model;
    }

    public boolean isDirty() {
        return m_dirty;
    }

    /**
     * Fires PROP_DIRTY on every call, even when the value does not change.
     */
    public void setDirty(boolean dirty) {
        m_dirty = dirty;
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }


    public boolean isSaveAsAllowed() {
        return isDirty();
    }

    public boolean isLangLoaded() {
    	return m_isLangLoaded;
    }


    public void setFocus() {
    }


    public void setViewer(TreeViewer viewer) {
        m_viewer = viewer;
    }


    public TreeViewer getViewer() {
        return m_viewer;
    }


    public MovexSystem getMovexSystem() {
        return m_system;
    }


    public IProject getConfigProject() {
        return m_configProject;
    }


    public IFile getFile() {
        return m_file;
    }


    public IMasterViewer getMasterPage() {
        return m_masterPage;
    }

    /**
     * m_managedForm and m_masterPage, which commitCurrent depends on, exist only after this method
     * has run.
     */
    public void createPartControl( Composite parent ) {
        FormToolkit toolkit = FormUtils.createToolkit(parent.getDisplay());

        ScrolledForm form = toolkit.createScrolledForm(parent);

        m_managedForm = new ManagedForm(toolkit, form);
        form.setText("Out Interface Editor");
        form.setBackgroundImage(MAKUIPlugin.getImageDescriptor("icons/form_banner.gif").createImage());
        m_masterPage = new OutMasterPage(this);
        m_masterPage.createContent(m_managedForm);
    }

}
