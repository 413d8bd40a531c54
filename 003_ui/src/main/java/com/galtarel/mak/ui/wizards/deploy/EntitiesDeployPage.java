/*
 * Lists the entities held in the shared DeployData as a checkbox table, validates every checked
 * entity for deployment, and mirrors four option checkboxes (sandbox, keep lock, remove, set to
 * test) into that DeployData. createControl builds the table and the checkboxes; each checkbox
 * listener defers through asyncExec to its setter, which writes the option into DeployData, and
 * then updatePageStatus re-syncs all four checkboxes from DeployData and reruns updateState.
 * updateState checks the entities in order, sets the page message and completion, and stores the
 * checked entities back into DeployData. A checkbox's selection is cached in the widget's data
 * while it is disabled and restored when it is enabled again. The page listens to workspace
 * resource changes from createControl until dispose, and it caches action logs per system for its
 * lifetime.
 */
package com.galtarel.mak.ui.wizards.deploy;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.lock.LockInfo;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntity;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.core.model.viewdefinition.ViewDefinitionEntity;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.team.TeamListeners;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.WorkspaceUtil;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 * Deploy wizard page where the user selects which entities to deploy and
 * sets the deploy options (sandbox, keep lock, remove, set to test).
 */

public final class EntitiesDeployPage extends WizardPage implements IWizardPage,
		IResourceChangeListener {

	/**
	 * Dialog-settings key under which the keep-lock checkbox state is written by its listener.
	 */
	protected static final String KEEP_LOCK = "keep_lock";

	/**
	 * Dialog-settings key under which the remove checkbox state is written by its listener.
	 */
	protected static final String REMOVE_LOCAL = "remove_local";

	/**
	 * Dialog-settings key for the sandbox option; it is read in createSandbox with a default of
	 * false and written on each click.
	 */
	protected static final String TO_SANDBOX = "to_sandbox";
	
	/**
	 * Dialog-settings key for the set-to-test option; it is read with a default of true and
	 * written on each click.
	 */
	protected static final String SET_TO_TEST = "set_to_test";
	
	private final static Logger LOGGER = Logger.getLogger(EntitiesDeployPage.class);

	/**
	 * Viewer over m_entitiesTable whose input is m_deployData; its checked elements drive
	 * updateState.
	 */
	protected CheckboxTableViewer m_viewer;

	/**
	 * Shared with the wizard: the option setters and updateState write into it, and the content
	 * provider reads the entity list from it.
	 */
	protected final DeployData m_deployData;
	
	/**
	 * Option checkboxes; each setter copies its state into m_deployData only when setSelection
	 * reports the widget is not disposed.
	 */
	protected Button m_sandbox, m_keepLock, m_remove, m_setToTestCheckbox;
	
	/**
	 * Hidden until setVisible finds a LanguageEntity in the table, and enabled only while exactly
	 * one LanguageEntity row is selected.
	 */
	protected Button m_detailsButton;

	private Table m_entitiesTable;
	
	/**
	 * When true, the sandbox checkbox is held selected and disabled, and updateState refuses
	 * completion if DeployData is not set to sandbox.
	 */
	private boolean m_forceSandbox;

	/**
	 * Created lazily by getActionLog; the outer key is the system's configuration ID, the inner
	 * key the action log ID string. Only non-null logs are stored, so a missing log is looked up
	 * again on every check.
	 */
	private Map<String, Map<String, ActionLog>> m_cachedLogs;

	/**
	 * Constructor for this wizard page.
	 * 
	 * @param deployData
	 *            The data that will hold input values in the wizard.
	 */

	EntitiesDeployPage(final DeployData deployData) {
		// Defaults forceSandbox to false.
		this(deployData, false);
	}
	
	public EntitiesDeployPage (final DeployData deployData, boolean forceSandbox) {
		super("Deploy");
		setTitle("Deploy Entities");
		m_deployData = deployData;
		m_forceSandbox = forceSandbox;
	}

	/**
	 * Builds the page. The order matters: the table must exist before createDetailsButton adds a
	 * listener to m_viewer, and all four checkboxes must exist before updatePageStatus, because
	 * setSelection dereferences each of them.
	 */
	public void createControl(final Composite parent) {

		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		GridData gdObj = new GridData(GridData.FILL_HORIZONTAL);
		gdObj.widthHint = 500;
		composite.setLayoutData(gdObj);

		setControl(composite);
		createTableView(composite);
		
		Composite buttonComposite = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;
		buttonComposite.setLayout(layout);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Created before the other options because setSandboxSelection writes the sandbox flag
		// into DeployData, and the keep-lock, remove and set-to-test setters read it to decide
		// whether they are enabled.
		createSandbox(buttonComposite);	
		createDetailsButton(buttonComposite);
		createKeeplockButton(composite);	
		createRemoveButton(composite);		
		createSetToTestButton(composite);
		updatePageStatus();
		// Balanced by removeResourceChangeListener in dispose; from here on every workspace change
		// reruns validation.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}
	
	/**
	 * The button lives in the same row as the sandbox checkbox and starts disabled and hidden.
	 */
	private void createDetailsButton(Composite buttonComposite) {
		m_detailsButton = new Button(buttonComposite, SWT.NONE);
		m_detailsButton.setText("Language Entity Details");
		m_detailsButton.setLayoutData(new GridData(SWT.RIGHT, SWT.BEGINNING, true, false));
		m_detailsButton.setEnabled(false);
		m_detailsButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				openLanguageDetails();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// Toggles the button's enabled state on every table selection change.
		m_viewer.addSelectionChangedListener(new DetailsButtonSelectionChangedListener());
		m_detailsButton.setVisible(false);
		
	}

	private void createSetToTestButton(Composite composite) {
		m_setToTestCheckbox = new Button(composite, SWT.CHECK);
		// Restores the saved preference (default true); setToStatusTestSelection still forces it
		// off and disabled when sandbox is selected.
		setToStatusTestSelection(WorkspaceUtil.getDialogSetting(getWizard(), SET_TO_TEST, true));
		m_setToTestCheckbox.setVisible(true);
		
		m_setToTestCheckbox.addSelectionListener(new SelectionListener() {
			private final Display m_display = PlatformUI.getWorkbench().getDisplay();	
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
	
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The runnable runs later on the UI thread, so the page may have been disposed by
				// then; the isDisposed check skips the whole update in that case.
				m_display.asyncExec(new Runnable() {
	
					@Override
					public void run() {
						if (!m_setToTestCheckbox.isDisposed()) {
							setToStatusTestSelection(m_setToTestCheckbox.getSelection());
							updatePageStatus();
							// Stores the value read after setToStatusTestSelection, so while
							// sandbox is selected the stored value is false.
							WorkspaceUtil.putDialogSetting(getWizard(), SET_TO_TEST, m_setToTestCheckbox.getSelection());
						}
					}
				});
			}
		});
	
		m_setToTestCheckbox.setText("Set to status Test");
	}
	
	/**
	 * Pairs a ColumnWeightData with a new column; TableLayout applies its column data by position,
	 * so calls must be made in column order. Here both columns have weight 10 and share width
	 * equally, but never shrink below 70 and 50 pixels.
	 */
	private void addColumn (final String header, final int weight,
							final int minWidth, final int alignment, 
							final Table table, TableLayout tableLayout){			
			tableLayout.addColumnData(new ColumnWeightData(weight, minWidth, true));
			final TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(header);
			column.setAlignment(alignment);
			column.setResizable(true);
	}

	private void createTableView(final Composite parent) {
		
		// SWT.CHECK supplies the per-row checkboxes the CheckboxTableViewer works with; SWT.SINGLE
		// allows one selected row at a time.
		m_entitiesTable = new Table(parent, SWT.CHECK | SWT.BORDER | SWT.SINGLE
				| SWT.FULL_SELECTION);

		GridData gd = new GridData();
	    gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		
		m_entitiesTable.setHeaderVisible(true);
		
		m_entitiesTable.setLayoutData(gd);

		TableLayout tlayout = new TableLayout();

		addColumn ("Entity", 10, 70, SWT.LEFT, m_entitiesTable, tlayout);
		addColumn ("Type", 10, 50, SWT.LEFT, m_entitiesTable, tlayout);
		
		m_entitiesTable.setLayout(tlayout);

		
		// Row clicks and checkbox toggles both raise selection events, so checking or unchecking
		// an entity reruns validation.
		m_entitiesTable.addSelectionListener(new SelectionListener() {
			@Override
			public void	widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			@Override
			public void	widgetSelected(SelectionEvent e) {
				updateState();
			}
			
		});

		m_viewer = new CheckboxTableViewer(m_entitiesTable);
		m_viewer.setContentProvider(new DeployContentProvider());
		m_viewer.setLabelProvider(new DeployTableLabelProvider());
		m_viewer.setInput(m_deployData);
		// Every listed entity starts checked.
		m_viewer.setAllChecked(true);
	}

	/**
	 * Validates the checked entities in table order and stops at the first failure, leaving that
	 * check's error message shown and the entity grayed. The message is cleared first, so a
	 * warning set by checkAction stays visible only if no later check fails. Example: three
	 * entities are checked and the second fails checkAccess; the loop breaks, the page is
	 * incomplete and DeployData keeps its previous entity list.
	 */
	protected void updateState() {
		setMessage(null);
		boolean completed = true;
		final boolean isSandbox = m_deployData.isDeployToSandbox();
		final Object[] checkedElements = m_viewer.getCheckedElements();
		int len = checkedElements.length;

		// With nothing checked, the page is simply incomplete and DeployData's entities are left
		// unchanged.
		if (len == 0) {
			setPageComplete(false);
			return;
		}

		final Entity[] checkedEntities = new Entity[len];
		// Shared across the loop so checkAction can compare each action number with the component
		// that first used it.
		final Map<String, String> actNoComponents = new HashMap<String, String>();
		boolean allValid = true;
		for (int i = 0; i < len; i++) {
			// The loop breaks on the first false, so completed always equals the result of the
			// current check.
			completed &= check((Entity) checkedElements[i], isSandbox,
					actNoComponents);
			if (completed) {
				checkedEntities[i] = (Entity) checkedElements[i];
			} else {
				allValid = false;
				break;
			}
		}
		
		if(allValid){
			// Only a fully valid set replaces DeployData's entity list.
			m_deployData.setEntities(checkedEntities);
			// Checked after the entities are stored, so a forced-sandbox page that lost the
			// sandbox flag keeps the entities but shows a warning and stays incomplete.
			if(m_forceSandbox && !isSandbox){
				setMessage("When MAK is used in LPD mode, only deployment to sandbox is supported. To do a regular deploy/commit, use \"Deploy A/N...\"",WizardPage.WARNING);
				setPageComplete(false);
				return;
			}
		}
		
		setPageComplete(allValid);
	}

	
	/**
	 * Runs the checks in a fixed order: access, UI paths, deployability, then sandbox rules for a
	 * sandbox deploy, or action number and lock for a regular deploy. The first failing check
	 * grays the entity and returns false; each check sets its own page message. A sandbox deploy
	 * skips the action and lock checks.
	 */
	private boolean check(final Entity entity, final boolean isSandbox,
			final Map<String, String> actNoComponents) {

		final Project project = entity.getEntityContainer().getComponent().getProject();
		final MovexSystem movexSystem = project.getMovexSystem();
		
		if (!checkAccess(entity)) {
			m_viewer.setGrayed(entity, true);
			return false;
		}
		
		if (!checkUIPaths(entity, movexSystem)) {
			m_viewer.setGrayed(entity, true);
			return false;
		}
		
		if(!checkDeployable(entity, isSandbox)){
			m_viewer.setGrayed(entity, true);
			return false;
		}

		if (isSandbox) {

			if (!checkSandBox(entity)) {
				m_viewer.setGrayed(entity, true);
				return false;
			}

		} else {

			if (!checkAction(entity, movexSystem, actNoComponents)) {
				m_viewer.setGrayed(entity, true);
				return false;
			}
			if(!checkLock(entity)) {
				m_viewer.setGrayed(entity, true);
				return false;
			}
		}
		return true;
	}

	private boolean checkAccess(final Entity entity) {
		// Access is decided per system and entity container type name.
		if (AccessControl.isAccessAllowed(entity.getMovexSystem(), entity.getEntityContainer().getTypeName())) {
			return true;
		}
		setMessage("Access is denied for the selected entities according to current Access Control settings", WizardPage.ERROR);
		return false;
	}
	
	/**
	 * Returns null when the master site lookup throws MAKException, after logging it and setting
	 * an error message; callers treat null as a failed check.
	 */
	private MovexUISite getMasterSite(final MovexSystem movexSystem) {
		MovexUISite masterSite;
		try {
			masterSite = movexSystem.getMovexUISites().getMasterSite();
		} catch (MAKException e) {
			LOGGER.warn(e);
			setMessage("Missing valid UI paths in the project properties.", WizardPage.ERROR);
			return null;
		}
		return masterSite;
	}
	
	/**
	 * Passes only when a master site exists and its view definition source path is non-null,
	 * non-empty and present on disk.
	 */
	private boolean checkViewDef(final MovexSystem movexSystem) {
		final MovexUISite masterSite=getMasterSite(movexSystem);
		if (masterSite != null) {
			final IPath srcPath = masterSite.getViewDefSourcePath();
			if ((srcPath == null || srcPath.isEmpty() || !srcPath.toFile()
					.exists())) {
				setMessage("Missing a valid View Definition path in the project properties", WizardPage.ERROR);
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Only view definition, field help and language entities have path checks; any other entity
	 * type passes.
	 */
	private boolean checkUIPaths(final Entity entity, final MovexSystem movexSystem) {
		if(entity instanceof ViewDefinitionEntity){
			if(!checkViewDef(movexSystem)){
				return false;
			}
		}else if(entity instanceof FieldHelpEntity){
			if(!checkFieldHelp(movexSystem)){
				return false;
			}
		}else if(entity instanceof LanguageEntity){
			if(!checkLanguage(entity, movexSystem)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Fails only when getMasterSite returns null. The path is built by appending
	 * tools/mak/Languages to the root path's string form, and then the entity's string form.
	 */
	private boolean checkLanguage(final Entity entity, final MovexSystem movexSystem) {
		final MovexUISite masterSite = getMasterSite(movexSystem);
		if(masterSite != null){
			final String folderTools = "tools";
			final String folderLang = "Languages";
			final String folderMAK = "mak";
			final String srcPath = movexSystem.getRootPath().toString() + folderTools + "/" +  folderMAK + "/" +  folderLang;
			final File xmlRemoteFile = new File(srcPath + "/" + entity);
			if ((srcPath == null || xmlRemoteFile == null)) {
				setMessage("Missing a valid Language path in the project properties", WizardPage.ERROR);
				return false;
			}
			return true;			
		}
		return false;
	}
	
	/**
	 * Same rule as checkViewDef, applied to the master site's field help path.
	 */
	private boolean checkFieldHelp(final MovexSystem movexSystem) {
		final MovexUISite masterSite=getMasterSite(movexSystem);
		if(masterSite!=null){		
			final IPath srcPath = masterSite.getFieldHelpPath();
			if((srcPath == null) || (srcPath.isEmpty()) || (!srcPath.toFile().exists())) {
				setMessage("Missing a valid Field Help path in the project properties", WizardPage.ERROR);
				return false;
			}
			return true;			
		}
		return false;
	}
	
	/**
	 * Builds the message from the short entity name and adds a build hint only when the project
	 * type equals Projects.SIMPLE.
	 */
	private boolean checkDeployable(final Entity entity, final boolean isSandbox){
		if(!entity.isDeployable(isSandbox)){
			
			final StringBuffer message = new StringBuffer(entityGetName(entity));
			message.append(" is not ready to deploy");
			
			if(entity.getEntityContainer().getComponent().getProject().getProjectType().equals(Projects.SIMPLE)){
				message.append(".\nPlease build the project");
			}

			setMessage(message.toString(), WizardPage.ERROR);
			
			return false;
		}
		return true;
	}

	/**
	 * A sandbox deploy needs an entity that allows it and a non-empty user ID in the owning
	 * project's properties; null and "" both fail.
	 */
	protected boolean checkSandBox(final Entity entity) {
		if (!entity.isSandboxDeployable()) {
			setMessage(entityGetName(entity)
					+ " is not allowed to deploy to sandbox", WizardPage.ERROR);
			return false;
		}
		
		Project entityProject = entity.getEntityContainer().getComponent()
				.getProject();
		final String userID = entityProject.getProperties().getMovexUserID();
		if (userID == null || userID.length() == 0) {
			setMessage(
					"No M3 User ID is set for project. Deploy to sandbox not available",
					WizardPage.ERROR);
			return false;
		}
		
		return true;
	}

	protected boolean checkLock(final Entity entity) {
		// Entities whose container type name is Language in any letter case skip the lock check.
		if (entity.getEntityContainer().getTypeName().equalsIgnoreCase("Language")) {
			return true;
		}
		// Fails when the source is unlocked or is locked by another user, whose name goes into the
		// message; a MAKException during lookup also fails, with a resource-bundle message.
		try {
			final LockInfo lock = entity.getLockInfo();
			if (!lock.isLocked()) {
				final StringBuffer message = new StringBuffer("Source ");
				message.append(entity.toString());
				message.append(" is not locked.\nSource must be locked by user before deployment");
				setMessage(message.toString(), WizardPage.ERROR);
				return false;
			}
			if (!lock.isLockedByCurrentUser()) {
				final StringBuffer message = new StringBuffer("Source ");
				message.append(entityGetName(entity));
				message.append(" is locked by ");
				message.append(lock.getUser());
				message.append(".\nHijacking is not allowed");
				setMessage(message.toString(), WizardPage.ERROR);
				return false;
			}
			return true;
		} catch (MAKException e) {
			setMessage(Messages.getString("error.mak_lock_lookup_failed"),
					WizardPage.ERROR);
			return false;
		}
	}

	/**
	 * Hard errors are a blank action number, a log that is missing or not on disk, and a log
	 * closed to new entries (reported as promoted when its fix folder is TFix or VFix, otherwise
	 * with its status). A component mismatch only sets a warning and still returns true.
	 */
	protected boolean checkAction(final Entity entity,
			final MovexSystem movexSystem,
			final Map<String, String> actNoComponents) {

		final ActionID actionID = entity.getActionNumber();
		if (actionID.isBlank()) {
			final StringBuffer message = new StringBuffer(
					entityGetName(entity));
			message.append(" is not connected to an action number");
			setMessage(message.toString(), WizardPage.ERROR);
			return false;
		}
		
		final ActionLog log = getActionLog(movexSystem, actionID.getActionLogIDString());

		if (!exists(log)) {
			final StringBuffer message = new StringBuffer(
					"Action log '");
			message.append(entity.getActionNumber());
			message
					.append("' can not be found on disk.\nPlease choose another action number");
			setMessage(message.toString(), WizardPage.ERROR);
			return false;
		}

		if (!log.isAddingEntriesAllowed()) {
			if(hasBeenPromoted(log)){
				final StringBuffer message = new StringBuffer(
						entityGetName(entity));
				message.append(" is connected to an invalid action number because");
				message.append(".\nAction number '");
				message.append(log.getId());
				message.append("' has been promoted to '");
				message.append(log.getFixFolderName());
				message.append("'");
				setMessage(message.toString(), WizardPage.ERROR);
				return false;
			}
			final StringBuffer message = new StringBuffer(
					entityGetName(entity));
			message.append(" has an invalid action number.\nAction number '");
			message.append(log.getId());
			message.append("' has status '");
			message.append(log.getMakStatus());
			message.append("'");
			setMessage(message.toString(), WizardPage.ERROR);
			return false;
		}

		// Example: entity A in component X uses action 100, so 100→X is recorded; entity B in
		// component Y also uses 100, cmp is X, which differs from Y, so a warning is shown.
		final String cmp = actNoComponents.get(log.getId());

		if (cmp != null
				&& !cmp.equals(entity.getEntityContainer().getComponent()
						.getName())) {

			final StringBuffer message = new StringBuffer(
					entityGetName(entity));
			message.append(" is in component '");
			message.append(entity.getEntityContainer().getComponent().getName());
			message.append("' and action number '");
			message.append(log.getId());
			message.append("' is in component '");
			message.append(cmp);
			message.append("'.\nIt is recommended to use separate action numbers for different components");
			setMessage(message.toString(), WizardPage.WARNING);

		} else if (!log.isOKToAddComponent(entity.getEntityContainer()
				.getComponent().getName())) {

			final StringBuffer message = new StringBuffer(
					entityGetName(entity));
			message.append(" is in component '");
			message.append(entity.getEntityContainer().getComponent().getName());
			message.append("' and action number '");
			message.append(log.getId());
			message.append("' is in component '");
			message.append(log.getComponent());
			message.append("'.\nIt is recommended to use separate action numbers for different components");
			setMessage(message.toString(), WizardPage.WARNING);
		}

		else {
			// The component is recorded only when no warning was raised, so a mismatched entity
			// never overwrites the first recorded component.
			actNoComponents.put(log.getId(), entity.getEntityContainer()
					.getComponent().getName());
		}

		return true;
	}
	 
	/**
	 * Returns the cached log for this system and ID, otherwise asks ActionLogManager; a null
	 * result is returned but not cached.
	 */
	private ActionLog getActionLog(final MovexSystem movexSystem, final String id) {
		
		if (m_cachedLogs == null) {
			m_cachedLogs = new HashMap<String, Map<String, ActionLog>>();
		}
		
		final String systemID = movexSystem.getConfigurationProperties().getId();
		Map<String, ActionLog> actions = m_cachedLogs.get(systemID);
		
		if (actions == null) {
			actions = new HashMap<String, ActionLog>();			
			m_cachedLogs.put(systemID, actions);
		}

		ActionLog log = actions.get(id);
		
		if (log == null) {
			log = ActionLogManager.getActionLog(movexSystem, id);
			if (log != null) {
				actions.put(id, log);
			}
		}
		
		return log;
	}
	
	/**
	 * Promoted means the fix folder name equals TFix or VFix, ignoring case.
	 */
	private boolean hasBeenPromoted(ActionLog log){
		if(log.getFixFolderName().equalsIgnoreCase("TFix") || log.getFixFolderName().equalsIgnoreCase("VFix")){
			return true;
		}
		return false;
	}

	/**
	 * Returns the file name up to its first dot, e.g. "ABC.ext.bak" gives "ABC".
	 */
	private String entityGetName(final Entity e) {
		final String entityFullName = e.getFileResource().getName();
		final String entityName = entityFullName.substring(0, entityFullName
				.indexOf("."));
		return entityName;
	}

	/**
	 * Treats a null log as not existing.
	 */
	private boolean exists(final ActionLog log) {
		if (log != null && log.exists()) {
			return true;
		}

		return false;
	}

	/**
	 * Restores the saved sandbox preference (default false).
	 */
	private void createSandbox(Composite composite) {
		m_sandbox = new Button(composite, SWT.CHECK);
		setSandboxSelection(WorkspaceUtil.getDialogSetting(getWizard(), TO_SANDBOX, false));
		
		m_sandbox.addSelectionListener(new SelectionListener() {
			private final Display m_display = PlatformUI.getWorkbench().getDisplay();	
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				m_display.asyncExec(new Runnable() {
					
					@Override
					public void run() {
						// updatePageStatus runs before the three resets below, so those setters
						// see the new sandbox flag: keep lock is re-evaluated as if requested,
						// remove is cleared, and set to test is requested, which becomes unchecked
						// and disabled while sandbox is on.
						setSandboxSelection(m_sandbox.getSelection());
						updatePageStatus();
						WorkspaceUtil.putDialogSetting(getWizard(), TO_SANDBOX, m_sandbox.getSelection());
						setKeepLockSelection(true);
						setRemoveSelection(false);
						setToStatusTestSelection(true);
					}
				});
			}
		});

		m_sandbox.setText("Deploy to sandbox");
	}
	
	/**
	 * In forced mode the checkbox is always selected and disabled, e.g. forceSandbox true and
	 * selected false gives setSelection(m_sandbox, true, false).
	 */
	protected void setSandboxSelection(boolean selected) {
		if(setSelection(m_sandbox, m_forceSandbox || selected, !m_forceSandbox)){
			m_deployData.setDeployToSandbox(m_sandbox.getSelection());
		}
	}

	/**
	 * Enabled only when LPD is off and sandbox is off. Checked only if some entity is locked (or
	 * is a LanguageEntity) and either LPD is on, or the request is true while sandbox is off.
	 * Example: LPD off, sandbox on, a locked entity, request true gives false || (true && false) =
	 * false, so the box is unchecked and disabled and setUnlock(true) is stored.
	 */
	protected void setKeepLockSelection(boolean selection) {
		final boolean isSandboxSelected = m_deployData.isDeployToSandbox();
		final boolean enabled = !LPD.isEnabled() && !isSandboxSelected;
		boolean isLocked = isEntitiesLocked();
		if (isLocked) {
			isLocked = LPD.isEnabled() || selection && !isSandboxSelected;
		}
		
		if (setSelection(m_keepLock, isLocked, enabled)) {
			m_deployData.setUnlock(!m_keepLock.getSelection());
		}
	}
	
	/**
	 * True on the first locked entity or LanguageEntity; false for an empty list, and false after
	 * logging when a lock lookup throws.
	 */
	protected boolean isEntitiesLocked() {
		try {
			Entity [] entitiesToDeploy = m_deployData.getEntities();
			for (Entity ent : entitiesToDeploy) {
				if (ent.getLockInfo().isLocked() || ent instanceof LanguageEntity) {
					return true;
				}
			}
			return false;
		} catch (MAKException me) {
			LOGGER.error("Error while checking lock", me);
		}
		return false;
	}
	
	/**
	 * A disabled checkbox is never left checked.
	 */
	protected void setRemoveSelection(boolean selection) {
		final boolean enabled = canRemoveBeEnabled();
		final boolean selected = selection && enabled;
		
		if (setSelection(m_remove, selected, enabled)) {
			m_deployData.setToBeRemoved(m_remove.getSelection());
		}
	}

	/**
	 * Never available for a sandbox deploy. With LPD off, any team-enabled project disables it;
	 * with LPD on, team state is ignored.
	 */
	private boolean canRemoveBeEnabled() {
		if (m_deployData.isDeployToSandbox()) {
			return false;
		}
		
		if (!LPD.isEnabled()) {
			for (final Project project : m_deployData.getProjects()) {
				if (TeamListeners.isProjectTeamEnabled(project)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Reads the Boolean cached in the widget's data and clears it, so each cached value is
	 * restored at most once; null when nothing is cached or the widget is disposed.
	 */
	private Boolean getCachedValue(Button checkbox) {
		Boolean value = null;
		if (!checkbox.isDisposed()) {
			value = (Boolean) checkbox.getData();
			checkbox.setData(null);// Clear cache
		}
		return value;
	}

	/**
	 * For a sandbox deploy the option is forced off and disabled.
	 */
	protected void setToStatusTestSelection(boolean selection) {
		final boolean isSandboxSelected = m_deployData.isDeployToSandbox();
		final boolean selected = !isSandboxSelected && selection;
		final boolean enabled = !isSandboxSelected;	
		if(setSelection(m_setToTestCheckbox, selected, enabled)){
			m_deployData.setToTest(m_setToTestCheckbox.getSelection());
		}
	}
	
	/**
	 * Applies selection and enablement, caching across disable and enable. Going from enabled to
	 * disabled stores the current selection in the widget data; going from disabled to enabled
	 * replaces the requested value with the cached one if present. Example: a checked box disabled
	 * with selected=false shows unchecked and caches true; a later call with enabled=true and
	 * selected=false shows it checked again. Returns false for a disposed widget so callers skip
	 * writing DeployData.
	 */
	private boolean setSelection(Button checkbox, boolean selected,
			boolean enabled) {
		boolean selection = selected;
		if (!checkbox.isDisposed()) {
			if (checkbox.getEnabled() && !enabled) {
				// Disabled -> cache
				checkbox.setData(checkbox.getSelection());
			} else if (!checkbox.getEnabled() && enabled) {
				// Enabled -> load cache value
				Boolean cached = getCachedValue(checkbox);
				if (cached != null) {
					selection = cached;
				}
			}
			checkbox.setSelection(selection);
			checkbox.setEnabled(enabled);
			return true;
		} else {
			return false;
		}
	}

	private void createKeeplockButton(Composite composite) {
		m_keepLock = new Button(composite, SWT.CHECK);
		// Starts from a request to keep the lock; the enabling rules in setKeepLockSelection
		// decide the actual state.
		setKeepLockSelection(true);

		m_keepLock.addSelectionListener(new SelectionListener() {
			private final Display m_display = PlatformUI.getWorkbench().getDisplay();
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				m_display.asyncExec(new Runnable() {

					@Override
					public void run() {
						setKeepLockSelection(m_keepLock.getSelection());
						updatePageStatus();
						WorkspaceUtil.putDialogSetting(getWizard(), KEEP_LOCK, m_keepLock.getSelection());
					}
				});
			}
		});

		m_keepLock.setText("Keep lock on source");
	}

	private void createRemoveButton(Composite composite) {
		m_remove = new Button(composite, SWT.CHECK);
		// Starts unchecked.
		setRemoveSelection(false);

		m_remove.addSelectionListener(new SelectionListener() {
			private final Display m_display = PlatformUI.getWorkbench().getDisplay();
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				m_display.asyncExec(new Runnable() {

					@Override
					public void run() {
						setRemoveSelection(m_remove.getSelection());
						updatePageStatus();
						WorkspaceUtil.putDialogSetting(getWizard(), REMOVE_LOCAL, m_remove.getSelection());
					}
				});
			}
		});

		m_remove.setText("Remove after deploy");
	}

	/**
	 * Clears the message, re-syncs all four checkboxes from DeployData so their enabling follows
	 * the current sandbox flag, then revalidates.
	 */
	protected void updatePageStatus() {
		setMessage(null);
		updateCheckboxState();
		updateState();
	}
	
	/**
	 * The refresh is deferred to the UI thread after the page becomes visible; the description
	 * shows a progress text until the runnable finishes. The runnable re-syncs the options,
	 * reloads and rechecks all entities, validates, and shows the details button only when a
	 * language entity is listed.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Refresh the entity list each time the page is shown
			setDescription("Updating - please wait...");
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					updateCheckboxState();
					m_viewer.setInput(m_deployData);
					m_viewer.setAllChecked(true);
					updateState();
					m_viewer.refresh();
					
					m_detailsButton.setVisible(isLanguageEntityPresent());	
					
					setDescription(null);
				}
			});
		}
		super.setVisible(visible);
	}

	/**
	 * Sandbox goes first because the other three setters read the sandbox flag it writes into
	 * DeployData.
	 */
	protected void updateCheckboxState() {
		setSandboxSelection(m_deployData.isDeployToSandbox());
		setKeepLockSelection(!m_deployData.isUnlock());
		setRemoveSelection(m_deployData.isToBeRemoved());
		setToStatusTestSelection(m_deployData.isSetToTest());
	}

	/**
	 * Supplies DeployData's entities as rows; any other input gives an empty table.
	 */
	protected static final class DeployContentProvider implements
			IStructuredContentProvider {
		public void dispose() {
		}

		public void inputChanged(final Viewer viewer, final Object oldInput,
				final Object newInput) {
		}

		public Object[] getElements(final Object inputElement) {
			if (inputElement instanceof DeployData) {
				return ((DeployData) inputElement).getEntities();
			}
			return new Object[0];
		}
	}

	/**
	 * Column 0 shows the file name up to its first dot, column 1 the container type name; no
	 * images are shown.
	 */
	protected static final class DeployTableLabelProvider implements
			ITableLabelProvider {
		public Image getColumnImage(final Object element,
				final int columnIndex) {
			return null;
		}

		public String getColumnText(final Object element,
				final int columnIndex) {

			final Entity entity = (Entity) element;
			String entityName = "";

			switch (columnIndex) {
			case 0:
				entityName = entity.getFileResource().getName();
				int pointIndex = entityName.indexOf(".");
				entityName = entityName.substring(0, pointIndex);
				return entityName;

			case 1:
				return entity.getEntityContainer().getTypeName();

			default:
				return "";
			}
		}

		public void addListener(final ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(final Object element,
				final String property) {
			return false;
		}

		public void removeListener(final ILabelProviderListener listener) {
		}
	}

	/**
	 * Resource change events need not arrive on the UI thread, so revalidation, which touches
	 * widgets, is posted to the display thread.
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		Display.getDefault().asyncExec(new Runnable() { 
			public void run() {
				updatePageStatus();
			}});
	}

	/**
	 * Unregisters the workspace listener added in createControl before the page's widgets are
	 * disposed.
	 */
	@Override
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
	}

	
	/**
	 * Opens the details dialog only when the first selected element is a LanguageEntity; otherwise
	 * it does nothing.
	 */
	protected void openLanguageDetails() {
		IStructuredSelection selection = (IStructuredSelection)m_viewer.getSelection();
		Object object = selection.getFirstElement();
		if (object instanceof LanguageEntity) {
			LanguageDetailsDialog dialog = new LanguageDetailsDialog(getShell(), (LanguageEntity)object);
			dialog.open();
		}
	}

	/**
	 * Enables the details button only for a selection of exactly one element that is a
	 * LanguageEntity.
	 */
	private class DetailsButtonSelectionChangedListener implements ISelectionChangedListener {
		protected DetailsButtonSelectionChangedListener() {}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection selection = (IStructuredSelection)event.getSelection();
			Object object = selection.getFirstElement();
			if (selection.size() == 1 && object instanceof LanguageEntity) {
				m_detailsButton.setEnabled(true);
			} else {
				m_detailsButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * The viewer stores each row's element in its TableItem data, so scanning the items finds
	 * whether any listed entity is a LanguageEntity.
	 */
	protected boolean isLanguageEntityPresent() {
		for (TableItem next : m_viewer.getTable().getItems()) {
			Object data = next.getData();
			if (data instanceof LanguageEntity) {
				return true;
			}
		}
		return false;
	}
}
