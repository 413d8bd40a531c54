package com.galtarel.mak.ui.common.widgets.actionlog;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionIDFactory;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A class used to build up a map of action logs found in the verification area   
 */
public class VAActionLogContentProvider extends AbstractActionLogContentProvider {

	private Project m_project;
	private List<ActionID> m_actionLogsInVA;
	private Map<String, ActionLog> m_logCache;


	/**
	 * Basic constructor
	 * 
	 * @param project the project in which to find the action logs
	 */
	public VAActionLogContentProvider(Project project) {
		super(null);
		m_project = project;
		m_actionLogsInVA = new ArrayList<ActionID>();
		m_logCache = new HashMap<String, ActionLog>();
	}


	/**
	 * Collects all action logs found in the verification area
	 * 
	 * @return a list of action logs
	 */
	public final ActionID[] getActionLogs() {
		ActionLog[] actionLogs = ActionLogManager.listActionLogs(m_project.getMovexSystem(), null, null, null, null);
		collectActionLogsInVA(actionLogs);
		return m_actionLogsInVA.toArray(new ActionID[0]);
	}

	/**
	 * Collects all action logs within the verification area defined by the specified movex system 
	 */
	private void collectActionLogsInVA(ActionLog[] actionLogs) {
		// If the verification area folder is missing, listFiles returns null and nothing is
		// collected.
		IPath temp = new Path(LPD.getVerificationAreaPath(m_project.getMovexSystem()).toOSString());
		File[] listing = temp.toFile().listFiles();
		// Sort in descending name order
		if (listing != null) {
			// Descending order puts names like "B2" before "B1" before "A9".
			Arrays.sort(listing, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					return o2.getName().compareTo(o1.getName());	}
			});
		}
		
		// Both collections are rebuilt on every call, so repeated calls add no duplicates.
		m_logCache.clear();
		m_actionLogsInVA.clear();
		for (int i=0; listing != null && i < listing.length; i++) {
			if (listing[i].isDirectory()) {
				ActionID actionID = ActionIDFactory.create(listing[i].getName());				
				ActionLog actionLog  = findActionLog(actionID.getActionLogIDString(), actionLogs);
				if (actionLog != null) {
					m_actionLogsInVA.add(actionID);
					m_logCache.put(actionID.getActionLogIDString(), actionLog);
				}
				else
					m_logCache.put(actionID.getActionLogIDString(), null);
			}
		}
	}

	private ActionLog findActionLog(String entActionNumber, ActionLog[] actionLogs) {
		for (ActionLog log : actionLogs) {
			// Exact, case-sensitive match; the first log with that id wins.
			if (log.getId().equals(entActionNumber)) {
				return log;
			}
		}
		
		return null;
	}

	@Override
	public final ActionLog getActionLog(String id) {
		// The cache is empty only before the first scan, or when the area holds no directories; in
		// that case every call rescans.
		if (m_logCache.isEmpty())
			// Populate the cache on first use
			getActionLogs();
		return m_logCache.get(id);
	}

}
