/*
 * Runs the database interface editor. init resolves the edited file, its system and config
 * project, and checks the system for interfaces with the file's name to decide whether the table
 * is new. It then builds the model and validator and starts loading languages in the background.
 * createPartControl builds the managed form and master page, and the tree viewer arrives later
 * through setViewer; the actions reach the model, viewer and page through the getters and report
 * edits through setDirty. doSave needs init, createPartControl and setViewer to have run first,
 * because it uses the validator, the managed form and the viewer's shell.
 */
package com.galtarel.mak.ui.editors.dbinterface;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.editors.dbinterface.model.DBIModel;
import com.galtarel.mak.ui.editors.dbinterface.model.DBIModelValidator;
import com.galtarel.mak.ui.editors.dbinterface.pages.DBIMasterPage;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.util.FormUtils;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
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
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.EditorPart;

public final class DatabaseInterfaceEditor extends EditorPart
{
	private static final Logger LOG = Logger.getLogger (DatabaseInterfaceEditor.class);
	/**
	 * Set to true by the background language job when it finishes; it stays false when no config
	 * project was found and so no job was started.
	 */
	protected boolean m_isLangLoaded;
	
	protected TreeViewer m_viewer;
	private DBIModel m_dbiModel;
	private DBIModelValidator m_validator;
	private boolean m_dirty;
	private MovexSystem m_system;
	private IFile m_file;
	private DBIMasterPage m_masterPage;
	private IManagedForm m_managedForm;
	/**
	 * doSave sets this to true before committing the form, and the public setter lets code run
	 * during that commit call off the save.
	 */
	private boolean m_performSave;
	/* The config project is used by the lang loading */
	private IProject m_configProject;

	public void setPerformSave (final boolean performSave) 
	{
		m_performSave = performSave;
	}
	
	public void doSave (final IProgressMonitor monitor)
	{
		monitor.beginTask ("Saving", 1);
		try
		{
			// The flag is reset before the commit, so only a setPerformSave(false) made during
			// this save can stop it; a value left over from an earlier save has no effect.
			m_performSave = true;
			// pre-save
			m_managedForm.commit (true);

			// save
			if (m_performSave)
			{
				if (m_validator.modelIsValid ())
				{
					// A non-empty warning does not block the save by itself. The user must confirm
					// it, and declining cancels the monitor and leaves the editor dirty.
					if (m_validator.getWarningMessage () != null && m_validator.getWarningMessage ().length () > 0)
					{
						boolean result = MessageDialog.openConfirm (m_viewer.getTree ().getShell (), "Warning", m_validator.getWarningMessage ());

						if (!result)
						{
							monitor.setCanceled (true);
							return;
						}
					}
					try
					{
						// The dirty flag is cleared only after a successful write. On a
						// MAKException the message is shown and logged, the monitor is cancelled
						// and the editor stays dirty.
						m_dbiModel.getTableData ().save ();
						monitor.worked (1);
						setDirty (false);
					}
					catch (MAKException e)
					{
						MessageDialog.openError (m_viewer.getTree ().getShell (), "Error", new StringBuilder ("Unable to save database interface: ").append (e.getMessage ()).toString ());
						DatabaseInterfaceEditor.LOG.error ("Unable to save database interface", e);
						monitor.setCanceled (true);
					}
				}
				else
				{
					// An invalid model is never written; the validator's error text is shown
					// instead.
					MessageDialog.openError (m_viewer.getTree ().getShell (), "Error", m_validator.getErrorMessage ());
					monitor.setCanceled (true);
				}
			}
			else
			{
				// The flag was cleared during the commit, so nothing is validated or written and
				// the monitor reports a cancel.
				monitor.setCanceled (true);					
			}
		}
		finally
		{
			// This runs on every path, including the early return after a declined warning.
			monitor.done ();
		}
	}

	/**
	 * Save As is not offered, which matches isSaveAsAllowed returning false.
	 */
	public void doSaveAs ()
	{
	}

    public void init (final IEditorSite site, final IEditorInput input) throws PartInitException
    {
		String msg;
		
		try
		{
			// Only workspace file inputs are accepted, because the file, its system and its config
			// project are all derived from the IFile.
			if (!(input instanceof IFileEditorInput))
			{
				throw new PartInitException (new StringBuilder ("Invalid editor input: ").append (input).toString ());
			}
	
			boolean newTable = false;
			IFileEditorInput fileEditorInput = (IFileEditorInput)input;
			m_file = fileEditorInput.getFile ();
			m_system = EditorUtils.getMovexSystem (m_file);

			/* Get the configproject */
			m_configProject = EditorUtils.getConfigProject (m_file);

			// An empty array means the system has no interface with this file's name yet, so the
			// model is built as a new table.
			FileObject[] listOfExistingDBI = m_system.listDBInterfaces (m_file.getName (), new NullProgressMonitor ());
			if (listOfExistingDBI.length == 0)
			{
				newTable = true;
			}
			
			// The site and input are set only after the system lookups succeed. A MAKException
			// from any step is logged and rethrown as a PartInitException.
			setSite (site);
			setInput (input);
	    	setPartName (input.getName ());
	
			m_dbiModel = new DBIModel (m_file, m_system, this, newTable);
			m_validator = new DBIModelValidator (m_dbiModel);
			
			/* Load the languages */
			loadLanguages ();
		}
		catch (MAKException e)
		{
			msg = "Failed to initialize the DBI editor";
			LOG.error (msg, e);
      		throw new PartInitException (msg, e);
		}
	}

    /**
     * Starts a background language load whose listener marks languages as loaded and redraws the
     * tree, so that labels depending on languages can be shown once they exist.
     */
    private void loadLanguages ()
    {
    	IJobChangeListener listener = new JobChangeAdapter ()
		{
    		public void done (final IJobChangeEvent event)
    		{
    			m_isLangLoaded = true; 
    			// The job finishes off the UI thread, so the refresh is posted to the display
    			// thread. The guards skip it when the viewer was never set, is disposed or has no
    			// label provider yet.
    			Display.getDefault().asyncExec (new Runnable()
    			{
    				public void run()
    				{
    					if(m_viewer != null 
    							&& !m_viewer.getTree().isDisposed() 
    							&& m_viewer.getLabelProvider() != null)
    					{
							m_viewer.refresh ();
    					}
    				}
    			});
    		}
    	};
    	// Without a config project no load starts and isLangLoaded keeps returning false.
    	if (m_configProject != null)
    	{
    		LangUtils.backgroundLoad (m_configProject, m_system, listener);
    	}
    }
    
    public boolean isLangLoaded ()
    {
    	return m_isLangLoaded;
    }
    
    public boolean isDirty ()
    {
	    return m_dirty;
	}
	
    /**
     * PROP_DIRTY is fired on every call, even when the value does not change, so the workbench
     * reads isDirty again each time.
     */
    public void setDirty (final boolean dirty)
    {
        m_dirty = dirty;
        firePropertyChange (IEditorPart.PROP_DIRTY);
    }
	
    public boolean isSaveAsAllowed ()
    {
        return false;
    }

    public void setFocus ()
    {
    }
    
    /**
     * @param viewer
     */
    public void setViewer (final TreeViewer viewer)
    {
        m_viewer = viewer;
    }

    /**
     * @return m_viewer
     */
    public TreeViewer getViewer()
    {
        return m_viewer;
    }

    /**
     * @return m_system
     */
    public MovexSystem getMovexSystem()
    {
        return m_system;
    }

    /**
     * @return m_file
     */
    public IFile getFile()
    {
        return m_file;
    }

    /**
     * @return m_dbiModel
     */
    public DBIModel getDBIModel()
    {
        return m_dbiModel;
    }

    /**
     * @return m_masterPage
     */
    public DBIMasterPage getMasterPage()
    {
        return m_masterPage;
    }

	/**
	 * Creates the SWT controls for this workbench part.
	 * <p>
	 * Clients should not call this method (the workbench calls this method at appropriate times).
	 * <p>
	 * For implementors this is a multi-step process:
	 * <ol>
	 *   <li>Create one or more controls within the parent.</li>
	 *   <li>Set the parent layout as needed.</li>
	 *   <li>Register any global actions with the <code>IActionService</code>.</li>
	 *   <li>Register any popup menus with the <code>IActionService</code>.</li>
	 *   <li>Register a selection provider with the <code>ISelectionService</code>
	 *      (optional). </li>
	 * </ol>
	 * </p>
	 *
	 * @param parent the parent control
	 */
	public void createPartControl (final Composite parent)
	{
		// The toolkit and scrolled form become the managed form that doSave later commits, so this
		// must run before any save.
		FormToolkit toolkit = FormUtils.createToolkit (parent.getDisplay ());
		ScrolledForm form = toolkit.createScrolledForm (parent);
		m_managedForm = new ManagedForm (toolkit, form);
		form.setText (Labels.getString ("DBIEditor.heading"));
		form.setBackgroundImage (MAKUIPlugin.getImageDescriptor ("icons/form_banner.gif").createImage ());
		// m_masterPage stays null until this point; getMasterPage returns null before the part
		// controls are created.
		m_masterPage = new DBIMasterPage (this);
		m_masterPage.createContent (m_managedForm);
	}
	
	/**
	 * 
	 * @see org.eclipse.ui.part.EditorPart#dispose()
	 */
	@Override
	public void dispose ()
	{
		// The model may be null if init failed before it was built, hence the check.
		if (m_dbiModel != null)
		{
			m_dbiModel.dispose ();
		}
		
		m_dbiModel = null;
		m_system = null;

		m_managedForm = null;
		
		super.dispose ();
	}
}
