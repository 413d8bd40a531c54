package com.galtarel.mak.ui.wizards.deploy;

import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.model.Project;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Holds the data for deploying an Action Number from the verification area.
 */
public final class VerificationData {

	private ActionID m_actionNumber;

	private Project m_project;

	/**
     * Holds action log ID.
     */
	private ActionID m_actionLog;

	/**
     * Gets actionNumber value.
     *
     * @return actionNumber value
     */
	public ActionID getActionNumber() {
		// Stays null until setActionNumber or setActionLog is called.
		return m_actionNumber;
	}

	/**
     * Sets actionNumber value.
     *
     * @param actionNumber value
     */
	public void setActionNumber(final ActionID actionNumber) {
		m_actionNumber = actionNumber;
	}

	/**
     * Sets project value.
     *
     * @param project value
     */
	public void setProject(final Project project) {
		m_project = project;
	}

	/**
     * Gets project value.
     *
     * @return project value
     */
	public Project getProject() {
		return m_project;
	}

	/**
     * Identifies the action log ID of the verification area action number.
     *
     * @param actionLog verification ID
     * @param monitor  current progress monitor
     */
	public void setActionLog(final ActionID actionLog,
	        final IProgressMonitor monitor) {
		// Both fields receive the same ID, so getActionNumber always matches the last action log
		// set here.
		m_actionLog = actionLog;
		setActionNumber(actionLog);
	}

	/**
     * Gets actionLog value.
     *
     * @return actionLog value
     */
	public ActionID getActionLog() {
		return m_actionLog;
	}
}
