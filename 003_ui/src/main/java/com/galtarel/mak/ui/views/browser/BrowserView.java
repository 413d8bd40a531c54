/*
 * Lays out the browser view: a top row with search and details panels side by side and a results
 * panel filling the space below, all sharing one BrowserViewModel. Events flow search to results
 * to details through observers, so a search updates the results and a result selection updates the
 * details. The toolbar gets a filter action, which edits status, maintenance-program and
 * field-help-date criteria in a dialog, and a refresh action, which rebuilds the entity list while
 * keeping the chosen entity types and components. Both actions read and write the search data held
 * by the results panel's viewer filter.
 */
package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatus;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.views.browser.objects.BrowserViewFieldHelpDateData;
import com.galtarel.mak.core.views.browser.objects.BrowserViewModel;
import com.galtarel.mak.core.views.browser.objects.BrowserViewSearchData;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.text.ToolTips;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.part.ViewPart;

public final class BrowserView extends ViewPart
{
    /**
     * These names are camel case with no spaces, unlike the spaced display types such as "Database
     * Interface" that the context-menu actions compare against.
     */
    public static final String[] ENTITY_NAMES = { "DatabaseInterface", "DataStructure", "FieldHelp",
    												"Language", "OutInterface", "Program", "ViewDefinition" };

    protected static final Logger LOG = Logger.getLogger(BrowserView.class);

    protected BrowserViewSearch m_browserSearchArea;
    protected BrowserViewDetails m_browserDetailsArea;
    protected BrowserViewResults m_browserResultsArea;
    protected BrowserViewModel m_browserModel;

	protected Action m_filterAction;
	protected Action m_refreshAction;

//---------------------------------------------------------------
// PUBLIC METHODS
//---------------------------------------------------------------
    public void createPartControl(Composite parent)
    {
        // set layout format for whole View
    	GridLayout layout = new GridLayout();
    	layout.numColumns = 1;
		parent.setLayout(layout);

		// set layout data format for whole View
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		parent.setLayoutData(layoutData);

		// create first row (search and details areas segments)
    	Composite firstRow = new Composite(parent, SWT.NONE);

        // set layout format for first row
    	GridLayout firstRowLayout = new GridLayout();
    	firstRowLayout.numColumns = 2;
    	firstRowLayout.marginHeight = 0;
    	firstRowLayout.marginWidth = 0;
		firstRow.setLayout(firstRowLayout);

		// set layout data format for first row
		GridData firstRowLayoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		firstRow.setLayoutData(firstRowLayoutData);

		// create sharable model object
		m_browserModel = new BrowserViewModel();

        // create browser view sub panels
		m_browserSearchArea = createSearchArea(firstRow);
		m_browserDetailsArea = createDetailsArea(firstRow);
		m_browserResultsArea = createResultsArea(parent);

		// hook up context menu for results area
		m_browserResultsArea.createContextMenu(this);

		// manage browser view event handling
		m_browserSearchArea.addObserver(m_browserResultsArea);
		m_browserResultsArea.addObserver(m_browserDetailsArea);

		// create toolbar (filters and so on)
		createToolbar();
    }

	private void createToolbar()
	{
		createFilter();
		createRefresh();
	}

	private void createRefresh()
	{
		m_refreshAction = new Action()
		{
			public void run()
			{
	    		Project project = m_browserSearchArea.getSelectedEnvironment();
	    		BrowserViewSearchData searchData = m_browserResultsArea.getViewerFilter().getSearchData();

	        	// keep these to apply again after re-generation of entity list
	        	String[] selEntityTypes = searchData.getEntityTypes();
	        	String[] selComponents = searchData.getComponents();

	        	// regenerate entity list
	        	m_browserSearchArea.generateEntityList(project, false);

	    		// Components are restored before entity types, and both calls pass false, the same
	    		// flag given to generateEntityList.
	    		searchData.setComponents(selComponents, false);
	    		searchData.setEntityType(selEntityTypes, false);
			}
		};

		m_refreshAction.setToolTipText(ToolTips.getString("ActionLogViewer.refresh"));
		m_refreshAction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/refresh.gif"));
		getViewSite().getActionBars().getToolBarManager().add(m_refreshAction);
	}

	private void createFilter()
	{
		m_filterAction = new Action()
		{
			public void run()
			{
	    		try
	    		{
		    		Project project = m_browserSearchArea.getSelectedEnvironment();
		    		BrowserViewSearchData searchData = m_browserResultsArea.getViewerFilter().getSearchData();
		    		// A MAKException from this lookup or from the dialog ends in an error dialog
		    		// and leaves the current filter unchanged.
		    		MovexSystem movexSystem = Projects.getMovexSystem(project.getConfigurationProject());

		    		// show filter dialog
		    		BrowserViewDialogFilter dialog = new BrowserViewDialogFilter(MAKUIPlugin.getActiveWorkbenchShell(), searchData.getStatus(), searchData.getMaintPgms(), searchData.getFieldHelpDate(), movexSystem);
					int ret = dialog.open();

			        // In JFace, 0 is OK and 1 is Cancel: OK applies the dialog's choices, while
			        // Cancel re-applies the current criteria, which still notifies observers and
			        // re-evaluates the button's checked state; any other code does nothing.
			        if (ret == 0)
			        {
			        	FieldHelpStatus[] status = dialog.getStatusFilter();
			        	String[] maintPgm = dialog.getMaintPgmFilter();
			        	BrowserViewFieldHelpDateData date = dialog.getFieldHelpModifiedDate();

						applyFilter(status, maintPgm, date);
					}
			        else if(ret == 1)
	    			{
				    	applyFilter(searchData.getStatus(), searchData.getMaintPgms(), searchData.getFieldHelpDate());
	    			}
			    }
			    catch (MAKException me)
			    {
			        MAKUIPlugin.getDefault().showError(me.getMessage(), me);
			    }
			}
		};

		m_filterAction.setToolTipText(ToolTips.getString("AdminToolView.filter"));
		m_filterAction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/filter.gif"));
		// The button starts unchecked; applyFilter checks it whenever any criterion is active.
		m_filterAction.setChecked(false);
		getViewSite().getActionBars().getToolBarManager().add(m_filterAction);
	}

	protected void applyFilter(FieldHelpStatus[] selStatus, String[] selMaintPgm, BrowserViewFieldHelpDateData date)
	{
		m_browserResultsArea.getViewerFilter().getSearchData().setStatus(selStatus);
    	m_browserResultsArea.getViewerFilter().getSearchData().setMaintPgms(selMaintPgm);
    	m_browserResultsArea.getViewerFilter().getSearchData().setFieldHelpDate(date);
    	// All three criteria are set before a single notification, so observers see them together.
    	m_browserResultsArea.getViewerFilter().getSearchData().doNotifyObservers(true);

    	// The filter counts as off only when status and programs are both null and neither date
    	// bound is selected; an empty but non-null status array still checks the button. date must
    	// not be null here.
    	if(selStatus == null && selMaintPgm == null && !date.isSelectedFrom() && !date.isSelectedTo())
    	{
    		m_filterAction.setChecked(false);
    	}
    	else
    	{
    		m_filterAction.setChecked(true);
    	}
	}

	/**
     * Creates and initializes search area of browser view.
     */
    private BrowserViewSearch createSearchArea(Composite parent)
    {
    	// create controlling layout group
		Group group = new Group(parent, SWT.NONE);
		group.setText("Search");

		// set layout data for the group
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		group.setLayoutData(layoutData);

		// set layout format for the group
		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		group.setLayout(layout);

		return new BrowserViewSearch(group, m_browserModel, SWT.NONE);
    }

    /**
     * Creates and initializes details area of browser view.
     */
    private BrowserViewDetails createDetailsArea(Composite parent)
    {
    	// create controlling layout group
		Group group = new Group(parent, SWT.NONE);
		group.setText("Details");

		// set layout data for the group
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		group.setLayoutData(layoutData);

		// set layout format for the group
		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		group.setLayout(layout);

		return new BrowserViewDetails(group, SWT.NONE);
    }

    /**
     * Creates and initializes browser view search results area.
     */
    private BrowserViewResults createResultsArea(Composite parent)
    {
        // create controlling layout group
		Composite composite = new Composite(parent, SWT.NONE);

		// place results composite in grid-layout
		GridLayout layout = new GridLayout(1, true);
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(layoutData);

		// The results area gets the same model as the search area, so both work on shared state.
		return new BrowserViewResults(composite, m_browserModel, SWT.NONE);
    }

    /**
     * No control takes focus when the view is activated.
     */
    public void setFocus()
    {
    }
}
