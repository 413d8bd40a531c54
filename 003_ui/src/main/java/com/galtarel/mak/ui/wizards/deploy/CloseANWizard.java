/*
 * Closes an action number: the user picks the action on a single page, and finishing releases the
 * locks tied to that action and marks its action log as approved. The work runs in a forked
 * progress dialog. The anonymous runnable records an error message or a cancel flag, and
 * performFinish reads these afterwards to choose between an error dialog, cancellation or a
 * success message. Unlocking lists the entities recorded in the action log, finds the locks
 * matching each one, and releases only those whose action number equals the log's ID.
 */
package com.galtarel.mak.ui.wizards.deploy;

import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockManager;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.util.RunnableWithProgressAndErrorMessage;
import com.galtarel.mak.util.MAKException;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CancellationException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;

public final class CloseANWizard extends Wizard implements IWizard {

	protected static final Logger LOGGER = Logger.getLogger(CloseANWizard.class);

	protected final DeployData m_deployData;

	private ActionNumberPage m_anPage;

	public CloseANWizard(Entity[] entities) {
		m_deployData = new DeployData(entities);
		// Only the first entity's project is used, so entities must hold at least one element;
		// that project feeds the page's list of action logs.
		m_deployData.setProjects(new Project[] { entities[0].getProject() });
	}

	/**
	 * add the pages to the wizard
	 */
	public void addPages() {
		m_anPage = new ActionNumberPage(m_deployData,"Select action number to close");
		addPage(m_anPage);
	}

	protected ActionNumberPage getPage() {
		return m_anPage;
	}

	public boolean performFinish() {

		try {

			RunnableWithProgressAndErrorMessage op = new RunnableWithProgressAndErrorMessage() {

				private String m_errorMessage;
				private boolean m_canceled;

				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

					try {

						setCanceled(monitor.isCanceled());
						int scale = 1000;

						// Look up the selected action log
						MovexSystem system = m_deployData.getEntities()[0].getMovexSystem();
						// The system comes from the first entity in DeployData, which the page may
						// have replaced with the entities of the selected action.
						ActionID logID = getPage().getSelActionNumber();
						ActionLog log = ActionLogManager.getActionLog(system,logID.getActionLogIDString());

						// The unlock step gets 1000 ticks of the parent monitor, and the status is
						// set to approved only after unlock returns without an exception.
						unlock(log, system, UIConsoleWriter2.getInstance(), new SubProgressMonitor(monitor, scale));

						log.setMakStatus("approved");

					} catch (MAKException e) {
						// The message joins the exception and each nested cause with ". ", for
						// example "Failed to close for X. <cause message>"; the return below still
						// runs the finally block.
						m_errorMessage = e.getMessage();

						// Iterate over the causes, if any
						Throwable cause = e.getCause();
						while (cause != null) {
							m_errorMessage += (". " + cause.getMessage());
							cause = cause.getCause();
						}
						return;

					} catch (CancellationException e) {
						monitor.setCanceled(true);
						setCanceled(true);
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

			// Forked and not cancelable; the call waits until the runnable ends, after which its
			// recorded fields are read.
			new ProgressMonitorDialog(getShell()).run(true, false, op);

			if (op.getErrorMessage() != null) {
				MessageDialog.openError(getShell(), "Error", op.getErrorMessage());
				// Returning false keeps the wizard open after an error.
				return false;
			} else 	if (op.isCanceled()) {
				return performCancel();
			}

			MessageDialog.openInformation(getShell(),"Close A/N", "Close Action number "+getPage().getSelActionNumber()+ " was successful.");
			return true;

		} catch (CancellationException e) {
			LOGGER.debug("Close A/N was canceled",e);
			return performCancel();
		} catch (InvocationTargetException e) {
			LOGGER.error(e,e);
		} catch (InterruptedException e) {
			LOGGER.error(e,e);
		}
		// Reached only after an invocation or interruption failure.
		MessageDialog.openError(getShell(), "Error", "An internal error occurred, see the logfile for more info");

		return false;
	}

	protected void unlock(ActionLog log, MovexSystem system, ConsoleWriter console, IProgressMonitor monitor) throws MAKException {

		try {

			monitor.subTask(log.getId());

			ActionLogEntities logEntities = new ActionLogEntities(system, new ActionLog[] { log });

			ActionLogEntity[] entities = logEntities.listEntities();
			// These entities come from the action log itself, not from the wizard's own entity
			// list.
			unlock(system, entities);

		} catch (MAKException e) {
			// Wraps any failure with the log so the message shown to the user names the action.
			throw new MAKException("Failed to close for " + log, e);
		} finally {
			monitor.done();
		}

	}

	private void unlock(MovexSystem system, ActionLogEntity[] entities) {
		LOGGER.info("Unlocking " + entities.length + " entities");
		LockManager manager = LockManagerFactory.getInstance();

		for (ActionLogEntity logEntity : entities) {
			Lock[] locks = manager.findMatching(system, logEntity.getEntityTypeName(), logEntity.getComponent(), logEntity.getQualifiedName());
			LOGGER.info("Found "+locks.length+" locks matching "+logEntity.getQualifiedName());
			for (Lock lock : locks) {
				// Only locks carrying this log's action number are released; locks on the same
				// entity held under another action stay in place.
				if (actionNoMatches(lock.getActionNumber(),logEntity.getActionLog().getId())) {
					LOGGER.info("Unlocking "+lock.getEntityName());
					lock.unlock();
				}
			}
			// Detaches the entity from its action log once its locks are handled; this must follow
			// the inner loop, which still reads the log's ID.
			logEntity.setActionLog(null);
		}
	}

	private boolean actionNoMatches(String lockAction, String action) {

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("lockAction=" + lockAction + ", action=" + action);

		// Null or empty lock action numbers never match, so a lock without an action number is not
		// released even when action is also empty.
		if ((lockAction != null) && (lockAction.length() > 0) && lockAction.equals(action))
			return true;

		return false;
	}

}
