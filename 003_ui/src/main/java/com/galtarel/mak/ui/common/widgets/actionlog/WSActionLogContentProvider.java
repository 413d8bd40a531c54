package com.galtarel.mak.ui.common.widgets.actionlog;

import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class used to build up a map of action logs in one or several projects and their describing entities
 */
public class WSActionLogContentProvider extends AbstractActionLogContentProvider {

	private Project[] m_projects;
	private Map<ActionID,List<Entity>> m_actionLogsInWS; 
	private Map<String, ActionLog> m_logCache;
	

	/**
	 * Basic constructor
	 * @param projects The projects to be processed
	 */
	public WSActionLogContentProvider(Project[] projects) {
		super(null);
		m_projects = projects;		
		m_actionLogsInWS = new HashMap<ActionID,List<Entity>>();
		m_logCache = new HashMap<String, ActionLog>();
	}


	/**
	 *  Collects all action logs used by entities in the open projects
	 *  
	 *  @return The collected action numbers
	 */
	public final ActionID[] getActionLogs() {
		// Closed projects are skipped. The map is never cleared, so repeated calls merge into
		// earlier results, with each entity kept at most once per action number.
		for (Project project : m_projects) {
			if (project.isOpen()) {
				ActionLog[] actionLogs = ActionLogManager.listActionLogs(project.getMovexSystem(), null, null, null, null);
				collectActionLogsInWS(project, actionLogs);
			}
		}
		return m_actionLogsInWS.keySet().toArray(new ActionID[0]);
	}


	/**
	 * Collects all action logs for a specified projects
	 * 
	 * @param project The project to be processed
	 * @param actionLogs An array of actionLogs
	 */
	private void collectActionLogsInWS(Project project, ActionLog[] actionLogs) {
		for (Component component : project.getComponents()) {
			for (EntityContainer container : component.getEntityContainers()) {
				for (Entity e : container.getEntities()) {
					collectActionLogsInWS(actionLogs, e);
				}
			}
		}
	}


	/**
	 * Collects all action logs for a specified entity
	 * 
	 * @param actionLogs An array of actionLogs
	 * @param e The entity to be processed
	 */
	private void collectActionLogsInWS(ActionLog[] actionLogs, Entity e) {
		ActionID entActionNumber = e.getActionNumber();
		// Blank action numbers are neither collected nor cached.
		if (entActionNumber.isBlank()) {
			return;
		}
		ActionLog actionLog = findActionLog(entActionNumber.getActionLogIDString(), actionLogs);
		// Ids with no matching log stay out of the map, but findActionLog has already cached them
		// as null.
		if (actionLog == null) {
			return;
		}

		else if (m_actionLogsInWS.containsKey(entActionNumber)) {
			List<Entity> value = m_actionLogsInWS.get(entActionNumber);
			if (value != null) {
				List<Entity> entitiesList = value;
				if (!entitiesList.contains(e)) {
					entitiesList.add(e);
				}
			}
		}
		else
		{
			List<Entity> entitiesList = new ArrayList<Entity>();
			entitiesList.add(0, e);
			m_actionLogsInWS.put(entActionNumber, entitiesList);
		}
	}


	/**
	 * get the action log for a specified action number
	 * 
	 * @param entActionNumber An action log number
	 * @param actionLogs An array of actionLogs
	 */
	private ActionLog findActionLog(String entActionNumber, ActionLog[] actionLogs) {
		for (ActionLog log : actionLogs) {
			if (log.getId().equals(entActionNumber)) {
				// The cache is filled as a side effect of lookup, so it only holds ids used by
				// some entity.
				m_logCache.put(log.getId(), log);
				return log;
			}
		}
		/*
		 * Add a null entry for that id.
		 */
		m_logCache.put(entActionNumber, null);
		return null;
	}


	/**
	 * Returns a collected Action log in workspace map
	 * 
	 * @return A collected ActionLog Map
	 */
	public final Map<ActionID, List<Entity>> getActionsInWS() {
		// This is the live map, which later getActionLogs calls extend.
		return m_actionLogsInWS;
	}


	@Override
	public final ActionLog getActionLog(String id) {
		// Stays empty, and so rescans on every call, when no open project has an entity with a
		// non-blank action number.
		if (m_logCache.isEmpty())
			// Populate the cache on first use
			getActionLogs();
		return m_logCache.get(id);
	}

}
