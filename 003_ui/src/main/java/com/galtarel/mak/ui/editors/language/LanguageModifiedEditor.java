/*
 * Shows a language file's message or constant records in a master/details form, tracks the
 * editor's dirty flag, and writes pending delta records through the model manager. `init` sets the
 * tab name, decides whether the input is a constants file and registers the activation listener.
 * `createPartControl` then builds the form, model manager, delta reader and master page, and
 * starts filling the table. When the editor or its window is activated, the listener compares the
 * file's timestamp with `m_timestamp` and, if they differ, resets the reader and restarts the
 * search. Lock changes coming from `update(Lock, IFile)` run on the UI thread and either unlock
 * and save a shown record or rewrite the delta file directly.
 */
package com.galtarel.mak.ui.editors.language;

import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.core.model.language.reader.LanguageConstants;
import com.galtarel.mak.core.model.language.reader.LanguageFileHolder;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.core.model.language.writer.LanguageModifiedDeltaWriter;
import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.IMasterDetailsFileEditor;
import com.galtarel.mak.ui.editors.IMasterViewer;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.language.model.LanguageModifiedClosedEditorReader;
import com.galtarel.mak.ui.editors.language.model.LanguageModifiedDeltaReader;
import com.galtarel.mak.ui.editors.language.model.LanguageModifiedModelManager;
import com.galtarel.mak.ui.editors.language.model.LanguageModifiedSynchUnlock;
import com.galtarel.mak.ui.editors.language.pages.LanguageModifiedMasterPage;
import com.galtarel.mak.ui.editors.language.util.LanguageUtils;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.FormUtils;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.EditorPart;

/**
 * Besides being the workbench editor, the class is the `LanguageFileHolder` and callback target
 * that the model manager, reader and master page receive as `this`.
 */
public final class LanguageModifiedEditor extends EditorPart implements IMasterDetailsFileEditor, LanguageFileHolder {
  private static final Logger LOGGER = org.apache.log4j.Logger.getLogger(LanguageModifiedEditor.class);
  private IManagedForm m_managedForm;
  private LanguageModifiedMasterPage m_masterPage;
  private boolean m_isConFile;
  private boolean m_isDirty;
  private LanguageModifiedModelManager m_model;
  private LanguageModifiedDeltaReader m_reader;
  private Composite m_parent;
  /**
   * Last known timestamp of the master file; zero means none is recorded yet, and the first check
   * stores the current value instead of treating it as a change.
   */
  private long m_timestamp;
  
  /**
   * Gate for the activation-time reload check, read under the editor's monitor in
   * `safelySanityCheckState`.
   */
  private boolean m_isSanityCheckEnabled = true;

  public void init(IEditorSite site, IEditorInput input) throws PartInitException
  {
    setSite(site);
    setInput(input);
    // The tab title is the upper-cased file name without its extension, e.g. "english.xml" becomes
    // "ENGLISH".
    IPath languageName = new Path(input.getName().toUpperCase()).removeFileExtension();
    setPartName(languageName.toString());
    m_isConFile = LanguageConstants.isConFile(getEditorInput().getName());
    // The listener is registered here, before any controls exist, and is removed at the end of
    // `dispose`.
    m_activationListener = new ActivationListener(site.getWorkbenchWindow().getPartService());
  }

    /**
     * On the first call this stores the file's current modification stamp, so it then reports
     * whether the given stamp equals that stored value. `getFile` needs `m_model`, so this only
     * works after `createPartControl`.
     */
    protected boolean isTimestampInSync(long modificationStamp)
    {
        if (m_timestamp == 0) {
            m_timestamp = getFile().getModificationStamp();
        }

        if (m_timestamp == modificationStamp) {
            return true;
        }

        return false;
    }
    
    public boolean isDirty()
    {
        return m_isDirty;
    }

    public boolean isSaveAsAllowed()
    {
        return false;
    }

    public void setFocus()
    {
    }

    public IFile getFile()
    {
    	// Delegates to the model manager, which exists only between `createPartControl` and
    	// `dispose`.
    	return m_model.getMasterXML();
    }

    public IMasterViewer getMasterPage(){
    	return getLanguageModifiedMasterPage();
    }
    
    public void createPartControl(Composite parent) 
    {
    	FormToolkit toolkit = FormUtils.createToolkit(parent.getDisplay());
        ScrolledForm form = toolkit.createScrolledForm(parent);
        m_managedForm = new ManagedForm(toolkit, form);
        form.setText(Labels.getString("LanguageModifiedEditor.title"));
        form.setBackgroundImage(MAKUIPlugin.getImageDescriptor("icons/form_banner.gif").createImage()); //$NON-NLS-1$
        m_parent = parent;
        // The model manager and delta reader are built before the master page so that they are
        // available when `createContent` and `populateTable` run.
        m_model = new LanguageModifiedModelManager(this, parent.getDisplay());
        m_reader = new LanguageModifiedDeltaReader(this, parent.getDisplay());
        m_masterPage = new LanguageModifiedMasterPage(this);
        m_masterPage.createContent(m_managedForm);
        populateTable();
    }

    public void populateTable()
    {
    	((TableViewer)m_masterPage.getViewer()).refresh();
    	// The refresh redraws the rows already in the viewer, and `startSearch` then loads the
    	// records.
    	m_masterPage.startSearch();
    }
    
    public IManagedForm getManagedForm()
    {
        return m_managedForm;
    }

    public LanguageModifiedMasterPage getLanguageModifiedMasterPage()
    {
        return m_masterPage;
    }
    
    public boolean isConFile()
	{
		return m_isConFile;
	}

	public LanguageModifiedModelManager getModel()
    {
        return m_model;
    }
    
    public LanguageModifiedDeltaReader getReader()
    {
        return m_reader;
    }
    
	public Composite getComposite()
    {
        return m_parent;
    }
	
	/**
	 * Picks the details page by file kind, "NEW_CON" for constants files and "NEW_MSG" otherwise,
	 * and marks the editor dirty straight away.
	 */
	public void showPage()
    {
        if(isConFile()) {
            m_masterPage.showPage("NEW_CON"); //$NON-NLS-1$
        } else {
            m_masterPage.showPage("NEW_MSG"); //$NON-NLS-1$
        }
        setDirty(true);
    }
    
	/**
	 * Releases the model and reader first, then the table, but only if it is not already disposed,
	 * then the master page and the parent composite. After that it nulls the fields, so calls made
	 * afterwards that go through `m_model` or `m_masterPage` fail.
	 */
	public void dispose() 
	{
		m_model.dispose();
		m_model = null;
		m_reader.dispose();
		m_reader = null;
		if(!((TableViewer)m_masterPage.getViewer()).getTable().isDisposed())
		{
		    ((TableViewer)m_masterPage.getViewer()).getTable().removeAll();
		    ((TableViewer)m_masterPage.getViewer()).getTable().dispose();
		}
		
		m_masterPage.dispose();
		m_parent.dispose();
		super.dispose();
		m_masterPage = null;
		m_managedForm = null;
		m_parent = null;
		
        if (m_activationListener != null)
        {
            m_activationListener.dispose();
        }
	}
	
	/**
	 * Removes the record from the table before removing it from the model.
	 */
	public void delete(LanguageModifiedRecord lngRecord)
	{
	    m_masterPage.delete(lngRecord);
	    m_model.delete(lngRecord);
	}

    /**
     * If the current details page can be validated, a failed `checkInput` aborts the save, and the
     * page is committed so its edits reach the record before the dirty scan below.
     */
    public void doSave(IProgressMonitor monitor)
    {
    	DetailsPart part = m_masterPage.getCurrentDetailsPart();

    	if(part.getCurrentPage() instanceof IValidatableDetails) {
    		IValidatableDetails details = (IValidatableDetails) part.getCurrentPage();          
    		if (!details.checkInput()) {
    			return;
    		}
    		part.getCurrentPage().commit(false);
    	}
    	
        // The ids of the dirty deltas are joined only to test whether any exist. For example,
        // deltas A (dirty), B (clean) and C (dirty) give "A, C", so the save proceeds; if none is
        // dirty the method returns and the dirty flag stays as it is.
        Map<String,LanguageModifiedRecord> deltas = m_model.getDeltas();
        // Check if we need to save
        StringBuffer sb = new StringBuffer();
        Iterator<String> iter = m_model.getDeltas().keySet().iterator();
        boolean first = true;
        while (iter.hasNext())
        {
            String id = iter.next();
            if (deltas.get(id).isDirty())
            {
                if (!first){ sb.append(", "); } //$NON-NLS-1$
                else { first = false; }
                sb.append(id);
            }
        }
        
        if (sb.toString().length() == 0) return;
        
        save();
    }
    
    
    /**
     * After a successful write it stores the file's new modification stamp, so the next timestamp
     * check does not treat the editor's own save as an outside change. It then clears the dirty
     * records and the dirty flag. On either error it shows a dialog and leaves the dirty state
     * unchanged.
     */
    public void save(){
    	try {
			m_model.doSave();
			m_timestamp = getFile().getModificationStamp();
			getLanguageModifiedMasterPage().clearDirtyRecords();
	        setDirty(false);
		} catch (FileNotFoundException e) {
			MessageDialog.openError(Display.getDefault().getActiveShell(), 
					Labels.getString("error"),  //$NON-NLS-1$
					Messages.getString("LanguageModifiedEditor.error.delta_not_found")); //$NON-NLS-1$
		} catch (CoreException e) {
			MessageDialog.openError(Display.getDefault().getActiveShell(), 
					Labels.getString("error"),  //$NON-NLS-1$
					Messages.getString("LanguageModifiedEditor.error.cannot_create_delta")); //$NON-NLS-1$
		}
    }

    public void doSaveAs(){}
    
    public void setDirty(boolean aDirty)
    {
        m_isDirty = aDirty;
        // The property event makes the workbench re-query `isDirty` and update the save action and
        // tab marker.
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }
    
    public void setSourceEntity()
    {
        m_model.setSourceEntity();
    }
    
    public Entity getSourceEntity()
    {
        return m_model.getSourceEntity();
    }
    
    public Lock createLock(LanguageModifiedRecord record)
    {
        return m_model.createLock(record);
    }
    
	/**
	 * Refreshes a record's lock status from its current lock. If the lock is not held by the
	 * current user and `LanguageConstants.empty` yields a non-null user, the status becomes 2 with
	 * that user; if it is not locked at all, the status becomes 0; a lock held by the current user
	 * leaves the status as it is. The row is then redrawn, and its reference and delta record are
	 * dropped.
	 */
	public void updateRecord(LanguageModifiedRecord record) 
	{
        Lock lock = createLock(record);
        if(!lock.isLockedByCurrentUser() && LanguageConstants.empty(lock.getUser(), null) !=null)
        {
        	record.setLockStatus(2, lock.getUser());
        }
        else if(!lock.isLocked())
        {
        	record.setLockStatus(0, null);
        }
        m_masterPage.updateRecord(record);
		getModel().updateReference(record.getID(), null);
		getModel().removeDeltaRecord(record);
	}
	
	/**
     * Returns an array of boolean, specifying the state of the buttons depending on a selection
     */
    public static boolean[] computeButtonStates(LanguageModifiedEditor editor, IStructuredSelection selection)
    {
        // file exists?
        boolean isNew = !editor.getModel().getServerMasterXML().toFile().exists();
        Iterator iter = selection.iterator();
        // Defaults used when nothing is selected: six flags, where index 5 (and index 4 for
        // records of status 0 or 2) is true only if the server master file exists.
        boolean[] statesDef = {true, false, true, true, true, !isNew};
        boolean[] statesIter = new boolean[statesDef.length]; 
       
         while (iter.hasNext())
        {
            // Each selected record picks a template from `LanguageUtils` by lock status and then
            // has indexes 4 and 5 set from `isNew`; a status outside 0 to 2 reuses the previous
            // record's array.
            LanguageModifiedRecord record = (LanguageModifiedRecord) iter.next();
            // 0 = unlocked, 1 = locked by current user, 2 = locked by another user
            switch(record.getLockStatus())
            {
            case 0:
                statesIter = LanguageUtils.BUTTONS_STATES_BLANK;
                statesIter[4] = !isNew;
                break;
            case 1:
                statesIter = LanguageUtils.BUTTONS_STATES_OWN;
                break;
            case 2:
                statesIter = LanguageUtils.BUTTONS_STATES_OTHERS;
                statesIter[4] = !isNew;
                break;
            }
            statesIter[5] = !isNew;
            statesDef = compareButtonStates(selection, statesDef, statesIter);
        }
        
        return statesDef;
    }
    
    /**
     * With two or more selected records, flag 1 is ORed and every other flag is ANDed into
     * `statesDef`, which is updated in place. So a button stays enabled only if all records allow
     * it, while flag 1 is on if any record sets it. With exactly one record, that record's own
     * array is returned unchanged.
     */
    private static boolean[] compareButtonStates(IStructuredSelection selection, boolean[] statesDef, boolean[] statesIter)
    {
        boolean[] states = statesDef;
        for (int i = 0; i < states.length && selection.size() > 1; i++)
        {
            if (i == 1) states[i] = (states[i] || statesIter[i]); 
            else states[i] = (states[i] && statesIter[i]);
        }
        if (selection.size()==1) states = statesIter;
        return states;
    }
    
	public void setSelection(IStructuredSelection selection) 
	{
		// The details area is cleared before the selection changes, so no stale details stay
		// visible for the new selection.
		showEmptyPage();
		((TableViewer)m_masterPage.getViewer()).setSelection(selection);
	}
	
	public void showEmptyPage() 
	{
		m_masterPage.showEmptyPage();
	}
	
	/**
	 * Runs synchronously on the UI thread. The entity name must contain a dot: "NAME.ID", e.g.
	 * "MSGS.M01", gives name "MSGS" and id "M01". When the master page exists, only a record found
	 * with a non-zero lock status is unlocked and saved immediately; otherwise the id is removed
	 * directly from the given delta file.
	 */
	public void update(final Lock lock, final IFile deltaXML)
	{
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {
			public void run(){
				String name = lock.getEntityName().split("\\.")[0];  //$NON-NLS-1$
				String id = lock.getEntityName().split("\\.")[1];  //$NON-NLS-1$
				if(getMasterPage() !=null)
				{

					LanguageModifiedRecord record = findRecord(id);
					if(record != null && (record.getLockStatus() != 0))
					{
						unlockRecord(record);
						save();
					}
				}
				else
					removeRecord(id,name, deltaXML);
			}
		});
	}
	
	/**
	 * Scans the table rows in order and returns the first record whose id matches, or null if none
	 * matches or there is no master page.
	 */
	protected LanguageModifiedRecord findRecord(String id){
		if(getMasterPage() != null)
		{
			TableViewer viewer = (TableViewer) getMasterPage().getViewer();
			for(int i=0; i< viewer.getTable().getItemCount(); i++)
			{
				LanguageModifiedRecord record = (LanguageModifiedRecord) viewer.getElementAt(i);
				if(id.equals(record.getID()))
					return record;
			}
			return null;
		}
		return null;
	}
	
	protected void unlockRecord(LanguageModifiedRecord record)
	{
		Viewer viewer = getMasterPage().getViewer();
		LanguageModifiedSynchUnlock finder = null;

		// The unlocked values are reloaded from the master file on disk; if that file is missing,
		// an error is shown and the record is left untouched.
		IPath path =  getModel().getMasterXML().getLocation();
		if(!(path.toFile().exists())){
			MessageDialog.openError(Display.getDefault().getActiveShell(), 
					Labels.getString("error"), //$NON-NLS-1$
		    		Messages.getString("UnLockAction.error.server_file_not_found", path.toOSString())); //$NON-NLS-1$
		    return;
		}
		finder = new LanguageModifiedSynchUnlock(this, path);
		// The ".*" patterns match every record, so the pool holds the whole master file keyed by
		// id.
		finder.reload(".*", ".*", ".*", 0);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        Map<String, LanguageModifiedRecord> pool = finder.getPool();
        // If the master file still has the record, its editable fields are restored and it becomes
        // unlocked and dirty. Otherwise the record exists only as a delta and is deleted from both
        // the table and the model.
        if(pool.containsKey(record.getID()))
        {
        	record.copyEditableOnly(pool.get(record.getID()));
    		record.setLockStatus(0, null);
    		record.setDirty(true);
    		((TableViewer) viewer).update(record, null);
			setDirty(true);
			getModel().updateReference(record.getID(), null);
        }
        else
        {
        	delete(record);
        }
		// In both cases the delta record is dropped and the record is reselected, which first
		// clears the details page.
		getModel().removeDeltaRecord(record);
		setSelection(new StructuredSelection(record));		
	}
	
	/**
	 * Used when no master page is shown: reads every record of the delta file, removes the given
	 * id and writes the remaining pool back to the same file. Errors are only logged.
	 */
	protected void removeRecord(String id, String entityName, IFile deltaXML){
		try {
			LanguageModifiedClosedEditorReader finder = new LanguageModifiedClosedEditorReader(deltaXML.getLocation(), entityName);
            finder.reload(".*", ".*", ".*", 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	        Map<String, LanguageModifiedRecord> pool = finder.getPool();
	        // Remove the locked message or constant
	        pool.remove(id);
	        //reads all delta records, create the new file without the lock
	        LanguageModifiedDeltaWriter writer = new LanguageModifiedDeltaWriter(deltaXML.getLocation().toFile(), pool);
	        writer.doSave();
		} catch (FileNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (CoreException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
	
	public void addRecord(LanguageModifiedRecord record)
	{
		((TableViewer)getMasterPage().getViewer()).add(record);
	}
	
	/**
	 * Ignores an index whose row holds no record.
	 */
	public void removeRecord(int index)
	{
		if(getRecord(index) != null)
			((TableViewer)getMasterPage().getViewer()).remove(getRecord(index));
	}
	public void update(LanguageModifiedRecord record)
	{
		((TableViewer)getMasterPage().getViewer()).update(record, null);
	}
	
	/**
	 * Reports every pair of records as equal.
	 */
	public int compare(LanguageModifiedRecord record1, LanguageModifiedRecord record2)
	{
		return 0;
	}
	
	/**
	 * Returns null when the input is not backed by a workspace file.
	 */
	public IFile getMasterFile()
	{
		IEditorInput input = getEditorInput();
		if(input instanceof IFileEditorInput){
			return ((IFileEditorInput) input).getFile();
		}
		return null;
	}
	
	public LanguageModifiedRecord getRecord(int index)
	{
		return (LanguageModifiedRecord)((TableViewer)getMasterPage().getViewer()).getElementAt(index);
	}
	
	/**
	 * The model's lock observer is detached around `unlock` so the model is not notified of this
	 * editor's own unlock. The record is then flagged dirty and deleted rather than removed from
	 * the table.
	 */
	public void deleteRecord(LanguageModifiedRecord record)
	{
		setDirty(true);
		
		// Remove observer so we don't get notified while unlocking
		Lock lock = createLock(record);
		
	    lock.removeLockStateChangeObserver(getModel().getLockObserver());
	    lock.unlock();
	    lock.addLockStateChangeObserver(getModel().getLockObserver());
	    
	    record.setDirty(true);
	    record.setDeleted(true);
	}
	
	/**
	 * Searches every component's "Language" containers for a `LanguageEntity` whose file base name
	 * equals the master file's, e.g. ".../ENGLISH.xml" matches "ENGLISH". The first match wins; if
	 * none matches, an error dialog is shown and null is returned.
	 */
	public LanguageEntity getEntity()
	{
		String masterName = getMasterFile().getLocation().removeFileExtension().lastSegment();
		Project project = LangUtils.getMAKConfigProject(getMasterFile().getProject());
		Component[] components = project.getComponents();
		for (int i = 0; i < components.length; i++){
			EntityContainer[] containers = components[i].getEntityContainers();
			for(int j=0; j< containers.length; j++){
				if("Language".equals(containers[j].getTypeName())){ //$NON-NLS-1$
					Entity[] entities = containers[j].getEntities();
					for(int k=0; k<entities.length; k++){
						Entity entity = entities[k];
						if(entity instanceof LanguageEntity && masterName.equals(entity.getFileResource().getLocation().removeFileExtension().lastSegment()))
							return (LanguageEntity) entity;
					}
				}
			}
		}
		MessageDialog.openError(Display.getDefault().getActiveShell(), 
				Labels.getString("error"),  //$NON-NLS-1$
				Messages.getString("LanguageEditor.source_entity_missing")); //$NON-NLS-1$
		return null;
	}
	
	public void searchStopped()
	{
		// The cursor is reset only while the composite is still alive, since the search can finish
		// after the editor closed.
		if(!getComposite().isDisposed()){  
			LanguageUtils.setCursor(getComposite(), -1);
		}
	}

	protected void handleElementContentReplaced()
    {   
        // The reader state is reset before the search restarts so that records read from the
        // replaced content are not mixed with the new ones.
        m_reader.reset();
        m_masterPage.startSearch(true);
    }
	
	/**
	 * Listens to part and window events of this editor's workbench window and runs the file-change
	 * check when this editor becomes the active part.
	 */
	class ActivationListener implements IPartListener, IWindowListener
    {
        private IWorkbenchPart m_activePart;

        private boolean m_isHandlingActivation;

        private IPartService m_partService;

        public ActivationListener(IPartService partService)
        {
            m_partService = partService;
            m_partService.addPartListener(this);
            PlatformUI.getWorkbench().addWindowListener(this);
        }

        public void dispose()
        {
            m_partService.removePartListener(this);
            PlatformUI.getWorkbench().removeWindowListener(this);
            m_partService = null;
        }

        public void partActivated(final IWorkbenchPart part)
        {
            m_activePart = part;
            handleActivation();
        }

        public void partBroughtToTop(IWorkbenchPart part)
        {
        }

        public void partClosed(IWorkbenchPart part)
        {
        }

        /**
         * Clearing the active part means that a later window activation does nothing until this
         * editor is activated again.
         */
        public void partDeactivated(IWorkbenchPart part)
        {
            m_activePart = null;
        }

        public void partOpened(IWorkbenchPart part)
        {
        }

        protected void handleActivation()
        {
            // Guards against reentry, since the reload started by the check can itself cause
            // further activation events.
            if (m_isHandlingActivation) return;

            if (m_activePart == LanguageModifiedEditor.this)
            {
                m_isHandlingActivation = true;
                try
                {
                    safelySanityCheckState(getEditorInput());
                }
                finally
                {
                    m_isHandlingActivation = false;
                }
            }
        }

        public void windowActivated(final IWorkbenchWindow window)
        {
            if (window == getEditorSite().getWorkbenchWindow())
            {
                // Deferred with `asyncExec` so that the check runs after the window activation has
                // finished; it still acts only if this editor is the active part.
                window.getShell().getDisplay().asyncExec(
                    new Runnable()
                    {
                        public void run()
                        {
                            handleActivation();
                        }
                    });
            }
        }

        public void windowDeactivated(IWorkbenchWindow window)
        {
        }

        public void windowClosed(IWorkbenchWindow window)
        {
        }

        public void windowOpened(IWorkbenchWindow window)
        {
        }
    }
	
    private ActivationListener m_activationListener;
	
    /**
     * The flag is copied under the monitor and the check runs outside it, so the lock is not held
     * during the reload.
     */
    protected void safelySanityCheckState(IEditorInput input)
    {
		boolean enabled = false;
		synchronized (this) {
			enabled = m_isSanityCheckEnabled;
		}
		if (enabled) {
			sanityCheckState(input);
		}
    }
	
    private void sanityCheckState(IEditorInput input)
    {

		// Uses the file system's last-modified time in milliseconds. For example, if 1000 is
		// stored and the file now reports 2000, the content is reloaded and 2000 is stored; an
		// equal value does nothing.
		long timestamp = getFile().getLocation().toFile().lastModified();
		if (m_timestamp == 0) {
			m_timestamp = timestamp;
		} else if (m_timestamp != timestamp) {
			handleElementContentReplaced();
			m_timestamp = timestamp;
		}
		
    }
}
