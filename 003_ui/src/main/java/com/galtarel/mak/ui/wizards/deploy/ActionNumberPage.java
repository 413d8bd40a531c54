/*
 * Provides the wizard page where the user picks an action number from the action logs found in the
 * deploy's projects, and keeps the shared DeployData in step with that choice. Building the
 * controls preselects the action number of the first entity already in DeployData, or marks the
 * page incomplete when there is none. Each selection change first replaces DeployData's entities
 * with those recorded under the chosen action, then updates the page message and completion state.
 * Constructing the page also marks DeployData as set to test.
 */
package com.galtarel.mak.ui.wizards.deploy;

import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionEvent;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionListener;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionNumberSelector;
import com.galtarel.mak.ui.common.widgets.actionlog.WSActionLogContentProvider;

import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * This is the first page in the wizard containing the list of action logs in the workspace.
 */
public final class ActionNumberPage extends WizardPage implements IWizardPage, ActionLogSelectionListener {

	protected static final String DIALOG_SETTINGS_SECTION = "ActionNumber";

	protected ActionNumberSelector m_selector;

	protected final DeployData m_deployData;
	private WSActionLogContentProvider m_actionLogContentProvider;

	/**
	 * Create first page in the wizard
	 * @param deployData data class for the wizard
	 */
	ActionNumberPage(DeployData deployData) {
		this(deployData, "Select Action number to deploy");
	}

	ActionNumberPage(DeployData deployData, String description) {
		super("Deploy");
		setTitle("Select Action number");
		setDescription(description);
		m_deployData = deployData;
		m_deployData.setToTest(true);

	}

	/**
	 * Called to create controls for this wizard page
	 */
	public void createControl(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 10;
		composite.setLayout(layout);
		Label label = new Label(composite, SWT.NONE);
		label.setText("Action number:");
		// The content provider is built from the projects already in DeployData, so those must be
		// set before the page's controls are created.
		m_actionLogContentProvider = new WSActionLogContentProvider(m_deployData.getProjects());
		m_selector = new ActionNumberSelector(composite, SWT.NONE, m_actionLogContentProvider, false, false);
		m_selector.addActionLogChangedListener(this);
		// Works on m_selector, so it must come after the selector is created.
		setSelectedAction();
		setControl(composite);
	}

	private void setSelectedAction() {

		// Clearing first leaves the selector empty when there are no entities to preselect from.
		m_selector.setSelection(null);
		if ((m_deployData.getEntities() != null) && (m_deployData.getEntities().length > 0)) {
			String selAction = m_deployData.getEntities()[0].getActionNumber().toString();
			m_selector.setSelection(selAction);
		} else {
			setPageComplete(false);
		}
	}

	/**
	 * Called to update this page.
	 */
	protected void updatePageStatus() {

		ActionID logID = m_selector.getSelectedActionLog();

		// A blank ID with typed text means the number matched no action log in the workspace,
		// which is an error; a blank ID with no text just clears the message. Either way the page
		// cannot finish.
		if (logID.isBlank()) {
			if (m_selector.getText().length() != 0)
				setMessage("Action Number " + m_selector.getText() + " not identified from the workspace.", IMessageProvider.ERROR);
			else
				setMessage(null);
			setPageComplete(false);
		} else {

			ActionLog log = m_actionLogContentProvider.getCachedActionLog(logID.getActionLogIDString());

			// A log owned by a user other than the configured one only raises a warning and still
			// lets the page finish; a log missing from the cache is treated like the user's own.
			if ((log != null) && (!log.getUser().equals(MAKPreferences.getUser()))) {
				setMessage("Action number '" + log.getId() + "' is used by " + log.getUser(), IMessageProvider.WARNING);
				setPageComplete(true);
			} else {
				setMessage("");
				setPageComplete(true);
			}
		}
	}

	/**
	 * Called when the action log selector selection changed.
	 */
	public void actionLogSelected(ActionLogSelectionEvent event) {
		// Entities are loaded before the status update so DeployData already holds the new
		// action's entities.
		loadEntitiesForAction();
		updatePageStatus();
	}

	public ActionID getSelActionNumber() {
		return m_selector.getSelectedActionLog();
	}

	private void loadEntitiesForAction() {
		ActionID logID = m_selector.getSelectedActionLog();

		if (!logID.isBlank()) {
			// Entities come from the workspace map keyed by action ID, and setEntities sorts them
			// by display name. A blank selection leaves the previous entities in place.
			List<Entity> list = (List<Entity>)(m_actionLogContentProvider.getActionsInWS().get(logID));
			m_deployData.setEntities((Entity[]) list.toArray(new Entity[] {}));
		}
	}
}
