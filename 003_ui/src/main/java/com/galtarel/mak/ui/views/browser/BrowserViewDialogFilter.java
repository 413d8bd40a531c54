package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatus;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.views.browser.objects.BrowserViewFieldHelpDateData;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.AbstractMAKDialog;
import com.galtarel.mak.ui.text.Labels;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * <p>
 * The Class BrowserViewDialogFilter, this class creates the filter dialog that
 * is launched from the BrowserView cllick on the filter button.
 * </p>
 * 
 * <code>
 * BrowserViewDialogFilter lDFilter = new BrowserViewDialogFilter(getShell(),
 *                                            FieldHelpStatus[] status,
 *                                            String[] maintPrograms, 
 *                                            BrowserViewFieldHelpDateData date,
 *                                            MovexSystem system);
 * lDFilter.open();
 * </code>
 * 
 * <li>The first parameter <b> should </b> be the shell that corresponds to the
 * parent <code> Shell </code>
 * <li>The second is <code> 
 * FieldHelpStatus[] </code> array of FieldHelpStatus
 * <li>The third is <code>String[]</code>
 * programs
 * <li>The fourth is <code>BrowserViewFieldHelpDateData </code>field help
 * modified date
 * <li>The fifth is the <code>MovexSystem</code> whose properties are read
 * <li>A dialog will pop up and a user should select a maintenance program and
 * a field help status to filter, otherwise no filter conditions apply for these
 * attributes
 * 
 * 
 * The original maintenance program filter list is read from the
 * 'mak.fieldhelp.maintpgms' property of the system
 * 
 */
public class BrowserViewDialogFilter extends AbstractMAKDialog {

    /** The Log. */
    protected static final Logger LOG = Logger.getLogger(BrowserViewDialogFilter.class);
       
    /** The MAINT_PGMS */
    private static final String MAINT_PGMS = "mak.fieldhelp.maintpgms";
    
    /** The m_modified date from. */
    protected DateTime m_modifiedDateFrom;
    
    /** The m_modified time from. */
    protected DateTime m_modifiedTimeFrom;
    
    /** The m_modified date to. */
    protected DateTime m_modifiedDateTo;
    
    /** The m_modified time to. */
    protected DateTime m_modifiedTimeTo;
    
    /** The m_check from. */
    protected Button m_checkFrom;
    
    /** The m_check to. */
    protected Button m_checkTo;
    
    /** The m_sel status. */
    // selected filter values.
    private FieldHelpStatus[] m_selStatus;
    
    /** The m_status table. */
    private Table m_statusTable;
    
    /** The m_maint pgm table. */
    private Table m_maintPgmTable;
    
    /** The m_maint prgs. */
    private String[] m_maintPrgs;
    
    /** The m_sel maint pgm. */
    private String[] m_selMaintPgm;
    
    /** The m_system. */
    private MovexSystem m_system;
    
    /** The m_sel modified date. */
    private BrowserViewFieldHelpDateData m_selModifiedDate;
    

    /**
     * Instantiates a new browser view dialog filter.
     * 
     * Empty constructor
     * 
     * @param parentShell
     *            the parent shell
     */
    public BrowserViewDialogFilter(Shell parentShell) {
        // With this constructor there is no system and no previous selection, so both tables stay
        // empty and the dates get defaults.
        super(parentShell);
        //set window icon
        setDefaultImage(MAKUIPlugin.getImage("icons/logo.gif"));
    }
    
    /**
     * Instantiates a new browser view dialog filter.
     * 
     * Create the filter dialog
     * 
     * @param parentShell
     *            the parent shell
     * @param status
     *            null or list of statuses
     * @param maintPgm
     *            null or a list of maintance programs
     * @param date
     *            null or modified date
     * 
     * @param system
     *            the system
     */
    public BrowserViewDialogFilter(Shell parentShell, FieldHelpStatus[] status, String[] maintPgm,
            BrowserViewFieldHelpDateData date, MovexSystem system) {
        // Null arguments leave the matching selection fields null, which means no filter is
        // applied for that attribute.
        super(parentShell);
        //set window icon
        setDefaultImage(MAKUIPlugin.getImage("icons/logo.gif"));
        // set the selected status.
        if (status != null)
            m_selStatus = status;
        // set the selected maintenance program.
        if (maintPgm != null)
            m_selMaintPgm = maintPgm;
        // set the selected modified date
        if (date != null)
            m_selModifiedDate = date;
        //set system
        m_system = system;
        //get maintenance programs
        loadMaintancePgms();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
     * .Composite)
     */
    @Override
    protected final Control createDialogArea(Composite parent) {
        /* This will be the main panel/composite onto which you can add widgets */
        final Composite composite = (Composite) super.createDialogArea(parent);
        // set layout data and main layout
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The default single-column GridLayout stacks the filter groups vertically.
        composite.setLayout(new GridLayout());
        // set the title of the dialog.
        getShell().setText(Labels.getString("BrowserView.filter"));
        // Group row
        Group group;
        // statuses
        group = new Group(composite, SWT.NONE);
        group.setText("Field Help");
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        group.setLayout(new GridLayout());
        // create status filter
        createStatusFilter(group);
        // create maintenance program filter
        createMaintPgmFilter(group);
        // create modified date filter
        createModifiedDateFilter(group);
        return parent;
    }

    /**
     * Creates the status filter.
     * 
     * @param parent
     *            the parent
     */
    private void createStatusFilter(Composite parent) {
        // create group
        Group group = createGroup(parent, Labels.getString("MetaDataEditor.label.status"));
        // create table
        m_statusTable = createTable(group, getStatuses(FieldHelpStatus.values()),
                getStatuses(m_selStatus));
        m_statusTable.pack();
    }

    /**
     * Creates a maintenance program filter
     * 
     * @param parent
     *            the parent
     */
    private void createMaintPgmFilter(Composite parent) {
        // create a maintenance program filter
        Group group = createGroup(parent, Labels.getString("MetaDataEditor.label.maintpgm"));
        // create table
        m_maintPgmTable = createTable(group, m_maintPrgs, m_selMaintPgm);
        m_maintPgmTable.pack();
    }

    /**
     * Creates the modified date filter.
     * 
     * @param parent
     *            the parent
     */
    private void createModifiedDateFilter(Composite parent) {
        // create modified date filter
        Group group = createGroup(parent, Labels.getString("MetaDataEditor.label.modifieddate"));
        GridLayout lGl = new GridLayout();
        // Three columns give one row per bound: checkbox, date picker, time picker.
        lGl.numColumns = 3;
        group.setLayout(lGl);
        // From
        m_checkFrom = new Button(group, SWT.CHECK);
        m_checkFrom.setText(Labels.getString("MetaDataEditor.label.modifieddateFrom"));
        // date
        m_modifiedDateFrom = new DateTime(group, SWT.DROP_DOWN);
        // time
        m_modifiedTimeFrom = new DateTime(group, SWT.TIME | SWT.SHORT);
        // To
        m_checkTo = new Button(group, SWT.CHECK);
        m_checkTo.setText(Labels.getString("MetaDataEditor.label.modifieddateTo"));
        // date
        m_modifiedDateTo = new DateTime(group, SWT.DROP_DOWN);
        // time
        m_modifiedTimeTo = new DateTime(group, SWT.TIME | SWT.SHORT);
        // listeners
        initModifiedDateListeners();
        // set the values of the date and time
        initModifiedDateValues();

    }

    /**
     * Inits the modified date listeners.
     */
    private void initModifiedDateListeners() {
        // listeners
        m_checkFrom.addSelectionListener(new SelectionListener() {
            
            public void widgetDefaultSelected(final SelectionEvent p_event) {
                // Default selection is handled the same as a normal selection.
                widgetSelected(p_event);
            }
            
            public void widgetSelected(final SelectionEvent p_event) {
                // The date and time pickers are usable only while their checkbox is checked.
                m_modifiedDateFrom.setEnabled(m_checkFrom.getSelection());
                m_modifiedTimeFrom.setEnabled(m_checkFrom.getSelection());
            }
        });
        // listeners to
        m_checkTo.addSelectionListener(new SelectionListener() {
            
            public void widgetDefaultSelected(final SelectionEvent p_event) {
                widgetSelected(p_event);
            }
            
            public void widgetSelected(final SelectionEvent p_event) {
                m_modifiedDateTo.setEnabled(m_checkTo.getSelection());
                m_modifiedTimeTo.setEnabled(m_checkTo.getSelection());
            }
        });
    }

    /**
     * Inits the modified date values.
     */
    private void initModifiedDateValues() {
        // create default dates if not filter is set.
        if (null == m_selModifiedDate)
            m_selModifiedDate = new BrowserViewFieldHelpDateData();
        m_checkFrom.setSelection(m_selModifiedDate.isSelectedFrom());
        // setSelection does not fire a Selection event, so the listener is triggered by hand. This
        // keeps the enabled state of the From date and time pickers in step with the restored
        // checkbox.
        m_checkFrom.notifyListeners(SWT.Selection, null);
        // set values when is checked from
        if (m_checkFrom.getSelection()) {
            // The day is reset to 1 before the year and month are set. Otherwise a current day
            // such as 31 could make the date invalid for the new month, for example 31 February.
            // The real day is applied last.
            m_modifiedDateFrom.setDay(1);
            m_modifiedDateFrom.setYear(m_selModifiedDate.getYearFrom());
            // SWT DateTime months are zero-based (January is 0). setModifiedDate stores getMonth()
            // unchanged, so the value round-trips with no conversion.
            m_modifiedDateFrom.setMonth(m_selModifiedDate.getMonthFrom());
            m_modifiedDateFrom.setDay(m_selModifiedDate.getDayFrom());
            // time
            m_modifiedTimeFrom.setHours(m_selModifiedDate.getHourFrom());
            m_modifiedTimeFrom.setMinutes(m_selModifiedDate.getMinutesFrom());
        }
        //
        m_checkTo.setSelection(m_selModifiedDate.isSelectedTo());
        // Fires the To checkbox listener so the To pickers are enabled or disabled to match the
        // restored selection.
        m_checkTo.notifyListeners(SWT.Selection, null);
        // set values when is checked to
        if (m_checkTo.getSelection()) {
            // Same ordering as the From date: day 1 first, so the year and month can be set before
            // the stored day is applied.
            m_modifiedDateTo.setDay(1);
            m_modifiedDateTo.setYear(m_selModifiedDate.getYearTo());
            m_modifiedDateTo.setMonth(m_selModifiedDate.getMonthTo());
            m_modifiedDateTo.setDay(m_selModifiedDate.getDayTo());
            // time
            m_modifiedTimeTo.setHours(m_selModifiedDate.getHourTo());
            m_modifiedTimeTo.setMinutes(m_selModifiedDate.getMinutesTo());
        }

    }

    /**
     * Checks if is checked.
     * 
     * @param p_value
     *            the p_value
     * @param p_selStatus
     *            the p_sel status
     * @return true, if is checked
     */
    private boolean isChecked(String p_value, String[] p_selStatus) {

        // A null selection leaves every item unchecked. The match is an exact, case-sensitive
        // equals, and selection entries must not be null.
        if (p_selStatus != null) {
            for (int i = 0; i < p_selStatus.length; i++)
                if (p_selStatus[i].equals(p_value))
                    return true;
        } else
            return false;

        return false;
    }

    /**
     * Creates the table.
     * 
     * @param parent
     *            the parent
     * @param values
     *            the values
     * @param selItem
     *            the sel item
     * @return the table
     */
    private Table createTable(Composite parent, String[] values, String[] selItem) {
        // style
        int lStyle = SWT.MULTI | SWT.CHECK | SWT.BORDER;
        // create a table that handles check boxes and selection.
        Table table = new Table(parent, lStyle);
        // add values to the table
        if (values != null) {
            // Null values give an empty table. Each item is checked only if its text is among the
            // previous selection.
            for (int i = 0; i < values.length; i++) {
                TableItem item = new TableItem(table, SWT.NONE);
                item.setText(values[i]);
                item.setChecked(isChecked(values[i], selItem));
            }
        }
        // Table Layout
        GridData pTableGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // apply layout
        table.setLayoutData(pTableGridData);
        // return
        return table;
    }

    /**
     * Creates the group.
     * 
     * @param parent
     *            the parent
     * @param p_title
     *            the p_title
     * @return the group
     */
    private Group createGroup(Composite parent, String p_title) {
        Group group;
        // create group
        group = new Group(parent, SWT.NONE);
        group.setText(p_title);
        // set the layout
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        group.setLayoutData(gridData);
        // set the layout
        GridLayout gridLayout = new GridLayout();
        group.setLayout(gridLayout);
        return group;
    }

    /**
     * Gets the statuses.
     * 
     * Gets the status string of the array list
     * 
     * @param stats
     *            the statuses
     * @return the statuses, or null if none are given
     */
    private String[] getStatuses(FieldHelpStatus[] stats) {

        // Passes null through, so createTable treats a missing selection as nothing checked.
        if (null==stats) return null;
        String[] l_status = new String[stats.length];
        for ( int i = 0; i < stats.length; i++ )
            l_status[i] = stats[i].name();
        return l_status;
    }
    
    
    /**
     * Loads the maintenance program list from properties 'mak.fieldhelp.maintpgms'
     */
    private void loadMaintancePgms()
    {
        String[] l_prgs = null;
        // get maintenance programs attribute from the lpd properties
        String maintPgm = LPD.getProperties(m_system).getProperty(MAINT_PGMS);
        //set the maintenance programs
        if(null!=maintPgm)l_prgs = maintPgm.split(",");
        // This needs m_system, so the constructor sets m_system before calling this method.
        m_maintPrgs = l_prgs;
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected final void okPressed() {
        // get table info
        setStatus();
        // All three filters are read here, before super.okPressed() closes the dialog and disposes
        // these widgets.
        setMaintPgms();
        setModifiedDate();
        // call to super
        super.okPressed();
    }

    /**
     * Gets the status of the table
     * 
     * Returns the selected status filter
     * 
     * @return the status filter
     */
    public final FieldHelpStatus[] getStatusFilter() {
        // it will return null if no status was specified, otherwise will return the status list.
        return m_selStatus;
    }
    
    /**
     * Gets the maintenance program filter
     * 
     * @return the maintenance program filter
     */
    public final String[] getMaintPgmFilter()
    {
        //it will return null if no filter was specified (or 0 items are selected, otherwise it will return a maintenance program list).
        return (m_selMaintPgm!=null && m_selMaintPgm.length>0 )? m_selMaintPgm : null;
    }
    
    /**
     * Gets the field help modified date from the current filter
     * 
     * @return the field help modified date
     */
    public final BrowserViewFieldHelpDateData getFieldHelpModifiedDate()
    {
        // This can still be null if the dialog area was never created and no date was passed in.
        return m_selModifiedDate;
    }


    /*
     * set the status conditions if any. if no status is set then m_selStatus will be null
     */
    private void setStatus() {

        // selected status
        StringBuffer l_selItems = new StringBuffer();
        // table items
        TableItem[] statuses = m_statusTable.getItems();
        // get selected items
        for ( int i = 0; i < statuses.length; i++ ) {
            if (statuses[i].getChecked())
                l_selItems.append(statuses[i].getText() + ",");
        }
        // now add those items to the array list
        if (l_selItems.length() > 0) {
            // Items are joined with commas and split again, and split drops the trailing empty
            // piece. Status texts are enum names and contain no comma, so each piece is one
            // status, in the declaration order of FieldHelpStatus.values().
            String[] l_statuses = l_selItems.toString().split(",");
            // set filter statuses and return
            m_selStatus = new FieldHelpStatus[l_statuses.length];
            int i = 0;
            //get status
            for (String stat : l_statuses)
                m_selStatus[i++] = FieldHelpStatus.valueOf(stat);
            //return
            return;
        }
        //set filter to null if no status is checked
        m_selStatus = null;
    }
    
    /**
     * Set the maintenance programs selected
     */
    private void setMaintPgms()
    {
        //selected items
        StringBuffer l_selItems = new StringBuffer();
        //maint pgms in table
        TableItem[] maintPgms = m_maintPgmTable.getItems();
        //get check items
        m_selMaintPgm = new String[maintPgms.length];
        //get selected items
        for (int i = 0 ; i < maintPgms.length; i++)
        {
            if(maintPgms[i].getChecked())l_selItems.append(maintPgms[i].getText() + ",");
        }
        //add selected items to array
        if(l_selItems.length() > 0)
        {
            // Program texts come from the comma split in loadMaintancePgms, so they contain no
            // comma and split back one to one. When nothing is checked, the filter becomes null
            // rather than an empty array.
            m_selMaintPgm = l_selItems.toString().split(",");
        }
        else
        {
            m_selMaintPgm = null;
        }
    }
    
    /**
     * This method stores the From and To dates and their selection state in the current filter
     */
    private void setModifiedDate()
    {
        // get from date parameters
        m_selModifiedDate.setSelectedFrom(m_checkFrom.getSelection());
        // From and To values are stored even when their checkbox is cleared. Consumers must test
        // isSelectedFrom and isSelectedTo before using them. The object given to the constructor
        // is updated in place.
        m_selModifiedDate.setYearFrom(m_modifiedDateFrom.getYear());
        m_selModifiedDate.setMonthFrom(m_modifiedDateFrom.getMonth());
        m_selModifiedDate.setDayFrom(m_modifiedDateFrom.getDay());
        // time
        m_selModifiedDate.setHourFrom(m_modifiedTimeFrom.getHours());
        m_selModifiedDate.setMinuteFrom(m_modifiedTimeFrom.getMinutes());
        // To date parameters
        m_selModifiedDate.setSelectedTo(m_checkTo.getSelection());
        m_selModifiedDate.setYearTo(m_modifiedDateTo.getYear());
        m_selModifiedDate.setMonthTo(m_modifiedDateTo.getMonth());
        m_selModifiedDate.setDayTo(m_modifiedDateTo.getDay());
        // time
        m_selModifiedDate.setHourTo(m_modifiedTimeTo.getHours());
        m_selModifiedDate.setMinuteTo(m_modifiedTimeTo.getMinutes());
    }
}
