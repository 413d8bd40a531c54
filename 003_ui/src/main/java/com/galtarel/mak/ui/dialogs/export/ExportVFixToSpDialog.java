/*
 * Collects the settings for exporting selected action log entries as a service pack, plus delivery
 * PDF details, in a two-group dialog. It then hands them to an export handler. The widget-building
 * methods run from createTypeSpecificControls. Listeners clear the message and keep the enabled
 * states in step. isValid checks the entered values in a fixed order. getExportHandler copies the
 * widget values into an SPExportHandler, whose export method creates the pack, fills it, closes it
 * and reports the files it produced. initFromProject and saveSettings move the destination path to
 * and from the project, queued on the workbench display thread.
 */
package com.galtarel.mak.ui.dialogs.export;

import com.gface.date.DatePickerCombo;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.export.DeliveryInfo;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.sp.ServicePack;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.ui.text.ToolTips;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Export dialog for VFix action logs; the base class calls the overridden hooks, and every control
 * here is built by createTypeSpecificControls.
 */
public final class ExportVFixToSpDialog extends AbstractActionLogExportDialog {

	protected static final Logger LOGGER = Logger
			.getLogger(ExportVFixToSpDialog.class.getName());

	protected Text m_customerText;

	protected Text m_responsibleText;

	/**
	 * Holds the service pack level text that is written into the delivery information.
	 */
	protected Text m_sPLevelText;

	protected Text m_deliveryInfoText;

	/**
	 * Date picker for the delivery date; getExportHandler formats its chosen date as the date text
	 * for the delivery information.
	 */
	protected DatePickerCombo m_dateText;

	protected Text m_destinationPathText;

	/**
	 * Optional path to an existing pack archive, whose entries are added to the new pack.
	 */
	protected Text m_existingSpPathText;

	protected Button m_baseFormatButton;

	/**
	 * Required only while enabled, that is while base format is unchecked; isValid skips it
	 * otherwise.
	 */
	private Text m_suffixText;

	/**
	 * Starts checked; its state is passed to the pack as the retain flag when the log entities are
	 * added.
	 */
	private Button m_retainCopyButton;

	public ExportVFixToSpDialog(Shell parentShell,
			IStructuredSelection selection) {
		super(parentShell, selection);
	}

	@Override
	protected void createTypeSpecificControls(Composite parent) {
		// The left group is created before the PDF group so it takes the first of the two grid
		// columns.
		setTitle("Export VFix to Service Pack");
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		parent.setLayout(layout);

		createLeftGroup(parent);

		createPDFGroup(parent);
	}

	private void createPDFGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Delivery PDF Information");
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		group.setLayout(layout);

		createDeliveryControls(group);
		setFixFolder(2); // pdf sets vfix folder to 2
	}

	private void createLeftGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.LEFT, SWT.TOP, true, true);
		group.setLayoutData(gridData);

		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		group.setLayout(layout);

		createExportToBaseFormatControls(group);
		createExistingSpControls(group);
		createDestinationControls(group);
		createSuffixControls(group);
		createRetainCopycontrols(group);
	}

	private void createExportToBaseFormatControls(Composite parent) {
		new Label(parent, SWT.NONE).setText("Use Base format:");
		m_baseFormatButton = new Button(parent, SWT.CHECK);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.widthHint = 100;
		layoutData.horizontalSpan = 2;
		m_baseFormatButton.setLayoutData(layoutData);
		m_baseFormatButton.setSelection(false);
		m_baseFormatButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				useBaseFormatUpdated();
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				useBaseFormatUpdated();
			}
		});
	}

	/**
	 * Checking base format disables the existing SP and suffix fields. Because isValid tests the
	 * suffix only when that field is enabled, checking the box also drops the suffix requirement.
	 * The browse button follows through the paint listener below.
	 */
	protected void useBaseFormatUpdated() {
		setMessage(null);
		m_existingSpPathText.setEnabled(!m_baseFormatButton.getSelection());
		m_suffixText.setEnabled(!m_baseFormatButton.getSelection());
	}

	private void createRetainCopycontrols(Composite parent) {
		new Label(parent, SWT.NONE).setText("Retain copy in VFix:");
		m_retainCopyButton = new Button(parent, SWT.CHECK);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.widthHint = 100;
		layoutData.horizontalSpan = 2;
		m_retainCopyButton.setLayoutData(layoutData);
		m_retainCopyButton.setSelection(true);
	}

	private void createSuffixControls(Composite parent) {
		new Label(parent, SWT.NONE).setText("Suffix:");
		m_suffixText = new Text(parent, SWT.BORDER);
		m_suffixText.setTextLimit(20);
		GridData layoutData = new GridData(SWT.LEFT,
				SWT.FILL, false, false);
		layoutData.widthHint = 50;
		layoutData.horizontalSpan = 2;
		m_suffixText.setLayoutData(layoutData);
	}

	private void createExistingSpControls(Composite parent) {
		new Label(parent, SWT.NONE).setText("Existing SP:");
		m_existingSpPathText = new Text(parent, SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.widthHint = 200;
		m_existingSpPathText.setLayoutData(layoutData);
		m_existingSpPathText.setToolTipText(ToolTips
				.getString("ExportVFixToSpDialog.create_cumulative_sp"));

		final Button browseButton = new Button(parent, SWT.NONE);
		browseButton.setText("...");

		browseButton.addSelectionListener(new SelectionListener() {
			// Created lazily on the first click and reused after that; the filter path is reset to
			// the current field text on each open.
			private FileDialog m_dialog;

			private FileDialog getFileDialog(String path) {
				if (m_dialog == null) {
					m_dialog = new FileDialog(getShell());
					m_dialog.setFilterExtensions(new String[] { "*.zip" });
				}
				m_dialog.setFilterPath(path);
				return m_dialog;
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// open() returns null when the user cancels, and setExistingSpPath ignores null,
				// so the field keeps its previous text.
				setExistingSpPath(getFileDialog(
						getExistingSpPath().toOSString()).open());
			}
		});
		// The browse button gets no explicit enable call from useBaseFormatUpdated, so its state
		// is copied from the text field each time the field repaints.
		m_existingSpPathText.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				browseButton.setEnabled(m_existingSpPathText.isEnabled());
			}
		});

	}

	private void createDestinationControls(Composite parent) {
		new Label(parent, SWT.NONE).setText("Destination:");
		m_destinationPathText = new Text(parent, SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.widthHint = 200;
		m_destinationPathText.setLayoutData(layoutData);

		final Button browseButton = new Button(parent, SWT.NONE);
		browseButton.setText("...");

		browseButton.addSelectionListener(new SelectionListener() {
			private DirectoryDialog m_dialog;

			private DirectoryDialog getDirectoryDialog(String path) {
				if (m_dialog == null) {
					m_dialog = new DirectoryDialog(getShell());
				}
				m_dialog.setFilterPath(path);
				return m_dialog;
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// As with the SP browser, cancelling the directory dialog returns null, which
				// leaves the destination text unchanged.
				setDestinationPath(getDirectoryDialog(
						getDestinationPath().toOSString()).open());
			}
		});
		m_destinationPathText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Any edit clears the current error message, so a stale validation error does not
				// stay on screen while the user types.
				setMessage(null);
			}
		});
	}

	private void createDeliveryControls(Composite parent) {
		new Label(parent, SWT.NONE).setText("Customer:");
		m_customerText = new Text(parent, SWT.BORDER);
		m_customerText.setTextLimit(54);
		GridData customerData = new GridData(
				SWT.LEFT, SWT.FILL, false, false);
		customerData.widthHint = 100;
		customerData.horizontalSpan = 2;
		m_customerText.setLayoutData(customerData);

		new Label(parent, SWT.NONE).setText("Responsible:");
		m_responsibleText = new Text(parent, SWT.BORDER);
		m_responsibleText.setTextLimit(50);
		GridData responsibleData = new GridData(
				SWT.LEFT, SWT.FILL, false, false);
		responsibleData.widthHint = 100;
		responsibleData.horizontalSpan = 2;
		m_responsibleText.setLayoutData(responsibleData);

		new Label(parent, SWT.NONE).setText("SP Level:");
		m_sPLevelText = new Text(parent, SWT.BORDER);
		m_sPLevelText.setTextLimit(30);
		GridData sPLevelData = new GridData(
				SWT.LEFT, SWT.FILL, false, false);
		sPLevelData.widthHint = 100;
		sPLevelData.horizontalSpan = 2;
		m_sPLevelText.setLayoutData(sPLevelData);

		new Label(parent, SWT.NONE).setText("Delivery date:");
		m_dateText = new DatePickerCombo(parent, SWT.BORDER);
		// The combo cannot be typed into. Today's date is written into its first child Text,
		// formatted in MEDIUM style, and set as the picker's date. The field therefore starts
		// non-empty and passes the delivery date check in isPDFInfoOk without user action.
		m_dateText.setEditable(false);
		Date date = new Date(System.currentTimeMillis());
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		String dateText = df.format(date);
		((Text) m_dateText.getChildren()[0]).setText(dateText);
		m_dateText.setDate(date);
		GridData dateData = new GridData(SWT.LEFT,
				SWT.FILL, false, false);
		dateData.widthHint = 100;
		dateData.horizontalSpan = 2;
		m_dateText.setLayoutData(dateData);

		new Label(parent, SWT.NONE).setText("Delivery information:");
		m_deliveryInfoText = new Text(parent, SWT.BORDER);
		m_deliveryInfoText.setTextLimit(90);
		GridData deliveryData = new GridData(
				SWT.LEFT, SWT.FILL, false, false);
		deliveryData.widthHint = 200;
		deliveryData.horizontalSpan = 2;
		m_deliveryInfoText.setLayoutData(deliveryData);

		// One shared listener clears the message on edits to any of the five delivery fields.
		ModifyListener m = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setMessage(null);
			}
		};

		m_customerText.addModifyListener(m);
		m_dateText.addModifyListener(m);
		m_deliveryInfoText.addModifyListener(m);
		m_responsibleText.addModifyListener(m);
		m_sPLevelText.addModifyListener(m);

	}

	protected void setDestinationPath(String path) {
		// A null path, such as the result of a cancelled dialog, is ignored rather than clearing
		// the field.
		if (path != null) {
			m_destinationPathText.setText(path);
		}
	}

	protected void setExistingSpPath(String path) {
		if (path != null) {
			m_existingSpPathText.setText(path);
		}
	}

	/**
	 * Returns null only before the controls exist. Otherwise it wraps the raw text, even when that
	 * text is empty.
	 */
	protected IPath getDestinationPath() {
		if (m_destinationPathText != null)
			return new Path(m_destinationPathText.getText());
		return null;
	}

	protected IPath getExistingSpPath() {
		if (m_existingSpPathText != null)
			return new Path(m_existingSpPathText.getText());
		return null;
	}

	protected String getSuffix() {
		if (m_suffixText != null)
			return m_suffixText.getText();

		return "";
	}

	/**
	 * Falls back to true when the button has not been created, which matches the checkbox's
	 * initial state.
	 */
	protected boolean isRetainCopy() {
		if (m_retainCopyButton != null)
			return m_retainCopyButton.getSelection();
		return true;
	}

	/**
	 * Falls back to true when the button has not been created, although the checkbox itself starts
	 * unchecked.
	 */
	protected boolean isUseBaseFormat() {
		if (m_baseFormatButton != null)
			return m_baseFormatButton.getSelection();
		return true;
	}

	@Override
	protected void createHeaderArea(Composite composite) {
	}

	@Override
	protected boolean isValid() {

		// The existing SP is optional and is checked only when text was entered. Each check below
		// stops at the first failure, so the user sees one error at a time. Example: an empty
		// destination and an empty customer report only the destination error.
		if (m_existingSpPathText.getText().length() > 0)
			if (!new Path(m_existingSpPathText.getText()).toFile().exists()) {
				setMessage("The supplied path does no point to a valid SP.",
						IMessageProvider.ERROR);
				return false;
			}
		if (m_destinationPathText.getText().trim().length() < 1) {
			setMessage("Destination path must be supplied",
					IMessageProvider.ERROR);
			return false;
		}

		// The destination is required to exist already, since a non-existent path fails here.
		if (!new Path(m_destinationPathText.getText()).toFile().exists()) {
			setMessage("The supplied destination path does not exist",
					IMessageProvider.ERROR);
			return false;
		}

		if (m_suffixText.isEnabled()) {
			if (m_suffixText.getText().trim().length() < 1) {
				setMessage("A suffix must be supplied", IMessageProvider.ERROR);
				return false;
			}
		}
		// The PDF fields are checked last, in the order customer, responsible, SP level, date and
		// delivery info.
		return isPDFInfoOk();
	}

	private boolean isPDFInfoOk() {
		if (m_customerText.getText().trim().length() < 1) {
			setMessage("Customer must be specified", IMessageProvider.ERROR);
			return false;
		}
		if (m_responsibleText.getText().trim().length() < 1) {
			setMessage("Responsible must be specified", IMessageProvider.ERROR);
			return false;
		}
		if (m_sPLevelText.getText().trim().length() < 1) {
			setMessage("Service pack level must be specified",
					IMessageProvider.ERROR);
			return false;
		}
		// Reads the combo's displayed text rather than its date. It stays non-empty unless the
		// combo text is cleared.
		if (m_dateText.getText().trim().length() < 1) {
			setMessage("Delivery date must be selected", IMessageProvider.ERROR);
			return false;
		}
		if (m_deliveryInfoText.getText().trim().length() < 1) {
			setMessage("Delivery info must be specified",
					IMessageProvider.ERROR);
			return false;
		}
		return true;
	}

	@Override
	protected boolean isOKToFinish() {
		return true;
	}

	@Override
	protected boolean confirmDependencyCheck() {
		// Passes "VFix" as the argument to the base class's dependency confirmation.
		return confirmDependencyCheck("VFix");
	}

	@Override
	protected void initFromProject(final Project project) {
		if (project != null) {
			// Widget access is queued on the workbench display thread. The base format button is
			// enabled only when the project's system reports isSupported(2), and it is unchecked
			// when disabled so a disabled box can never stay selected. The destination field is
			// then filled from the project's default export path.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					m_baseFormatButton.setEnabled(project.getMovexSystem()
							.isSupported(2));
					if (!m_baseFormatButton.getEnabled()) {
						m_baseFormatButton.setSelection(false);
					}

					m_destinationPathText.setText(project
							.getDefaultExportPath());
				}
			});
		}
	}

	@Override
	protected void saveSettings(final Project project) {
		// Reads the destination text on the display thread and stores it as the project's default
		// export path.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				project.setDefaultExportPath(m_destinationPathText.getText());
			}
		});
	}

	@Override
	protected void initialized() {
	}

	@Override
	protected ExportHandler getExportHandler() {
		// Copies every widget value into the handler at this point, so export later works only
		// from these captured values and never touches the dialog's controls. The date is
		// reformatted with the same MEDIUM style used to fill the combo initially.
		SPExportHandler handler = new SPExportHandler();
		handler.setDestinationPath(getDestinationPath());
		handler.setSuffix(getSuffix());
		handler.setRetainCopy(isRetainCopy());
		handler.setExistingSpPath(getExistingSpPath());
		handler.setUseBaseFormat(isUseBaseFormat());
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		String dateText = df.format(m_dateText.getDate());
		handler.setDeliveryInfo(new DeliveryInfo(m_customerText.getText(),
				m_responsibleText.getText(), dateText, m_sPLevelText.getText(),
				m_deliveryInfoText.getText()));
		return handler;
	}

	/**
	 * Plain holder of the export settings set by getExportHandler; export uses the stored values
	 * to build the pack.
	 */
	protected final class SPExportHandler implements ExportHandler {

		private IPath m_destinationPath;

		private String m_suffix;

		private boolean m_retainCopy;

		private IPath m_existingSpPath;

		private DeliveryInfo m_deliveryInfo;

		private boolean m_useBaseFormat;

		@Override
		public void export(ExportData exportData, IProgressMonitor monitor,
				final ConsoleWriter console) throws MAKException {
			LOGGER.debug("Exporting to SP");
			// The task is split into three equal sub-monitors of 1000 units each, out of 3000 in
			// total. They cover adding the log entities, adding the existing SP and closing the
			// pack, in that order.
			int scale = 1000;
			monitor.beginTask("Exporting to SP", 3 * scale);

			ServicePack sp = null;
			try {
				MovexSystem system = exportData.getMovexSystem();
				ExportFileExistHandler handler = new ExportFileExistHandler();

				// The system creates the pack in the destination with the given suffix and format
				// flag. The file-exist handler is passed in for the system to use while creating
				// it.
				sp = system.createSP(m_destinationPath, m_suffix, m_useBaseFormat, handler);

				sp.setDeliveryInfo(m_deliveryInfo);
				ActionLogEntities logEntities = exportData
						.getSelectedActionLogEntities();
				// The log entities are added before the existing SP. Entries from the existing SP
				// that collide are reported later by listDuplicatedEntries as replaced by the
				// action log entries.
				sp.add(logEntities, m_retainCopy, new SubProgressMonitor(
						monitor, scale));
				sp.add(m_existingSpPath, new SubProgressMonitor(monitor, scale));
				// Closing the pack comes before listFiles, so the file list reflects the finished
				// output.
				sp.close(new SubProgressMonitor(monitor, scale));

				StringBuffer s = new StringBuffer("Files created:\n");
				File[] files = sp.listFiles();
				// A null file list is skipped, and the console then shows only the header line.
				if (files != null) {
					for (File file : files) {
						s.append(file.getAbsolutePath()).append("\n");

					}
				}

				console.info(s.toString());
				String[] replacedEntries = sp.listDuplicatedEntries();
				if (replacedEntries.length > 0) {
					final StringBuffer msg = new StringBuffer(
							"The following entries from the existing SP were replaced in the new SP:");
					for (int i = 0; i < replacedEntries.length; i++) {
						msg.append("\n").append(replacedEntries[i]);
					}

					// The warning is shown on the display thread, because MessageDialog needs a UI
					// thread. The full list of replaced entries goes to the console, and the
					// dialog points the user there.
					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							console.warning(msg.toString());
							MessageDialog
									.openWarning(
											getShell(),
											"Warning",
											"Entries in the provided existing SP were replaced in the new SP, by entries in the selected action log(s). See MAK Console for more info");
						}
					});
				}

			} catch (MAKException e) {
				// On failure, a pack that was already created is deleted so no partial output
				// remains. The monitor is then closed and the exception rethrown to the caller.
				if (sp != null)
					sp.delete();
				monitor.done();
				throw e;
			}
		}

		public void setDeliveryInfo(DeliveryInfo deliveryInfo) {
			m_deliveryInfo = deliveryInfo;
		}

		public void setDestinationPath(IPath destinationPath) {
			m_destinationPath = destinationPath;
		}

		public void setExistingSpPath(IPath existingSpPath) {
			m_existingSpPath = existingSpPath;
		}

		public void setRetainCopy(boolean retainCopy) {
			m_retainCopy = retainCopy;
		}

		public void setSuffix(String suffix) {
			m_suffix = suffix;
		}

		public void setUseBaseFormat(boolean useBaseFormat) {
			m_useBaseFormat = useBaseFormat;
		}

	}
}
