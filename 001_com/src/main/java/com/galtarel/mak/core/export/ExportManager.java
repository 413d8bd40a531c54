package com.galtarel.mak.core.export;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.mem.MEMManager;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.transactions.Transaction;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * The purpose of this class is to handle promoting action logs and their
 * entities from HFix.
 * <p>
 */
public final class ExportManager
{
	public static final int				TEMPFIX_JAVA_ZIP				= 0;
	public static final int				TEMPFIX_VIEWDEF_ZIP				= 1;
	public static final int				TEMPFIX_OUT_ZIP					= 2;
	public static final int				TEMPFIX_LANG_ZIP				= 3;
	public static final int				TEMPFIX_HELP_ZIP				= 4;

	protected static final Logger		LOGGER	  = Logger.getLogger(ExportManager.class);

	private ExportManager()
	{
	}

	/**
	 * This method promotes a number of entities and their action logs from
	 * HFix in a movex system.
	 * @param movexSystem the movex system to promote in.
	 * @param logEntities the entities and action logs to promote.
	 * @param monitor the monitor to show progress
	 * @param console The console to write parsing information to.
	 * @throws MAKException thrown upon any errors
	 */
	public static void exportToVFix(MovexSystem movexSystem, ActionLogEntities logEntities, 
			IProgressMonitor monitor, ConsoleWriter console) throws MAKException
	{
		Transaction transaction = new ExportTransaction();
		try
		{
			ActionLogEntity entities[] = logEntities.listEntities();
			// Each entity, the finalize step and each action log are worth 1000 units. Example: 3
			// entities and 2 logs give (3+1+2)*1000 = 6000. The literal 1000s below must stay
			// equal to scale.
			int scale = 1000;
			
			monitor.beginTask("Promoting from HFix", (entities.length + 1 + logEntities.listActionLogs().length) * scale);
			
			// This check runs before any entity is moved, so unmatched entries stop the promotion
			// with nothing changed.
			throwExceptionIfUnmatchedEntries(logEntities);
			
			for (int i = 0; i < entities.length; i++)
			{
				ActionLogEntity entity = entities[i];

				monitor.subTask("Moving " + entity);
				entity.promoteFromHFix(transaction, new SubProgressMonitor(monitor, 1000), console);
			}

			monitor.subTask("Finalizing");
			// Entities only add their work to the transaction. It all runs here at once, and the
			// action logs are promoted only if this succeeds.
			transaction.run(true);
			monitor.worked(1000);
			
			// Move actionlogs
			
			for (int i = 0; i < logEntities.listActionLogs().length; i++)
			{
				ActionLog log = logEntities.listActionLogs()[i];
				monitor.subTask("Moving action log " + log.getId());
				log.promoteFromHFix();
				console.info("Promoted: " + log.getId());

				// Lookup action log in MOVEX again to get updated object.
				log = ActionLogManager.getActionLog(movexSystem, log.getId());
				MEMManager.copyToMEM(movexSystem, log, "enabled");
				MEMManager.createUpdateNotification(movexSystem);
				
				monitor.worked(1000);		
			}
			
		}
		catch (MAKException e)
		{
			// Any MAKException, from the entities, the transaction or the action log steps, is
			// wrapped with this message. monitor.done still runs.
			throw new MAKException("Promote from HFix failed", e);
		}
		finally
		{
			monitor.done();
		}
	}

	private static void throwExceptionIfUnmatchedEntries(ActionLogEntities logEntities) throws MAKException
	{
		// The message lists every unresolved entry, one per line.
		if (logEntities.listUnmatchedEntries().length > 0)
		{
			StringBuffer msg = new StringBuffer("The following entries could not be resolved:\n");
			for (int i = 0 ; i < logEntities.listUnmatchedEntries().length; i++)
			{
				msg.append(logEntities.listUnmatchedEntries()[i]).append("\n");
			}
			throw new MAKException(msg.toString());	
		}		
	}	
	
}
