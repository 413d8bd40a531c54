package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockInfo;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FieldHelpObject;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.core.movex.objects.LanguageFileObject;
import com.galtarel.mak.core.movex.objects.ViewDefFileObject;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.views.browser.objects.BrowserViewModel;
import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;
import com.galtarel.mak.core.views.browser.tool.BrowserViewUtil;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionEvent;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionListener;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionNumberSelector;
import com.galtarel.mak.ui.common.widgets.actionlog.AllActionLogContentProvider;
import com.galtarel.mak.ui.model.AbstractUIEntity;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.ActionNumberUtil;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard-like interface for getting entities from Movex.
 *
 */
public class BrowserViewDialogGet extends Dialog {

	/**
	 * Context key that the get instruction puts into the context; the open instruction is built
	 * with it.
	 */
	public static final String COPIED = "copied";

	static protected final Logger LOGGER = Logger.getLogger(BrowserViewDialogGet.class);
	
	protected List<BrowserViewResultRecord> m_entities;
	protected IStructuredSelection m_selection;
	protected BrowserViewModel m_model;

	protected TableViewer m_viewerResults;
	protected ActionNumberSelector m_actionNumberSelector;
	protected Button m_createLock;
	protected Combo m_location;

	protected boolean m_isSingle;

	protected Text m_textMessage;
	protected Label m_imageMessage;

	private AllActionLogContentProvider m_actionLogContentProvider;

	/**
	 * @param shell
	 *            the shell from which to launch.
	 * @param selection
	 *            the current selection
	 * @param model
	 *            the result view model
	 */
	public BrowserViewDialogGet(Shell shell, IStructuredSelection selection, BrowserViewModel model) {
		super(shell);
		m_selection = selection;
		m_model = model;
		m_entities = new ArrayList<BrowserViewResultRecord>();
		// init() fills m_entities before any widget is created, and the widget setup reads that
		// list.
		init();
	}

	/**
	 * Sets dialog title.
	 * {@inheritDoc}
	 */
	@Override
	protected final void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Get Entity");
	}

	/**
	 * Initialize.
	 */
	private void init() {
		if (m_selection.toList().size() == 1) {
			m_isSingle = true;
			BrowserViewResultRecord current = (BrowserViewResultRecord) m_selection.getFirstElement();
			// With a single selection, every record in the model input that equalsEntity the
			// selected one is collected, giving the same entity at each of its locations. The
			// location combo lists them in this order.
			for (Iterator<BrowserViewResultRecord> iterator = m_model.getInput().iterator(); iterator.hasNext();) {
				BrowserViewResultRecord bvr = iterator.next();
				if (current.equalsEntity(bvr)) {
					m_entities.add(bvr);
				}
			}
		} else {
			m_isSingle = false;
			// With several selected elements, only BrowserViewResultRecord instances are kept. Any
			// other element is dropped without notice.
			for (Iterator< ? > iterator = m_selection.toList().iterator(); iterator.hasNext();) {
				Object obj = iterator.next();
				if (obj instanceof BrowserViewResultRecord) {
					BrowserViewResultRecord bvr = (BrowserViewResultRecord) obj;
					m_entities.add(bvr);
				}
			}
		}
	}

	/**
	 * Creates the dialog area.
	 * {@inheritDoc}
	 * 
	 * @param parent
	 *            the parent composite
	 */
	@Override
	protected final Control createDialogArea(Composite parent) {

		GridLayout layoutParent = new GridLayout();
		layoutParent.numColumns = 1;
		parent.setLayout(layoutParent);

		createMessageArea(parent);

		Group group = new Group(parent, SWT.NONE);
		group.setText("Get");
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		group.setLayout(layout);
		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.BEGINNING;
		layoutData.widthHint = 570;
		layoutData.heightHint = 230;
		group.setLayoutData(layoutData);

		// Each label/control pair fills one row of the two-column group, so the order of these
		// calls sets the row order.
		createActionNumberCombo(group);
		createLockingButton(group);
		createTable(group);
		createLocationCombo(group);

		return group;
	}

	/**
	 * Creates the button bar, validates the input and focuses the Cancel button.
	 * {@inheritDoc}
	 * 
	 * @param parent
	 *            the parent composite
	 * @return the SWT control
	 */
	@Override
	protected final Control createButtonBar(Composite parent) {
		Control control = super.createButtonBar(parent);
		// validate() must run after super.createButtonBar(), because it reads the OK button
		// through getButton(), which does not exist before the button bar is built.
		validate();
		getButton(IDialogConstants.CANCEL_ID).setFocus();
		return control;
	}

	/**
	 * Adds a two column message area with the image/warning icon to the left and
	 * the message text to the right.
	 * 
	 * @param parent
	 *            the parent composite
	 */
	private void createMessageArea(Composite parent) {
		Composite child = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		child.setLayout(layout);
		child.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		m_imageMessage = new Label(child, SWT.NONE);
		m_imageMessage.setText("     ");
		m_textMessage = new Text(child, SWT.READ_ONLY | SWT.WRAP);
	}

	/**
	 * Writes an informative message to the user, scales and sets the message
	 * icon.
	 * 
	 * @param message
	 *            the message
	 * @param imageId
	 *            the icon id
	 */
	final void setMessage(String message, int imageId) {
		Image image = Display.getDefault().getSystemImage(imageId);
		Image newImage = null;
		// An imageId of -1 means no icon. Any other system icon is scaled to 18x18 pixels.
		if (imageId != -1) {
			newImage = new Image(Display.getDefault(), image.getImageData().scaledTo(18, 18));
			m_imageMessage.setEnabled(true);
			m_imageMessage.setEnabled(true);
		} else {
			m_imageMessage.setEnabled(false);
			m_imageMessage.setEnabled(false);
		}
		m_imageMessage.setImage(newImage);
		m_imageMessage.pack();
		m_textMessage.setText(message);
		m_textMessage.pack();

		// save to log to ensure info is available in all environments
		LOGGER.error(message);
	}

	/**
	 * Creates an editable combo displaying action log numbers.
	 * 
	 * @param composite
	 *            the parent composite
	 */
	private void createActionNumberCombo(Composite composite) {
		Label actionLabel = new Label(composite, SWT.NONE);
		actionLabel.setText("Action number:");

		m_actionLogContentProvider = new AllActionLogContentProvider(null);
		// initialize with the system of the first selected entity
		if (!m_entities.isEmpty()) {
			m_actionLogContentProvider.setMovexSystem(m_entities.get(0).getMovexSystem());
		}
		m_actionNumberSelector = new ActionNumberSelector(composite, SWT.NONE, m_actionLogContentProvider);
		m_actionNumberSelector.addActionLogChangedListener(new ActionLogSelectionListener() {
			@Override
			public void actionLogSelected(ActionLogSelectionEvent event) {
				// The action number is revalidated only while a lock is requested, since
				// validateLockAN() checks it only then.
				if (m_createLock.getSelection()) {
					// need to ensure there is valid data in AN field.
					validate();
				}
			}
		});
	}

	/**
	 * Creates the locking button.
	 * 
	 * @param composite
	 *            the parent composite
	 */
	private void createLockingButton(Composite composite) {
		Label label = new Label(composite, SWT.NONE);
		label.setText("Create lock:");
		m_createLock = new Button(composite, SWT.CHECK);
		m_createLock.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				// When LPD is enabled, the action number selector no longer follows the lock
				// checkbox.
				if (!LPD.isEnabled()) {
					m_actionNumberSelector.setEnabled(m_createLock.getSelection());
				}
				validate();
			}
		});
	}

	/**
	 * Creates a table showing the selection.
	 * 
	 * @param composite
	 *            the parent composite
	 */
	private void createTable(Composite composite) {
		Table tableResults = new Table(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
		TableLayout layout = new TableLayout();

		layout.addColumnData(new ColumnWeightData(10, 10, true));
		layout.addColumnData(new ColumnWeightData(15, 15, true));
		layout.addColumnData(new ColumnWeightData(15, 15, true));
		layout.addColumnData(new ColumnWeightData(10, 10, true));
		layout.addColumnData(new ColumnWeightData(10, 10, true));

		// hard coded numbers correspond to constants in BrowserViewResults
		createColumn(tableResults, SWT.LEFT, BrowserViewResults.getResultColumnHeader(0), 0);
		createColumn(tableResults, SWT.LEFT, BrowserViewResults.getResultColumnHeader(1), 1);
		createColumn(tableResults, SWT.LEFT, BrowserViewResults.getResultColumnHeader(2), 2);
		createColumn(tableResults, SWT.LEFT, BrowserViewResults.getResultColumnHeader(3), 3);
		// the fifth column is only shown when several entities are selected
		if (!m_isSingle) {
			createColumn(tableResults, SWT.LEFT, BrowserViewResults.getResultColumnHeader(4), 4);
		}
		tableResults.setLayout(layout);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.horizontalSpan = 2;
		tableResults.setLayoutData(layoutData);
		tableResults.setLinesVisible(true);
		tableResults.setHeaderVisible(true);
		m_viewerResults = new TableViewer(tableResults);
		m_viewerResults.setUseHashlookup(true);
		m_viewerResults.setContentProvider(new BrowserViewDialogGetContentProvider());
		m_viewerResults.setLabelProvider(new BrowserViewDialogGetLabelProvider());
		// The table is fed from the raw selection, not from m_entities.
		m_viewerResults.setInput(m_selection);

		// pack each column now its been populated
		for (TableColumn column : m_viewerResults.getTable().getColumns()) {
			column.pack();
		}
	}

	/**
	 * Creates one column in the get table.
	 * 
	 * @param tableResults
	 *            the table invoking the method
	 * @param style
	 *            the SWT style pattern
	 * @param header
	 *            the column header
	 * @param column
	 *            the column
	 */
	private void createColumn(Table tableResults, int style, String header, int column) {
		TableColumn columnEntity = new TableColumn(tableResults, style);
		columnEntity.setText(header);
	}

	/**
	 * Creates the location combo.
	 * 
	 * @param group
	 *            the parent group
	 */
	private void createLocationCombo(Group group) {
		Label label = new Label(group, SWT.NONE);
		label.setText("Location:");
		m_location = new Combo(group, SWT.BORDER | SWT.READ_ONLY);
		// The combo entries follow the order of m_entities, so the combo index matches the list
		// index and entry 0 is the latest.
		if (m_isSingle) {
			for (BrowserViewResultRecord bvr : m_entities) {
				m_location.add(bvr.getDisplayLocation());
			}
			m_location.select(0);
		} else {
			m_location.setEnabled(false);
		}
		m_location.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				updateLocation();
				validate();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	/**
	 * Updates widgets on latest selection change.
	 */
	protected final void updateLocation() {
		// Index 0 is taken to be the latest location. Locking and the action number are available
		// only there, and moving to any other location clears the lock checkbox.
		boolean isLatestSelected = m_location.getSelectionIndex() == 0;
		m_createLock.setEnabled(isLatestSelected);
		m_actionNumberSelector.setEnabled(isLatestSelected);
		m_createLock.setSelection(isLatestSelected);
		if(!isLatestSelected) {
			m_createLock.setSelection(false);
		}
	}

	/**
	 * Submits the get based on current user settings.
	 * {@inheritDoc}
	 */
	@Override
	protected final void okPressed() {
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					// sendOk() closes the dialog only when the user confirms and every instruction
					// completes. On a declined confirmation or a MAKException the dialog stays
					// open.
					if (confirmProceed()) {
						openEntity();
						sendOk();
					}
				} catch (MAKException e) {
					LOGGER.error(e.getMessage(), e);
					MAKUIPlugin.getDefault().showError(e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Terminate get instruction.
	 */
	final void sendOk() {
		super.okPressed();
	}

	/**
	 * Asks the user for confirmation if an entity combined with the entered Action Number is a duplicate.
	 * @return TRUE iff the get should proceed
	 */
	final boolean confirmProceed() throws MAKException {
		// The loop asks at most once. It returns at the first record that is a duplicate, whatever
		// the user answers. With no action log, or a blank one, it always returns true.
		for (BrowserViewResultRecord record : m_entities) {
			BrowserViewResultRecord bvr = record;
			String type = BrowserViewUtil.convertEntityTypeToFoldername(bvr.getDisplayEntityType());
			ActionID log = m_actionNumberSelector.getSelectedActionLog();	
			if (log != null && !log.isBlank()) {
				if (isWithinDupList(bvr) || ActionNumberUtil.isDupEntityActionNumber(bvr.getMovexSystem(), type, ((ActionID) log).toString())) {
					if (MessageDialog.openConfirm(getShell(), Labels.getString("warning"), Messages.getString("info.actionnumber_duplicate"))) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Determines if another selected record has the same entity type and location.
	 */
	private boolean isWithinDupList(BrowserViewResultRecord bvr) {
		String entityLocation = bvr.getDisplayLocation();
		String entityType = bvr.getDisplayEntityType();

		for (BrowserViewResultRecord record : m_entities) {
			BrowserViewResultRecord iter = record;
			if (!iter.equals(bvr)) {
				String iterType = iter.getDisplayEntityType();
				String iterLocation = iter.getDisplayLocation();
				// The entity type must match exactly, while the location is compared ignoring
				// case. The record itself is skipped through equals().
				if (entityType.equals(iterType) && entityLocation.equalsIgnoreCase(iterLocation)) {
					return true;
				}
			}
		}
		return false;
	}
	
	final void openEntity() throws MAKException {
		Processor processor = ProcessorFactory.create();
		final StringBuffer sb = new StringBuffer();
		// The action number and the lock flag are read once, when OK is pressed, and shared by
		// every queued instruction. With no selected action log the string stays empty.
		if (m_actionNumberSelector.getSelectedActionLog() != null) {
			sb.append(m_actionNumberSelector.getSelectedActionLog().toString());
		}
		final boolean doLock = m_createLock.getSelection();
		for (BrowserViewResultRecord record : m_entities) {
			final BrowserViewResultRecord bvr = record;

			// In single mode only the record whose location matches the combo text is fetched. In
			// multi mode the combo is empty and disabled, so every record is fetched.
			if (m_isSingle && !bvr.getDisplayLocation().equals(m_location.getText())) {
				continue;
			}

			final Project project = getProject(bvr);
			final String type = BrowserViewUtil.convertEntityTypeToFoldername(bvr.getDisplayEntityType());
			// Each entity gets two instructions. The get step puts COPIED into the context, and
			// the open step is built with COPIED as its key. Nothing runs until processor.run() is
			// called after the loop.
			processor.add(new AbstractUserInstruction("Get " + bvr.getDisplayName()) {
				@Override
				public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {
					project.get(type, getFileObject(bvr), new EntityProperties(), new NullProgressMonitor());
					context.put(COPIED);
					return OK;
				}
			});
			processor.add(new AbstractInstruction(new StringBuilder("Open ").append(bvr.getDisplayName()).toString(), new String[] { COPIED }, true) {
				@Override
				public boolean isSystem() {
					return false;
				}
				@Override
				public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {
					Entity entity = project.open(type, getFileObject(bvr), new NullProgressMonitor());
					lockEntity(entity, sb.toString(), doLock);
					AbstractUIEntity.open(entity);
					return OK;
				}
			});
		}
		processor.run();
	}

	public final FileObject getFileObject(BrowserViewResultRecord bvr) {
		FileObject fileObject = null;
		String entityType = bvr.getDisplayEntityType();
		IPath path = bvr.getDisplayPath();
		IPath relativePath = getRelativePath(bvr.getDisplayPackage(), path.lastSegment());
		// Entity types are matched by their exact display strings. Only the Java case uses the
		// package-relative path; the others pass the full display path twice.
		if (entityType.equals("Field Help")) {			
			fileObject = new FieldHelpObject(bvr.getDisplayComponent(), path, bvr.getDisplayPackage());
		} else if (entityType.equals("Language")) {
			fileObject = new LanguageFileObject(bvr.getDisplayComponent(), path, path);
		} else if (entityType.equals("View Definition")) {
			fileObject = new ViewDefFileObject(bvr.getDisplayComponent(), path, path);
		} else {
			fileObject = new JavaFileObject(bvr.getDisplayComponent(), relativePath, path);
		}

		return fileObject;
	}

	private IPath getRelativePath(String displayPackage, String name) {
		if (displayPackage != null) {
			// Dots in the package become folder separators. For example, "com.foo" with "Bar.java"
			// gives "com/foo/Bar.java". A null package gives an empty path.
			return new Path(displayPackage.replaceAll("\\.", "/")).append(name);
		} else {
			return new Path("");
		}
	}

	final void lockEntity(Entity entity, String actionNumber, boolean doLock) throws MAKException {
		LOGGER.info("Locking entity: " + entity.getDisplayName());
		// Language entities are never locked here, yet they always receive the action number.
		// Other entities receive it only if, after the lock step, the current user holds the lock.
		if (doLock && !(entity instanceof LanguageEntity) ) {
			LockInfo lock = entity.getLockInfo();
			if (!lock.isLockedByCurrentUser()) {
				entity.lock();
			}
		}
		if (entity.getLockInfo().isLockedByCurrentUser() || entity instanceof LanguageEntity) {
			entity.setActionNumber(null);
			entity.setActionNumber(actionNumber);
		}
	}

	final Project getProject(BrowserViewResultRecord bvr) throws MAKException {
		String id = bvr.getMovexSystem().getConfigurationProperties().getEnvironmentId();

		// The first project with the same environment ID that also has a component of the record's
		// name is returned. If none matches, the method throws, and validate() then reports that
		// as an error.
		for (Project project : ProjectRoot.getInstance().getProjects().toArray(new Project[0])) {
			String projectId = project.getMovexSystem().getConfigurationProperties().getEnvironmentId();
			if (id.equals(projectId)) {
				for (Component component : project.getComponents()) {
					if (bvr.getDisplayComponent().equals(component.getName())) {
						return project;
					}
				}
			}
		}

		throw new MAKException("Unable to locate Project for: " + bvr.getDisplayPackage() + "." + bvr.getDisplayName());
	}

	// ////////////////////////////
	//   VALIDATION METHODS START
	// ////////////////////////////
	
	/**
	 * Runs all validations, enables the OK button and shows the resulting message.
	 */
	protected final void validate() {
		try {
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			// The checks short-circuit, so only the first failing check sets its message and the
			// later checks are not run. The OK button was disabled just above, so a failing check
			// or a MAKException leaves it disabled.
			if (	validateMaxSelection()
						&& validateExistingLocal()
						&& validateExistingSelected()
						&& validateExistingLocal()
						&& validateLockAndAccess()
						&& validateLockAN()
			) {
				getButton(IDialogConstants.OK_ID).setEnabled(true);
				// The warnings run only after OK has been enabled, so they change the message but
				// never disable OK again. The message is cleared after each passing warning, so
				// the user sees either the first warning or nothing.
				if (warnActionLogUser()) {
					setMessage("", -1);
					if (warnLockChecked()) {
						setMessage("", -1);
					}
				}
			}
		} catch (MAKException e) {
			LOGGER.error(e.getMessage(),e);
			MAKUIPlugin.getDefault().showError(e.getMessage(),e);
		}
	}

	/**
	 * Checks that the number of selected items does not exceed maximum.
	 * 
	 * @return TRUE iff the number of items does not exceed maximum.
	 */
	private boolean validateMaxSelection() {
		// The limit of 20 applies to the raw selection, including elements that init() dropped,
		// not to m_entities.
		if (m_selection.size() > 20) {
			setMessage("Exceeded maximum selection size of 20.", SWT.ICON_ERROR);
			return false;
		}
		return true;
	}

	/**
	 * Determines if the selected entities exists in the selection.
	 * 
	 * @return TRUE iff the selected entities actually exist.
	 */
	private boolean validateExistingSelected() {
		for (Iterator<BrowserViewResultRecord> iterator = m_entities.iterator(); iterator.hasNext();) {
			BrowserViewResultRecord bvr = iterator.next();
			// Existence is checked on the display path through the local file system. A missing
			// file disables the action number and clears the lock checkbox.
			if (!bvr.getDisplayPath().toFile().exists()) {
				setMessage("Selection information is outdated. Record(s) not found. Please contact your administrator.", SWT.ICON_ERROR);
				m_actionNumberSelector.setEnabled(false);
				m_createLock.setSelection(false);
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the selected entities already exist in the local repository.
	 * 
	 * @return TRUE iff none of the entities exists locally.
	 * @throws MAKException
	 *           if the related project cannot be found.
	 */
	private boolean validateExistingLocal() throws MAKException {
		for (Iterator<BrowserViewResultRecord> iterator = m_entities.iterator(); iterator.hasNext();) {
			BrowserViewResultRecord bvr = iterator.next();
			Project project = getProject(bvr);
			Component comp = project.getComponent(bvr.getDisplayComponent());
			String typeName = BrowserViewUtil.convertEntityTypeToFoldername(bvr.getDisplayEntityType());
			IFolder typeFolder = comp.getComponentProject().getFolder(typeName);
			IPath relPath = getRelativePath(bvr.getDisplayPackage(), bvr.getDisplayPath().lastSegment());
			if (typeFolder.getFile(relPath).exists() || typeFolder.getFile(relPath).exists()) {
				setMessage("Selected source " + bvr.getQualifiedName() + " already exists in workspace.", SWT.ICON_ERROR);
				m_actionNumberSelector.setEnabled(false);
				m_createLock.setSelection(false);
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks whether the selected action log is in use by another user.
	 * 
	 * @return TRUE iff the action log is not in use or in use by current user
	 */
	protected final boolean warnActionLogUser() {
		ActionID logID = m_actionNumberSelector.getSelectedActionLog();
		// This expects a selected action log, because its ID string is read without a null check.
		// A log not held in the provider's cache is not checked and passes.
		ActionLog log = m_actionLogContentProvider.getCachedActionLog(logID.getActionLogIDString());
		if(log != null && log.isInUse() && !log.getUser().equals(MAKPreferences.getUser())) {
			StringBuffer msg = new StringBuffer();
			msg.append("The selected A/N is in use by \"").append(log.getUser()).append("\"");
			setMessage(msg.toString(), SWT.ICON_WARNING);
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks wether the selected create lock is locked by another user.
	 * 
	 * @return TRUE iff the locking is disabled or the locking user is not the
	 *         current user.
	 */
	protected final boolean warnLockChecked() {
		// A disabled lock checkbox, meaning a non-latest location, skips this warning. When the
		// checkbox is selected, every record is skipped after the lookup, so the result is true.
		if (!m_createLock.isEnabled()) {
			return true;
		}
		String lockMessage = "";
		for (BrowserViewResultRecord bvr : m_entities) {
			try {
				MovexSystem system = bvr.getMovexSystem();
				String type = BrowserViewUtil.convertEntityTypeToFoldername(bvr.getDisplayEntityType());
				Lock lock = LockManagerFactory.getInstance().getLockFor(system, type, bvr.getDisplayComponent(), bvr.getQualifiedName());
				if (m_createLock.getSelection()){
					continue;
				}
				// The result depends on the lock state. An unlocked entity gives an information
				// message. A lock held by another user gives a warning. A lock held by the current
				// user is only remembered, and reported after the loop.
				if (lock.isLocked()) {
					if (lock.isLockedByCurrentUser()) {
						lockMessage = "Selected source(s) " + lock.getEntityName() + " is locked by you (" + lock.getUser() + ")";
						continue;
					} else {
						setMessage("Selected source(s) " + bvr.getQualifiedName() + " is locked by " + lock.getUser(), SWT.ICON_WARNING);
						return false;
					}
				} else {
					setMessage(Messages.getString("GetWizardPage.notlocked.warning"), SWT.ICON_INFORMATION);
					return false;
				}
			} catch (MAKException e) {
				// A failed lookup sets an error and disables OK, but the loop goes on, so a later
				// message can replace this one.
				setMessage(Messages.getString("error.mak_lock_lookup_failed", bvr.getQualifiedName()), SWT.ICON_ERROR);
				getButton(IDialogConstants.OK_ID).setEnabled(false);
			}
		}
		if (!"".equals(lockMessage)) {
			setMessage(lockMessage, SWT.ICON_INFORMATION);
			return false;
		}
		return true;
	}

	/**
	 * Checks wether the AN field is valid when a lock is to be created
	 * 
	 * @return TRUE iff the AN field is valid
	 */
	protected final boolean validateLockAN() {
		// With the lock checkbox selected, a selected action log is expected; its validity is read
		// without a null check.
		if(m_createLock.getSelection() && !m_actionNumberSelector.getSelectedActionLog().isValid()){
			setMessage("Cannot proceed creating a lock without selecting an Action Number.", SWT.ICON_ERROR);
			return false;
		}
		return true;
	}

	/**
	 * Checks if the selected entities are available for locking by checking if
	 * they are already locked.
	 * 
	 * @return TRUE iff the entities can be locked.
	 */
	protected final boolean validateLockAndAccess() {
		for (BrowserViewResultRecord bvr : m_entities) {
			try {
				MovexSystem system = bvr.getMovexSystem();
				String type = BrowserViewUtil.convertEntityTypeToFoldername(bvr.getDisplayEntityType());
				Lock lock = LockManagerFactory.getInstance().getLockFor(system, type, bvr.getDisplayComponent(), bvr.getQualifiedName());
				boolean lockRequested = m_createLock.getSelection();
				// the access check
				if (lockRequested && !AccessControl.isAccessAllowed(bvr.getMovexSystem(), type)) {
					setMessage("You are not authorized to lock entities of type '" + type + "' according to current Access Control settings", SWT.ICON_ERROR);
					return false;
				}
				if (!lockRequested || !lock.isLocked() || lock.isLockedByCurrentUser()) {
					continue;
				} else {
					setMessage("Selected source(s) " + lock.getEntityName() + " is locked by " + lock.getUser() + ". Uncheck 'Create lock' to get this file.", SWT.ICON_ERROR);
					return false;
				}
			} catch (MAKException e) {
				// A failed lookup only sets a message. The loop continues and can still return
				// true.
				setMessage(Messages.getString("error.mak_lock_lookup_failed", bvr.getQualifiedName()), SWT.ICON_ERROR);
			}
		}
		return true;
	}

	// ////////////////////////////
	//   END VALIDATION METHODS
	// ////////////////////////////

}
