/*
 * Wizard page where the user picks an action number present in the verification area, and that
 * choice is copied into the shared VerificationData. The selector widget notifies the page on each
 * selection. The page then warns when directories under that action number's verification folder
 * match no component of any workspace project sharing the selected project's environment project,
 * and it updates the page message and completion. The orphan name list is a field rebuilt on every
 * check, so checkActionLog resets it before checkComponentExists appends to it. The warning is
 * skipped for deletions and never blocks completion.
 */
package com.galtarel.mak.ui.wizards.deploy;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionEvent;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionListener;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionNumberSelector;
import com.galtarel.mak.ui.common.widgets.actionlog.VAActionLogContentProvider;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard page for selecting the Action Number to deploy from the verification area.
 */
public final class VerificationANPage extends WizardPage implements IWizardPage, ActionLogSelectionListener {

	/**
	 * Dialog settings section name.
	 */
	protected static final String DIALOG_SETTINGS_SECTION = "ActionNumber";
	/**
	 * To list the Action Number in dropDown menu.
	 */
	protected ActionNumberSelector m_selector;
	/**
	 * Data collected for the verification deploy.
	 */
	protected final VerificationData m_verificationData;

	/**
	 * Built in createControl from the project held in the verification data, so that project must
	 * be set before the page's control is created.
	 */
	private VAActionLogContentProvider m_actionLogContentProvider;

	/**
	 * Comma-separated names of unmatched component directories, filled by getOrphanComponents and
	 * read only for the warning text.
	 */
	private String m_orphanComponents;

	/**
	 * When true, the orphan component check and its warning are skipped.
	 */
	private boolean m_isDelete;

	/**
	 * Initializes verification page.
	 * 
	 * @param data
	 *           verification data
	 */
	VerificationANPage(final VerificationData data) {
		// Uses the default description for a deployment that does not delete.
		this(data, "Select Action number to deploy", false);
	}

	/**
	 * Initializes verification page.
	 * 
	 * @param data
	 *           verification data
	 * @param description
	 *           description to be displayed
	 * @param isDelete true if the deployment deletes the Component
	 */
	VerificationANPage(final VerificationData data, final String description, final boolean isDelete) {
		super("Verify");
		setTitle("Select Action number");
		setDescription(description);
		m_verificationData = data;
		m_isDelete = isDelete;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createControl(final Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 10;
		composite.setLayout(gridLayout);
		Label label = new Label(composite, SWT.NONE);
		label.setText("Action number:");
		m_actionLogContentProvider = new VAActionLogContentProvider(m_verificationData.getProject());
		m_selector = new ActionNumberSelector(composite, SWT.NONE, m_actionLogContentProvider, false, false);
		m_selector.addActionLogChangedListener(this);
		setControl(composite);
		// Sets the initial message and completion state; the page stays incomplete unless the
		// selector already resolves an action log.
		updatePageStatus();
	}

	/**
	 * Constructs a message of the page status.
	 */
	protected void updatePageStatus() {
		ActionID logID = m_selector.getSelectedActionLog();
		// A blank ID with typed text means the entry matched nothing in the verification area,
		// which produces an error. An empty field just clears the message, and in both cases the
		// page stays incomplete.
		if (logID.isBlank()) {
			if (m_selector.getText().length() != 0) {
				setMessage("Action Number " + m_selector.getText() + " not identified from the verification area.",
					ERROR);
			} else {
				setMessage(null);
			}
			setPageComplete(false);
		} else {
			// Only a resolved action number is stored, so this path never puts a blank ID into the
			// data.
			m_verificationData.setActionLog(logID, new NullProgressMonitor());
			setMessage(null);
			setPageComplete(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionLogSelected(final ActionLogSelectionEvent event) {
		// The check runs first, so the warning dialog appears before the page state is refreshed.
		checkActionLog();
		updatePageStatus();
	}

	/**
	 * Checks if the selected action exists.
	 */
	protected void checkActionLog() {
		ActionID logID = m_selector.getSelectedActionLog();
		if (!logID.isBlank()) {
			// Cleared here because getOrphanComponents appends to it; without the reset, names
			// from a previous selection would repeat.
			m_orphanComponents = "";
		    if( !m_isDelete) {
    			if (!checkComponentExists(logID)) {
    				Shell activeShell = Display.getDefault().getActiveShell();
    				String message = "The selected A/N has component(s) " + m_orphanComponents
    					+ " not found in any related projects in your workspace. "
    					+ "Please create the MAK Project so that all entities of the selected A/N will be displayed.";
    				MessageDialog.openWarning(activeShell, "Warning", message);
    			}
		    }
			// The log is stored even when orphans were found, because the warning is advisory
			// only.
			m_verificationData.setActionLog(logID, new NullProgressMonitor());
		}
	}

	/**
	 * Checks the Component exist or Not.
	 * 
	 * @param actionLogID the A/N
	 * @return true/false
	 */
	private boolean checkComponentExists(final ActionID actionLogID) {
		IPath verificationPath = new Path(
			LPD.getVerificationAreaPath(m_verificationData.getProject().getMovexSystem()).toOSString());
		final Map<String, String> physicalComponents = new HashMap<String, String>();

		// collects the component directories of the A/N
		verificationPath.append(actionLogID.toString()).toFile().listFiles(new FileFilter() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean accept(File physicalComp) {
				if (physicalComp.isDirectory()) {
					physicalComponents.put(physicalComp.getName(), "");
				}
				return false;
			}
		});
		IProject selectedProjectEnv = m_verificationData.getProject().getEnvironmentProject();

		List<Project> mappedProjectList = m_verificationData.getProject().getProjectRoot().getProjects();
		Iterator<Project> iterator = mappedProjectList.iterator();
		while (iterator.hasNext()) {
			Project project = iterator.next();
			// Only projects sharing the selected project's environment project count. A component
			// whose name matches a directory marks that entry "-".
			if (project.getEnvironmentProject().equals(selectedProjectEnv)) {
				Component[] components = project.getComponents();
				for (int i = 0; i < components.length; i++) {
					if (physicalComponents.containsKey(components[i].getName())) {
						physicalComponents.put(components[i].getName(), "-");
					}
				}

			}
		}

		// Example: directories A and B with only component A found give {A: "-", B: ""}, so B is
		// reported and false is returned.
		if (getOrphanComponents(physicalComponents)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true if there are no orphan components; otherwise appends
	 * them comma separated to the orphan components list.
	 *
	 * @return true if there are no orphan components
	 */
	private boolean getOrphanComponents(Map<String, String> physicalComponents) {
		// Any "" value means at least one directory matched no component.
		if (physicalComponents.containsValue("")) {
			String comporphan;
			int counter = 0;
			String comma = "";
			for (Entry<String, String> entry : physicalComponents.entrySet()) {
				if ("".equals(entry.getValue())) {
					// The counter puts ", " before every name but the first, giving e.g. "B, C";
					// the order follows HashMap iteration and is not fixed.
					if (counter == 0) {
						comma = "";
					} else {
						comma = ", ";
					}

					comporphan = entry.getKey();
					m_orphanComponents = m_orphanComponents + comma + comporphan;
					counter++;
				}
			}
			return false;
		}
		return true;
	}
}
