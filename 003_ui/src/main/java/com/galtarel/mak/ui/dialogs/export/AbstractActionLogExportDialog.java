/*
 * Provides a shared frame for dialogs that export selected action logs. It builds a two-column
 * layout with a project selector, a dependency checkbox, a subclass header, an ExportSelector and
 * a subclass-specific area. Changing the project repoints the export selector at that project,
 * re-checks the viewer selection and hands the project to initFromProject. OK validates the data,
 * runs subclass checks and an optional dependency confirmation, then runs the subclass's
 * ExportHandler under a progress dialog on a separate thread. Errors or a cancel keep the dialog
 * open, and success asks whether to close. Helpers also compare DBI zip files with the .class and
 * .java files extracted next to them.
 */
package com.galtarel.mak.ui.dialogs.export;

import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.DBInterfaceActionLogEntity;
import com.galtarel.mak.core.m3.ActionLogDependency;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.util.TimeAndDateUtil;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.widgets.project.ProjectSelector;
import com.galtarel.mak.ui.util.RunnableWithProgressAndErrorMessage;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Base class for action log export dialogs.
 * 
 */
public abstract class AbstractActionLogExportDialog extends TitleAreaDialog {

	/**
	 * Shared with subclasses through getLogger.
	 */
	private static final Logger LOGGER = Logger.getLogger(AbstractActionLogExportDialog.class);

	/**
	 * Assigned in createExportSelector from the overridable selectExportSelector.
	 */
	protected ExportSelector m_exportSelector;
	private ProjectSelector m_projectSelector;
	/**
	 * Preselects the project and is re-applied as the checked elements on every project change.
	 */
	private final IStructuredSelection m_viewerSelection;

	/**
	 * Starts selected, so the dependency confirmation runs on OK unless the user unchecks it.
	 */
	private Button m_dependencyCheck;

	/**
	 * Passed to the default ExportSelector; the two-argument constructor sets it to true.
	 */
	private final boolean m_includeStandardAndMarket;

	/**
	 * Constructor
	 * 
	 * @param parentShell
	 * @param viewerSelection
	 * @param includeStandardAndMarket
	 */
	public AbstractActionLogExportDialog(Shell parentShell, IStructuredSelection viewerSelection,
		boolean includeStandardAndMarket) {
		super(parentShell);
		setDefaultImage(MAKUIPlugin.getImage("icons/logo.gif"));
		m_viewerSelection = viewerSelection;
		m_includeStandardAndMarket = includeStandardAndMarket;
	}

	/**
	 * Constructor without includeStandardAndMarket, assumes includeStandardAndMarket is true
	 * 
	 * @param parentShell
	 * @param viewerSelection
	 */
	public AbstractActionLogExportDialog(Shell parentShell, IStructuredSelection viewerSelection) {
		this(parentShell, viewerSelection, true);
	}

	/**
	 * Basic layout of export composite
	 */
	protected final Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		// Order matters: the listener is attached only after m_exportSelector exists, because
		// projectChanged uses it. The direct projectChanged call fills the selector for the
		// preselected project before any button exists.
		createProjectSelector(composite);
		createDependencyCheck(composite);
		createHeaderArea(composite);
		createExportSelector(composite);
		Composite childArea = new Composite(composite, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 2;
		childArea.setLayoutData(gridData);

		createTypeSpecificControls(childArea);
		createProjectSelectorListener();
		projectChanged();
		return composite;
	}

	/**
	 * We need to override createButtonsForButtonBar to call a method at the earliest point when
	 * createHeaderArea and createTypeSpecificControls have been called.
	 */
	protected final void createButtonsForButtonBar(Composite parent) {
		// Buttons exist only after the superclass call, which is why the initialized hook runs
		// here rather than in createDialogArea.
		super.createButtonsForButtonBar(parent);
		initialized();
	}

	/**
	 * This methods is called on the earliest point when createHeaderArea and
	 * createTypeSpecificControls have been called.
	 */
	protected abstract void initialized();

	/**
	 * This method is called just before the export selector is added to the dialog. This is the
	 * place to create widgets above it.
	 * 
	 * @param parent
	 */
	protected abstract void createHeaderArea(Composite parent);

	private void createExportSelector(Composite composite) {

		m_exportSelector = selectExportSelector(composite);

		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.horizontalSpan = 2;
		m_exportSelector.setLayoutData(layoutData);

		// On every check change the message is cleared, and OK is enabled when isValid holds; this
		// listener never disables OK.
		m_exportSelector.addActionLogCheckStateListener(new ICheckStateListener() {

			public void checkStateChanged(CheckStateChangedEvent event) {

				setMessage(null);
				if (isValid()) {
					getOkButton().setEnabled(true);
				}
			}
		});

	}

	/**
	 * Subclasses override this to supply another selector. Layout data and the check listener are
	 * added to whatever it returns.
	 */
	protected ExportSelector selectExportSelector(Composite composite) {
		return new ExportSelector(composite, SWT.NONE, null, m_includeStandardAndMarket, false);
	}

	protected final Button getOkButton() {
		return getButton(IDialogConstants.OK_ID);
	}

	private void createProjectSelector(Composite composite) {

		Label projectLabel = new Label(composite, SWT.NONE);
		projectLabel.setText("Project:");
		m_projectSelector = new ProjectSelector(composite, SWT.NONE, m_viewerSelection, false);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		m_projectSelector.setLayoutData(layoutData);
	}

	private void createDependencyCheck(Composite parent) {
		// Empty label that fills the first column, so the checkbox sits in the second.
		new Label(parent, SWT.NONE).setText(""); // spacer
		m_dependencyCheck = new Button(parent, SWT.CHECK);
		m_dependencyCheck.setText("Check action log dependencies");
		GridData layoutData = new GridData(SWT.LEFT, SWT.TOP, true, false);
		m_dependencyCheck.setLayoutData(layoutData);

		m_dependencyCheck.setSelection(true);
	}

	/**
	 * Checks run in order: some action log selected, then some entry selected, then the subclass's
	 * isValid. Each of the first two sets an error message and stops, and the message is cleared
	 * only when all pass.
	 */
	protected final boolean isValidExportData() {

		if (m_exportSelector.getExportData() == null
			|| m_exportSelector.getExportData().listSelectedActionLogs().length < 1) {
			setMessage("No action numbers are selected", IMessageProvider.ERROR);
			return false;
		}

		if (m_exportSelector.getExportData().listSelectedEntries().length < 1) {
			setMessage("No entries to export", IMessageProvider.ERROR);
			return false;
		}

		if (!isValid()) {
			return false;
		}

		setMessage(null, IMessageProvider.ERROR);
		return true;
	}

	protected abstract boolean isValid();

	/**
	 * Update export data when project selection is changed.
	 */
	private void createProjectSelectorListener() {
		m_projectSelector.addSelectionListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent e) {
				projectChanged();
			}
		});
	}

	protected abstract void initFromProject(Project project);

	/**
	 * With no project selected the export selector is left as it was, but initFromProject is still
	 * called, with null, so subclasses must accept a null project.
	 */
	protected final void projectChanged() {

		if (m_projectSelector.getSelectedProject() != null) {
			m_exportSelector.setMovexSystem(m_projectSelector.getSelectedProject());
			m_exportSelector.setCheckedElements(m_viewerSelection);
		}

		initFromProject(m_projectSelector.getSelectedProject());
	}

	protected final ExportData getExportData() {
		return m_exportSelector.getExportData();
	}

	/**
	 * The projectChanged call is needed because the selector content depends on both the fix
	 * folder and the project.
	 */
	protected final void setFixFolder(int fixFolder) {
		m_exportSelector.setFixFolder(fixFolder);
		projectChanged(); // Refresh the export selector for the selected project.
	}

	/**
	 * Set title of dialog
	 * 
	 * @param newTitle
	 */
	public final void setTitle(String newTitle) {
		// getShell is dereferenced, so this must be called after the shell is created.
		super.setTitle(newTitle);
		getShell().setText(newTitle);
	}

	protected final Logger getLogger() {
		return AbstractActionLogExportDialog.LOGGER;
	}

	/**
	 * Each failed step returns without super.okPressed, which keeps the dialog open.
	 */
	protected final void okPressed() {

		if (!isValidExportData()) {
			return;
		}

		if (!isOKToFinish()) {
			return;
		}

		if (isDepencencyCheckEnabled()) {

			if (!confirmDependencyCheck()) {
				return;
			}
		}

		// Captured here on the UI thread, because the runnable below runs in a forked thread where
		// SWT widgets cannot be read.
		final ExportData exportData = getExportData();
		final ExportHandler exportHandler = getExportHandler();

		// Needed in the inner class
		final Project project = m_projectSelector.getSelectedProject();

		try {
			RunnableWithProgressAndErrorMessage op = new RunnableWithProgressAndErrorMessage() {

				// Written by the worker thread and read by okPressed after
				// ProgressMonitorDialog.run returns.
				private String m_errorMessage;
				private boolean m_canceled;

				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						exportHandler.export(exportData, monitor, UIConsoleWriter2.getInstance());
						// Records whether the monitor was canceled; saveSettings still runs on
						// this path either way.
						setCanceled(monitor.isCanceled());
						saveSettings(project);

					} catch (MAKException e) {
						getLogger().error("Export failed", e);
						// The message concatenates the whole cause chain; for example, "A" caused
						// by "B" caused by "C" becomes "A. B. C".
						m_errorMessage = e.getMessage();

						Throwable cause = e.getCause();

						while (cause != null) {
							m_errorMessage += (". " + cause.getMessage());
							cause = cause.getCause();
						}

						return;

					} catch (CancellationException e) {
						monitor.setCanceled(true);
						setCanceled(true);
						return;

					} finally {
						monitor.done();
					}
				}

				public String getErrorMessage() {
					return m_errorMessage;
				}

				private void setCanceled(boolean canceled) {
					m_canceled = canceled;
				}

				public boolean isCanceled() {
					return m_canceled;
				}
			};

			// Forked with no cancel button, so a cancel can come only from the handler, through
			// the monitor or a CancellationException.
			new ProgressMonitorDialog(getShell()).run(true, false, op);

			// An error is reported before a cancel is, and either one keeps the dialog open.
			if (op.getErrorMessage() != null) {
				MessageDialog.openError(this.getShell(), "Error", op.getErrorMessage());
				setMessage("Export failed", IMessageProvider.ERROR);
				return;
			}

			if (op.isCanceled()) {
				setMessage("Export was canceled", IMessageProvider.WARNING);
				return;
			}

			// Answering No keeps the dialog open so the user can export again.
			if (!MessageDialog.openQuestion(getShell(), "Export",
				"Export was successful\n\nDo you want to close the export dialog?")) {
				return;
			}

		} catch (CancellationException e) {
			getLogger().debug("Export was canceled", e);
			return;
		} catch (InvocationTargetException e) {
			getLogger().error(e, e);
			MessageDialog.openError(this.getShell(), "Error", "Export failed");
			setMessage("Export failed", IMessageProvider.ERROR);
			return;
		} catch (InterruptedException e) {
			getLogger().error(e, e);
			MessageDialog.openError(this.getShell(), "Error", "Export failed");
			setMessage("Export failed", IMessageProvider.ERROR);
			return;
		}

		super.okPressed();
	}

	protected abstract void saveSettings(Project project);

	/**
	 * Asks the user to confirm the action log dependency check.
	 * 
	 * @return Whether to continue or not.
	 */
	protected abstract boolean confirmDependencyCheck();

	/**
	 * Checks dependencies in the fix level given by the parameter fixLevel and asks the user to
	 * confirm.
	 * 
	 * @return Whether to continue or not.
	 */
	protected final boolean confirmDependencyCheck(String fixLevel) {

		// Asks the system for dependencies of the selected action logs at the given fix level.
		// With none, it shows an information box and returns true. Otherwise it lists one
		// dependency per CRLF-terminated line, and the user's Yes or No decides.
		ExportData exportData = m_exportSelector.getExportData();
		ActionLogDependency[] dependencies =
			exportData.getMovexSystem().listDependencies(
				exportData.getSelectedActionLogEntities().listActionLogs(), fixLevel, null);

		String msg = "";

		if (dependencies.length < 1) {
			msg = "There are no dependencies to other action logs in " + fixLevel;
			MessageDialog.openInformation(getShell(), "Action Log Dependencies", msg);
			return true;

		} else {
			msg = "The following dependencies were found. Do you want to continue anyway?\n\n";

			for (int i = 0; i < dependencies.length; i++) {
				msg += dependencies[i].toString() + "\r\n";
			}

			return MessageDialog.openQuestion(getShell(), "Action Log Dependencies", msg);
		}
	}

	private boolean isDepencencyCheckEnabled() {
		return m_dependencyCheck.getSelection();
	}

	/**
	 * Any extra check that might be needed before the export.
	 * 
	 * @return true if export should continue otherwise false.
	 */
	protected abstract boolean isOKToFinish();

	protected abstract ExportHandler getExportHandler();

	protected abstract void createTypeSpecificControls(Composite composite);

	/**
	 * Only DBInterfaceActionLogEntity entities are checked. Each of their entries' real paths is
	 * opened as a zip, and the paths of zips that fail the check are returned.
	 */
	protected final IPath[] listDBIZipFilesOutOfSync() throws MAKException {
		List<IPath> zipFilesOutOfSync = new ArrayList<IPath>();

		ExportData exportData = getExportData();
		ActionLogEntity[] entities = exportData.getSelectedActionLogEntities().listEntities();

		for (int i = 0; i < entities.length; i++) {
			if (entities[i] instanceof DBInterfaceActionLogEntity) {

				ActionLogEntry[] dbiEntries = entities[i].listEntries();
				zipFilesOutOfSync.addAll(listDBIEntriesOutOfSync(dbiEntries));
			}
		}

		return (IPath[]) zipFilesOutOfSync.toArray(new IPath[zipFilesOutOfSync.size()]);
	}

	private List<IPath> listDBIEntriesOutOfSync(ActionLogEntry[] dbiEntries) throws MAKException {
		try {
			List<IPath> notInSync = new ArrayList<IPath>();

			for (int i = 0; i < dbiEntries.length; i++) {
				M3File zipFile = dbiEntries[i].getRealPath();
				if (!isInSync(zipFile)) {
					notInSync.add(zipFile.getPath());
				}
			}

			return notInSync;

		} catch (MAKException e) {
			// Wraps the failure with context; the original stays as the cause.
			throw new MAKException("Failed to investigate if DBI zip files are out sync with extracted files", e);
		}
	}

	/**
	 * Extracted files are expected under the zip's own folder. The first mismatching entry logs a
	 * warning and returns false. Zip and IO errors become MAKException, and the zip is closed in
	 * finally, where a failed close is only logged.
	 */
	private boolean isInSync(M3File path) throws MAKException {
		IPath parent = path.getPath().removeLastSegments(1);
		ZipFile zipFile = null;

		try {
			zipFile = new ZipFile(path.toFile());

			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();

				if (!isInSync(parent, entry)) {
					AbstractActionLogExportDialog.LOGGER.warn("Inconsistency found when comparing contents of\n"
						+ path + "\nand the corresponding files extracted in\n" + parent);
					return false;
				}
			}

		} catch (ZipException e) {
			throw new MAKException(
				"Failed to check if zip file is in sync with extracted contents (" + path + ")", e);
		} catch (IOException e) {
			throw new MAKException(
				"Failed to check if zip file is in sync with extracted contents (" + path + ")", e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					AbstractActionLogExportDialog.LOGGER.error("Failed to close " + path, e);
				}
			}
		}

		return true;
	}

	/**
	 * Only .class and .java entries are compared. A missing extracted file, or one with the same
	 * timestamp as the entry, counts as in sync. A size difference counts as out of sync;
	 * otherwise the CRC decides. For example, two 120-byte files with different times are judged
	 * only by checksum.
	 */
	private boolean isInSync(IPath parent, ZipEntry entry) {
		if (entry.getName().endsWith(".class") || entry.getName().endsWith(".java")) {

			IPath extractedFile = parent.append(entry.getName());

			if (!extractedFile.toFile().exists()) {
				return true;
			}

			if (extractedFile.toFile().lastModified() == entry.getTime()) {
				return true;
			}

			if (extractedFile.toFile().length() != entry.getSize()) {
				AbstractActionLogExportDialog.LOGGER.warn(new StringBuilder(
					"File size difference found:\n").append(entry.getSize()).append(" bytes in zip entry ")
					.append(entry).append("\n").append(extractedFile.toFile().length()).append(" bytes in ")
					.append(extractedFile.toOSString()).toString());
				return false;
			}

			if (!hasMatchingChecksums(extractedFile.toFile(), entry)) {
				AbstractActionLogExportDialog.LOGGER.warn(new StringBuilder(
					"Checksum difference found:\n").append(TimeAndDateUtil.format(entry.getTime()))
					.append(" = modified date for zip entry ").append(entry).append("\n").append(
						TimeAndDateUtil.format(extractedFile.toFile().lastModified())).append(
						" = modified date for ").append(extractedFile.toOSString()).toString());
				return false;
			}
		}

		return true;
	}

	/**
	 * A read failure is logged and yields false, so the zip is then reported as out of sync.
	 */
	private boolean hasMatchingChecksums(File file, ZipEntry entry) {
		try {
			if ((FileUtils.checksumCRC32(file)) == entry.getCrc()) {
				return true;
			}

		} catch (IOException e) {
			AbstractActionLogExportDialog.LOGGER.error("Failed to compare checksums for " + file + " and "
				+ entry, e);
		}

		return false;
	}
}
