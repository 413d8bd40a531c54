/*
 * Supplies the action logs found in the "archive" location and fix folder 0 whose status is
 * created or development, and keeps them in a map keyed by id. getActionLogs refetches the list,
 * rebuilds the map and returns id wrappers in listing order, while getActionLog fills the map on
 * first use and answers from it afterwards.
 */
package com.galtarel.mak.ui.common.widgets.actionlog;

import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogID;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.movex.MovexCst;
import com.galtarel.mak.core.movex.MovexSystem;

import java.util.HashMap;
import java.util.Map;

/**
 * Content provider for all action logs.
 * 
 */
public class AllActionLogContentProvider extends AbstractActionLogContentProvider {

	/** Fetched action logs, mapped on their ID. */
	private Map<String, ActionLog> m_logCache = new HashMap<String, ActionLog>();

	/**
	 * Constructor.
	 * 
	 * @param movexSystem
	 *            The {@link MovexSystem} to fetch available action logs from.
	 */
	public AllActionLogContentProvider(final MovexSystem movexSystem) {
		super(movexSystem);
	}

	@Override
	public final ActionID[] getActionLogs() {
		final String[] locations = new String[] { "archive", MovexCst.getFixFolder(0) };
		final String[] statuses = new String[] {"created", "development"};
		final ActionLog[] actionLogs = ActionLogManager.listActionLogs(getMovexSystem(), locations, null, statuses, null);

		final ActionID[] actionLogIDs = new ActionID[actionLogs.length];
		// The map is cleared first, so it only ever holds the logs of the latest listing.
		m_logCache.clear();
		for (int i = 0; i < actionLogs.length; i++) {
			m_logCache.put(actionLogs[i].getId(), actionLogs[i]);
			// If two logs share an id, the map keeps the later one while the array still holds an
			// entry for each.
			actionLogIDs[i] = new ActionLogID(actionLogs[i].getId());
		}
		return actionLogIDs;
	}

	@Override
	public final ActionLog getActionLog(final String id) {
		// An empty map triggers a fresh listing, so when the listing is empty every lookup lists
		// again and then returns null.
		if (m_logCache.isEmpty()) {
			getActionLogs();
		}
		return m_logCache.get(id);
	}
}
