package com.galtarel.mak.ui.dialogs.export;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogFilterDialog;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.ToolTips;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public final class ExportSelector extends Composite {

    /** Constants for the list columns. */
    private static final String[] LIST_COLUMN_HEADERS = { "ID", "Status" };
    private static final ColumnLayoutData[] LIST_COLUMN_LAYOUTS =
         { new ColumnWeightData(60), new ColumnWeightData(40) };
  
    /** Constants for the details columns. */
    private static final String[] DETAILS_COLUMN_HEADERS = { "File Name", "Target Path", "Component"};  
    private static final ColumnLayoutData[] DETAILS_COLUMN_LAYOUTS = {
          new ColumnWeightData(180), 
          new ColumnWeightData(200), 
          new ColumnWeightData(100)};  
  
    /** The list of ActionLogs to select. */
    protected CheckboxTableViewer m_actionLogListViewer;
  
    /** The content provider used in the ActionLog List Viewer.
     *  Used by the filter dialog to filter the list. */
    protected ActionLogListContentProvider m_contentProvider;

    /** The filter of the list content provider. This list contains
     *   the selected statuses. */
    protected List<String> m_defaultFilter;

    /** Whether only one ActionLog can be checked at a time. */
    protected boolean m_singleSelect;

    /** The table viewer used to view the content of the selected ActionLogs. */
    private TableViewer m_actionLogDetailsViewer; 

    /** The table viewer used to view the content of the selection.*/
    private TableViewer m_selectionViewer; 

    /** The Export data object used to keep track of the ActionLogs and 
     *  ActionLogEntries. */
    private ExportData m_exportData;

    /** The counter for the selection table viewer. */
    private Label m_selectionCounterLabel;

    /** The counter for the details table viewer. */
    private Label m_detailsCounterLabel;

    /** Button used to select and deselect all action logs. */
    private Button m_selectAllButton;

    /** Indicates whether the list of components is fixed or not. */ 
    private int m_fixFolder;
    
    /** When set, the export data created for a project uses export type 1. */ 
    private boolean m_tempfix=false;

    /** Button to open the log filters dialog. */
    private Button m_filterButton;

    private final boolean m_includeStandardAndMarket;

    public ExportSelector(Composite parent, int style) {
        // Starts with an empty status filter and goes through the constructors below, which also
        // set tempfix, so ExportData gets export type 1.
        this(parent, style, new ArrayList<String>());
    }

    public ExportSelector(Composite parent, int style, List<String> defaultFilter) {
        // Both includeStandardAndMarket and tempfix are passed as true.
        this(parent, style, defaultFilter, true,true);
    }
    /**
     * Creates a new ExportSelector and fills the component with content.
     * 
     * @param parent the parent of this component.
     * @param style the SWT style for the component.
     */
    public ExportSelector(Composite parent, int style, List<String> defaultFilter, boolean includeStandardAndMarket, boolean tempfix) {
        super(parent, style);
        // The filter and the flag below must be set before createSashForm, which reads both while
        // building the list viewer. A null filter becomes an empty list; a non-null list is kept
        // as given, not copied, so filter dialog changes are written back into the caller's list.
        if(defaultFilter == null) {
            m_defaultFilter = new ArrayList<String>();
        } else {
            m_defaultFilter = defaultFilter;
        }

        m_includeStandardAndMarket = includeStandardAndMarket;
      
        m_tempfix=tempfix;
        
        /* Create the layout for this composite. Two columns, the first
         * contains the log area, the second the selection area. */
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
    
        /* Create the actual contents of the composite. */
        createSashForm(this);

        // Both listener setups use m_actionLogListViewer, so they must run after createSashForm
        // has created it.
        createSelectionListener();

        createActionLogListListener();
    }

    /**
     * Creates the controls for the log list view and data and the log details
     * viewer and data in a SashForm.
     * 
     * @param parent the parent of the controls.
     */
    private void createSashForm(Composite parent) {
        /* Create the sash form. */
        SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        sashForm.setLayoutData(layoutData);

        /* Create the log list area in the sash form. */
        createLogListArea(sashForm);

        /* Create the log details area in the same sash form. */
        createLogDetailsArea(sashForm);

        /* Set the weights of the sash form to 1 and 2. */
        sashForm.setWeights(new int[] { 1, 2 });
    }

    /**
     * Fill in the left side of the sash form with the list of action logs. 
     * The left side is where you can select multiple action logs.
     * 
     * @param parent the parent composite
     */
    private void createLogListArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        area.setLayout(layout);

        createActionLogListViewer(area);
    }

    /**
     * Fill in the right side of the sash form with the list of action log entries 
     * viewer.
     * 
     * @param parent the parent composite
     */
    private void createLogDetailsArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        area.setLayout(layout);

        createActionLogDetailsViewer(area);
        createSelectionViewer(area);
    }

    /**
     * Creates the action log list viewer. It shows a list of Action Logs.
     * 
     * @param parent parent composite
     */
    private void createActionLogListViewer(Composite parent) {
        Group group = new Group(parent, SWT.NULL);
        group.setText("Action Logs");
    
        /* Create the actionLog list table viewer */
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.heightHint = 150;
        layoutData.widthHint = 150;
        layoutData.verticalSpan = 2;
        group.setLayoutData(layoutData);

        // Three columns: the table spans all three, and the select all and filter buttons share
        // the row beneath it.
        GridLayout layout = new GridLayout(3, false);
        group.setLayout(layout);
      
        /* Create the CheckboxTableViewer. */
        m_actionLogListViewer = CheckboxTableViewer.newCheckList(group, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.horizontalSpan = 3;
        m_actionLogListViewer.getControl().setLayoutData(layoutData);
        createListTable(m_actionLogListViewer);

        /* Use a content provider for the list. */
        m_contentProvider = new ActionLogListContentProvider(m_includeStandardAndMarket);
        m_contentProvider.setFilter(m_defaultFilter.toArray(new String[m_defaultFilter.size()]));
        m_actionLogListViewer.setContentProvider(m_contentProvider);

        /* Use a label provider. */
        m_actionLogListViewer.setLabelProvider(new ActionLogListLabelProvider());
        
        /* Create the select all button */
        createSelectAllButton(group);

        /* Create the Filter button */
        createFilterButton(group);
        
        // This listener is registered before the one in createSelectionListener, so in
        // single-select mode the check marks are reduced to one log before the export data is
        // updated.
        m_actionLogListViewer.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                /* If single selection is set, change the selection to the one
                 *  just selected. */
                if(m_singleSelect) {
                    if(event.getChecked()) {
                        m_actionLogListViewer.setCheckedElements(
                            new Object[] { event.getElement() });
                    } else {                    
                        // Unchecking in single-select mode clears every check, not only the one
                        // the user changed.
                        m_actionLogListViewer.setCheckedElements(new Object[0]);
                    }              
                }
            }
        });
    }
    
    /**
     * Creates the filter button.
     * @param group parent group
     */
    private void createFilterButton(Group group) {
    
        /* Filter button for filtering logs (shows a dialog)**/
        m_filterButton = new Button(group, SWT.NULL);
        m_filterButton.setEnabled(true);
        m_filterButton.setImage(MAKUIPlugin.getImage("icons/filter.gif"));
        GridData layoutData = new GridData(SWT.LEFT, SWT.FILL, false, false);
        m_filterButton.setLayoutData(layoutData);
        m_filterButton.setToolTipText(ToolTips.getString("ExportSelector.filter")); 

        m_filterButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                ActionLogFilterDialog dlg = new ActionLogFilterDialog(
                    Display.getDefault().getActiveShell(), 8);
            
                // The dialog offers only these four statuses, whatever statuses the logs carry.
                dlg.setStatuses(new String[] { 
                    "development",
                    "test",
                    "approved",
                    "rejected"});
                
                // The dialog opens with the filter currently in effect already ticked.
                dlg.setSelectedStatuses(m_contentProvider.getFilter());

                int result = dlg.open();            
                // On cancel the filter and the list are left unchanged.
                if(result == Window.OK) {
                    List<String> selected = Arrays.asList(dlg.getSelectedStatuses());
                    m_defaultFilter.clear();
                    m_defaultFilter.addAll(selected);
                    m_contentProvider.setFilter(
                        selected.toArray(new String[selected.size()]));
                    // The viewer only queries the content provider again on refresh, so the new
                    // filter shows only after this call.
                    m_actionLogListViewer.refresh();
                }
            }
        }); 
    }
            
    /**
     * Defines the columns for the list viewer and sets up the sorting.
     * @param tableViewer the list viewer
     */
    private void createListTable(final TableViewer tableViewer) {
        /* Set the layout for the table in the table viewer. */
        Table table = tableViewer.getTable();
        TableLayout layout = new TableLayout();
        table.setLayout(layout);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        
        /* Create the table columns. */
        for (int i = 0; i < LIST_COLUMN_HEADERS.length; i++) {
            layout.addColumnData(LIST_COLUMN_LAYOUTS[i]);
            TableColumn tc = new TableColumn(table, SWT.NULL, i);
            tc.setResizable(LIST_COLUMN_LAYOUTS[i].resizable);
            tc.setText(LIST_COLUMN_HEADERS[i]);
            
            /* Add a selection listener to create a sorter for each column. */
            tc.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    // Whichever header is clicked, the list is sorted by log id. Until a header is
                    // clicked no sorter is set and rows stay in content provider order.
                    tableViewer.setSorter(new ActionLogSorter());
                }
            });
        }
    }    
    
    private class ActionLogSorter extends ViewerSorter {
        /**
         * Sorter is set if any of the columns is selected. 
         */
        public ActionLogSorter() {
            super();
        }

        public int compare(Viewer viewer, Object e1, Object e2) {
            // Every element must be an ActionLog; ids are compared with compareTo.
            return ((ActionLog)e1).getId().compareTo(((ActionLog)e2).getId());
        }
    }
    
                            
    /**
     * Creates the actionlog details viewer. The contents of the viewer
     * is a table containing the ActionLogEntries of all selected ActionLogs.
     * 
     * @param parent the parent composite.
     */
    private void createActionLogDetailsViewer(Composite parent) {
        Group group = new Group(parent, SWT.NULL);
        group.setText("Action Log Content");
            
        /* Create the actionLogDetails viewer and table. */
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.heightHint = 150;
        layoutData.widthHint = 500;
        group.setLayoutData(layoutData);
        
        GridLayout layout = new GridLayout(1, false);
        group.setLayout(layout);
        
        /* Create a table in the group. */
        Table table = new Table(group, SWT.BORDER | SWT.READ_ONLY);
        m_actionLogDetailsViewer = new TableViewer(table);
        m_actionLogDetailsViewer.getControl().setLayoutData(layoutData);      
        
        /* Set the layout and columns of the table. */
        createDetailsTable(m_actionLogDetailsViewer);
                      
        /* Set the content provider for the table viewer. */
        m_actionLogDetailsViewer.setContentProvider(new ActionLogDetailsContentProvider());
        
        /* Set the label provider for the table viewer. */
        m_actionLogDetailsViewer.setLabelProvider(new ActionLogEntryTableLabelProvider());
      
        /* Add a counter to the bottom of the details viewer. */
        createDetailsCounter(group);
    }
    
    /**
     * Defines the columns for the details table.
     * @param tableViewer the details viewer.
     */        
    private void createDetailsTable(final TableViewer tableViewer) {
        /* Set the layout of the table in the table viewer. */
        Table table = tableViewer.getTable();
        TableLayout layout = new TableLayout();
        table.setLayout(layout);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        
        /* Create the table columns. */
        for (int i = 0; i < DETAILS_COLUMN_HEADERS.length; i++) {
            final int col = i;
            layout.addColumnData(DETAILS_COLUMN_LAYOUTS[i]);
            TableColumn tc = new TableColumn(table, SWT.NULL, i);
            tc.setResizable(DETAILS_COLUMN_LAYOUTS[i].resizable);
            tc.setText(DETAILS_COLUMN_HEADERS[i]);

            /* Add a selection listener to create a sorter for each column. */
            tc.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    // Each click installs a new sorter for the clicked column, replacing the
                    // previous one.
                    tableViewer.setSorter(new ActionLogEntrySorter(col));
                }
            });
        }

        /* Initialize with default sorting */
        tableViewer.setSorter(new ActionLogEntrySorter());
    }
  
    /**
     * This method is shared by the details viewer and the selection viewer, so both get the same
     * columns and sorting.
     */
    final class ActionLogEntrySorter extends ViewerSorter {
        private int m_column;
        
        ActionLogEntrySorter() {            
            super();
        }

        ActionLogEntrySorter(int column) {
            m_column = column;
        }
    
        public int compare(Viewer viewer, Object e1, Object e2) {
            ActionLogEntry entry1 = (ActionLogEntry)e1;
            ActionLogEntry entry2 = (ActionLogEntry)e2;

            switch(m_column) {
              case 0:
                return entry1.getFileName().compareTo(entry2.getFileName());
              case 1:
                return entry1.getTargetPath().compareTo(entry2.getTargetPath());
              case 2:
                return entry1.getComponent().compareTo(entry2.getComponent());
            }
                       
            // Any column index other than 0 to 2 falls back to file name order.
            return entry1.getFileName().compareTo(entry2.getFileName());
        }
    };
   
    /**
     * Creates the selection viewer. It shows a list of the accumulated
     * selection of action log entries.
     * 
     * @param parent parent composite
     */
    private void createSelectionViewer(Composite parent) {
        Group group = new Group(parent, SWT.NULL);
        group.setText("Selection Total");
    
        /* Create the selection table viewer */
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.heightHint = 150;
        layoutData.widthHint = 150;
        group.setLayoutData(layoutData);

        // Two columns with the table in the first; the counter label spans both and so sits on its
        // own row below the table.
        GridLayout layout = new GridLayout(2, false);
        group.setLayout(layout);
      
        /* Create the viewer. */
        Table table = new Table(group, SWT.BORDER | SWT.READ_ONLY);        
        m_selectionViewer = new TableViewer(table);
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        m_selectionViewer.getControl().setLayoutData(layoutData);
    
        m_selectionCounterLabel = new Label(group, SWT.NULL);
        GridData layoutData2 = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        layoutData2.horizontalSpan = 2;
        m_selectionCounterLabel.setLayoutData(layoutData2);
        m_selectionCounterLabel.setText("Items: 0");
      
        /* Set the layout and coloumns of the table. */
        createDetailsTable(m_selectionViewer);
      
        /* Set the content provider for the table viewer. */
        m_selectionViewer.setContentProvider(new ActionLogSelectionContentProvider());
      
        /* Set the label provider for the table viewer. */
        m_selectionViewer.setLabelProvider(new ActionLogEntryTableLabelProvider());
    }
  
    /**
     * Creates the details counter that shows the number of items visible
     * in the table.
     * 
     * @param parent parent composite
     */
    private void createDetailsCounter(Composite parent) {
        m_detailsCounterLabel = new Label(parent, SWT.NULL);
        GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        m_detailsCounterLabel.setLayoutData(layoutData);
            
        m_detailsCounterLabel.setText("Items: 0");
    }
    
    /**
     * Create a button that selects all items.
     * @param parent parent composite
     */
    private void createSelectAllButton(Composite parent) {
        /* Button for selecting or deselecting all action logs. */
        m_selectAllButton = new Button(parent, SWT.NULL);
        m_selectAllButton.setText(Labels.getString("select_all"));
        // Stays disabled until setMovexSystem has created the ExportData that checkAll writes to.
        m_selectAllButton.setEnabled(false);
        GridData layoutData = new GridData(SWT.LEFT, SWT.FILL, false, false);
        layoutData.widthHint = 75;
        m_selectAllButton.setLayoutData(layoutData);
        m_selectAllButton.addSelectionListener(new SelectionListener() {
            /** Indicates whether the next action will be check or uncheck all*/
            private boolean m_checkAll;

            public void widgetDefaultSelected(SelectionEvent e) {
            }
            
            public void widgetSelected(SelectionEvent e) {
                // The flag starts false, so the first press checks all logs and the next one
                // unchecks them.
                m_checkAll = !m_checkAll;
                checkAll(m_checkAll);
            }        
        }); 
    }
  
    /**
     * Set all elements in the list viewer to the same state as the checked
     * parameter, i.e. check or uncheck all.
     * @param check indicates if all elements should be checked or not.
     */
    protected void checkAll(boolean check) {
        /* Use the setAllChecked method in CheckboxTableViewer. */
        m_actionLogListViewer.setAllChecked(check);
      
        /* Create an array of all ActionLogs in the viewer. */ 
        ActionLog checkedLogs[] = new ActionLog[m_actionLogListViewer.getTable().getItemCount()];
        // getElementAt follows the rows as shown, so only logs that passed the filter are
        // included, in their current sort order.
        for(int i=0; i<checkedLogs.length; i++) {
            checkedLogs[i] = (ActionLog)m_actionLogListViewer.getElementAt(i);
        }
            
        Object[] changed = m_exportData.setActionLogSelection(checkedLogs, check);
      
        if(check) {
            m_selectAllButton.setText(Labels.getString("deselect_all"));
        } else {
            m_selectAllButton.setText(Labels.getString("select_all"));
        }
      
        // The counter shows the length of the array returned by setActionLogSelection.
        updateItemCount(m_selectionCounterLabel, Integer.toString(changed.length));
    }
    
    /**
     * Adds a selection listener to the list viewer to keep track of what
     * ActionLogs are currently selected.
     */
    private void createSelectionListener() {
        m_actionLogListViewer.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(final CheckStateChangedEvent event) {
                // The update runs synchronously on the UI thread; BusyIndicator only shows the
                // busy cursor while it runs.
                BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
                    public void run() {                    
                        ActionLog log = (ActionLog)event.getElement();
                        updateSelection(new ActionLog[] {log}, event.getChecked());
                    }
                });
            }
        });
    }    

    /**
     * Updates the selection with the given ActionLog instaces.
     * 
     * @param logs the action logs whose selection state changes
     * @param checked whether the action logs are selected or deselected
     */
    protected void updateSelection(ActionLog[] logs, boolean checked) {
        /* If single select is set, make sure that the selection 
         * export data is reset before adding a new action log. */
        if(m_singleSelect) {
            // Clearing first leaves at most the one log from this call in the export data.
            m_exportData.clear();
        }
      
        Object[] changed = m_exportData.setActionLogSelection(logs, checked);
        updateItemCount(m_selectionCounterLabel, Integer.toString(changed.length));
      
    }
    
    /**
     * Updates the item count for the specified label.
     * 
     * @param label the label to update
     * @param count number of items, as a string.
     */
    private void updateItemCount(Label label, String count) {
        label.setText("Items: " + count);
        // Resizes the label to its new text, so a longer count like "Items: 1200" is not cut to
        // the width of "Items: 0".
        label.pack();
    }
                  
    /**
     * Adds a selection listener to the actionLog list viewer to keep track of
     * currently selected <code>ActionLog</code>. 
     * The details viewer will be emptied and refreshed if the selection changes.
     */
    private void createActionLogListListener() {
        Table table = (Table)m_actionLogListViewer.getControl();
        table.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        
            // Row selection, not checking, decides which log's entries the details viewer shows.
            public void widgetSelected(SelectionEvent event) {
                IStructuredSelection selection = 
                    (IStructuredSelection)m_actionLogListViewer.getSelection();
            
                // getFirstElement returns null when no row is selected, and that null is passed on
                // as the details input.
                updateActionLogDetailsViewer(
                    (ActionLog)selection.getFirstElement());
            }
        });
    }
  
    /**
     * Updates the details viewer with the action log entries of the
     * specified action log.   
     * 
     * @param actionLog the action log that the details is based on.
     */
    protected void updateActionLogDetailsViewer(ActionLog actionLog) {
        // The counter reads "Items: ?" until the new input is set, then shows the number of rows
        // the table holds afterwards.
        updateItemCount(m_detailsCounterLabel, "?");
        m_actionLogDetailsViewer.setInput(actionLog);      
        updateItemCount(m_detailsCounterLabel, 
            Integer.toString(((Table)m_actionLogDetailsViewer.getControl()).getItemCount()));
    }
    
    public void setMovexSystem(Project movexSystem) {
        // A null project is ignored and the previous ExportData and check marks stay in place.
        if(movexSystem != null) {
            // Each call replaces the ExportData, so the selection collected for an earlier project
            // is dropped.
            m_exportData = new ExportData(movexSystem);
            
            if (m_tempfix){
            	m_exportData.setExportType(1);    
            }
            // The fix folder value is copied only here; a later setFixFolder call affects the next
            // ExportData, not this one.
            m_exportData.setFixFolder(m_fixFolder);

            m_actionLogListViewer.setInput(m_exportData);
            // Clears any check marks left over so the list matches the new, empty ExportData.
            m_actionLogListViewer.setAllChecked(false);

            m_selectionViewer.setInput(m_exportData);
            // Only now is there an ExportData for checkAll to write into.
            m_selectAllButton.setEnabled(true);
            m_filterButton.setEnabled(true);
        }
    }
    
    /**
     * Set the fix component folder flag.
     * This determines if the folder is user selectable or fixed.
     * @param fixFolder the fix folder flag.
     */
    public void setFixFolder(int fixFolder) {
        m_fixFolder = fixFolder;
        // The ExportData object is created when a project is set. The
        // fix folder attribute is passed on to that object then.
    }

    /**
     * Returns the ExportData of the current selection.
     * @return the ExportData.
     */
    public ExportData getExportData() {
        return m_exportData;
    }

    /**
     * Sets the check state listener for the action log list viewer.
     * 
     * @param listener the listener.
     */
    public void addActionLogCheckStateListener(ICheckStateListener listener) {
        m_actionLogListViewer.addCheckStateListener(listener);
    }
    
    /** 
     * @param singleSelect whether the ActionLog List Viewer is single selection
     * or not.   
     */
    public void setSingleSelect(boolean singleSelect) {
        m_singleSelect = singleSelect;
    }

    /**
     * Tries to select the ALG that is targeted by the elements in the
     * selection.
     *
     * @param selection <code>StructuredSelection</code> to compare against
     * @return <code>true</code> if ALG is found and selected
     */
    public boolean setCheckedElements(IStructuredSelection selection) {
        
        List<String> actionNumbers = new ArrayList<String>();
        
        Object[] selected = selection.toArray();
        for (Object obj : selected) {
            if (obj instanceof UIEntity) {
                UIEntity uiEntity = (UIEntity) obj;
                // The cast to Object boxes a primitive action number, so toString works whatever
                // type getActionNumber returns. Elements that are not UIEntity are skipped.
                actionNumbers.add(((Object) uiEntity.getEntity().getActionNumber())
                        .toString());
            }
        }
        
        // With no UIEntity in the selection no log is checked and false is returned.
        if (!actionNumbers.isEmpty()) {
            TableItem[] items = m_actionLogListViewer.getTable().getItems();
            for (TableItem item : items ) {
                ActionLog log = (ActionLog)item.getData();
                // List.contains uses equals, so a log matches only if its id equals the action
                // number's string form.
                if (actionNumbers.contains(log.getId())) {
                    // setChecked does not notify check state listeners, so the export data is
                    // updated explicitly on the next line.
                    m_actionLogListViewer.setChecked(log, true);
                    updateSelection(new ActionLog[]{log}, true);
                    // When LPD.isEnabled() is true, only the first matching log is checked;
                    // otherwise the loop goes on and checks every match.
                    if(LPD.isEnabled())
                        return true;
                }
            }
        }
        return false;
    }
    
}
