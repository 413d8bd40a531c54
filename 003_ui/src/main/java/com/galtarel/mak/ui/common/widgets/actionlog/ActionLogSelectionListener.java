package com.galtarel.mak.ui.common.widgets.actionlog;

import java.util.EventListener;

/**
 * Implementing class is notified of changes to an ActionLog selection.
 */
public interface ActionLogSelectionListener extends EventListener {

  /**
   * This method is called upon selection of an action log.
   * 
   * @param event
   *          The event data class
   */
  void actionLogSelected(ActionLogSelectionEvent event);
}
