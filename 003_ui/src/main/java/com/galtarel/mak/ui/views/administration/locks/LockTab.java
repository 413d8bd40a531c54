/*
 * Shows the locks of the current project's system in a sortable, user-filterable table, and can
 * unlock selected locks after the user confirms. A project change, a tab switch or refresh() calls
 * refreshForce, which empties m_data and schedules a WorkspaceJob. The job reads the locks and
 * action logs off the UI thread and builds rows in its own list. It then hands them to the UI
 * thread, which publishes them into m_data, rebuilds the user combo and refreshes the viewer. The
 * viewer reads m_data through the content provider, and its rows pass through the combo-driven
 * filter and the header-driven comparator.
 */
package com.galtarel.mak.ui.views.administration.locks;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.views.administration.AbstractAdministrationTab;
import com.galtarel.mak.ui.views.administration.AdministrationTab;
import com.galtarel.mak.ui.views.administration.ProjectChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public final class LockTab extends AbstractAdministrationTab implements AdministrationTab, 
    ProjectChangeListener {

    /** Viewer for the table. */
    protected TableViewer m_viewer;
    /** Action for unlocking the selected locks. */
    protected Action m_deleteAction;
    /** Active project. */
    protected Project m_project;
    /** Is the tab active? */
    protected boolean m_isActive;
    /** Tab item. */
    protected TabItem m_tabItem;
    /** Tab area. */
    protected Composite m_tabArea;
    /** Name combo box. */
    protected Combo m_nameFilterCombo;
    /** Lock list. */
    protected List<LockTab.LockTabData> m_data = new ArrayList<LockTab.LockTabData>();
    /** Previous selected project. */
    protected Project m_lastProject;
    /** Job for retrieving information and updating the UI. */
    protected WorkspaceJob m_job;
    /** Used for sorting the table. */
    protected LockTab.LockTableComparator m_comparator;

    /**
     * Creates a lock tab with the given parent.
     * 
     * @param tabFolder Tab folder.
     */
    public LockTab(TabFolder tabFolder) {
        // The tab item is created first so the selection listener added below can compare the
        // selected item against it.
        m_tabItem = new TabItem(tabFolder, SWT.NONE);
        m_tabItem.setText(Labels.getString("LockTab_name"));

        // The tab area must exist before it can be set as the item's control on the next line.
        createTabArea(tabFolder);
        m_tabItem.setControl(m_tabArea);

        tabFolder.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TabItem item = (TabItem) e.item;
                // m_isActive is true only while this tab is the selected one, so moving to another
                // tab stops refreshForce from starting jobs.
                m_isActive = item.equals(m_tabItem);
                // Not forced: returning to this tab reloads only if m_project differs from the
                // project last loaded into the table.
                refreshForce(false);
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
    }

    /**
     * Creates the tab area with the name {@link Combo} and a {@link Table} with locks.
     * 
     * @param tabFolder Tab folder.
     */
    private void createTabArea(TabFolder tabFolder) {
        m_tabArea = new Composite(tabFolder, SWT.NONE);
        FormLayout layout = new FormLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        m_tabArea.setLayout(layout);

        createNameCombo(m_tabArea);
        createLockTable(m_tabArea);
    }

    /**
     * Creates the name combo.
     *
     * @param parent Parent.
     */
    private void createNameCombo(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText("Filter locks on user:");
        FormData data = new FormData();
        data.top = new FormAttachment(0, 5);
        label.setLayoutData(data);

        // Read-only, so the user can only pick the entries that updateUserCombo puts in the list.
        m_nameFilterCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        data = new FormData();
        data.left = new FormAttachment(label, 5, SWT.DEFAULT);
        m_nameFilterCombo.setLayoutData(data);
        m_nameFilterCombo.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Refreshing makes LockTableFilter run again against the newly selected user name.
                m_viewer.refresh();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
    }

    /**
     * Creates the lock table.
     *
     * @param parent Parent.
     */
    private void createLockTable(Composite parent) {
        Table table = new Table(parent, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
        m_viewer = new TableViewer(table);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        FormData data = new FormData();
        // The table sits 5 pixels below the combo and stretches to the right and bottom edges of
        // the tab area.
        data.top = new FormAttachment(m_nameFilterCombo, 5, SWT.DEFAULT);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.bottom = new FormAttachment(100, 5);
        table.setLayoutData(data);

        // Columns must be created in the order of the LockTableComparator COLUMN_* constants,
        // because both the label provider and the comparator map a column index to a field through
        // those constants.
        TableColumn entityCol = new TableColumn(table, SWT.NONE);
        entityCol.setText(Labels.getString("LockTab.detail.col_entity"));
        entityCol.setWidth(150);
        entityCol.addSelectionListener(new ColumnSortListener(LockTab.LockTableComparator.COLUMN_ENTITY));

        TableColumn componentCol = new TableColumn(table, SWT.NONE);
        componentCol.setText(Labels.getString("LockTab.detail.col_component"));
        componentCol.setWidth(70);
        componentCol.addSelectionListener(new ColumnSortListener(LockTab.LockTableComparator.COLUMN_COMPONENT));

        TableColumn typeCol = new TableColumn(table, SWT.NONE);
        typeCol.setText(Labels.getString("LockTab.detail.col_type"));
        typeCol.setWidth(150);
        typeCol.addSelectionListener(new ColumnSortListener(LockTab.LockTableComparator.COLUMN_TYPE));

        TableColumn userCol = new TableColumn(table, SWT.NONE);
        userCol.setText(Labels.getString("LockTab.detail.col_user"));
        userCol.setWidth(50);
        userCol.addSelectionListener(new ColumnSortListener(LockTab.LockTableComparator.COLUMN_USER));

        TableColumn timeCol = new TableColumn(table, SWT.NONE);
        timeCol.setText(Labels.getString("LockTab.detail.col_created"));
        timeCol.setWidth(150);
        timeCol.addSelectionListener(new ColumnSortListener(LockTab.LockTableComparator.COLUMN_TIME));

        TableColumn ipCol = new TableColumn(table, SWT.NONE);
        ipCol.setText(Labels.getString("LockTab.detail.col_ip"));
        ipCol.setWidth(150);
        ipCol.addSelectionListener(new ColumnSortListener(LockTab.LockTableComparator.COLUMN_IP));

        TableColumn anCol = new TableColumn(table, SWT.NONE);
        anCol.setText("A/N");
        anCol.setWidth(100);
        anCol.addSelectionListener(new ColumnSortListener(LockTab.LockTableComparator.COLUMN_AN));

        TableColumn stsCol = new TableColumn(table, SWT.NONE);
        stsCol.setText("Status");
        stsCol.setWidth(100);
        stsCol.addSelectionListener(new ColumnSortListener(LockTab.LockTableComparator.COLUMN_STATUS));

        // The context menu and Delete key are only installed when LPD.isEnabled() is false;
        // otherwise m_deleteAction stays null and the table offers no unlock action.
        if (!LPD.isEnabled()) {
            addActionMenu(table);
        }

        m_viewer.setContentProvider(new LockTableProvider());
        m_viewer.setLabelProvider(new LockTableLabelProvider());
        m_viewer.addFilter(new LockTableFilter());
        m_comparator = new LockTableComparator();
        m_viewer.setComparator(m_comparator);
        // The input is the live m_data list, so rows added to or removed from it appear only after
        // the next m_viewer.refresh().
        m_viewer.setInput(m_data);
    }

    /**
     * Gives the table a context menu holding the single unlock action, and binds the Delete key to
     * that same action.
     */
    private void addActionMenu(Table table) {
        // Create the context menu.
        MenuManager menuManager = new MenuManager();
        Menu menu = menuManager.createContextMenu(table);
        table.setMenu(menu);

        // Create actions.
        createDeleteAction();

        // Add action to the context menu bar.
        menuManager.add(m_deleteAction);

        table.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
                switch (e.keyCode) {
                case SWT.DEL:
                    // With nothing selected, the dialog opens with an empty list, and OK then
                    // unlocks nothing.
                    m_deleteAction.run();
                    break;
                default:
                    break;
                }
            }
            public void keyReleased(KeyEvent e) {}
        });
    }
    
    private void createDeleteAction() {
        final Shell shell = m_tabArea.getShell();
        m_deleteAction = new Action() {
            @Override
            public void run() {
                // Selected elements are LockTabData objects, because the viewer's input is m_data.
                List<LockTab.LockTabData> lockDatas = ((IStructuredSelection) m_viewer.getSelection()).toList();
                List<Lock> locks = new ArrayList<Lock>();
                for (LockTabData data : lockDatas) {
                    locks.add(data.getLock());
                }
                // The dialog blocks until it is closed, and only the OK result leads to unlocking;
                // cancelling leaves every lock and row in place.
                int r = new UnlockDialog(shell, locks).open();
                if (r == Dialog.OK) {
                    for (LockTabData data : lockDatas) {
                        // Each lock is unlocked and its row is dropped from m_data; the viewer is
                        // refreshed once after the whole loop.
                        data.getLock().unlock();
                        m_data.remove(data);
                    }
                    m_viewer.refresh();
                }
            }
        };
        m_deleteAction.setEnabled(true);
        m_deleteAction.setText(Labels.getString("LockTab.list.menu_delete"));
        m_deleteAction.setToolTipText(Labels.getString("LockTab.list.menu_delete"));
        m_deleteAction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/delete.gif"));
    }
    
    @Override
    public void handleFilterAction(Action filterAction) {
        // Currently we don't have any filters for this tab.
    }

    @Override
    public void projectChanged(Project project) {
        // The new project is loaded at once only if this tab is active; otherwise loading waits
        // until the tab is selected.
        m_project = project;
        refreshForce(false);
    }

    @Override
    public void refresh() {
        // Forcing is only requested while the tab is active; when it is inactive, refreshForce
        // does nothing in any case, because its condition requires m_isActive.
        refreshForce(m_isActive);
    }

    /**
     * Perform refresh of the locks.
     * 
     * @param force Refresh regardless.
     */
    public void refreshForce(boolean force) {
        // Should we refresh?
        if (force) {
            // Clearing the last project makes the equality check below fail, so the same project
            // is loaded again.
            m_lastProject = null;
        }
        // A job starts only when a project is set, the tab is visible, and the project is not the
        // one already loaded.
        if (m_project != null && m_isActive && !m_project.equals(m_lastProject)) {
            if (m_job != null) {
                // Cancelling only asks the old job to stop; if it still reaches updateUI, the
                // identity check there drops its rows.
                m_job.cancel();
            }
            m_job = new WorkspaceJob("Updating lock view...") {
                // These fields belong to the job instance, so two overlapping jobs never write
                // into each other's lists.
                private ActionLog[] m_actionLogs;
                private final List<LockTab.LockTabData> m_jobData = new ArrayList<LockTab.LockTabData>();
                @Override
                public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
                    MovexSystem system = m_project.getMovexSystem();
                    final Lock[] locks = LockManagerFactory.getInstance().getLocks(system);
                    // The 100 units are split as 85 for retrieving lock data in retrieveLockInfo
                    // and 15 for rebuilding the user combo in updateUI.
                    monitor.beginTask("", 100);
                    // Get lock info 
                    retrieveLockInfo(system, locks, new SubProgressMonitor(monitor, 85));
                    // Update UI.
                    updateUI(monitor, locks);
                    return Status.OK_STATUS;
                }
                // Fetches all action logs once, then pairs each lock with its log into m_jobData
                // and advances the monitor one unit per lock.
                private void retrieveLockInfo(MovexSystem system, Lock[] locks, SubProgressMonitor monitor) {
                    monitor.beginTask("", locks.length);
                    // The null arguments request the logs without filters; each lock is then
                    // matched by a linear search, so n locks against m logs cost up to n times m
                    // id comparisons.
                    m_actionLogs = ActionLogManager.listActionLogs(m_project.getMovexSystem(), null, null, null, null);
                    for (Lock lock : locks) {
                        // After a cancel, the remaining locks are skipped, but the job still goes
                        // on to updateUI with the rows gathered so far.
                        if (!monitor.isCanceled()) {
                            lock.getUser(false);
                            ActionLog actionLog = getActionLog(lock.getActionNumber());
                            m_jobData.add(new LockTabData(lock, actionLog));
                            monitor.setTaskName("Retrieving lock information: " + lock.getEntityName());
                            monitor.worked(1);
                        }
                    }
                }
                // Returns the first log whose id equals the lock's action number, or null when
                // none matches; a null makes the Status column show an empty string.
                private ActionLog getActionLog(String actionNumber) {
                    for (ActionLog actionLog : m_actionLogs) {
                        if (actionLog.getId().equals(actionNumber)) {
                            return actionLog;
                        }
                    }
                    return null;
                }
                private void updateUI(final IProgressMonitor monitor, final Lock[] locks) {
                    final WorkspaceJob self = this;
                    // syncExec runs the block on the UI thread and makes the job thread wait for
                    // it, because SWT widgets and m_data are touched inside.
                    Display.getDefault().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            // If refreshForce has since replaced m_job, this result belongs to an
                            // older request and is discarded, so m_data only ever receives the
                            // newest job's rows.
                            if (m_job != self) {
                                monitor.done();
                                return;
                            }
                            // m_data was emptied when this job was scheduled, so adding here fills
                            // it with exactly this job's rows.
                            m_data.addAll(m_jobData);
                            updateUserCombo(locks, new SubProgressMonitor(monitor, 15));
                            m_viewer.refresh();
                            // Columns are sized after the refresh so that they fit the newly
                            // loaded text.
                            doPack(m_viewer.getTable());
                            monitor.done();
                        }
                    });                
                }
            };
            // Recording the project before the job runs stops repeated calls for the same project
            // from starting duplicate jobs.
            m_lastProject = m_project;
            // The old project's rows are removed at once and the table stays empty until the job
            // publishes its rows.
            m_viewer.getTable().removeAll();
            m_data.clear();
            m_job.schedule();
        }
    }
    
    /**
     * Hook for sizing the table after a load; by default it delegates to the inherited pack.
     */
    protected void doPack(Table table) {
        pack(table);
    }
    
    /**
     * Updates the user combo with unique values.
     *
     * @param locks Locks to build user combo.
     */
    protected void updateUserCombo(Lock[] locks, SubProgressMonitor monitor) {
        // One unit per lock, plus one for sorting and one for refilling the combo, so with 4 locks
        // the task has 6 units.
        monitor.beginTask("", locks.length + 2);
        List<String> users = new ArrayList<String>();
        for (Lock lock : locks) {
            String user = lock.getUser(false);
            // A linear contains check keeps each user name once; for example, users B, A, B become
            // A, B after the sort below.
            if (!users.contains(user)) {
                users.add(user);
            }
            monitor.setTaskName("Getting user: " + user);
            monitor.worked(1);
        }
        monitor.setTaskName("Sorting...");
        Collections.sort(users);
        monitor.worked(1);
        monitor.setTaskName("Updating selection...");
        // The current choice is read before removeAll, which wipes both the items and the
        // selection.
        String selected = m_nameFilterCombo.getText();
        m_nameFilterCombo.removeAll();
        // The empty first entry means "no filter", since LockTableFilter shows every row when the
        // combo text is empty.
        m_nameFilterCombo.add("");
        for (String user : users) {
            m_nameFilterCombo.add(user);
        }
        // The earlier choice is restored only if that user still holds a lock; otherwise no user
        // is reselected.
        if (users.contains(selected)) {
            m_nameFilterCombo.setText(selected);
        }
        monitor.worked(1);
    }

    /**
     * {@link IStructuredContentProvider} for the lock {@link Table}.
     * 
     */
    private final class LockTableProvider implements IStructuredContentProvider {
        LockTableProvider() {
        }

        public Object[] getElements(Object inputElement) {
            if (inputElement instanceof List<?>) {
                return ((List<?>) inputElement).toArray();
            }
            return null;
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    /**
     * {@link ITableLabelProvider} for each table item. 
     * 
     */
    private final class LockTableLabelProvider implements ITableLabelProvider {
        LockTableLabelProvider() {
        }

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        /**
         * Maps the column index to the matching lock field; the Status column comes from the
         * paired action log and is empty when there is none.
         */
        public String getColumnText(Object element, int columnIndex) {
            if (element == null) {
                return "";
            }

            LockTab.LockTabData lockTabData = (LockTab.LockTabData) element;
            Lock lock = lockTabData.getLock();
            
            switch (columnIndex) {
            case LockTableComparator.COLUMN_ENTITY:
                return lock.getEntityName();
            case LockTableComparator.COLUMN_COMPONENT:
                return lock.getComponent();
            case LockTableComparator.COLUMN_TYPE:
                return lock.getEntityType();
            case LockTableComparator.COLUMN_USER:
                return lock.getUser(false);
            case LockTableComparator.COLUMN_TIME:
                return lock.getCreated(false);
            case LockTableComparator.COLUMN_IP:
                return lock.getIP(false);
            case LockTableComparator.COLUMN_AN:
                return lock.getActionNumber(false);
            case LockTableComparator.COLUMN_STATUS:
                ActionLog log = lockTabData.getActionLog();
                if (log != null) {
                    return log.getMakStatus();
                } else {
                   return "";
                }
            default:
                return "";
            }
        }

        public void addListener(ILabelProviderListener listener) {
        }

        public void dispose() {
        }

        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        public void removeListener(ILabelProviderListener listener) {
        }
    }

    /**
     * Sorts rows by the text of one column, compared case-insensitively; m_asc is 1 for ascending
     * and -1 for descending.
     */
    private class LockTableComparator extends ViewerComparator {
        /** Sorting column. */
        private int m_column;
        /** Sorting in ascendant or descendant mode. */
        private int m_asc;

        private static final int COLUMN_ENTITY = 0;
        private static final int COLUMN_COMPONENT = 1;
        private static final int COLUMN_TYPE = 2;
        private static final int COLUMN_USER = 3;
        private static final int COLUMN_TIME = 4;
        private static final int COLUMN_IP = 5;
        private static final int COLUMN_AN = 6;
        private static final int COLUMN_STATUS = 7;

        LockTableComparator() {
            // -1 matches no column constant, so compare falls to its default branch until a header
            // is clicked.
            m_column = -1;
            m_asc = 1;
            // Sorted by entity name first.
        }

        /**
         * Reads the same field from both rows, then compares them case-insensitively and applies
         * the sort direction.
         */
        public int compare(Viewer viewer, Object e1, Object e2) {
            String s1 = "";
            String s2 = "";
            Lock lock1 = ((LockTab.LockTabData) e1).getLock();
            Lock lock2 = ((LockTab.LockTabData) e2).getLock();

            switch (m_column) {
            case COLUMN_ENTITY:
                s1 = lock1.getEntityName();
                s2 = lock2.getEntityName();
                break;
            case COLUMN_COMPONENT:
                s1 = lock1.getComponent();
                s2 = lock2.getComponent();
                break;
            case COLUMN_TYPE:
                s1 = lock1.getEntityType();
                s2 = lock2.getEntityType();
                break;
            case COLUMN_USER:
                s1 = lock1.getUser(false);
                s2 = lock2.getUser(false);
                break;
            case COLUMN_TIME:
                s1 = lock1.getCreated(false);
                s2 = lock2.getCreated(false);
                break;
            case COLUMN_IP:
                s1 = lock1.getIP(false);
                s2 = lock2.getIP(false);
                break;
            case COLUMN_AN:
                s1 = lock1.getActionNumber(false);
                s2 = lock2.getActionNumber(false);
                break;
            case COLUMN_STATUS:
                ActionLog log1 = ((LockTab.LockTabData) e1).getActionLog();
                // A row without a matching action log compares as an empty string, so it sorts
                // first in ascending order.
                if (log1 != null) {
                    s1 = log1.getMakStatus();
                }
                ActionLog log2 = ((LockTab.LockTabData) e2).getActionLog();
                if (log2 != null) {
                    s2 = log2.getMakStatus();
                }
                break;
            default:
                // Only reached while m_column is -1, which is before any header click through the
                // listeners shown.
                s1 = lock1.getEntityName();
                s2 = lock2.getEntityName();
                // Reset ascending order.
                m_asc = 1;
            }

            // Example: "abc" against "ABD" lowercases to "abc" and "abd", which gives a negative
            // result; with m_asc at -1 it turns positive and the order becomes descending.
            return s1.toLowerCase().compareTo(s2.toLowerCase()) * m_asc;
        }

        /**
         * Example: clicking User sets column 3 and keeps the direction; clicking User again flips
         * m_asc to -1; clicking Entity next moves to column 0 and stays descending.
         */
        protected void setColumn(int column) {
            if (column == m_column) {
                // Same column as last sort; toggle the direction.
                changeOrder();
            } else {
                // New column; the current direction is kept.
                m_column = column;
            }
        }

        private void changeOrder() {
            m_asc = -m_asc;
        }
    }

    /**
     * Keeps a row when the combo text is empty or equals the lock's user exactly,
     * case-sensitively; elements that are not LockTabData are dropped.
     */
    private class LockTableFilter extends ViewerFilter {
        LockTableFilter() {
        }

        public boolean select(Viewer viewer, Object parentElement, Object element) {
            if (element instanceof LockTab.LockTabData) {
                LockTab.LockTabData data = (LockTab.LockTabData) element;
                if (m_nameFilterCombo.getText().length() != 0) {
                    if (!m_nameFilterCombo.getText().equals(data.getLock().getUser(false))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Each header owns one listener that holds its COLUMN_* constant; a click updates the
     * comparator and re-sorts the viewer.
     */
    private final class ColumnSortListener implements SelectionListener {
        private int m_column;
        
        public ColumnSortListener(int column) {
            m_column = column;
        }
        
        @Override
        public void widgetSelected(SelectionEvent e) {
            m_comparator.setColumn(m_column);
            m_viewer.refresh();            
        }

        public void widgetDefaultSelected(SelectionEvent e) {
            widgetSelected(e);
        }
    }

    /**
     * Pairs a lock with the action log whose id equals its action number; the log is null when no
     * log matched.
     */
    private class LockTabData {
        /** The lock entity. */
        private Lock m_lock;
        /** Action log for the entity. */
        private ActionLog m_actionLog;

        LockTabData(Lock lock, ActionLog log) {
            m_lock = lock;
            m_actionLog = log;
        }

        public Lock getLock() {
            return m_lock;
        }

        public ActionLog getActionLog() {
            return m_actionLog;
        }
    }

    /**
     * Dialog for verifying intention of unlocking.
     */
    private final static class UnlockDialog extends IconAndMessageDialog {
        /** Locks to unlock. */
        private final List<Lock> m_locks;

        public UnlockDialog(Shell shell, List<Lock> locks) {
            super(shell);
            m_locks = locks;
        }

        @Override
        protected Image getImage() {
            return getWarningImage();
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            getShell().setText(Labels.getString("LockTab.UnlockDialog.title"));
            Composite composite = (Composite) super.createDialogArea(parent);
            GridLayout layout = new GridLayout(1, false);
            layout.marginHeight = layout.marginLeft = layout.marginWidth = layout.marginTop = 0;
            composite.setLayout(layout);
            // The extra warning is shown when at least one lock belongs to someone other than the
            // current user.
            if (!isOwnedByUser()) {
                createWarningMessage(composite, Labels.getString("LockTab.UnlockDialog.owned"));    
            }
            Label lbl = new Label(composite, SWT.NONE);
            lbl.setText(Labels.getString("LockTab.UnlockDialog.message") + ":");
            // The list is fixed at 300 by 100 pixels, and more entries than fit are reached
            // through its vertical scrollbar.
            Table table = new Table(composite, SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY);
            Iterator<Lock> i = m_locks.iterator();
            while (i.hasNext()) {
                TableItem item = new TableItem(table, SWT.NONE);
                item.setText(i.next().getEntityName());
            }
            GridData layoutData = new GridData();
            layoutData.heightHint = 100;
            layoutData.widthHint = 300;
            table.setLayoutData(layoutData);
            return composite;
        }

        /**
         * Builds a two-column row holding the warning icon and text, placed above the list of
         * entity names.
         */
        private void createWarningMessage(Composite parent, String msg) {
            // IconAndMessageDialog.createMessageArea reads the inherited message field, so it has
            // to be set before that call.
            message = msg;
            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout(2, false);
            layout.marginBottom = layout.marginHeight = layout.marginLeft = layout.marginRight = 0;
            composite.setLayout(layout);
            GridData layoutData  = new GridData();
            layoutData.widthHint = 300;
            composite.setLayoutData(layoutData);
            createMessageArea(composite);            
        }

        /**
         * True only when every lock's user equals the user from MAKPreferences; an empty list
         * therefore counts as owned.
         */
        private boolean isOwnedByUser() {
            String currentUser = MAKPreferences.getUser();
            for (Lock lock : m_locks) {
                if (!lock.getUser().equals(currentUser)) {
                    return false;
                }
            }
            return true;
        }
    }
}
