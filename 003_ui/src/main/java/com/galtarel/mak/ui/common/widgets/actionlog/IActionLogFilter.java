package com.galtarel.mak.ui.common.widgets.actionlog;

import com.galtarel.mak.core.actionlog.ActionLog;

/**
 * Interface for filtering action logs for content providers.
 * 
 */
public interface IActionLogFilter {

	/**
	 *
	 * @param actionLog an action log
	 * @return {@code true} if the action log should be included in the list of action logs
	 */
	boolean match(ActionLog actionLog);
}
