/*
 * Builds the "Action Logs" administration tab: a sash with a table of action logs for the current
 * system on the left and a table of the entities of the selected logs on the right. A project
 * change or refresh loads m_actionLogs and m_users through ActionLogManager, re-sorts with the
 * last comparator column if one is set, and applyFilter rebuilds the left table from that array
 * through the four filter fields. Selecting rows runs a UI-thread job that fills the right table.
 * Context menus and keys on both tables delete logs or entries, set a status, or export rows to a
 * two-sheet xls workbook. Holding Shift sets a shared flag that skips the delete confirmations.
 */
package com.galtarel.mak.ui.views.administration.actionlogs;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogCst;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogFilterDialog;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.text.ToolTips;
import com.galtarel.mak.ui.views.administration.AbstractAdministrationTab;
import com.galtarel.mak.ui.views.administration.AdministrationTab;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * ActionLogTab displays all action numbers, delivered in {@link MovexSystem} for the selected {@link Project}. This
 * class is also responsible for updating the view via filters.
 */
public final class ActionLogTab extends AbstractAdministrationTab implements AdministrationTab {

  /**
   * Shared success result returned by the jobs in setStatus and updateSelection when they finish
   * without error.
   */
  protected static final IStatus OK = new Status(IStatus.OK, MAKCorePlugin.getDefault().getBundle().getSymbolicName(),
      IStatus.OK, "", null); //$NON-NLS-1$
  private static final Logger LOGGER = Logger.getLogger(ActionLogTab.class);
  private static final String LOCATION = "Location"; //$NON-NLS-1$

  /**
   * One row per action log that passes the filters, with the ActionLog as item data; column 0
   * holds the id, which refresh, ActionLogDialog and setStatus read back.
   */
  protected Table m_actionlogsTable;
  /**
   * One row per entity of the selected logs, with the ActionLogEntity as item data, which
   * deleteEntries reads; applyFilter, updateSelection and setStatus clear it.
   */
  protected Table m_detailsTable;
  /**
   * Null until projectChanged receives a non-null project; passed to the manager query, to every
   * ActionLogEntities and to the remove calls.
   */
  protected MovexSystem          m_movexSystem;
  /**
   * True only while Shift is held down on either table; when true, deleteActionLogs and
   * deleteEntries skip the confirmation dialog.
   */
  protected boolean              m_supressConfirm;
  /**
   * Kept as a field so updateSelection can hide the whole "Set status" submenu for selections it
   * must not apply to.
   */
  protected MenuManager          m_statusSubMenu;
  /**
   * Remembers the column of the last header click, so refresh can re-sort fresh data the same way.
   */
  protected ActionLogComparator m_actionLogComparator;
  /**
   * Master list of all loaded logs, filtered or not; header clicks and refresh sort it in place,
   * and applyFilter always rebuilds the left table from it.
   */
  protected ActionLog[]          m_actionLogs;

  private Composite m_tabArea;
  // cleared, not replaced, each time the action logs are retrieved
  private Set<String>              m_users = new HashSet<String>();
  /**
   * Filter state set by handleFilterAction: a null or empty array, or a null or empty user string,
   * means no restriction on that field.
   */
  private String[] m_fixFilter;
  private String[] m_componentFilter;
  private String[] m_statusFilter;
  private String m_userFilter;

  /**
   * The tab area must be built before setControl, so createTabArea runs before the control is
   * attached to the tab item.
   */
  public ActionLogTab(final TabFolder tabFolder) {
    final TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
    tabItem.setText("Action Logs");

    createTabArea(tabFolder);

    tabItem.setControl(m_tabArea);

    m_movexSystem = null;
    m_supressConfirm = false;
  }

  private void createTabArea(final TabFolder tabFolder) {
    m_tabArea = new Composite(tabFolder, SWT.NONE);

    final GridLayout layout = new GridLayout(2, false);
    m_tabArea.setLayout(layout);

    createActionLogSash(m_tabArea);
  }

  private void createActionLogSash(final Composite parent) {
    final SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);
    final GridData layoutData = new GridData();
    layoutData.horizontalAlignment = GridData.FILL;
    layoutData.verticalAlignment = GridData.FILL;
    layoutData.grabExcessHorizontalSpace = true;
    layoutData.grabExcessVerticalSpace = true;
    sashForm.setLayoutData(layoutData);

    createActionLogList(sashForm);
    createActionLogContentsTable(sashForm);

    // Weights 1:2 give the action log list one third of the width and the contents table two
    // thirds.
    sashForm.setWeights(new int[] {1, 2});
  }

  private void createActionLogContentsTable(final Composite parent) {
    final Group group = new Group(parent, SWT.NONE);
    group.setText("Contents");
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    group.setLayoutData(layoutData);
    GridLayout layout = new GridLayout(1, true);
    group.setLayout(layout);

    createActionLogTable(group);
  }

  private void createActionLogList(final Composite parent) {
    final Group group = new Group(parent, SWT.NONE);
    group.setText("Action Logs");
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    group.setLayoutData(layoutData);
    GridLayout layout = new GridLayout(1, true);
    group.setLayout(layout);

    createTable(group);
  }

  private void createTable(final Composite parent) {
    // MULTI selection lets several logs be shown in the details, have a status set, be deleted or
    // be exported at once.
    m_actionlogsTable = new Table(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
    m_actionlogsTable.setHeaderVisible(true);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    m_actionlogsTable.setLayoutData(layoutData);

    m_actionLogComparator = new ActionLogComparator();

    final TableColumn col1 = new TableColumn(m_actionlogsTable, SWT.NONE);
    col1.setText("A/N");
    col1.setWidth(100);
    // Each header listener follows the same steps: it sets the comparator column to the header's
    // index (0 to 4, matching the text columns filled in applyFilter), sorts the master array in
    // place, marks the sort column, and rebuilds the table.
    col1.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetDefaultSelected(final SelectionEvent e) {
        widgetSelected(e);
      }

      @Override
      public void widgetSelected(final SelectionEvent e) {
        m_actionLogComparator.setColumn(0);
        Arrays.sort(m_actionLogs, m_actionLogComparator);
        m_actionlogsTable.setSortColumn(col1);
        applyFilter();
      }
    });

    final TableColumn col2 = new TableColumn(m_actionlogsTable, SWT.NONE);
    col2.setText(LOCATION);
    col2.setWidth(50);
    col2.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetDefaultSelected(final SelectionEvent e) {
        widgetSelected(e);
      }

      @Override
      public void widgetSelected(final SelectionEvent e) {
        m_actionLogComparator.setColumn(1);
        Arrays.sort(m_actionLogs, m_actionLogComparator);
        m_actionlogsTable.setSortColumn(col2);
        applyFilter();
      }
    });

    final TableColumn col3 = new TableColumn(m_actionlogsTable, SWT.NONE);
    col3.setText("Cmp");
    col3.setWidth(50);
    col3.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetDefaultSelected(final SelectionEvent e) {
        widgetSelected(e);
      }

      @Override
      public void widgetSelected(final SelectionEvent e) {
        m_actionLogComparator.setColumn(2);
        Arrays.sort(m_actionLogs, m_actionLogComparator);
        m_actionlogsTable.setSortColumn(col3);
        applyFilter();
      }
    });

    final TableColumn col4 = new TableColumn(m_actionlogsTable, SWT.NONE);
    col4.setText("MAK Status");
    col4.setWidth(100);
    col4.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetDefaultSelected(final SelectionEvent e) {
        widgetSelected(e);
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
        m_actionLogComparator.setColumn(3);
        Arrays.sort(m_actionLogs, m_actionLogComparator);
        m_actionlogsTable.setSortColumn(col4);
        applyFilter();
      }
    });

    final TableColumn col5 = new TableColumn(m_actionlogsTable, SWT.NONE);
    col5.setText("User");
    col5.setWidth(50);
    col5.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
        m_actionLogComparator.setColumn(4);
        Arrays.sort(m_actionLogs, m_actionLogComparator);
        m_actionlogsTable.setSortColumn(col5);
        applyFilter();
      }
    });

    // Both plain and default selection refill the details table for the current selection.
    m_actionlogsTable.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        updateSelection();
      }

      @Override
      public void widgetDefaultSelected(final SelectionEvent e) {
        updateSelection();
      }
    });

    final Action deleteAction = new Action(Labels.getString("delete.mnemonic")) { //$NON-NLS-1$
      @Override
      public void run() {
        deleteActionLogs();
      }
    };
    final Action exportSelectedAction = new Action(Labels.getString("export.selected")) { //$NON-NLS-1$
      @Override
      public void run() {
        exportSelection();
      }
    };
    final Action exportAllAction = new Action(Labels.getString("export.all")) { //$NON-NLS-1$
      @Override
      public void run() {
        exportAll();
      }
    };
    final MenuManager manager = new MenuManager();
    // The delete entry and the Del key further down are only offered when LPD is not enabled;
    // status and export entries are always present.
    if (LPD.isEnabled() == false) {
      deleteAction.setToolTipText(ToolTips.getString("delete")); //$NON-NLS-1$
      deleteAction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/delete.gif")); //$NON-NLS-1$
      manager.add(deleteAction);
    }
    manager.add(createSetStatusAction());
    manager.add(exportSelectedAction);
    manager.add(exportAllAction);
    final Menu menu = manager.createContextMenu(m_actionlogsTable);
    m_actionlogsTable.setMenu(menu);

    // Shift press and release toggle m_supressConfirm, so pressing Del while holding Shift deletes
    // without confirmation.
    m_actionlogsTable.addKeyListener(new KeyListener() {

      @Override
      public void keyPressed(final KeyEvent e) {
        if (e.keyCode == SWT.SHIFT) {
          m_supressConfirm = true;
        }

        if (LPD.isEnabled() == false && e.keyCode == SWT.DEL) {
          deleteActionLogs();
        }
      }

      @Override
      public void keyReleased(final KeyEvent e) {
        if (e.keyCode == SWT.SHIFT) {
          m_supressConfirm = false;
        }
      }
    });
  }

  /**
   * Builds a submenu with four status actions and keeps its manager so updateSelection can hide
   * it.
   */
  private IContributionItem createSetStatusAction() {
    m_statusSubMenu = new MenuManager("Set status"); //$NON-NLS-1$
    m_statusSubMenu.add(createStatusAction("development"));
    m_statusSubMenu.add(createStatusAction("test"));
    m_statusSubMenu.add(createStatusAction("approved"));
    m_statusSubMenu.add(createStatusAction("rejected"));
    return m_statusSubMenu;
  }

  /**
   * The label and tooltip keys are "makstatus_" plus the status, e.g. "test" gives
   * "makstatus_test"; the raw status string itself is what setStatus stores.
   */
  private IAction createStatusAction(final String makStatus) {
    final Action action = new Action(Labels.getString("makstatus_" + makStatus)) { //$NON-NLS-1$
      @Override
      public void run() {
        setStatus(makStatus);
      }
    };
    action.setToolTipText(ToolTips.getString("makstatus_" + makStatus)); //$NON-NLS-1$
    return action;
  }

  /**
   * Runs as a UI-thread job: for each selected log it sets the status and saves it. On the first
   * failed save it returns an error status at once, so logs earlier in the selection stay saved
   * and later ones are left unchanged. At the end it rebuilds the tables and shows the entities of
   * the updated logs.
   */
  protected void setStatus(final String makStatus) {
    new WorkbenchJob("") { //$NON-NLS-1$
      @Override
      public IStatus runInUIThread(final IProgressMonitor monitor) {
        // Cleared first because updateDetails only appends rows.
        m_detailsTable.removeAll();

        final TableItem[] selection = m_actionlogsTable.getSelection();
        final int length = selection.length;
        monitor.beginTask("Setting status on:", length); //$NON-NLS-1$
        try {
          final ActionLogEntities[] logs = new ActionLogEntities[length];
          for (int i = 0; i < length; i++) {
            final String id = selection[i].getText();
            monitor.subTask(id);
            
            final ActionLog actionLog = (ActionLog) selection[i].getData();
            actionLog.setMakStatus(makStatus);

            try {
              actionLog.save();
            } catch (final MAKException e) {
              return new Status(IStatus.ERROR, MAKCorePlugin.getDefault().getBundle().getSymbolicName(), IStatus.ERROR,
                  "Failed to set status, perhaps the action log view was not in synch with the server", e); //$NON-NLS-1$
            }

            // Each log gets its own single-element ActionLogEntities. They are built before
            // applyFilter runs, because applyFilter disposes the selected TableItems.
            logs[i] = new ActionLogEntities(m_movexSystem, new ActionLog[] {actionLog});
            monitor.worked(1);
          }

          try {
            // Order matters: applyFilter empties the details table, so updateDetails must come
            // after it or the new rows would be removed.
            applyFilter();
            updateDetails(logs);
          } catch (MAKException e) {
            return new Status(IStatus.ERROR, MAKCorePlugin.getDefault().getBundle().getSymbolicName(), IStatus.ERROR,
                "Unable to display/show action log details", e); //$NON-NLS-1$
          }
        } finally {
          monitor.done();
        }

        return OK;
      }
    }.schedule();
  }

  /**
   * Runs as a UI-thread job with a wait cursor. It clears the details, builds a tooltip from the
   * ids and descriptions of the selected logs, and fills the details for them. It then hides the
   * status submenu if any selected log is "created" or "exported". With an empty selection the
   * details are only cleared, and the tooltip and submenu keep their previous state.
   */
  protected void updateSelection() {
    new WorkbenchJob("") { //$NON-NLS-1$
      @Override
      public IStatus runInUIThread(final IProgressMonitor monitor) {
        final Cursor busy = new Cursor(getDisplay(), SWT.CURSOR_WAIT);
        m_actionlogsTable.setCursor(busy);
        m_detailsTable.removeAll();

        try {
          final TableItem[] selection = m_actionlogsTable.getSelection();
          if (selection.length > 0) {
            // Each selected log adds "id: ", a newline, its description and a blank line to the
            // tooltip text.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < selection.length; i++) {
              String desc = ((ActionLog) selection[i].getData()).getDescription();
              sb.append(selection[i].getText()+": \n" + desc + "\n\n");
            }
            // If the trimmed text exceeds 200 characters, the buffer is cut to its first 199,
            // trimmed, and "\n..." is appended; for example 350 characters become 199 (or fewer
            // after trimming) plus the marker.
            if (sb.toString().trim().length() > 200) {
              sb.setLength(199);
              String temp = sb.toString();
              sb = new StringBuffer();
              sb.append(temp.trim());
              sb.append("\n...");
            }
            m_actionlogsTable.setToolTipText(sb.toString().trim());

            final int length = selection.length;
            // One work unit per selected log plus one for updateDetails, hence length + 1.
            monitor.beginTask("Updating selection", length + 1); //$NON-NLS-1$
            final ActionLogEntities[] logs = new ActionLogEntities[length];
            for (int i = 0; i < length; i++) {
              final ActionLog log = (ActionLog) selection[i].getData();
              logs[i] = new ActionLogEntities(m_movexSystem, new ActionLog[] {log});
              monitor.worked(1);
            }

            updateDetails(logs);
            monitor.worked(1);

            // The flag is ANDed across the selection, so one "created" or "exported" log among
            // several "test" logs hides the submenu.
            boolean enabled = true;
            for (int i = 0; i < selection.length; i++) {
              final ActionLog actionLog = (ActionLog) selection[i].getData();
              enabled = !(actionLog.getMakStatus().equals("created") 
                  || actionLog.getMakStatus().equals("exported")) && enabled;
            }
            m_statusSubMenu.setVisible(enabled);
            // The parent menu manager is forced to update so the visibility change shows in the
            // context menu.
            m_statusSubMenu.getParent().update(true);
          }
        } catch (final MAKException e) {
          MAKUIPlugin.getDefault().showError("Could not parse actionlog details", e); //$NON-NLS-1$
          return new Status(IStatus.OK, MAKUIPlugin.getDefault().getBundle().getSymbolicName(), IStatus.OK, "", null); //$NON-NLS-1$
        } finally {
          monitor.done();
          m_actionlogsTable.setCursor(null);
          busy.dispose();
        }

        return OK;
      }
    }.schedule();
  }

  /**
   * Appends one details row per entity of each given ActionLogEntities in the column order name,
   * path, component, id, status. A null path becomes an empty string. Callers must clear the table
   * first. Each row's data is the entity, which deleteEntries relies on.
   */
  protected void updateDetails(final ActionLogEntities[] actionLogs) throws MAKException {
    for (int k = 0; k < actionLogs.length; k++) {
      final ActionLogEntity[] entries = actionLogs[k].listEntities();
      for (int i = 0; i < entries.length; i++) {
        final ActionLogEntity entity = entries[i];
        final TableItem item = new TableItem(m_detailsTable, SWT.NONE);
        item.setText(0, entity.getName());

        if (entity.getPath() != null) {
          item.setText(1, entity.getPath().toString());
        } else {
          item.setText(1, ""); //$NON-NLS-1$
        }
        item.setText(2, entity.getComponent());
        item.setText(3, entity.getActionLog().getId());
        try {
          // The status is looked up by the log id within the same ActionLogEntities; if that
          // lookup throws, the status cell is simply left empty.
          item.setText(4, actionLogs[k].getActionLog(entity.getActionLog().getId()).getMakStatus());
        } catch (final MAKException e) {
          // NOP
        }
        item.setData(entity);
      }
    }

    pack(m_detailsTable);
  }

  /**
   * Creates the four-column details table; its delete menu and Del and Shift key handling exist
   * only when LPD is not enabled.
   */
  private void createActionLogTable(final Composite parent) {
    m_detailsTable = new Table(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
    m_detailsTable.setHeaderVisible(true);
    m_detailsTable.setLinesVisible(true);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    m_detailsTable.setLayoutData(layoutData);

    final TableColumn fileCol = new TableColumn(m_detailsTable, SWT.NONE);
    fileCol.setText(Labels.getString("name")); //$NON-NLS-1$
    fileCol.setWidth(150);

    final TableColumn pathCol = new TableColumn(m_detailsTable, SWT.NONE);
    pathCol.setText(Labels.getString("path")); //$NON-NLS-1$
    pathCol.setWidth(200);

    final TableColumn typeCol = new TableColumn(m_detailsTable, SWT.NONE);
    typeCol.setText("Cmp");
    typeCol.setWidth(100);

    final TableColumn actionCol = new TableColumn(m_detailsTable, SWT.NONE);
    actionCol.setText("A/N");
    actionCol.setWidth(100);

    if (LPD.isEnabled() == false) {
      final Action deleteAction = new Action(Labels.getString("delete.mnemonic")) { //$NON-NLS-1$
        @Override
        public void run() {
          deleteEntries();
        }
      };
      deleteAction.setToolTipText(ToolTips.getString("delete")); //$NON-NLS-1$
      deleteAction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/delete.gif")); //$NON-NLS-1$
      final MenuManager manager = new MenuManager();
      manager.add(deleteAction);
      final Menu menu = manager.createContextMenu(m_detailsTable);
      m_detailsTable.setMenu(menu);

      m_detailsTable.addKeyListener(new KeyListener() {

        @Override
        public void keyPressed(final KeyEvent e) {
          if (e.keyCode == SWT.SHIFT) {
            m_supressConfirm = true;
          }
          if (e.keyCode == SWT.DEL) {
            deleteEntries();
          }
        }

        @Override
        public void keyReleased(final KeyEvent e) {
          if (e.keyCode == SWT.SHIFT) {
            m_supressConfirm = false;
          }
        }
      });
    }
  }

  /**
   * Entity rows take priority: the details selection is deleted if there is one, otherwise the log
   * selection; nothing happens when neither table has a selection.
   */
  protected void delete() {
    if (m_detailsTable.getSelectionCount() > 0) {
      deleteEntries();
    } else if (m_actionlogsTable.getSelectionCount() > 0) {
      deleteActionLogs();
    }
  }

  /**
   * Unless Shift is held, asks for confirmation listing the selected ids, then removes each log
   * from the current system and reloads everything through refresh. An empty selection still opens
   * an empty confirmation when Shift is not held.
   */
  protected void deleteActionLogs() {
    final TableItem[] selection = m_actionlogsTable.getSelection();
    final String msg = "Delete the following action numbers?";
    if (m_supressConfirm == false && confirm(selection, msg) == false) {
      return;
    }
    for (int i = 0; i < selection.length; i++) {
      ((ActionLog) selection[i].getData()).remove(m_movexSystem);
    }
    refresh();
  }

  /**
   * Only the "Ok" button (index 0, equal to Window.OK) confirms; Cancel or closing the dialog
   * returns false.
   */
  private boolean confirm(final TableItem[] selection, final String msg) {
    if (new ActionLogDialog(m_tabArea.getShell(), msg, selection).open() == Window.OK) {
      return true;
    }
    return false;
  }

  /**
   * Row indices are taken before anything changes so the same rows can be removed at the end. Each
   * entity is removed from its log. The affected logs are collected in a set so a log with several
   * deleted entries is saved once. A failed save shows an error for that log and the loop
   * continues. The rows are then removed whatever the save outcome.
   */
  protected void deleteEntries() {
    final TableItem[] selection = m_detailsTable.getSelection();
    final int[] indices = m_detailsTable.getSelectionIndices();
    final String msg = "Delete the following action number entries?";
    if (m_supressConfirm == false && confirm(selection, msg) == false) {
      return;
    }

    final Set<ActionLog> logs = new HashSet<ActionLog>();
    for (int i = 0; i < selection.length; i++) {
      final ActionLogEntity entity = (ActionLogEntity) selection[i].getData();
      final ActionLog actionLog = entity.getActionLog();
      logs.add(actionLog);
      actionLog.remove(entity, m_movexSystem);
    }

    final Iterator<ActionLog> i = logs.iterator();
    while (i.hasNext()) {
      final ActionLog actionLog = i.next();
      try {
        actionLog.save();
      } catch (final MAKException e) {
        final IStatus status =
            new Status(IStatus.ERROR, MAKCorePlugin.getDefault().getBundle().getSymbolicName(), IStatus.ERROR, e
                .getMessage(), e);
        ErrorDialog.openError(m_tabArea.getShell(), "Delete action number entries",
            "Could not delete an entry from " + actionLog.getId() + ".", status);
      }
    }

    m_detailsTable.remove(indices);
  }

  /**
   * Confirmation dialog whose custom area lists the column 0 text of each given row in a
   * scrollable list.
   */
  private final static class ActionLogDialog extends MessageDialog {

    private final TableItem[] m_items;

    public ActionLogDialog(final Shell shell, final String msg, final TableItem[] items) {
      // Button labels "Ok" and "Cancel", with index 1 making Cancel the default button.
      super(shell, "Confirm delete", null, msg, MessageDialog.QUESTION, new String[] {"Ok", "Cancel"}, 1);
      m_items = items;
    }

    @Override
    public Control createCustomArea(final Composite parent) {
      parent.setLayout(new GridLayout());
      final List table = new List(parent, SWT.V_SCROLL | SWT.BORDER | SWT.SINGLE);
      final GridData layoutData = new GridData();
      // Fixed size hints keep the list at 390 by 100 pixels however many ids it holds.
      layoutData.heightHint = 100;
      layoutData.widthHint = 390;
      table.setLayoutData(layoutData);
      for (int i = 0; i < m_items.length; i++) {
        table.add(m_items[i].getText());
      }
      return table;
    }
  }

  /**
   * A null project clears the system; the list is refreshed in both cases, so a null project
   * yields a list loaded for a null system.
   */
  @Override
  public void projectChanged(final Project project) {
    if (project != null) {
      m_movexSystem = project.getMovexSystem();  
    }
    else {
      m_movexSystem = null;
    }
    refresh();
  }

  /**
   * Reloads the logs and re-sorts them if a sort column is set, then rebuilds the table and tries
   * to reselect the previously selected id. The selected index is read after loading but before
   * applyFilter, so it still refers to the old rows. For example, if "A100" was at row 3 and sorts
   * to row 7 after reloading, row 7 is selected.
   */
  @Override
  public void refresh() {
    String selAN = "NONE";

    retrieveActionLogs();

    int selIndex = m_actionlogsTable.getSelectionIndex();
    if (selIndex > 0)
      selAN = m_actionlogsTable.getItem(selIndex).getText(0);

    final TableColumn sortedCol = m_actionlogsTable.getSortColumn();
    if (sortedCol != null) {
      Arrays.sort(m_actionLogs, m_actionLogComparator);
    }

    applyFilter();

    if (selIndex > 0) {
      selIndex = getIndexForSelectedAN(selAN);
    }

    m_actionlogsTable.setSelection(selIndex);
  }

  /**
   * Compares column 0 case-insensitively and returns the first matching row index, or 0 when no
   * row matches.
   */
  private int getIndexForSelectedAN (String actionLog) {
    TableItem[] tableItems = m_actionlogsTable.getItems();
    for(int i = 0; i < tableItems.length; i++) {
      TableItem item = m_actionlogsTable.getItem(i);
      if (actionLog.equalsIgnoreCase(item.getText(0))) {
        return i;
      }
    }

    return 0;
  }

  /**
   * Both tables are emptied because rebuilding the log rows drops the selection that the details
   * belonged to. With no logs loaded, both stay empty.
   */
  protected void applyFilter() {
    m_detailsTable.removeAll();
    m_actionlogsTable.removeAll();

    if (m_actionLogs == null || m_actionLogs.length < 1) {
      return;
    }

    for (int i = 0; i < m_actionLogs.length; i++) {
      if (passFilters(m_actionLogs[i]) == false) {
        continue;
      }

      final TableItem item = new TableItem(m_actionlogsTable, SWT.NONE);
      item.setText(0, m_actionLogs[i].getId());
      item.setData(m_actionLogs[i]);
      item.setText(1, m_actionLogs[i].getFixFolderName());
      item.setText(2, m_actionLogs[i].getComponent());
      item.setText(3, m_actionLogs[i].getMakStatus());
      // Text columns 0 to 4 follow the header order and the comparator column indices set by the
      // header listeners.
      item.setText(4, m_actionLogs[i].getUser());
    }

    pack(m_actionlogsTable);
  }

  /**
   * A log is shown only when all four filters pass; the first failing one rejects it.
   */
  private boolean passFilters(final ActionLog log) {
    if (passFilter(m_fixFilter, log.getFixFolderName()) == false) {
      return false;
    }

    if (passFilter(m_componentFilter, log.getComponent()) == false) {
      return false;
    }

    if (passFilter(m_statusFilter, log.getMakStatus()) == false) {
      return false;
    }

    if (passFilter(m_userFilter, log.getUser()) == false) {
      return false;
    }

    return true;
  }

  /**
   * An empty or null array accepts everything; otherwise the value must equal one entry exactly,
   * case-sensitively. For example, {"HFix", "TFix"} accepts "TFix" but rejects "VFix" and a null
   * value.
   */
  private boolean passFilter(String[] filter, String value) {
    if (filter == null || filter.length < 1) {
      return true;
    }

    for (int i = 0; i < filter.length; i++) {
      if (filter[i].equals(value)) {
        return true;
      }
    }

    return false;
  }

  /**
   * A null or empty user filter accepts every user; otherwise only an exact, case-sensitive match
   * passes.
   */
  private boolean passFilter(String filter, String value) {
    if (filter == null || filter.length() < 1) {
      return true;
    }

    return filter.equals(value);
  }

  /**
   * Queries all logs for the current system with the four other criteria left null, and gathers
   * the distinct users (via the set) for the filter dialog.
   */
  private void retrieveActionLogs() {
    m_users.clear();
    m_actionLogs = ActionLogManager.listActionLogs(m_movexSystem, null, null, null, null);
    for (int i = 0; i < m_actionLogs.length; i++) {
      m_users.add(m_actionLogs[i].getUser());
    }
  }

  /**
   * Preloads the filter dialog with fixed fix types, the system's components, all statuses, the
   * loaded users and the current selections. With no system it calls clearAll and returns without
   * opening the dialog. On OK it stores the new selections, rebuilds the table, and checks the
   * action when any filter is non-empty.
   */
  @Override
  public void handleFilterAction(final Action action) {
    final ActionLogFilterDialog dlg = new ActionLogFilterDialog(Display.getDefault().getActiveShell(), 29);
    dlg.setFixTypes(new String[] { "HFix", "TFix", "VFix", "archive"});

    if (m_movexSystem == null) {
      dlg.clearAll();
      return;
    } else {
      dlg.setComponents(m_movexSystem.listComponents());
      dlg.setStatuses(ActionLogCst.ALL_STATUSES);
      dlg.setUsers(m_users.toArray(new String[m_users.size()]));
      dlg.setSelectedFixTypes(m_fixFilter);
      dlg.setSelectedComponents(m_componentFilter);
      dlg.setSelectedStatuses(m_statusFilter);
      dlg.setSelectedUser(m_userFilter);
    }

    if (dlg.open() == Window.OK) {
      m_fixFilter = dlg.getSelectedFixTypes();
      m_componentFilter = dlg.getSelectedComponents();
      m_statusFilter = dlg.getSelectedStatuses();
      m_userFilter = dlg.getSelectedUser();
      applyFilter();

      // The action's checked state signals whether any filter is active; all four empty unchecks
      // it.
      if (m_fixFilter.length > 0 || m_componentFilter.length > 0 || m_statusFilter.length > 0 || m_userFilter.length() > 0) {
        action.setChecked(true);
      } else {
        action.setChecked(false);
      }
    }
  }

  /**
   * Writes headers to row 0 of both sheets. Each item's log goes to row i + 1 of the action log
   * sheet. Entity rows go to the contents sheet through one counter that continues across logs: if
   * log A has two entities and log B three, A fills rows 1–2 and B rows 3–5. On either error it
   * shows a message and returns. The stream is closed in every case, and the success message
   * appears only after the workbook is written.
   */
  protected void export(final TableItem[] items) {
    String path = openFileChooser();
    if (path == null) {
      return;
    }

    final HSSFWorkbook wb = new HSSFWorkbook();
    final HSSFSheet actionLogSheet = wb.createSheet(Labels.getString("action_log")); //$NON-NLS-1$
    final HSSFSheet contentsSheet = wb.createSheet(Labels.getString("contents")); //$NON-NLS-1$
    setHeaders(wb, actionLogSheet, contentsSheet);

    FileOutputStream fileOut = null;
    try {
      fileOut = new FileOutputStream(path);
      int counter = 1;
      for (int i = 0; i < items.length; i++) {
        final ActionLog actionlog = (ActionLog) items[i].getData();
        final HSSFRow actionLogRow = actionLogSheet.createRow(i + 1);
        fillActionLogSheet(actionLogRow, actionlog);

        final ActionLogEntities actionLogEntities = new ActionLogEntities(m_movexSystem, new ActionLog[] {actionlog});
        final ActionLogEntity[] entities = actionLogEntities.listEntities();
        for (int j = 0; j < entities.length; j++, counter++) {
          final HSSFRow contentRow = contentsSheet.createRow(counter);
          fillContentSheet(contentRow, entities[j]);
        }
      }
      wb.write(fileOut);
    } catch (final MAKException e) {
      LOGGER.error(e);
      MessageDialog.openError(Display.getDefault().getActiveShell(), Labels.getString("error"), e.getMessage());
      return;
    } catch (final IOException e) {
      LOGGER.error(e);
      MessageDialog.openError(Display.getDefault().getActiveShell(), Labels.getString("error"),
          Messages.getString("ActionLogTab.error.export_error", e.getMessage()));
      return;
    } finally {
      IOUtils.closeQuietly(fileOut);
    }

    MessageDialog.openInformation(Display.getDefault().getActiveShell(), Labels.getString("export.selected"),
        Messages.getString("ActionLogTab.inform.success", path));
  }

  /**
   * Repeats the save dialog until the user picks a file that does not exist or confirms
   * overwriting one. A cancelled or empty choice returns null. The extension is forced to xls, so
   * "report.txt" and "report" both become "report.xls".
   */
  private String openFileChooser() {
    boolean clear = false;
    String path = null;
    do {
      path = openFileDialog();
      if (path == null || path.length() < 1) {
        return null;
      }

      final IPath ipath = new Path(path);
      // The existence check below runs on the renamed path, so the overwrite warning concerns the
      // file that will actually be written.
      path = ipath.removeFileExtension().addFileExtension("xls").toOSString(); //$NON-NLS-1$

      final File file = new File(path);
      if (file.exists()) {
        clear = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), Labels.getString("warning"),
            Messages.getString("ActionLogTab.warning.file_exists", path));
      } else {
        clear = true;
      }
    } while (clear == false);
    return path;
  }

  /**
   * Six cells in the same order as the headers set in setActionLogHeaders, with the description
   * last.
   */
  private void fillActionLogSheet(final HSSFRow row, final ActionLog actionlog) {
    row.createCell((short) 0).setCellValue(new HSSFRichTextString(actionlog.getId()));
    row.createCell((short) 1).setCellValue(new HSSFRichTextString(actionlog.getFixFolderName()));
    row.createCell((short) 2).setCellValue(new HSSFRichTextString(actionlog.getComponent()));
    row.createCell((short) 3).setCellValue(new HSSFRichTextString(actionlog.getMakStatus()));
    row.createCell((short) 4).setCellValue(new HSSFRichTextString(actionlog.getUser()));
    row.createCell((short) 5).setCellValue(new HSSFRichTextString(actionlog.getDescription()));
  }

  /**
   * The path cell is left absent rather than empty when the entity has no path.
   */
  private void fillContentSheet(final HSSFRow row, final ActionLogEntity entity) {
    row.createCell((short) 0).setCellValue(new HSSFRichTextString(entity.getName()));

    if (entity.getPath() != null) {
      row.createCell((short) 1).setCellValue(new HSSFRichTextString(entity.getPath().toString()));
    }

    row.createCell((short) 2).setCellValue(new HSSFRichTextString(entity.getComponent()));
    row.createCell((short) 3).setCellValue(new HSSFRichTextString(entity.getActionLog().getId()));
  }

  /**
   * Shows an error instead of opening the file dialog when no log row is selected.
   */
  protected void exportSelection() {
    if (m_actionlogsTable.getSelection().length == 0) {
      MessageDialog.openError(Display.getDefault().getActiveShell(), Labels.getString("error"),
          Messages.getString("ActionLogTab.error.no_export"));
    } else {
      export(m_actionlogsTable.getSelection());
    }
  }

  /**
   * Exports only the rows currently in the table, which are the logs that passed the filters.
   */
  protected void exportAll() {
    export(m_actionlogsTable.getItems());
  }

  /**
   * Save dialog restricted to *.xls; SWT returns null when it is cancelled, which openFileChooser
   * treats as abort.
   */
  protected String openFileDialog() {
    final FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
    dialog.setText(Labels.getString("action_log_save")); //$NON-NLS-1$
    dialog.setFilterNames(new String[] {Labels.getString("ActionLogTab.xls_export")});
    dialog.setFilterExtensions(new String[] {"*.xls"});
    dialog.setFileName("*.xls");
    return dialog.open();
  }

  /**
   * One bold, centred style is created and shared by the header cells of both sheets.
   */
  protected void setHeaders(final HSSFWorkbook wb, final HSSFSheet actionlogSheet, final HSSFSheet contentsSheet) {
    final HSSFCellStyle boldAlignCellStyle = wb.createCellStyle();

    final HSSFFont font = wb.createFont();
    font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
    boldAlignCellStyle.setFont(font);
    boldAlignCellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

    setActionLogHeaders(actionlogSheet, boldAlignCellStyle);
    setContentsHeaders(contentsSheet, boldAlignCellStyle);
  }

  /**
   * Row 0 holds six titles matching the cells filled by fillActionLogSheet; the description column
   * gets the largest width.
   */
  private void setActionLogHeaders(final HSSFSheet actionlogSheet, final HSSFCellStyle boldAlignCellStyle) {
    final HSSFRow hssfRow = actionlogSheet.createRow(0);

    actionlogSheet.setColumnWidth((short) 0, (short) 4354);
    actionlogSheet.setColumnWidth((short) 1, (short) 4354);
    actionlogSheet.setColumnWidth((short) 2, (short) 4354);
    actionlogSheet.setColumnWidth((short) 3, (short) 4354);
    actionlogSheet.setColumnWidth((short) 4, (short) 4354);
    actionlogSheet.setColumnWidth((short) 5, (short) 21917);

    final HSSFCell cell1 = hssfRow.createCell((short) 0);
    cell1.setCellValue(new HSSFRichTextString(Labels.getString("ActionLogTab.action_number"))); //$NON-NLS-1$
    cell1.setCellStyle(boldAlignCellStyle);

    final HSSFCell cell2 = hssfRow.createCell((short) 1);
    cell2.setCellValue(new HSSFRichTextString(Labels.getString("ActionLogTab.location"))); //$NON-NLS-1$
    cell2.setCellStyle(boldAlignCellStyle);

    final HSSFCell cell3 = hssfRow.createCell((short) 2);
    cell3.setCellValue(new HSSFRichTextString(Labels.getString("ActionLogTab.component"))); //$NON-NLS-1$
    cell3.setCellStyle(boldAlignCellStyle);

    final HSSFCell cell4 = hssfRow.createCell((short) 3);
    cell4.setCellValue(new HSSFRichTextString(Labels.getString("ActionLogTab.mak_status"))); //$NON-NLS-1$
    cell4.setCellStyle(boldAlignCellStyle);
    
    final HSSFCell cell5 = hssfRow.createCell((short) 4);
    cell5.setCellValue(new HSSFRichTextString(Labels.getString("ActionLogTab.user"))); //$NON-NLS-1$
    cell5.setCellStyle(boldAlignCellStyle);
    
    final HSSFCell cell6 = hssfRow.createCell((short) 5);
    cell6.setCellValue(new HSSFRichTextString(Labels.getString("ActionLogTab.description"))); //$NON-NLS-1$
    cell6.setCellStyle(boldAlignCellStyle);
  }

  /**
   * Row 0 holds four titles matching the cells filled by fillContentSheet; the path column is set
   * wider than the others.
   */
  private void setContentsHeaders(final HSSFSheet contentsSheet, final HSSFCellStyle boldAlignCellStyle) {
    final HSSFRow hssfRow = contentsSheet.createRow(0);

    contentsSheet.setColumnWidth((short) 0, (short) 4354);
    contentsSheet.setColumnWidth((short) 1, (short) 13062);
    contentsSheet.setColumnWidth((short) 2, (short) 4354);
    contentsSheet.setColumnWidth((short) 3, (short) 4354);
    
    final HSSFCell cell1 = hssfRow.createCell((short) 0);
    cell1.setCellValue(new HSSFRichTextString(Labels.getString("name"))); //$NON-NLS-1$
    cell1.setCellStyle(boldAlignCellStyle);

    final HSSFCell cell2 = hssfRow.createCell((short) 1);
    cell2.setCellValue(new HSSFRichTextString(Labels.getString("path"))); //$NON-NLS-1$
    cell2.setCellStyle(boldAlignCellStyle);

    final HSSFCell cell3 = hssfRow.createCell((short) 2);
    cell3.setCellValue(new HSSFRichTextString(Labels.getString("ActionLogTab.component"))); //$NON-NLS-1$
    cell3.setCellStyle(boldAlignCellStyle);

    final HSSFCell cell4 = hssfRow.createCell((short) 3);
    cell4.setCellValue(new HSSFRichTextString(Labels.getString("ActionLogTab.action_number"))); //$NON-NLS-1$
    cell4.setCellStyle(boldAlignCellStyle);
  }
}
