package com.galtarel.mak.ui.wizards.export;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.common.widgets.project.ProjectSelector;
import com.galtarel.mak.ui.dialogs.export.ExportData;
import com.galtarel.mak.ui.dialogs.export.ExportSelector;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Provides a wizard page for Action Log selection.
 */
public final class ActionLogSelectionPage extends WizardPage
        implements
            IWizardPage, M3SystemProvider {
	/**
     * Holds the export selector filter.
     */
	private static final List<String> SELECTED_FILTER = new ArrayList<String>();

	static {
		// This list is shared by every page instance and is passed as is to each ExportSelector.
		SELECTED_FILTER.add("test");
	}

	/**
     * Holds destinationPathText.
     */
	protected Text m_destinationPathText;

	/**
     * Holds destinationPathTextListener.
     */
	protected ModifyListener m_destinationPathTextListener;

	/**
     * Holds browseButton.
     */
	protected Button m_browseButton;

	/**
     * Holds viewerSelection value.
     */
	private IStructuredSelection m_viewerSelection;

	/**
     * Holds projectSelector value.
     */
	private ProjectSelector m_projectSelector;

	/**
     * Holds exportSelector value.
     */
	private ExportSelector m_exportSelector;

	/**
     * Constructs a new <code>ActionLogSelectionPage</code> object.
     *
     * @param selection input <code>IStructuredSelection</code> object
     */
	protected ActionLogSelectionPage(final IStructuredSelection selection
	) {
		super("Action Log Selection");
		m_viewerSelection = selection;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void createControl(final Composite parent) {
		setTitle("A/N Selection");
		Composite composite = new Composite(parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		composite.setLayout(layout);
		Label label = createLabel(composite, "Project:");
		m_projectSelector = new ProjectSelector(composite,
		        SWT.NONE, m_viewerSelection, false);
		// The export selector attaches its bottom edge to the bottom area, so both must exist
		// before any layout data is set.
		m_exportSelector = createExportSelector(composite);
		// The bottom area creates m_destinationPathText, which isValid reads. It must therefore
		// exist before the first validation below.
		Control bottomArea = createBottomArea(composite);
		FormData data = new FormData();
		data.top = new FormAttachment(m_projectSelector, 0, SWT.CENTER);
		label.setLayoutData(data);
		data = new FormData();
		data.left = new FormAttachment(label, 5, SWT.DEFAULT);
		m_projectSelector.setLayoutData(data);
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(m_projectSelector, 5, SWT.BOTTOM);
		// The export selector stretches from 5 pixels below the project selector to 5 pixels above
		// the bottom area, and takes all spare height.
		data.bottom = new FormAttachment(bottomArea, -5, SWT.TOP);
		m_exportSelector.setLayoutData(data);
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		bottomArea.setLayoutData(data);
		createProjectSelectorListener();
		// Fills the export selector and the destination for the preselected project before the
		// first validation.
		projectChanged();
		setPageComplete(isValid());
		setControl(composite);
	}

	/**
     * Creates label.
     *
     * @param parent the wizard's parent composite
     * @param text  the text
     * @return new label instance
     */
	private Label createLabel(final Composite parent, final String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		return label;
	}

	/**
     * Create the action log selector.
     *
     * @param composite the parent composite
     * @return the action log selector
     */
	protected ExportSelector createExportSelector(final Composite composite
	) {
		ExportSelector selector = new ExportSelector(composite, SWT.NONE,SELECTED_FILTER);
		selector.setSingleSelect(true);
		selector.addActionLogCheckStateListener(new ICheckStateListener() {
			/**
             * {@inheritDoc}
             */
			@Override
			public void checkStateChanged(final CheckStateChangedEvent event) {
				setMessage(null);
				setPageComplete(isValid());
			}
		});
		return selector;
	}

	/**
     * Validates the page.
     *
     * @return true if the page is valid
     */
	protected boolean isValid() {
		// Cleared first so that a passing page shows no stale error.
		setMessage(null);
		if (m_exportSelector.getExportData() == null
		        || m_exportSelector.getExportData().listSelectedActionLogs().length < 1) {
			// The checks run in order and the first failure sets the message, so only one error is
			// shown at a time.
			setMessage("No action numbers are selected", ERROR);
			return false;
		}
		if (m_exportSelector.getExportData().listSelectedEntries().length < 1) {
			setMessage("No entries to export", ERROR);
			return false;
		}
		// A blank path is reported before the existence check, so text made only of whitespace
		// gets its own message.
		if (m_destinationPathText.getText().trim().length() < 1) {
			setMessage("Destination path must be supplied", ERROR);
			return false;
		}
		// The path only has to exist. It is not checked to be a directory.
		if (!new Path(m_destinationPathText.getText()).toFile().exists()) {
			setMessage("The supplied destination path does not exist", ERROR);
			return false;
		}
		if (m_exportSelector.getExportData().listSelectedActionLogs().length < 1) {
			return false;
		}
		return true;
	}

	/**
     * Triggers that newly selected <code>Project</code>
     * causes adjustment of dialog by updating of
     * components contained in this wizard page.
     */
	private void createProjectSelectorListener() {
		m_projectSelector.addSelectionListener(new ISelectionChangedListener() {
			/**
             * {@inheritDoc}
             */
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				projectChanged();
				setPageComplete(isValid());
			}
		});
	}

	/**
     * Notifies the page that the selected
     * <code>Project</code> has been updated.
     */
	protected void projectChanged() {
		// With no project selected, the export selector keeps its previous system and checked
		// elements.
		if (m_projectSelector.getSelectedProject() != null) {
			m_exportSelector
			        .setMovexSystem(m_projectSelector.getSelectedProject());
			m_exportSelector.setCheckedElements(m_viewerSelection);
		}
		initFromProject(m_projectSelector.getSelectedProject());
	}

	/**
     * Initialize the page from the given <code>Project</code>
     * object.
     *
     * @param project the <code>Project</code> object
     */
	protected void initFromProject(final Project project) {
		if (project != null) {
			// Runs later on the UI thread, so the destination fields may still hold old values
			// when this method returns. The runnable validates again once it is done.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				/**
                 * {@inheritDoc}
                 */
				@Override
				public void run() {
					IPath defaultPath = LPD.getMCERepositoryPath(project
					        .getMovexSystem());
					// Without an MCE repository path, the user picks the destination, starting
					// from the project's default export path if there is one. With a repository
					// path, the destination is fixed to it and editing is disabled.
					if (defaultPath == null || defaultPath.isEmpty()) {
						String path = project.getDefaultExportPath();
						if (path != null) {
							m_destinationPathText.setText(path);
						}
						m_destinationPathText.setEnabled(true);
						m_browseButton.setEnabled(true);
					} else {
						m_destinationPathText.setText(defaultPath.toOSString());
						m_destinationPathText.setEnabled(false);
						m_browseButton.setEnabled(false);
					}
					// Removing before adding keeps exactly one registration. SWT would notify a
					// listener that was added twice two times.
					m_destinationPathText
					        .removeModifyListener(m_destinationPathTextListener);
					m_destinationPathText
					        .addModifyListener(m_destinationPathTextListener);
					setPageComplete(isValid());
				}
			});
		}
	}

	/**
     * Creates the bottom part of the page.
     *
     * @param composite the parent composite
     * @return the bottom area composite
     */
	private Control createBottomArea(final Composite composite) {
		Composite bottomArea = new Composite(composite, SWT.NONE);
		FormLayout layout = new FormLayout();
		bottomArea.setLayout(layout);
		createDestinationControls(bottomArea);
		return bottomArea;
	}

	/**
     * Creates the destination controls.
     *
     * @param parent the parent composite
     */
	private void createDestinationControls(final Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText("Destination:");
		m_destinationPathText = new Text(parent, SWT.BORDER);
		m_browseButton = new Button(parent, SWT.NONE);
		m_browseButton.setText("...");
		FormData data = new FormData();
		data.top = new FormAttachment(m_destinationPathText, 0, SWT.CENTER);
		label.setLayoutData(data);
		data = new FormData();
		data.left = new FormAttachment(label, 5, SWT.DEFAULT);
		data.top = new FormAttachment(m_browseButton, 0, SWT.CENTER);
		// The path field has a fixed width of 300 pixels, and the browse button sits 5 pixels to
		// its right.
		data.width = 300;
		m_destinationPathText.setLayoutData(data);
		data = new FormData();
		data.left = new FormAttachment(m_destinationPathText, 5, SWT.DEFAULT);
		m_browseButton.setLayoutData(data);
		m_destinationPathTextListener = new ModifyListener() {
			/**
             * {@inheritDoc}
             */
			@Override
			@SuppressWarnings("synthetic-access")
			public void modifyText(final ModifyEvent e) {
				// Every edit revalidates the page, including setText calls made by the page
				// itself.
				setPageComplete(isValid());
			}
		};
		m_destinationPathText.addModifyListener(m_destinationPathTextListener);
		m_browseButton.addSelectionListener(new SelectionListener() {
			/**
             * Holds dialog value.
             */
			private DirectoryDialog m_dialog;

			/**
             * Returns the directory dialog set to the given filter path.
             *
             * @param filterPath the filter path
             * @return {@link DirectoryDialog} directory
             */
			private DirectoryDialog getDirectory(final String filterPath) {
				// One dialog is created on first use and reused for every later browse click.
				if (m_dialog == null) {
					m_dialog = new DirectoryDialog(getShell());
				}
				m_dialog.setFilterPath(filterPath);
				return m_dialog;
			}

			/**
             * {@inheritDoc}
             */
			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				// empty
			}

			/**
             * {@inheritDoc}
             */
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// The dialog opens at the current destination. open() returns null on cancel, and
				// setDestinationPath ignores null, so the text is kept.
				setDestinationPath(getDirectory(getDestinationPath().toOSString()).open());
				setPageComplete(isValid());
			}
		});
	}

	/**
     * Returns the selected destination path.
     *
     * @return the path
     */
	protected IPath getDestinationPath() {
		// Null before the destination controls are created.
		if (m_destinationPathText != null) {
			return new Path(m_destinationPathText.getText());
		}
		return null;
	}

	/**
     * Sets new destination path.
     *
     * @param path the path to set as new destination
     */
	protected void setDestinationPath(final String path) {
		if (path != null) {
			m_destinationPathText.setText(path);
		}
	}

	/**
     * Returns export data.
     *
     * @return the export data
     */
	public ExportData getExportData() {
		return m_exportSelector.getExportData();
	}

	/**
     * Returns the selected <code>Project</code> object.
     *
     * @return the <code>Project</code> object
     */
	public Project getSelectedProject() {
		return m_projectSelector.getSelectedProject();
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public MovexSystem getM3System() {
		// A project must be selected, because the selector's result is dereferenced directly.
		return m_projectSelector.getSelectedProject().getMovexSystem();
	}
}
