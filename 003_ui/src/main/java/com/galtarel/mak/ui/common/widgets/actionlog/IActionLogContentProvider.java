package com.galtarel.mak.ui.common.widgets.actionlog;

import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.movex.MovexSystem;

import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * A content provider for action logs.
 * 
 */
public interface IActionLogContentProvider extends IContentProposalProvider, IStructuredContentProvider {

	/**
	 * Get all action logs.
	 * 
	 * @return an array of action id:s.
	 */
	ActionID[] getCachedActionIDs();

	/**
	 * Get an action log by ID.
	 * 
	 * @param id
	 *            The ID of the action log to fetch.
	 * @return The action log, or <code>null</code> if no action log is found.
	 */
	ActionLog getCachedActionLog(String id);

	/**
	 * Refresh the content.
	 */
	void refresh();

	/**
	 * Add an action log filter to the provider.
	 * 
	 * @param filter
	 *            filter to add.
	 */
	void addActionLogFilter(IActionLogFilter filter);
	
	/**
	 * Remove an action log filter from the provider.
	 * 
	 * @param filter
	 *            filter to remove.
	 */
	void removeActionLogFilter(IActionLogFilter filter);

	/**
	 * Update the action log content provider with a new movex system
	 * 
	 * @param movexSystem
	 *            new movex system
	 */
	void setMovexSystem(MovexSystem movexSystem);

	/**
	 * Get current Movex system used to get action logs from.
	 * 
	 * @return current movex system.
	 */
	MovexSystem getMovexSystem();

}
