/*
 * Runs a two-page export wizard that builds one MCE temp fix package per selected action log. The
 * first page provides the action logs, the system, the project and the destination path. The
 * second page fills a list that this wizard shares with it, and every zip in that list is added to
 * each package. On finish, DBI zip entries that are out of sync are offered for confirmation
 * first. MCEPackageHandler then runs in a forked progress dialog, and its error text or cancel
 * flag is checked on the UI thread once the run returns.
 */
package com.galtarel.mak.ui.wizards.export;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.DBInterfaceActionLogEntity;
import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockManager;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.tempfix.ExternalZipDescriptor;
import com.galtarel.mak.core.movex.tempfix.TempFix;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.dialogs.export.ExportData;
import com.galtarel.mak.ui.dialogs.export.ExportFileExistHandler;
import com.galtarel.mak.ui.dialogs.export.ExportHandler;
import com.galtarel.mak.ui.dialogs.export.ExportUtil;
import com.galtarel.mak.ui.util.RunnableWithProgressAndErrorMessage;
import com.galtarel.mak.util.MAKException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.PlatformUI;

public final class CreateMCEWizard extends Wizard implements IWizard
{
	protected static final Logger LOGGER = Logger.getLogger(CreateMCEWizard.class);

	/**
	 * The same list instance goes to AddFilesPage and is later read by MCEPackageHandler, so
	 * whatever the user adds on that page lands in every package. The selection page also acts as
	 * the system provider for the add dialog.
	 */
	public CreateMCEWizard(final IStructuredSelection selection)
	{
		this.m_selection = selection;
		m_actionLogSelectionPage = new ActionLogSelectionPage(m_selection);
		m_extraFilesToBeAdded = new ArrayList<ExternalZipDescriptor>();
		m_addFilesPage = new AddFilesPage(m_extraFilesToBeAdded);
		m_addFilesPage.setM3SystemProvider(m_actionLogSelectionPage);
	}
	
	@Override
	public void addPages()
	{
		addPage(m_actionLogSelectionPage);
		addPage(m_addFilesPage);
	}
	
	@Override
	public boolean performFinish()
	{
		// Returning false keeps the wizard open when the user declines the out-of-sync or
		// validation prompt.
		if (!isOKToFinish())
		{
			return false;
		}

		// These are read on the UI thread before the dialog forks, because the runnable below runs
		// on a worker thread.
		final ExportData exportData = m_actionLogSelectionPage.getExportData();
		final ExportHandler exportHandler = getExportHandler();
		final Project project = this.m_actionLogSelectionPage.getSelectedProject();
		try
		{

			final RunnableWithProgressAndErrorMessage op = new RunnableWithProgressAndErrorMessage()
			{
				// Results are kept as fields so the UI thread can read them after
				// ProgressMonitorDialog.run returns.
				private String m_errorMessage;
				private boolean m_canceled;

				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				{
					try
					{
						exportHandler.export(exportData, monitor, UIConsoleWriter2.getInstance());
						setCanceled(monitor.isCanceled());
						// Reached only when export finishes without a MAKException, so the
						// destination is saved only after that.
						saveSettings(project);
					}
					catch (MAKException e)
					{
						// Joins the whole cause chain into one message; for example, A caused by B
						// caused by C gives "A. B. C".
						m_errorMessage = e.getMessage();
						Throwable cause = e.getCause();
						while (cause != null)
						{
							m_errorMessage += ". " + cause.getMessage();
							cause = cause.getCause();
						}
					}
					catch (CancellationException e)
					{
						// Cancellation is recorded rather than rethrown and is checked after the
						// dialog returns.
						monitor.setCanceled(true);
						setCanceled(true);
					}
					finally
					{
						monitor.done();
					}
				}

				@Override
				public String getErrorMessage()
				{
					return m_errorMessage;
				}

				private void setCanceled(boolean canceled)
				{
					this.m_canceled = canceled;
				}
				
				@Override
				public boolean isCanceled()
				{
					return m_canceled;
				}
			};

			// Execute the runnable with a progress monitor
			new ProgressMonitorDialog(getShell()).run(true, false, op);
			// An error message takes priority over the cancel flag.
			if (op.getErrorMessage() != null)
			{
				MessageDialog.openError(getShell(), "Error", op.getErrorMessage());
				return false;
			}
			if (op.isCanceled())
			{
				return performCancel();
			}
			// Show a info message that the export was successful
	        MessageDialog.openInformation(getShell(), "Export", "Export was successful");
	        return true;
		}
		catch (final CancellationException e)
		{
			// Covers a CancellationException that escapes the progress dialog instead of being
			// caught inside the runnable.
			LOGGER.debug("Export was canceled", e);
			return performCancel();
		}
		catch (InvocationTargetException e)
		{
			// Both this and the InterruptedException case fall through to the generic error dialog
			// below.
			LOGGER.error(e, e);
		}
		catch (InterruptedException e)
		{
			LOGGER.error(e, e);
		}
		MessageDialog.openError(getShell(), "Error", "An internal error occurred, see the logfile for more info");
		return false;
	}

	protected void saveSettings(final Project project)
	{
		// saveSettings is called from the worker thread, so the project is updated later on the UI
		// thread through asyncExec.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				project.setDefaultExportPath(getDestinationPath().toOSString());
			}
		});

	}

	protected boolean isOKToFinish()
	{
		try
		{
			final IPath[] dbiZipFilesOutOfSync = listDBIZipFilesOutOfSync();
			// Any entry out of sync needs an explicit OK; the prompt result becomes the finish
			// decision.
			if (dbiZipFilesOutOfSync.length > 0)
			{
				return MessageDialog.openConfirm(getShell(), "Confirm",
						"The contents of DBI zip files are not in sync with the extracted .java and .class files in HFix"
								+ "\n\nOK to continue?\nMAK will Export the .java and .class files from the zip file");
			}
		} catch (MAKException e)
		{
			LOGGER.error("Error while validating export selection", e);
			// Even when validation itself fails, the user may still choose to continue.
			return MessageDialog.openConfirm(getShell(), "Confirm",
					"Failed to validate export selection (See MAK log)" 
							+ "\n\nContinue anyway?");
		}
		return true;
	}

	protected IPath[] listDBIZipFilesOutOfSync() throws MAKException
	{
		final List<IPath> zipFilesOutOfSync = new ArrayList<IPath>();
		// Only DBInterfaceActionLogEntity entities are checked; other entity types never add
		// entries here.
		final ActionLogEntity[] entities = m_actionLogSelectionPage.getExportData().getSelectedActionLogEntities().listEntities();
		for (int i = 0; i < entities.length; i++)
		{
			if (entities[i] instanceof DBInterfaceActionLogEntity)
			{
				zipFilesOutOfSync.addAll(ExportUtil.listDBIEntriesOutOfSync(entities[i].listEntries()));
			}
		}
		return zipFilesOutOfSync.toArray(new IPath[zipFilesOutOfSync.size()]);
	}

	protected ExportHandler getExportHandler()
	{
		// A new handler is built on each finish, holding the destination path as it is at that
		// moment.
		final MCEPackageHandler handler = new MCEPackageHandler();
		handler.setDestinationPath(getDestinationPath());
		return handler;
	}

	protected IPath getDestinationPath()
	{
		return m_actionLogSelectionPage.getDestinationPath();
	}

	/**
	 * Shared with AddFilesPage; filled on that page and read during export.
	 */
	protected List<ExternalZipDescriptor> m_extraFilesToBeAdded;

	private ActionLogSelectionPage m_actionLogSelectionPage;
	private AddFilesPage m_addFilesPage;

	protected final class MCEPackageHandler implements ExportHandler
	{

		@Override
		public void export(final ExportData exportData, final IProgressMonitor monitor, final ConsoleWriter console)
				throws MAKException
		{
			try
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("Creating MCE Package(s)");
				}
				final ActionLog[] logs = exportData.listSelectedActionLogs();
				// Each log gets 1000 ticks; three logs give a 3000-tick task, and each
				// SubProgressMonitor uses up its own 1000.
				final int ticksPerTask = 1000;
				final int ticksPerGroup = ticksPerTask * logs.length;
				monitor.beginTask("", ticksPerGroup);
				monitor.setTaskName("Creating MCE package(s)");

				final MovexSystem system = exportData.getMovexSystem();
				for (int i = 0; i < logs.length; i++)
				{
					final ActionLog log = logs[i];
					createMCE(log, system, console, new SubProgressMonitor(monitor, ticksPerTask));
					// A log is marked exported only after its package is created; if one log
					// fails, the loop stops, and earlier logs stay marked while later ones are not
					// processed.
					log.setExported();
				}

			}
			catch (MAKException e)
			{
				monitor.done();
				throw new MAKException("Failed to create tempfix", e);
			} finally
			{
				monitor.done();
			}
		}

		private void createMCE(final ActionLog log, final MovexSystem system, final ConsoleWriter console, final IProgressMonitor monitor) throws MAKException
		{
			try
			{
				monitor.subTask(log.getId());
				// Requires setDestinationPath to have been called first; the package is named from
				// "TFix" and the log id.
				final TempFix tempfix = system.createTempFix(m_destinationPath, "TFix", log.getId(), true);

				final ExportFileExistHandler handler = new ExportFileExistHandler();
				// Wraps only this one log, so each package holds just that log's entities.
				final ActionLogEntities logEntities = new ActionLogEntities(system, new ActionLog[] { log });
				tempfix.add(logEntities, handler, monitor);
				
				// Every extra zip goes into every package, so with two logs each zip is added
				// twice, once per package.
				for (ExternalZipDescriptor externalZip : m_extraFilesToBeAdded)
				{
					tempfix.add(externalZip, handler);
				}
				
				// Closing comes before unlocking; if any earlier step throws, the unlock is
				// skipped and the locks are kept.
				tempfix.close(console, handler);

				unlock(system, logEntities.listEntities());

				system.log("MCE " + tempfix + " created by " + MAKPreferences.getUser());

			}
			catch (final MAKException e)
			{
				throw new MAKException("Failed to create MCE for " + log, e);
			} finally
			{
				monitor.done();
			}
		}

		private void unlock(MovexSystem system, ActionLogEntity[] listEntities)
		{
			LOGGER.info("Unlocking " + listEntities.length + " entities");
			LockManager manager = LockManagerFactory.getInstance();
			for (ActionLogEntity logEntity : listEntities)
			{
				// Candidate locks must match the system, entity type name, component and qualified
				// name.
				Lock[] locks = manager.findMatching(system, logEntity.getEntityTypeName(), logEntity.getComponent(), logEntity.getQualifiedName());
				LOGGER.info("Found " + locks.length + " locks matching " + logEntity.getQualifiedName());
				for (Lock lock : locks)
				{
					// Among those, only locks whose action number equals this log's id are
					// released; the others are logged as errors.
					if (actionNoMatches(lock.getActionNumber(), logEntity.getActionLog().getId()))
					{
						LOGGER.info("Unlocking " + lock.getEntityName());
						lock.unlock();
					} else
					{
						LOGGER.error("No A/N match for lock ("+ 
								lock.getEntityName() + 
								"), component=" + lock.getComponent() + 
								"), lock A/N=" + lock.getActionNumber() + 
								", log A/N=" + logEntity.getActionLog().getId());
					}
				}
			}
		}

		private boolean actionNoMatches(String lockAction, String action)
		{
			if ( LOGGER.isDebugEnabled() ) LOGGER.debug("lockAction=" + lockAction + ", action="+ action);
			// True only when lockAction is non-null, non-empty and equal to action; for example,
			// two empty strings give false.
			return lockAction == null || lockAction.length() <= 0 || !lockAction.equals(action) ? false : true;
		}

		public void setDestinationPath(IPath destinationPath)
		{
			this.m_destinationPath = destinationPath;
		}

		private IPath m_destinationPath;
	}

	private IStructuredSelection m_selection;
}
