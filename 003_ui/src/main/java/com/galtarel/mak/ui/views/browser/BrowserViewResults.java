/*
 * Shows browser search results in a nine-column table and keeps that table in step with the search
 * form and the rest of the view. The constructor wires a shared comparator, filter and selection
 * holder into a TableViewer, then builds the action group that supplies the context menu. New
 * search criteria arrive through update, which hands them to the filter together with the
 * comparator's current column and direction and refreshes the viewer. Clicking a header changes
 * the sort through createColumn's listener. Selection changes are republished through
 * BrowserViewResultData to observers registered with addObserver.
 */
package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.views.browser.objects.BrowserViewModel;
import com.galtarel.mak.core.views.browser.objects.BrowserViewSearchData;
import com.galtarel.mak.ui.text.Labels;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.part.ViewPart;

/**
 * Composite showing the browser view search results in a table.
 */
public class BrowserViewResults extends Composite implements Observer {

    /* ************************
     * Global column constants
     **************************/
    /**
     * Columns.
     */
    public static final int COLUMN_ENTITY = 0;
    /**
     * These indexes are the column positions shared by the label providers, the comparator, the
     * filter's position-on switch and getResultColumnHeader. createResultsTable adds layout data
     * and columns in this same 0 to 8 order, so a renumbering must be matched there.
     */
    public static final int COLUMN_ENTITY_TYPE = 1;
    public static final int COLUMN_PACKAGE = 2;
    public static final int COLUMN_COMPONENT = 3;
    public static final int COLUMN_LOCATION = 4;
    public static final int COLUMN_DESCRIPTION = 5;
    public static final int COLUMN_STATUS = 6;
    public static final int COLUMN_MAINTAREA = 7;
    public static final int COLUMN_MOD_DATE = 8;

    /**
     * Model comparator.
     */
    protected BrowserViewResultComparator m_resultsComparator;

    /**
     * Result table.
     */
    protected TableViewer  m_viewerResults;

    /**
     * Model filter.
     */
    protected BrowserViewResultFilter m_resultsFilter;

    /**
     * Selection data.
     */
    protected BrowserViewResultData m_selectionData;

    /**
     * Action called when show revision context menu is called.
     */
    protected  Action m_actionShowRevision;

    /**
     * The results columns in the BrowsViews.
     */
    protected Map<Integer, TableColumn> m_resultColumns;

    /**
     * Browser view model.
     */
    protected BrowserViewModel m_browserModel;

    /**
     * Project of current selection.
     */
    protected Project m_currentProject;

    /**
     * The action group for the browser views, providing all the actions.
     */
    private ActionGroup m_mainActionGroup;

    /**
     * The constructor of the composite.
     *
     * @param parent composite
     * @param browserModel BrowserView Model
     * @param style style of the composite
     */
    public BrowserViewResults(final Composite parent,
            final BrowserViewModel browserModel,
            final int style) {
        super(parent, style);

        m_browserModel = browserModel;
        // Keyed by column index and filled by createColumn, one entry per header.
        m_resultColumns = new HashMap<Integer, TableColumn>();

        // The comparator, filter and selection holder must exist before initComponents runs,
        // because createResultsTable attaches them to the viewer and its listener.
        m_resultsComparator = new BrowserViewResultComparator();
        m_resultsFilter = new BrowserViewResultFilter();
        m_selectionData = new BrowserViewResultData();
        initComponents();
    }

    /**
     * This method is called to initialize the browserresult composite.
     */
    private void initComponents() {

        /* general settings */
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginBottom = 5;
        gridLayout.verticalSpacing = 0;
        setLayout(gridLayout);

        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        setLayoutData(gridData);

        // Create fields.
        createResultsTable();
        
        // Built after createResultsTable, because the action group is given m_viewerResults, which
        // is null until the table has been created.
        m_mainActionGroup = new BrowserViewActionGroup(m_browserModel, m_viewerResults);
    }

   /**
    * Create the result table.
    */
   private void createResultsTable() {

       // MULTI lets a selection hold several records. The selection listener and the context menu
       // pass that whole selection on.
       final Table tableResults = new Table(this,
               SWT.MULTI
               | SWT.H_SCROLL
               | SWT.V_SCROLL
               | SWT.BORDER
               | SWT.FULL_SELECTION
               | SWT.VIRTUAL);

       TableLayout layout = new TableLayout();
       // Each entry is ColumnWeightData(weight, minimum width, resizable), applied to columns in
       // the order added. The weights sum to 170, so the description column (weight 40) gets about
       // 40/170 of any width above the minimums.
       layout.addColumnData(new ColumnWeightData(10, 100, true));
       layout.addColumnData(new ColumnWeightData(15, 100, true));
       layout.addColumnData(new ColumnWeightData(15, 100, true));
       layout.addColumnData(new ColumnWeightData(10, 80, true));
       layout.addColumnData(new ColumnWeightData(10, 80, true));
       layout.addColumnData(new ColumnWeightData(40, 180, true));
       layout.addColumnData(new ColumnWeightData(15, 80, true));
       layout.addColumnData(new ColumnWeightData(15, 80, true));
       layout.addColumnData(new ColumnWeightData(40, 150, true));

       // The same index selects the header label and, through the listener that createColumn
       // installs, the column to sort on.
       createColumn(tableResults, SWT.LEFT, getResultColumnHeader(0), 0);
       createColumn(tableResults, SWT.LEFT, getResultColumnHeader(1), 1);
       createColumn(tableResults, SWT.LEFT, getResultColumnHeader(2), 2);
       createColumn(tableResults, SWT.LEFT, getResultColumnHeader(3), 3);
       createColumn(tableResults, SWT.LEFT, getResultColumnHeader(4), 4);
       createColumn(tableResults, SWT.LEFT, getResultColumnHeader(5), 5);
       createColumn(tableResults, SWT.LEFT, getResultColumnHeader(6), 6);
       createColumn(tableResults, SWT.LEFT, getResultColumnHeader(7), 7);
       createColumn(tableResults, SWT.LEFT, getResultColumnHeader(8), 8);

       // The table.
       tableResults.setLayout(layout);
       tableResults.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
       tableResults.setLinesVisible(true);
       tableResults.setHeaderVisible(true);

       // Set viewer.
       m_viewerResults = new TableViewer(tableResults);
       // Hash lookup lets the viewer find an element's table item by equals and hashCode instead
       // of scanning the rows.
       m_viewerResults.setUseHashlookup(true);
       m_viewerResults.setContentProvider(new BrowserViewContentProvider());
       m_viewerResults.setLabelProvider(new BrowserViewLabelProvider());
       // The comparator starts with column -1, so this is treated as a new column and sorting is
       // ascending on the entity name. A first click on that header then toggles to descending.
       m_resultsComparator.setColumn(0);
       m_viewerResults.setComparator(m_resultsComparator);
       m_viewerResults.addFilter(m_resultsFilter);
       // The model supplies the input that BrowserViewContentProvider turns into rows. The filter
       // and comparator are applied to those rows on each refresh.
       m_viewerResults.setInput(m_browserModel.getInput());
       m_viewerResults.addSelectionChangedListener(createSelectedChangedListener());

       tableResults.pack();
   }

   /**
    * Create the listener for selection change.
    *
    * @return ISelectionChangedListener
    */
   private ISelectionChangedListener createSelectedChangedListener() {
       return new ISelectionChangedListener() {
           @Override
           public void selectionChanged(final SelectionChangedEvent event) {
               final IStructuredSelection selection
                   = (IStructuredSelection) m_viewerResults.getSelection();

               // Observers receive the current project with the selection. It stays null until
               // update has accepted search data that carries a project.
               m_selectionData.setSelection(selection, m_currentProject);
           }
       };
   }

   /**
    * Create the context menu, and make the menu available to the
    * parent view of the current part.
    *
    * @param part view part which contains this object.
    */
   public final void createContextMenu(final ViewPart part) {
       // Create menu manager
       MenuManager menuMgr = new MenuManager();
       // With remove-all-when-shown, the menu is emptied before each display and rebuilt by
       // fillContextMenu, so the entries always reflect the current selection.
       menuMgr.setRemoveAllWhenShown(true);
       menuMgr.addMenuListener(new IMenuListener() {
           public void menuAboutToShow(final IMenuManager mgr) {
               fillContextMenu(mgr);
           }
       });
       // Create menu.
       Menu menu = menuMgr.createContextMenu(m_viewerResults.getTable());
       // The menu is attached to the SWT table, while registration below uses the viewer as the
       // selection provider for contributed entries.
       m_viewerResults.getTable().setMenu(menu);

       // Register menu for extension.
       part.getViewSite().registerContextMenu(menuMgr, m_viewerResults);
   }

   /**
    * Fill the contextmenu.
    *
    * @param mgr IMenuManager
    */
   protected final void fillContextMenu(final IMenuManager mgr) {
       // The context is set on the action group before it fills the menu, so each action sees the
       // selection present when the menu opens.
       ActionContext context = new ActionContext(m_viewerResults.getSelection());
       m_mainActionGroup.setContext(context);
       m_mainActionGroup.fillContextMenu(mgr);
   }

   /**
    * Create resultcolumn.
    *
    * @param tableResults
    * @param style
    * @param sText
    * @param column
    */
   private void createColumn(final Table tableResults,
           final int style,
           final String sText,
           final int column) {

       TableColumn columnEntity = new TableColumn(tableResults, style);
       columnEntity.setText(sText);
       columnEntity.addSelectionListener(new SelectionListener() {
           public void widgetDefaultSelected(final SelectionEvent selectionEvent) {
               // A default selection (for example, pressing Enter on the header) runs the same
               // sort change as a normal click.
               widgetSelected(selectionEvent);
           }
           public void widgetSelected(final SelectionEvent selectionEvent) {
               BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
                   public void run() {
                       // setColumn toggles the direction when the same column is clicked again and
                       // resets to ascending otherwise. The direction is read only afterwards, so
                       // the search data records the direction now in use. For example, clicking
                       // column 3 twice gives ASCENDING, then DESCENDING (-1).
                       m_resultsComparator.setColumn(column);
                       m_resultsFilter.getSearchData().setColumn(column);
                       m_resultsFilter.getSearchData().setDirector(m_resultsComparator.getDirection());
                       // The position-on text is emptied on every sort change, because it was
                       // entered relative to the previous sort column.
                       m_resultsFilter.getSearchData().setPositionOn("", true);
                       m_viewerResults.setComparator(m_resultsComparator);
                       // The selection is cleared before refresh, since the re-sorted and
                       // re-filtered rows may no longer contain the selected records.
                       m_viewerResults.setSelection(null);
                       m_viewerResults.refresh();
                   }
               });
           }
       });

       m_resultColumns.put(column, columnEntity);
   }

   /**
    * This is called when the search data changes.
    *
    * @param observable
    * @param arg
    */
   public final void update(final Observable observable, final Object arg) {
       // Only BrowserViewSearchData arguments are handled. Notifications with any other argument
       // are ignored.
       if (arg instanceof BrowserViewSearchData) {
           final BrowserViewSearchData searchData = (BrowserViewSearchData) arg;
           BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
               public void run() {
                   // Search data without a project is dropped entirely: the filter keeps its
                   // previous criteria and the table is not refreshed.
                   if (searchData.getProject() != null) {
                       m_currentProject = searchData.getProject();
                       m_resultsFilter.setSearchData((BrowserViewSearchData) arg);
                       // The filter takes the comparator's column and direction, so
                       // checkPositionOn compares the same column the table is sorted on, in the
                       // same direction.
                       m_resultsFilter.setColumn(m_resultsComparator.getColumn());
                       m_resultsFilter.setDirection(m_resultsComparator.getDirection());
                       m_viewerResults.setSelection(null);
                       m_viewerResults.refresh();
                   }
               }
           });
       }
   }

   /**
    * Clear the browse view result input elements.
    */
   public void clearInput() {
       // Cached items are cleared first, and then the input is removed, so the table shows no rows
       // afterwards.
       m_viewerResults.getTable().clearAll();
       m_viewerResults.setInput(null);
   }

   /**
    * Adds an observer for selection changes in the result table.
    *
    * @param observer
    */
   public final void addObserver(final Observer observer) {
       // Observers are registered on the selection holder rather than on this composite. They are
       // notified from setSelection with that holder as the argument.
       m_selectionData.addObserver(observer);
   }

   /**
    * Get resultcolumn header text.
    *
    * @param column
    *
    * @return String
    */
   public static String getResultColumnHeader(final int column) {
       // An index outside 0 to 8 yields an empty header text rather than null.
       switch(column) {
           case COLUMN_ENTITY:
               return Labels.getString("BrowserView.header_entity");
           case COLUMN_ENTITY_TYPE:
               return Labels.getString("BrowserView.header_entity_type");
           case COLUMN_PACKAGE:
               return Labels.getString("BrowserView.header_package");
           case COLUMN_COMPONENT:
               return Labels.getString("BrowserView.header_component");
           case COLUMN_LOCATION:
               return Labels.getString("BrowserView.header_location");
           case COLUMN_DESCRIPTION:
               return Labels.getString("BrowserView.header_description");
           case COLUMN_STATUS:
               return Labels.getString("BrowserView.header_status");
           case COLUMN_MAINTAREA:
               return Labels.getString("BrowserView.header_maintarea");
           case COLUMN_MOD_DATE:
               return Labels.getString("BrowserView.header_mod_date");
           default:
               return "";
       }
   }

   /**
    * This is called when the finalization is needed.
    */
   @Override
   protected void finalize() throws Throwable {
        m_resultsFilter = null;
        m_browserModel = null;
        // clearInput dereferences m_viewerResults, so it has to run before that field is set to
        // null below.
        clearInput();
        m_viewerResults = null;

        super.finalize();
   }

   /**
    * Returns the Result Viewer Filter.
    *
    * @return BrowserViewResultFilter
    */
   public BrowserViewResultFilter getViewerFilter() {
       // The filter instance returned here is the one attached to the viewer and updated by
       // update.
       return m_resultsFilter;
   }
}
