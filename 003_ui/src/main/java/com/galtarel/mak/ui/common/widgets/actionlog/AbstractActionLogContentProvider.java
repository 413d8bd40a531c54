package com.galtarel.mak.ui.common.widgets.actionlog;

import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.movex.MovexSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.viewers.Viewer;

/**
 * The Class AbstractActionLogContentProvider.
 */
public abstract class AbstractActionLogContentProvider implements
                IActionLogContentProvider {

  /** The m_movex system. */
  private MovexSystem m_movexSystem;

  /** The m_cached action ids. */
  private ActionID[] m_cachedActionIDs;

  /** The m_cached action logs. */
  private Map<String, ActionLog> m_cachedActionLogs;

  /** The m_action log filters. */
  private List<IActionLogFilter> m_actionLogFilters;

  /**
   * Gets the action logs.
   * 
   * @return the action logs
   */
  public abstract ActionID[] getActionLogs();

  /**
   * Gets the action log.
   * 
   * @param id
   *          the id
   * @return the action log
   */
  public abstract ActionLog getActionLog(String id);

  /**
   * Instantiates a new abstract action log content provider.
   * 
   * @param movexSystem
   *          the movex system
   */
  public AbstractActionLogContentProvider(MovexSystem movexSystem) {
    // Starts with no filters and no cached IDs. Since m_movexSystem is still null here, refresh
    // only runs for a non-null system.
    setMovexSystem(movexSystem);

    m_actionLogFilters = new ArrayList<>();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.jface.fieldassist.IContentProposalProvider#getProposals(java
   * .lang.String, int)
   */
  @Override
  public final IContentProposal[] getProposals(String contents, int position) {
    // Offers IDs whose text starts with the typed text in upper case, and ignores the position.
    // For example, typing "ab" lists IDs starting with "AB". Candidates come from getElements, so
    // every filter applies.
    List<IContentProposal> proposals = new ArrayList<>();

    Object[] objects = getElements(null);
    for (Object o : objects) {
      if (o instanceof ActionID) {
        ActionID actionID = (ActionID) o;
        if (actionID.toString().startsWith(contents.toUpperCase())) {
          final ActionLog log =
                          getCachedActionLog(actionID.getActionLogIDString());
          // Accepting a proposal inserts the log's own ID with the cursor at 0. The label is null.
          proposals.add(new IContentProposal() {

            @Override
            public String getContent() {
              return log.getId();
            }

            @Override
            public int getCursorPosition() {
              return 0;
            }

            @Override
            public String getDescription() {
              return log.getDescription();
            }

            @Override
            public String getLabel() {
              return null;
            }

          });
        }
      }
    }

    return proposals.toArray(new IContentProposal[0]);
  }

  /**
   * Checks whether the log matches all filters.
   * 
   * @param log
   *          the log
   * @return true, if successful
   */
  private boolean matchesFilters(ActionLog log) {
    // Every filter must accept the log, and the first refusal ends the check. An empty filter list
    // accepts all logs.
    for (IActionLogFilter filter : m_actionLogFilters) {
      if (!filter.match(log)) {
        return false;
      }
    }
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.
   * lang.Object)
   */
  @Override
  public final Object[] getElements(Object inputElement) {
    List<ActionID> list = new ArrayList<>();

    // The input element is ignored, so the rows are always the cached IDs.
    for (ActionID id : getCachedActionIDs()) {
      ActionLog log = getCachedActionLog(id.getActionLogIDString());
      // IDs whose log cannot be loaded are left out, as are logs that any filter refuses.
      if (log != null && matchesFilters(log)) {
        list.add(id);
      }
    }

    return list.toArray();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.galtarel.mak.ui.common.widgets.actionlog.IActionLogContentProvider
   * #addActionLogFilter
   * (com.galtarel.mak.ui.common.widgets.actionlog.IActionLogFilter)
   */
  @Override
  public final void
                  addActionLogFilter(IActionLogFilter actionLogFilter) {
    // A filter equal to one already registered is not added twice, so a single removal takes it
    // out.
    if (!m_actionLogFilters.contains(actionLogFilter)) {
      m_actionLogFilters.add(actionLogFilter);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.galtarel.mak.ui.common.widgets.actionlog.IActionLogContentProvider
   * #removeActionLogFilter
   * (com.galtarel.mak.ui.common.widgets.actionlog.IActionLogFilter)
   */
  @Override
  public final void removeActionLogFilter(IActionLogFilter actionLogFilter) {
    m_actionLogFilters.remove(actionLogFilter);
  }

  /*
   * (non-Javadoc)
   * 
   * @seeorg.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.
   * jface.viewers.Viewer, java.lang.Object, java.lang.Object)
   */
  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
  }

  /**
   * Gets the cached action ids.
   * 
   * @return the cached action ids
   */
  @Override
  public final ActionID[] getCachedActionIDs() {
    if (m_cachedActionIDs == null) {
      m_cachedActionIDs = getActionLogs();
    }
    return m_cachedActionIDs;
  }

  /**
   * Gets the cached action log.
   * 
   * @param actionID
   *          the action id
   * @return the cached action log
   */
  @Override
  public final ActionLog getCachedActionLog(String actionID) {
    // A null log is not stored, so an unknown ID calls getActionLog again on every lookup.
    if (m_cachedActionLogs == null) {
      m_cachedActionLogs = new HashMap<>();
    }
    ActionLog log = m_cachedActionLogs.get(actionID);
    if (log == null) {
      log = getActionLog(actionID);
      if (log != null) {
        m_cachedActionLogs.put(actionID, log);
      }
    }
    return log;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galtarel.mak.ui.common.widgets.actionlog.IActionLogContentProvider#
   * refresh ()
   */
  @Override
  public final void refresh() {
    // Only the ID list is dropped. Logs already loaded stay in the map and are reused.
    m_cachedActionIDs = null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.viewers.IContentProvider#dispose()
   */
  @Override
  public final void dispose() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galtarel.mak.ui.common.widgets.actionlog.IActionLogContentProvider#
   * setMovexSystem(com.galtarel.mak.core.movex. MovexSystem)
   */
  @Override
  public final void setMovexSystem(MovexSystem movexSystem) {
    // Refreshes only when a different system instance is given. Passing the same instance keeps
    // the cached IDs.
    boolean doRefresh = m_movexSystem != movexSystem;

    m_movexSystem = movexSystem;

    if (doRefresh) {
      refresh();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galtarel.mak.ui.common.widgets.actionlog.IActionLogContentProvider#
   * getMovexSystem()
   */
  @Override
  public final MovexSystem getMovexSystem() {
    return m_movexSystem;
  }

}
