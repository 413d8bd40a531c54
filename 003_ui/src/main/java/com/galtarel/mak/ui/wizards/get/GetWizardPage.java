package com.galtarel.mak.ui.wizards.get;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.common.widgets.EntityBrowseContentProposal;
import com.galtarel.mak.ui.common.widgets.EntityBrowseWidget;
import com.galtarel.mak.ui.common.widgets.IEntityBrowseMessageListener;
import com.galtarel.mak.ui.common.widgets.NavigationSearchTable;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionEvent;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionListener;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionNumberSelector;
import com.galtarel.mak.ui.common.widgets.actionlog.AllActionLogContentProvider;
import com.galtarel.mak.ui.common.widgets.project.ProjectSelector;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.WorkspaceUtil;
import com.galtarel.mak.util.MAKException;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * First page of the Get wizard. The page is complete only when a project and at least one source
 * are selected, every source passes the lock, local-copy and runtime checks, no editor is dirty,
 * and a valid action number is chosen whenever a lock will be created.
 */
public final class GetWizardPage extends WizardPage implements IWizardPage, ActionLogSelectionListener {

	/**
	 * Job family key; dispose cancels every background job registered under it.
	 */
	protected static final Object LIST_FAMILY = "List&Update searchtable";

	// The table listing the Movex objects
	protected NavigationSearchTable m_fileObjects;

	// Entity type
	protected Combo m_type;

	// Text box for Action number
	protected ActionNumberSelector m_actionNumberSelector;

	// Entity get data
	protected final GetEntityData m_getEntityData;

	// Project selector combo
	protected ProjectSelector m_projectSelector;

	// Determines if resources will be locked or not.
	protected Button m_createLock;

	// Widget that allows browsing entities
	private EntityBrowseWidget m_entityBrowser;

	// The action log model
	private AllActionLogContentProvider m_actionLogContentProvider;

	public GetWizardPage(GetEntityData getEntityData) {

		super("Get", "Get Entity", null);
		m_getEntityData = getEntityData;
	}

	/**
	 * Creates the wizard widgets for the selected entity.
	 */
	@Override
	public void createControl(Composite parent) {

		Composite composite = new Composite(parent, 0);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;

		composite.setLayout(layout);

		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);

		composite.setLayoutData(layoutData);

		// Widgets must all exist before setSelectedProject and updatePageStatus run, because those
		// read the lock checkbox, the action log provider and the entity browser.
		createProjectCombo(composite);

		createActionNumber(composite);

		createLockingButton(composite);

		createEntityBrowserWidget(composite);
		
		// Registered only after the entity browser exists, since every action log selection
		// re-runs updatePageStatus.
		m_actionNumberSelector.addActionLogChangedListener(this);
		
		setSelectedProject();

		setControl(composite);

		updatePageStatus();
	}

	/**
	 * Creates the project combo.
	 * 
	 * @param composite
	 */
	private void createProjectCombo(Composite composite) {

		new Label(composite, 0).setText("Project:");

		m_projectSelector = new ProjectSelector(composite, 0, null, false);

		m_projectSelector.addSelectionListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				Project project = m_projectSelector.getSelectedProject();

				// Switches the action log provider to the new project's system before the action
				// number is cleared, so the selector lists logs for the right system.
				projectSelected(project);
				// update the action log combo
				m_actionNumberSelector.setSelection("");

				updateProjectEntityBrowseTable();

				updatePageStatus();

			}
		});
	}

	/**
	 * Creates number action text box.
	 * 
	 * @param composite
	 */
	private void createActionNumber(Composite composite) {
		new Label(composite, 0).setText("Action number:");

		Project project = m_getEntityData.getProject();
		MovexSystem system = null;

		if (project != null)
			system = project.getMovexSystem();

		m_actionLogContentProvider = new AllActionLogContentProvider(system);

		m_actionNumberSelector = new ActionNumberSelector(composite, 0, m_actionLogContentProvider);

	}

	/**
	 * Creates locking button.
	 * 
	 * @param composite
	 */
	private void createLockingButton(Composite composite) {

		new Label(composite, 0).setText("Create lock:");
		m_createLock = new Button(composite, SWT.CHECK);

		// lock by default when LPD is not enabled
		if (!LPD.isEnabled())
			m_createLock.setSelection(true);

		// add a selection listener
		m_createLock.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// update the action number text box

				m_actionNumberSelector.setEnabled(
						(LPD.isEnabled() || m_createLock.getSelection()) && m_projectSelector.getSelectedProject() != null);

				updatePageStatus();
			}
		});
	}

	private void setSelectedProject() {

		m_projectSelector.setSelectedProject(m_getEntityData.getProject());

		projectSelected(m_projectSelector.getSelectedProject());

		updateProjectEntityBrowseTable();

	}

	protected void projectSelected(Project project) {

		if (project != null) {

			// This error message does not stop the page by itself; updatePageStatus separately
			// keeps the page incomplete while any editor is dirty.
			if (WorkspaceUtil.isAnEditorDirty())
				setErrorMessage("All editors must be saved before this can proceed.");

			// set the selected project
			m_actionLogContentProvider.setMovexSystem(project.getMovexSystem());

			// Only enables the box here; it is disabled again through the checkbox listener.
			if (m_createLock.getSelection()) {
				m_actionNumberSelector.setEnabled(true);

			}
		}

	}

	/**
	 * Recomputes everything from the current widgets. The entity data is written first, so it
	 * tracks the widgets even when the page ends up incomplete. Later setMessage calls replace
	 * earlier ones, so the last check to report wins.
	 */
	protected void updatePageStatus() {
		boolean pageComplete = false;

		// clear the page status
		setMessage(null);

		Project project = getProject();

		pageComplete = project != null;

		List<FileObject> list = m_entityBrowser.getSelectedList();

		// get the entered entity name
		String typeName = "";

		m_getEntityData.setProject(project);
		m_getEntityData.setSources(list);

		m_getEntityData.getEntityProperties().setActionNumber(getActionNumber());

		m_getEntityData.setCreateLock(getCreateLock());

		ActionID aLog = getActionLog();

		// check if an action number has been set
		if (!(aLog.isBlank())) {
			// Only a warning; it does not affect completion and may be replaced by a later
			// message.
			checkActionLogUser(aLog);
			m_getEntityData.getEntityProperties().setActionNumber(aLog.toString());

		} else {
			setMessage(null);

			m_getEntityData.getEntityProperties().setActionNumber("");

			// Text was typed but matches no action log. The page stops here, and the per-source
			// checks are skipped.
			if (m_actionNumberSelector.getText().length() > 0) {
				setMessage("The action number cannot be identified.", IMessageProvider.ERROR);
				setPageComplete(false);
				return;
			}
		}

		boolean fileLockStatus = true;
		boolean localCopyExists = true;
		boolean isVerifiedToGet = true;

		// check if valid data entered
		if (list.size() > 0) {

			Iterator<FileObject> iter = list.iterator();
			while (iter.hasNext()) {
				FileObject selectedResource = iter.next();

				typeName = ((EntityBrowseContentProposal) selectedResource).getType();

				fileLockStatus = checkLock(project, selectedResource, typeName);
				localCopyExists = existsLocal(project, selectedResource, typeName);
				isVerifiedToGet = isAutorizedToGet(project, selectedResource.getPath().toString());
				// An existing local copy blocks the get, as does a failed lock or authorization
				// check.
				if (!fileLockStatus || localCopyExists || !isVerifiedToGet) {
					pageComplete = false;
					break;
				}
			}
		} else {
			pageComplete = false;
		}

		pageComplete = pageComplete && !WorkspaceUtil.isAnEditorDirty();

		// if locking is enabled then check the action log
		pageComplete = pageComplete && isLockedWithActionNumber();

		setPageComplete(pageComplete);
	}

	/**
	 * @param project
	 * @param path2Resource
	 * @return boolean
	 */
	private boolean isAutorizedToGet(Project project, String path2Resource) {

		boolean ret = true;

		// don't allow get of runtime classes except if isAdminFor
		// Program.Runtime
		if (path2Resource.indexOf("runtime") > 0 && !LPD.isAdminFor(project.getMovexSystem(), "Program.Runtime")) {
			ret = false;
			setMessage("User is not authorized to get classes from runtime package.", IMessageProvider.ERROR);
		}
		return ret;
	}

	/**
	 * Returns true if either the create lock checkbox is not selected or if an
	 * action log is selected.
	 * 
	 * @return boolean
	 */
	private boolean isLockedWithActionNumber() {

		// When no lock will be created, any action number, or none, is accepted.
		if (m_createLock.getSelection()) {
			boolean canLock = getActionLog().isValid();

			if (!canLock)
				setMessage("Cannot proceed creating a lock without selecting an Action Number.",
						IMessageProvider.ERROR);

			return canLock;
		}
		// create lock was not selected so there is no need to select an action
		// number
		return true;
	}

	/**
	 * Warns if the selected action log is in use by another user.
	 * 
	 * @param logID
	 */
	private void checkActionLogUser(ActionID logID) {

		ActionLog log = m_actionLogContentProvider.getCachedActionLog(logID.getActionLogIDString());

		// Another user's use of the log produces only a warning and never blocks the page.
		if (log != null && log.isInUse()) {

			// see if it is not the user
			if (!log.getUser().equals(MAKPreferences.getUser())) {
				StringBuffer msg = new StringBuffer();
				msg.append("The selected A/N is in use by \"").append(log.getUser()).append("\"");
				setMessage(msg.toString(), IMessageProvider.WARNING);
				return;
			}

		}

	}

	/**
	 * Returns the selected action log.
	 * 
	 * @return ActionID
	 */
	private ActionID getActionLog() {

		return m_actionNumberSelector.getSelectedActionLog();
	}

	/**
	 * Checks for local existence
	 * 
	 * @param project
	 * @param selectedResource
	 * @param typeName
	 * @return boolean
	 */
	private boolean existsLocal(Project project, FileObject selectedResource, String typeName) {
		// A true result blocks the get. This happens when the source or its .xml sibling already
		// exists, or when a .lng source has no such sibling. For example, "a/B.lng" also checks
		// "a/B.xml". If no component matches, the result is false.
		IPath relPath = selectedResource.getRelativePath();

		// for Language entities we must have a "master" xml file with LU configuration
		Component[] components = project.getComponents();

		for (int i = 0; i < components.length; i++) {
			Component comp = components[i];

			if (comp.getName().equalsIgnoreCase(selectedResource.getComponent())) {
				IFolder typeFolder = comp.getComponentProject().getFolder(typeName);

				IPath xmlFilePath = relPath.removeFileExtension().addFileExtension("xml");

				if (typeFolder.getFile(relPath).exists() || typeFolder.getFile(xmlFilePath).exists()) {
					setMessage("Selected source " + selectedResource.getQualifiedName() + " already exists in workspace.",
							IMessageProvider.ERROR);

					return true;
				} else if ("lng".equals(relPath.getFileExtension())) {
					setMessage("Selected Language Entity " + selectedResource.getQualifiedName()
							+ " does not have a master XML file available. " + "\nThe master XML file should be generated according to the"
							+ " instructions in the MAK on-line Help.", IMessageProvider.ERROR);
					return true;
				}

				break;
			}
		}
		return false;
	}

	/**
	 * Check for locked
	 * 
	 * @param project
	 * @param selectedResource
	 * @param typeName
	 * @return boolean
	 */
	private boolean checkLock(Project project, FileObject selectedResource, String typeName) {

		Lock lock = null;

		try {
			// A failed lookup blocks the page with an error instead of treating the source as
			// unlocked.
			lock = LockManagerFactory.getInstance().getLockFor(project.getMovexSystem(), typeName,
					selectedResource.getComponent(), selectedResource.getQualifiedName());
		} catch (MAKException e) {
			setMessage(Messages.getString("error.mak_lock_lookup_failed", selectedResource.getQualifiedName()), IMessageProvider.ERROR);
			return false;
		}

		// flag that indicates if locks shall be requested or not
		boolean lockRequested = getCreateLock();

		// check if locking is requested
		if (lockRequested) {

			// Check if user has access rights to lock entities of this type
			if (!AccessControl.isAccessAllowed(project.getMovexSystem(), typeName)) {
				setMessage("You are not authorized to lock entities of type '" + typeName + "' according to current Access Control settings",
						IMessageProvider.ERROR);
				return false;
			} else if (!checkMI(project, selectedResource, typeName)) {
				return false;
			}
		}

		// check if the file is locked
		if (lock.isLocked()) {
			return checkWhenLocked(lock, lockRequested);
		} else {
			return checkWhenUnlocked(lock, lockRequested, typeName);
		}

	}

	/**
	 * Checks MI paired sources for locks.
	 * 
	 */
	private boolean checkMI(Project project, FileObject selectedResource, String typeName) {

		// Check other datastructures/programs matching this resource, if MI
		String miPgmName = null;

		if (isMIProgram(selectedResource, typeName)) {
			// Get name of MI program being fetched
			miPgmName = selectedResource.getPath().removeFileExtension().lastSegment();
		} else if (isMIDS(selectedResource, typeName)) {
			// Extract the name of the RECORD, stripping of leading "s" and anything following the MI part of
			// the name

			String n = selectedResource.getName();
			// Drops the first character and keeps everything up to the last "MI". For example,
			// "sXYZ123MIRecord" gives "XYZ123MI".
			miPgmName = n.substring(1, n.lastIndexOf("MI") + 2);
		}

		if (miPgmName != null) {
			// Check all matching datastructures and programs for locks, only one
			// can exist at a time when unlocked
			return checkForRelatedMILocks(project, selectedResource.getComponent(), miPgmName);
		}

		return true;
	}

	/**
	 * Check matching DS and programs of MI programs. They all must be either owned by user, unlocked or non existing. Issues a
	 * WARNING if conflicting locks exists.
	 * 
	 * @param project
	 * @param component
	 * @param miPgmName
	 * @return true if no conflicting locks exist, else false
	 * 
	 */
	private boolean checkForRelatedMILocks(Project project, String component, String miPgmName) {

		// Check all matching datastructures and programs for locks, only one
		String[] types = { "Program", "Datastructure" };

		// Searches Programs and Datastructures together, because both belong to the same MI name.
		Lock[] locks = LockManagerFactory.getInstance().findMatching(project.getMovexSystem(), types, component, miPgmName);
		if (locks != null && locks.length > 0) {

			for (Lock lock : locks) {

				// Locks held by the current user are fine. The first lock held by anyone else
				// blocks the page.
				if (!lock.isLockedByCurrentUser()) {
					setMessage(
							"User " + lock.getUser() + " already has a lock on an entity related to " + miPgmName
									+ ". Only one user at a time can work with items belonging to the same MI program",
							IMessageProvider.WARNING);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Return true if selected resource is a MI DS and type is DS
	 * 
	 * @param selectedResource
	 * @param typeName
	 * @return
	 */
	private boolean isMIDS(FileObject selectedResource, String typeName) {

		// A Datastructure whose path contains mvx/app/ds/s followed later by MI and R or S, ending
		// in .java.
		if (("Datastructure").equals(typeName) && selectedResource.getPath().toString().matches(".*mvx/app/ds/s.*MI[R|S].*\\.java")) {

			return true;
		}

		return false;
	}

	/**
	 * @param selectedResource
	 * @param typeName
	 * @return
	 */
	private boolean isMIProgram(FileObject selectedResource, String typeName) {
		// A Program under mvx/app/pgm/ whose path ends in MI.java.
		if (("Program").equals(typeName) && selectedResource.getPath().toString().matches(".*mvx/app/pgm/.*MI.java")) {
			return true;
		}
		return false;
	}

	/**
	 * When an entity is not locked, warn if no lock is requested
	 * 
	 * @param lock
	 * @param lockRequested
	 * @param typeName
	 * @return
	 */
	private boolean checkWhenUnlocked(Lock lock, boolean lockRequested, String typeName) {

		// Language entities never get the not-locked warning.
		if (!lockRequested && !typeName.equalsIgnoreCase("Language")) {
			setMessage(Messages.getString("GetWizardPage.notlocked.warning"), IMessageProvider.WARNING);
		}
		return true;
	}

	/**
	 * When an entity is locked, provide status
	 * 
	 * @param lock
	 * @param lockRequested
	 * @return
	 */
	private boolean checkWhenLocked(Lock lock, boolean lockRequested) {

		// Held by another user: requesting a lock fails, while a plain read succeeds with a
		// warning.
		if (lockRequested) {
			// check if it is the current user
			if (lock.isLockedByCurrentUser()) {
				setMessage("Selected source(s) " + lock.getEntityName() + " is locked by you (" + lock.getUser() + ")",
						IMessageProvider.INFORMATION);

				return true;
			} else {
				setMessage(
						"Selected source(s) "
								+ lock.getEntityName()
								+ " is locked by "
								+ lock.getUser()
								+ ". Uncheck 'Create lock' to read this file.",
						IMessageProvider.ERROR);
			}
		} else {
			if (!lock.isLockedByCurrentUser()) {
				setMessage("Selected source(s) " + lock.getEntityName() + " is locked by " + lock.getUser()
								+ " and can only be read.", IMessageProvider.WARNING);
			}

			return true;
		}

		return false;
	}

	/**
	 * @return Project
	 */
	private Project getProject() {
		// Returns null until the project combo has been created.
		if (m_projectSelector != null)
			return m_projectSelector.getSelectedProject();

		return null;
	}

	/**
	 * @return String
	 */
	private String getTypeName() {
		if (m_type != null)
			return m_type.getText();

		return "";
	}

	/**
	 * @return boolean
	 */
	protected boolean getCreateLock() {
		if (m_createLock != null)
			return m_createLock.getSelection();

		return false;
	}

	/**
	 * @return String
	 */
	private String getActionNumber() {
		ActionID logID = m_actionNumberSelector.getSelectedActionLog();

		if (logID == null)
			return "";
		else
			return logID.toString();

	}

	@Override
	public void dispose() {

		ProcessorFactory.cancel(LIST_FAMILY);
	}

	@Override
	public IWizardPage getNextPage() {
		// retrieve the type name associated with the page
		String typeName = getTypeName();
		// The next page is the wizard page named after the type plus "Page". For example,
		// "Language" gives "LanguagePage", the name LanguagePage registers. If there is no such
		// page, the result is null.
		String pageName = typeName.concat("Page");

		IWizardPage nextPage;

		// check if a wizard page associated with the type name exists
		if (getWizard().getPage(pageName) != null) {
			nextPage = getWizard().getPage(pageName);
		} else {
			nextPage = null;
		}

		return nextPage;
	}

	// Inherit description
	@Override
	public void actionLogSelected(ActionLogSelectionEvent event) {

		if (event != null) {
			// Stored here and then set again by updatePageStatus from the selector.
			m_getEntityData.getEntityProperties().setActionNumber(event.getSelectedActionLog().getId());
		}

		updatePageStatus();
	}

	protected void createEntityBrowserWidget(Composite composite) {

		m_entityBrowser = new EntityBrowseWidget(composite, SWT.NONE, m_getEntityData);
		m_entityBrowser.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePageStatus();
			}
		});

		m_entityBrowser.addEntityNotFoundListener(new IEntityBrowseMessageListener() {

			@Override
			public void setText(String text) {
				// Empty or null text clears the message.
				if (text != null && text.length() > 0)
					setMessage(text, IMessageProvider.ERROR);
				else
					setMessage("");
			}
		});

	}

	protected void updateProjectEntityBrowseTable() {
		m_entityBrowser.setProject(m_projectSelector.getSelectedProject());
	}
}
