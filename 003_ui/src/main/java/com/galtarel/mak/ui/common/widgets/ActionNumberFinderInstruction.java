/*
 * Gathers, in a background instruction, the action logs to offer for choosing, and stores the
 * result in the shared Context under "Action_Logs_Size" and "Action_Logs_Chooser". Each log is
 * checked inside a synchronous call on the table's display thread, so the loop waits for the UI
 * thread once per element. When the filter is on, only logs whose user equals the user from the
 * preferences are kept. stop() or cancelling the monitor ends the scan early, and whatever was
 * gathered so far is still stored.
 */
package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Table;

/**
 * Searches for action logs in background
 */
public final class ActionNumberFinderInstruction extends AbstractUserInstruction {
  
  protected ActionLog[] m_actionLogs;
  protected Table m_table;
  /**
   * Once stop() sets this, both the loop test and the per-item check stop adding logs.
   */
  protected boolean m_stopped;
  /**
   * When true, a log is kept only if getUser() equals MAKPreferences.getUser(). Set it through
   * setFilterSelection before run starts.
   */
  protected boolean m_filter;
  
  /**
   * @param table        the table
   * @param system       the MOVEX system
   * @param message      information message for the user
   * @param actionLogs   the action logs
   * @param family       grouping object
   */
  public ActionNumberFinderInstruction(Table table, MovexSystem system, String message, ActionLog[] actionLogs, Object family) {
    
    super(message, family);
    
    m_actionLogs = actionLogs; 
    m_table = table; 
    
  }
  
  @Override
  public IStatus run(final Context context, final IProgressMonitor monitor)
      throws MAKException {
    
    final List<ActionLog> actionLogsList = new ArrayList<ActionLog>();
    
    // If the table is null or disposed, the loop does nothing, and an empty list is still stored
    // in the context.
    for (int i = 0; !m_stopped && 
                    m_table != null && 
                    !m_table.isDisposed() && 
                    i < m_actionLogs.length &&
                    !monitor.isCanceled(); i++) {
      
      // Final copy of the index, because the anonymous Runnable can only capture final locals.
      final int ii = i;
      
      m_table.getDisplay().syncExec(new Runnable() {
        public void run() {
          
          // Conditions are checked again on the UI thread because the table may be disposed, or
          // the job stopped or cancelled, between the loop test and this runnable running. For
          // example, with the filter on and preference user "X", a log with user "Y" is skipped.
          if (!m_table.isDisposed() && 
              !monitor.isCanceled() && 
              !m_stopped &&
              (!m_filter || (m_filter && m_actionLogs[ii].getUser().equals(MAKPreferences.getUser())))) {
            actionLogsList.add(m_actionLogs[ii]);
            
          }
          
        }});
      
    }
    
    // Written even when the scan was cut short, so the size counts only the logs actually
    // collected.
    context.put("Action_Logs_Size", actionLogsList.size());
    context.put("Action_Logs_Chooser",actionLogsList);
    return OK;
    
  }
  
  public void stop()
    {
    m_stopped = true;
    }
  
  public void setFilterSelection(boolean filter) { m_filter = filter; }
  
}
