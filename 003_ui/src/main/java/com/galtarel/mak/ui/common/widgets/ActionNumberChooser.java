package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.text.ToolTips;
import com.galtarel.mak.ui.util.DialogSettings;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Provides a dialog for picking or selecting an action number
 * <p>
 * The user enters an action number and/or a description (both may contain the
 * wildcard '*'); the action logs set on this dialog are then searched in a
 * separate thread and every matching log is shown in the result table as soon
 * as it is found.
 */
public final class ActionNumberChooser extends Dialog {

    /** Simple logging facility */
    protected final static Logger LOGGER = Logger.getLogger(ActionNumberChooser.class);

    /** Family name of the action number listing */
    protected static final Object LIST_FAMILY = "List_Action_Numbers";

    /** This is used to create the search job. The value is used as key */
    protected static final String ACTION_LOGS = "Action_Logs_Chooser";

    /** This is used to create the search job. The value is used as key */
    protected static final String ACTION_LOGS_SIZE = "Action_Logs_Size";

    /** Image resource */
    protected static Image stopIcon;

    /** Image resource */
    protected static Image searchIcon;

    /** Section for storing last position settings */
    private static final String DIALOG_SETTINGS_SECTION = "ActionNumberChooser";

    /**
     * Initial shell size in pixels. The two table columns take 77 + 220 = 297 of the 360 width.
     */
    private static final int WIDTH = 360;
    private static final int HEIGHT = 380;
    private static final int MARGIN = 10;

    protected MovexSystem m_system;
    protected Display m_display;
    protected Shell m_shell;
    protected Button m_buttonOk, m_buttonCancel, m_buttonSearch, m_buttonStop;
    protected Text m_actionNumber, m_actionDesc;
    protected Table m_table;
    protected ProgressBar m_progressBar;
    protected KeyListener m_keyListener;
    protected String[] m_fixFolders;
    protected String[] m_logStatuses;
    protected ActionLog[] m_actionLogs;
    protected String m_selected;
    /**
     * One listener serves OK, Cancel, Search and Stop and tells them apart by the event source.
     */
    private ActionNumberSearchEventHandler m_eventHandler = new ActionNumberSearchEventHandler();
    private String m_selectedActionNumber;
    private Label m_labelProgress;
    private boolean m_filter;
    private ActionNumberChooserDisplay m_instruction;
    /**
     * True while a search is running and the search controls are disabled. Only setSearchable
     * changes it.
     */
    private boolean m_stopped;

    /**
     * Constructor
     * 
     * @param parent
     *            the parent shell
     * @param system
     *            the host system
     * @param fixFolders
     *            list of fix-folders
     * @param logStatuses
     *            list of status
     */
    public ActionNumberChooser(Shell parent, MovexSystem system, String[] fixFolders, String[] logStatuses) {
        super(parent, SWT.NONE);
        m_system = system;
        m_fixFolders = fixFolders;
        m_logStatuses = logStatuses;
    }

    /**
     * Opens this dialog and blocks until it is closed.
     * <p>
     * The chosen action number is available afterwards through
     * {@link #getSelectedActionNumber()}.
     * 
     * @param selected
     *            the action number selected beforehand
     * @param filter
     *            <code>true</code> to show only logs of the current user or
     *            logs not in use
     */
    public void open(String selected, boolean filter) {
        m_filter = filter;
        m_selected = selected;
        Shell parent = getParent();
        m_display = parent.getDisplay();
        // The busy cursor covers building the widgets. It is reset and disposed once the shell is
        // open.
        Cursor busy = new Cursor(m_display, SWT.CURSOR_WAIT);
        parent.setCursor(busy);
        m_shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.BORDER | SWT.APPLICATION_MODAL);
        m_shell.setText(Labels.getString("action_number.title"));
        createPanel(m_shell);
        createTable();
        // Restores the position saved by close(). If a stored value cannot be parsed as a number,
        // the shell keeps its default location.
        try {
            m_shell.setLocation(DialogSettings.getInt(DIALOG_SETTINGS_SECTION, "position.x"),
                    DialogSettings.getInt(DIALOG_SETTINGS_SECTION, "position.y"));
        } catch (NumberFormatException e) {}
        m_shell.open();
        parent.setCursor(null);
        busy.dispose();
        // Standard SWT event loop. This method returns only once the shell is disposed, so callers
        // read the result afterwards.
        while (!m_shell.isDisposed()) {
            if (!m_display.readAndDispatch()) {
                m_display.sleep();
            }
            // Checked each time the loop wakes. A finished or stopped search thread is no longer
            // alive, so the controls are enabled again. This happens once per search because
            // setSearchable flips m_stopped.
            if (m_instruction != null && !m_instruction.isAlive() && !m_buttonSearch.isDisposed()) {
                /*
                 * Prevents user from initializing multiple searches,
                 * automatically enables search button after result thread
                 * completes
                 */
                setSearchable(true);
            }
        }
    }

    /**
     * Enables or disables starting a new search.
     * <p>
     * While a search is running the search button and the enter key are
     * disabled. This prevent users from opening multiple threads to collect
     * and display results.
     * 
     * @param searchable
     *            whether a new search may be started
     * @return void
     * **/
    private void setSearchable(boolean searchable) {
        // Each branch acts only on a change of state, so the key listener is never added or
        // removed twice. Re-enabling always shows "Finished!", even after the user pressed Stop.
        if (searchable && m_stopped) {
            /* Previous search has ended, allow a new one */
            m_buttonSearch.setEnabled(true);
            // Attaching the listener again lets Enter start a search. It stays detached while a
            // thread runs, so Enter cannot start a second one.
            m_actionDesc.addKeyListener(m_keyListener);
            m_actionNumber.addKeyListener(m_keyListener);
            m_stopped = false;
            initProgress(100, "Finished!");
        } else if (!searchable && !m_stopped) {
            m_buttonSearch.setEnabled(false);
            m_actionDesc.removeKeyListener(m_keyListener);
            m_actionNumber.removeKeyListener(m_keyListener);
            m_stopped = true;
        }
    }

    /**
     * Create appropriate headers in the result table
     * 
     * @return void
     */
    private void createTable() {
        m_table.setLinesVisible(true);
        m_table.setHeaderVisible(true);
        TableColumn column1 = new TableColumn(m_table, SWT.NONE);
        column1.setText(Labels.getString("action_number.id"));
        column1.setWidth(77);

        TableColumn column2 = new TableColumn(m_table, SWT.NONE);
        column2.setText(Labels.getString("action_number.desc"));
        column2.setWidth(220);

        m_table.setSize(m_table.computeSize(SWT.DEFAULT, 200));

        m_table.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                /* nothing */
            }

            public void widgetSelected(SelectionEvent e) {
                /* show tooltip text */
                TableItem[] items = m_table.getSelection();
                // At most one row, because the table is created with SWT.SINGLE.
                if (items != null && items.length > 0) {
                    m_table.setToolTipText("[" + items[0].getText(0) + "] \r\n" + items[0].getText(1));
                    // OK stays enabled from the first selection on. doOk still checks that a row
                    // is selected.
                    m_buttonOk.setEnabled(true);
                }
            }
        });
    }

    /**
     * Simply calls search and shows a dialog box if search/filter criteria is
     * left empty
     * 
     * @see #search()
     * @return void
     */
    protected void doSearch() {
        // At least one field must be filled. A single empty field matches everything in the search
        // thread.
        if (m_actionNumber.getText().length() < 1 && m_actionDesc.getText().length() < 1) {
            MessageDialog.openError(
                    m_shell,
                    Labels.getString("error"),
                    Messages.getString("ActionNumberChooser.specify_search_string"));
        } else {
            // Disabled before the thread starts, so a quick second Enter or click cannot start
            // another search.
            setSearchable(false);
            search();
        }
    }

    /**
     * Display the result of the search
     * <p>
     * The search criteria is provided by the user via the search text boxes.
     * A running search is stopped and a new thread is started which adds every
     * matching action log to the result table.
     * 
     * @return void
     */
    protected void search() {
        // Rows are cleared before the new thread starts, so the table only ever shows the current
        // result.
        m_table.removeAll();
        initProgress(100, "Loading...");
        String id = m_actionNumber.getText();
        String desc = m_actionDesc.getText();

        // The previous thread is only flagged, not joined. Its pending table additions check
        // isStopped on the UI thread and are dropped.
        if (m_instruction != null) {
            m_instruction.doStop();
        }
        // setActionLogs must have been called first. The thread reads the length of m_actionLogs
        // and fails on null.
        m_instruction = new ActionNumberChooserDisplay(m_table, m_system, m_actionLogs, m_filter, m_progressBar, id,
                desc);
        m_instruction.start();
    }

    /**
     * Initializes the progress bar
     * <p>
     * Initializes the progressbar with an initial starting point (0%)
     * 
     * @param max
     *            The maximum value
     * @param label
     *            A message or a label to be shown beside the progressbar
     * @return void
     */
    public void initProgress(int max, String label) {
        // The search thread sets the bar in percent, so callers pass 100.
        m_progressBar.setMaximum(max);
        m_progressBar.setSelection(0);
        if (label != null) {
            m_labelProgress.setText(label);
        } else {
            m_labelProgress.setText("");
        }
    }

    /**
     * Creates the search and stop icons.
     * 
     * @return void
     */
    private void getImageDescriptors() {
        // Both images are static fields and stay allocated until dispose() is called.
        stopIcon = MAKUIPlugin.getImageDescriptor("icons/stop.gif").createImage();
        searchIcon = MAKUIPlugin.getImageDescriptor("icons/search.gif").createImage();
    }

    /**
     * Initializes the GUI components
     * <p>
     * Builds the GUI from from widgets and layout managers provided by SWT
     * plumbing graphics behind the scene
     * 
     * @return void
     */
    private void createPanel(Composite dlg) {
        dlg.setLayout(new FormLayout());
        dlg.setSize(WIDTH, HEIGHT);

        getImageDescriptors();

        m_keyListener = new KeyListener() {
            public void keyPressed(KeyEvent k) {
                // Enter in either text field starts a search, but only while this listener is
                // attached (see setSearchable).
                if (k.character == SWT.CR) {
                    doSearch();
                }
            }

            public void keyReleased(KeyEvent k) {}
        };

        Composite searchPanel = new Composite(dlg, SWT.NONE);
        searchPanel.setLayout(new FormLayout());
        FormData dataSearchPanel = new FormData();
        dataSearchPanel.height = 26;
        dataSearchPanel.right = new FormAttachment(100, 0);
        dataSearchPanel.left = new FormAttachment(0, 0);
        dataSearchPanel.top = new FormAttachment(0, MARGIN);
        searchPanel.setLayoutData(dataSearchPanel);

        Composite textPanel = new Composite(searchPanel, SWT.NONE);
        textPanel.setLayout(new FormLayout());
        FormData dataTextPanel = new FormData();
        dataTextPanel.height = 22;
        dataTextPanel.left = new FormAttachment(0, 0);
        dataTextPanel.top = new FormAttachment(0, 0);
        textPanel.setLayoutData(dataTextPanel);

        m_actionNumber = new Text(textPanel, SWT.BORDER);
        m_actionNumber.setToolTipText(ToolTips.getString("ActionNumberChooser.id"));
        m_actionNumber.addKeyListener(m_keyListener);
        FormData dataWord = new FormData();
        dataWord.height = 15;
        dataWord.left = new FormAttachment(0, 10);
        m_actionNumber.setLayoutData(dataWord);

        m_actionDesc = new Text(textPanel, SWT.BORDER);
        m_actionDesc.setToolTipText(ToolTips.getString("ActionNumberChooser.desc"));
        m_actionDesc.addKeyListener(m_keyListener);
        FormData dataDesc = new FormData();
        dataDesc.height = 15;
        // The description field sits 3 pixels to the right of the number field.
        dataDesc.left = new FormAttachment(m_actionNumber, 3);
        m_actionDesc.setLayoutData(dataDesc);

        m_buttonSearch = new Button(searchPanel, SWT.PUSH);
        m_buttonSearch.setImage(searchIcon);
        m_buttonSearch.addSelectionListener(m_eventHandler);
        FormData dataSearch = new FormData();
        dataSearch.height = 22;
        dataSearch.width = 22;
        dataSearch.left = new FormAttachment(textPanel, 10);
        m_buttonSearch.setLayoutData(dataSearch);

        m_buttonStop = new Button(searchPanel, SWT.PUSH);
        m_buttonStop.setImage(stopIcon);
        m_buttonStop.addSelectionListener(m_eventHandler);
        FormData dataStop = new FormData();
        dataStop.height = 22;
        dataStop.width = 22;
        dataStop.left = new FormAttachment(m_buttonSearch, 10);
        m_buttonStop.setLayoutData(dataStop);

        // The button panel must exist before the progress label and bar, whose bottoms attach to
        // it.
        Composite buttonPanel = getButtons(dlg);

        m_labelProgress = new Label(dlg, SWT.BORDER);
        FormData dataProgLbl = new FormData();
        dataProgLbl.left = new FormAttachment(0, 10);
        dataProgLbl.bottom = new FormAttachment(buttonPanel, 0);
        dataProgLbl.height = 15;
        dataProgLbl.width = 80;
        m_labelProgress.setLayoutData(dataProgLbl);
        m_progressBar = new ProgressBar(dlg, SWT.HORIZONTAL);
        FormData dataProg = new FormData();
        dataProg.height = 15;
        dataProg.left = new FormAttachment(m_labelProgress, 5);
        dataProg.right = new FormAttachment(100, -10);
        dataProg.bottom = new FormAttachment(buttonPanel, 0);
        m_progressBar.setLayoutData(dataProg);

        // The table panel fills the space between the search row and the progress bar, so it grows
        // with the shell.
        Composite tablePanel = new Composite(dlg, SWT.NONE);
        tablePanel.setLayout(new FormLayout());
        FormData dataTablePanel = new FormData();
        dataTablePanel.left = new FormAttachment(0, 0);
        dataTablePanel.right = new FormAttachment(100, 0);
        dataTablePanel.top = new FormAttachment(searchPanel, 0);
        dataTablePanel.bottom = new FormAttachment(m_progressBar, 0);
        tablePanel.setLayoutData(dataTablePanel);

        m_table = new Table(tablePanel, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
        FormData dataTable = new FormData();
        dataTable.left = new FormAttachment(0, 10);
        dataTable.right = new FormAttachment(100, -10);
        dataTable.top = new FormAttachment(0, 10);
        dataTable.bottom = new FormAttachment(100, 0);
        m_table.setLayoutData(dataTable);
        m_table.addListener(SWT.MouseDoubleClick, new Listener() {
            public void handleEvent(Event event) {
                // Only a double-click with the left button takes the row and closes the dialog.
                if (event.button == 1) {
                    doOk();
                }
            }
        });
    }

    /**
     * @return A Composite to hold all button widgets
     */
    private Composite getButtons(Composite dlg) {
        Composite buttonPanel = new Composite(dlg, SWT.NONE);
        buttonPanel.setLayout(new FormLayout());
        FormData dataButtonPanel = new FormData();
        dataButtonPanel.height = 44;
        dataButtonPanel.right = new FormAttachment(100, 0);
        dataButtonPanel.left = new FormAttachment(0, 0);
        dataButtonPanel.bottom = new FormAttachment(100, 0);
        buttonPanel.setLayoutData(dataButtonPanel);

        m_buttonCancel = new Button(buttonPanel, SWT.PUSH);
        m_buttonCancel.setText(Labels.getString("cancel.mnemonic"));
        m_buttonCancel.addSelectionListener(m_eventHandler);
        FormData dataCan = new FormData();
        dataCan.height = 24;
        dataCan.width = 80;
        dataCan.right = new FormAttachment(100, -10);
        dataCan.top = new FormAttachment(0, 10);
        m_buttonCancel.setLayoutData(dataCan);

        m_buttonOk = new Button(buttonPanel, SWT.PUSH);
        m_buttonOk.setText(Labels.getString("ok.mnemonic"));
        m_buttonOk.addSelectionListener(m_eventHandler);
        // Stays disabled until a row is selected in the table.
        m_buttonOk.setEnabled(false);
        FormData dataOk = new FormData();
        dataOk.height = 24;
        dataOk.width = 80;
        dataOk.right = new FormAttachment(m_buttonCancel, -10);
        dataOk.top = new FormAttachment(0, 10);
        m_buttonOk.setLayoutData(dataOk);
        return buttonPanel;
    }

    /** Gets the selected Action Number and orders the dialog to close. */
    protected void doOk() {
        TableItem[] selected = m_table.getSelection();
        // Does nothing without a selected row, and the dialog stays open.
        if (selected != null && selected.length == 1) {
            m_selectedActionNumber = selected[0].getText(0);
            close();
        }
    }

    /**
     * The position is stored only on this path (OK, Cancel, double-click). Closing through the
     * window trim skips it.
     */
    private void close() {
        DialogSettings.put(DIALOG_SETTINGS_SECTION, "position.x", String.valueOf(m_shell.getBounds().x));
        DialogSettings.put(DIALOG_SETTINGS_SECTION, "position.y", String.valueOf(m_shell.getBounds().y));
        m_shell.close();
    }

    /**
     * Returns the selected action number or
     * <code>null</code> if the dialog was cancelled.
     * 
     * @return The selected action number.
     */
    public String getSelectedActionNumber() {
        // Stays null if the dialog was closed without choosing a row.
        return m_selectedActionNumber;
    }

    /** Closes the dialog. **/
    protected void doCancel() {
        close();
    }

    /** Stops the thread. **/
    protected void doStop() {
        if (m_instruction != null) {
            m_instruction.doStop();
        }
    }

    /**
     * May be called again: each resource is disposed once and its field cleared.
     */
    public void dispose() {
        if (searchIcon != null) {
            searchIcon.dispose();
            searchIcon = null;
        }
        if (stopIcon != null) {
            stopIcon.dispose();
            stopIcon = null;
        }
        if (m_shell != null) {
            m_shell.dispose();
            m_shell = null;
        }
    }

    protected final class ActionNumberSearchEventHandler implements SelectionListener {
        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
            /* nothing */
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            if (e.getSource() == m_buttonOk) {
                doOk();
            } else if (e.getSource() == m_buttonCancel) {
                doCancel();
            } else if (e.getSource() == m_buttonSearch) {
                doSearch();
            } else if (e.getSource() == m_buttonStop) {
                doStop();
            }
        }
    }

    /**
     * After this, a new search needs setActionLogs again.
     */
    public void removeAll() {
        if (m_actionLogs != null) {
            m_actionLogs = null;
        }
    }

    public void setActionLogs(ActionLog[] logs) {
        m_actionLogs = logs;
    }
}
