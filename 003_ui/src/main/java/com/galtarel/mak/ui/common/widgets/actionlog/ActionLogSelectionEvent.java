package com.galtarel.mak.ui.common.widgets.actionlog;

import com.galtarel.mak.core.actionlog.ActionLog;

/**
 * Used to provide info about which action log was selected.
 */
public final class ActionLogSelectionEvent {

  /** The m_log. */
  private ActionLog m_log;

  /**
   * Instantiates a new action log selection event.
   * 
   * @param log
   *          the log
   */
  public ActionLogSelectionEvent(ActionLog log) {
    // The event only carries the log as given. Listeners read it back through
    // getSelectedActionLog.
    m_log = log;
  }

  /**
   * Gets the selected action log.
   * 
   * @return the selected action log
   */
  public ActionLog getSelectedActionLog() {
    return m_log;
  }

}
