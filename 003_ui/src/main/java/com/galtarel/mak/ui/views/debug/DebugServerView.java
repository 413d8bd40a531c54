/*
 * Provides an Eclipse view with two bottom tabs: a "Debug Server" tab with a project selector,
 * start, stop and settings buttons and a read-only output log, and a "Server View" tab that shows
 * a server page in an embedded browser. Pressing start may first require a logon, then runs
 * DebugManager.startDebugServer on a background thread, while stop runs on the UI thread. The view
 * observes the DebugManager; each notification appends its text to the log and refreshes the
 * buttons. The shared m_inProgress flag is set by setStatusWorking and cleared before each
 * refresh, so button refreshes are skipped while a start or stop is under way. All widget changes
 * are queued to the display thread with asyncExec, so background callers can request them.
 */
package com.galtarel.mak.ui.views.debug;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.License;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.widgets.project.ProjectSelector;
import com.galtarel.mak.ui.dialogs.license.LogonDialog;
import com.galtarel.mak.ui.util.http.UserCredentialsProvider;
import com.galtarel.mak.util.MAKException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Debug view that basically allows to start and stop the debugger
 *
 */
public final class DebugServerView extends ViewPart implements Observer {
    
    /**
     * Registry of icons
     */
    protected static final ImageRegistry REGISTRY = new ImageRegistry();
    
    /** Logger for UI debugger view */
    protected static final Logger LOGGER = Logger.getLogger(DebugServerView.class);
    
    /**
     * Icons to be used
     */
    private static final String START = "icons/start.gif";
    /**
     * Each path is both the registry key and the plugin-relative location its descriptor is loaded
     * from; STARTED and STOPPED go on the start and stop buttons when that button has nothing to
     * do, START and STOP when it can act.
     */
    private static final String STOP = "icons/stop.gif";
    private static final String STOPPED = "icons/stopped.gif";
    private static final String SETTINGS = "icons/settings.gif";
    private static final String STARTED = "icons/started.gif";
    private static final String SERVERVIEW = "icons/page.gif";
    
    static {
        // -------------------
        // Register image info
        // -------------------
        REGISTRY.put(START, MAKUIPlugin.getImageDescriptor(START));
        // Registered once when the class loads; the registry builds each Image from its descriptor
        // on the first get and shares it across all instances of this view.
        REGISTRY.put(STARTED, MAKUIPlugin.getImageDescriptor(STARTED));
        REGISTRY.put(STOP, MAKUIPlugin.getImageDescriptor(STOP));
        REGISTRY.put(STOPPED, MAKUIPlugin.getImageDescriptor(STOPPED));
        REGISTRY.put(SERVERVIEW, MAKUIPlugin.getImageDescriptor(SERVERVIEW));
        REGISTRY.put(SETTINGS, MAKUIPlugin.getImageDescriptor(SETTINGS));
        // -------------------
	}
	
    /**
     * This is a callback that will allow us to create the viewer and initialize
     * it.
     *
     * @param parent The parent composite
     */
     public void createPartControl(Composite parent) {
         
         // Every child here and below is attached from 0% to 100% on all four sides, so it fills
         // its parent.
         FormLayout layout = new FormLayout();
         parent.setLayout(layout);
         
         // SWT.BOTTOM puts the tabs under the content; the Debug Server tab is created first, so
         // it is the leftmost tab.
         TabFolder tabFolder = new TabFolder(parent, SWT.BOTTOM);
         FormData layoutData = new FormData();
         layoutData.left = new FormAttachment(0, 0);
         layoutData.top = new FormAttachment(0, 0);
         layoutData.right = new FormAttachment(100, 0);
         layoutData.bottom = new FormAttachment(100, 0);
         tabFolder.setLayoutData(layoutData);
         FormLayout tabFolderLayout = new FormLayout();
         tabFolder.setLayout(tabFolderLayout);
         
         // The tab builders assign m_projectSelector, the buttons, m_output and m_browser, so they
         // must run before the listeners below, which dereference those fields.
         createDebugServerTab(tabFolder);
         createServerViewTab(tabFolder);
         
        // Create debugging
        m_debugManager = new DebugManager(); 
        // The manager must exist before updateButtonStatus, which asks it whether a session is
        // active.
        m_debugManager.addObserver(this);
        
        // Setup listeners
        createProjectSelectorListener();
        // Listeners are attached only after every widget and the manager exist; the final
        // updateButtonStatus then sets the start button's first enabled state from the current
        // selection.
        createStartButtonListener();
        createStopButtonListener();

        // Update start/stop button status
        updateButtonStatus();
	}

	/**
	 * Builds the browser tab and reloads its page lazily, only when the tab is selected.
	 */
	private void createServerViewTab(TabFolder folder) {
	    
        // Create a composite sub area for the browser
        final TabItem serverViewTab = new TabItem(folder, SWT.NONE);
        serverViewTab.setText("Server View");
        
        Composite mainWindow = new Composite(folder, SWT.NONE);
        FormData layoutData = new FormData();
        layoutData.left = new FormAttachment(0, 0);
        layoutData.top = new FormAttachment(0, 0);
        layoutData.right = new FormAttachment(100, 0);
        layoutData.bottom = new FormAttachment(100, 0);
        mainWindow.setLayoutData(layoutData);
        FormLayout layout = new FormLayout();
        mainWindow.setLayout(layout);
        serverViewTab.setControl(mainWindow);
        
        m_browser = new Browser(mainWindow, SWT.BORDER);
        FormData data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        m_browser.setLayoutData(data);
        
        // The listener keeps the last MovexSystem it loaded, so switching back to this tab does
        // not reload the page unless the selected project's system has changed.
        folder.addSelectionListener(new SelectionListener() {
            private MovexSystem m_selectedSystem;
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
            public void widgetSelected(SelectionEvent e) {
                if (serverViewTab.equals(e.item)) {
                    MovexSystem system = getSelectedSystem();
                    // The comparison is by identity: if the same system object is selected again,
                    // no reload happens; if no project is selected, the current page stays.
                    if (system != null && system != m_selectedSystem) {
                        updateServerView(system);
                        m_selectedSystem = system;
                    }
                } 
            }
            private MovexSystem getSelectedSystem() {
                // Returns null when no project is selected, which the caller treats as nothing to
                // load.
                if (m_projectSelector.getSelectedProject() != null) { return m_projectSelector.getSelectedProject().getMovexSystem(); }
                return null;
            }
        });
	}

	/**
	 * Builds the header row (label, selector, start, stop, settings) above an output area that
	 * takes the remaining space.
	 */
	private void createDebugServerTab(TabFolder folder) {
	    
        // Create a composite sub area for the debugger controls and output
        TabItem debuggerTab = new TabItem(folder, SWT.NONE);
        debuggerTab.setText("Debug Server");
        
        Composite mainWindow = new Composite(folder, SWT.NONE);
        FormData layoutData = new FormData();
        layoutData.left = new FormAttachment(0, 0);
        layoutData.top = new FormAttachment(0, 0);
        layoutData.right = new FormAttachment(100, 0);
        layoutData.bottom = new FormAttachment(100, 0);
        mainWindow.setLayoutData(layoutData);
        mainWindow.setLayout(new FormLayout());
        debuggerTab.setControl(mainWindow);
        
        // Has no bottom attachment, so its height comes from its children and the output area
        // starts just below it.
        final Composite headerArea = new Composite(mainWindow, SWT.NONE);
        {
            FormData data = new FormData();
            data.left = new FormAttachment(0, 0);
            data.top = new FormAttachment(0, 0);
            data.right = new FormAttachment(100, 0);
            headerArea.setLayoutData(data);
            headerArea.setLayout(new FormLayout());
        }
        
        // Create the project selector selection label
        Label labelProj = new Label(headerArea, SWT.NONE);
        {
            labelProj.setText("Project:");
            FormData data = new FormData();
            data.top = new FormAttachment(0,3);
            data.left = new FormAttachment(0,0);
            labelProj.setLayoutData(data);
        }

        // Create the project selector combo box
        m_projectSelector = new ProjectSelector(headerArea, SWT.NONE, null, false);
        {
            FormData data = new FormData();
            data.top = new FormAttachment(0, 1);
            data.left = new FormAttachment(labelProj, 5);
            m_projectSelector.setLayoutData(data);
            
            // Repacking on every move or resize lets the header grow or shrink to the selector's
            // new size, so the buttons that follow it stay visible.
            m_projectSelector.addControlListener(new ControlListener() {
                public void controlMoved(ControlEvent e) {
                    headerArea.pack();
                }
                public void controlResized(ControlEvent e) {
                    headerArea.pack();
                }
            });   
        }
        
        // Start button
        {
            // Starts with START and the stop button with STOPPED; updateButtonStatus at the end of
            // createPartControl sets the real state.
            m_startButton = new Button(headerArea,SWT.NONE);
            m_startButton.setImage(REGISTRY.get(START));
            FormData data = new FormData();
            data.top = new FormAttachment(0,1);
            data.left = new FormAttachment(m_projectSelector,10);
            m_startButton.setLayoutData(data);
            m_startButton.setToolTipText("Start the debugger");
        }
        
        // Stop button
        {
            m_stopButton = new Button(headerArea,SWT.NONE);
            m_stopButton.setImage(REGISTRY.get(STOPPED));
            FormData data = new FormData();
            data.top = new FormAttachment(0,1);
            data.left = new FormAttachment(m_startButton,5);
            m_stopButton.setLayoutData(data);
            m_stopButton.setToolTipText("Stop the debugger");
        }
        
        // Output text area
        {
            // The log is read-only and wraps; text arrives only through update, and the start
            // handler clears it.
            m_output = new StyledText(mainWindow, SWT.WRAP | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER | SWT.NO_REDRAW_RESIZE);
            FormData data = new FormData();
            data.top = new FormAttachment(headerArea,0);
            data.left = new FormAttachment(0, 0);
            data.right = new FormAttachment(100, 0);
            data.bottom = new FormAttachment(100, 0);
            m_output.setLayoutData(data);
       }

        // Attached only to the right edge, so it sits at the far right of the header, away from
        // the start and stop buttons.
        m_settingsButton = createSettingsButton(headerArea);
        m_settingsButton.setToolTipText("Open the debugger properties");

        // Lets the folder compute its size once both tabs are built.
        folder.pack();
	}
	
    private Button createSettingsButton(Composite parent) {
        Button button = new Button(parent, SWT.NONE);
        button.setImage(REGISTRY.get(SETTINGS));
        FormData data = new FormData();
        data.right = new FormAttachment(100, 0);
        button.setLayoutData(data);
        button.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
            public void widgetSelected(SelectionEvent e) {
                // Parented on the view's shell; nothing here reads a result back from the dialog.
                DebugPropertiesDialog dlg = new DebugPropertiesDialog(getSite().getShell());
                dlg.open();
            }
        });
        return button;
    }

    /**
     * Creates a listener that disables the start/stop button in case of no 
     * valid project selected
     */
	private void createProjectSelectorListener() {
	    // A selection change clears m_inProgress first, because updateButtonStatus does nothing
	    // while it is set.
	    m_projectSelector.addSelectionListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // First ensure that the in-progress flag is reset
                m_inProgress = false;
                updateButtonStatus();
            }
        });
	}
	
	/**
	 * The start handler runs on the UI thread, so it checks the logon, clears the log and shows
	 * the working state, then passes the blocking start to StartDebugThread.
	 */
	private void createStartButtonListener() {
        m_startButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                // Nothing to be done here...
            }
            public void widgetSelected(SelectionEvent event) {
                
                // First ensure that we have provided a valid password if security is turned on for Debug
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        // Returns without a dialog when security is off, debug control is off, or
                        // the password was already accepted; only a shown LogonDialog changes
                        // m_checkOk, which starts as true.
                        if (!License.isSecurityActive() || !License.isControlDebug() || License.isPassOK()) { return; }
                        LogonDialog ld = new LogonDialog(Display.getDefault().getActiveShell());
                        ld.open();
                        m_checkOk = ld.isPasswordOK();
                    }
                });
                
                // Stops here after a failed logon; nothing has been disabled yet, so no state
                // needs resetting.
                if (!m_checkOk) { 
                    return; 
                }
                
                if (m_projectSelector.isDisposed()) { 
                    return; 
                }
                if (m_projectSelector.getSelectedProject() == null) { 
                    return; 
                }

                // Clears the previous session's log before new output arrives.
                m_output.setText("");
                // Sets m_inProgress and queues the disabled look, so the early return below must
                // clear the flag and refresh again.
                setStatusWorking();

                // Set up a thread to start the debugger. 
                // This is important, since we do not want to block the UI thread 
                // with the socket communication in case of problems. 
                // It is also just the start of the thread that is done on the UI 
                // thread
                MovexSystem movexSystem = m_projectSelector.getSelectedProject().getMovexSystem();
                Project project = m_projectSelector.getSelectedProject();
                String movexUser = project.getProperties().getMovexUserID();
                // With auto-connect on and an empty user ID, such as "", the start is refused with
                // an error dialog; with auto-connect off an empty ID is passed through.
                if(DebuggerSettings.isAutoConnect() && movexUser.length() < 1) {
                    MessageDialog.openError(getViewSite().getShell(), "Debugger Error", "No M3 BE user ID provided in project properties");
                    m_inProgress = false;
                    updateButtonStatus();
                    return;
                } 
                
                (new StartDebugThread(project, movexUser, movexSystem)).start();
            }});
	}
	
	   /**
     * Internal thread to start the debugger
     *
     */
    private final class StartDebugThread extends Thread {
        
        /**
         * Captured on the UI thread when the button is pressed, so the thread does not read
         * widgets later.
         */
        private final Project m_project;
        private final String m_movexUser;
        private final MovexSystem m_movexSystem;
        
        public StartDebugThread(Project project, String user, 
                MovexSystem system) {
            m_project = project;
            m_movexUser = user;
            m_movexSystem = system;
        }
        
        /**
         * Whatever startDebugServer does, the finally block clears m_inProgress and refreshes, so
         * the buttons leave the working state.
         */
        public void run() {
            try { 
                m_debugManager.startDebugServer(m_project.getDebugProject(), 
                        m_movexSystem, m_movexUser);
            } catch (RuntimeException r) {
                LOGGER.error("Error starting the debug server", r);
                // Logged first and then rethrown, so it ends this thread after the finally block
                // has run.
                throw r;
            } finally {
                // Reset the state, i.e. restore button status
                m_inProgress = false;
                // Safe to call from this background thread because updateButtonStatus queues its
                // widget changes with asyncExec.
                updateButtonStatus();
            }
        }
    }

    /**
     * Internal listener to stop the debugger when the stop button is pushed
     */
    private void createStopButtonListener() {
        // The stop handler calls stopDebugServer directly on the UI thread. The working state and
        // the later refresh are both queued with asyncExec, in that order.
        m_stopButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                // Nothing to be done here...
            }
            public void widgetSelected(SelectionEvent arg0) {
                setStatusWorking();
                try { 
                    // The auto-connect setting is passed to the manager when it stops the server.
                    m_debugManager.stopDebugServer(DebuggerSettings.isAutoConnect()); 
                } finally {
                    // Reset the state, i.e. restore button status
                    m_inProgress = false;
                    updateButtonStatus();
                }
            }});
    }
    
	/**
	 * Loads the server page for the given system, either in the embedded browser or in an external
	 * one.
	 */
	protected void updateServerView(MovexSystem movexSystem) {
	    if (movexSystem == null) {
	        LOGGER.error("Failed to update server view since no valid M3 system was provided");
	        return;
	    }
        String url =  null;
        try {
            url = movexSystem.getRuntime(new UserCredentialsProvider()).getServerViewURL();
            // The embedded browser is used only when the URL's port equals the system's server
            // port. For example, if both are 6000, the page shows in the tab; if the URL has no
            // explicit port, getPort gives -1 and the page opens externally.
            if (new URL(url).getPort() != movexSystem.getServerPort()) {
                openExternalBrowser(url);
            } else {
                m_browser.setUrl(url.toString());
            }
        } catch (MAKException e) {
            LOGGER.error("Error while updating serverview in browser", e);
            // Puts the address and port into the browser as text, so the tab shows why no page
            // loaded.
            m_browser.setText("No valid server URL found for address='" + movexSystem.getServerAddress() + "', port='" + movexSystem.getServerPort() + "'.");
	    } catch (MalformedURLException e) {
            // A malformed URL is only logged; the browser keeps whatever it showed before.
            LOGGER.error("Could not update serverview", e);
        }
    }

    /**
     * Opens the workbench's external browser. Both failures are only logged, so the embedded tab
     * does not change.
     */
    private void openExternalBrowser(String url) {
        try {
            PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(url));
        } catch (PartInitException e) {
            LOGGER.error("Could not open external browser for serverview", e);
        } catch (MalformedURLException e) {
            LOGGER.error("Could not update serverview", e);
        }
    }
    
    /**
     * Sets the status (images and enabled state) of the UI components to indicate 
     * that some work is in progress.
     */
    protected void setStatusWorking() {
        // Set before anything is queued, so any updateButtonStatus call that runs before this work
        // finishes returns early instead of undoing the working look.
        m_inProgress = true;
        final Display display = PlatformUI.getWorkbench().getDisplay();
        display.asyncExec(new Runnable() {
            public void run() {
                // A new wait cursor is made on each call, and updateButtonStatus disposes of it.
                m_cursor = new Cursor(display, SWT.CURSOR_WAIT);
                getSite().getShell().setCursor(m_cursor);
                m_projectSelector.setEnabled(false);
                m_startButton.setEnabled(false);
                m_startButton.setImage(REGISTRY.get(STARTED)); 
                m_stopButton.setEnabled(false);
                m_stopButton.setImage(REGISTRY.get(STOPPED));
                m_settingsButton.setEnabled(false);
            }
        });
    }
    
	   
	/**
	 * Updates the button status, i.e. enabled state and icons
	 */
    protected void updateButtonStatus() {
	    // The session state is read on the calling thread, before the in-progress check, and
	    // captured for the queued runnable.
	    final boolean isStarted = m_debugManager.isActiveDebugSession();
	    
		// When we are actively being in progress of starting or 
	    // stopping the debugger then we should not update the status
        if (m_inProgress) { return; }
	    
        // Update the status in the UI thread
        final Display display = PlatformUI.getWorkbench().getDisplay();
        // All widget updates are queued to the display thread, so this method may be called from
        // the start thread or from observer callbacks.
        display.asyncExec(new Runnable() {
            public void run() {
                m_projectSelector.setEnabled(!isStarted);
                // Start is enabled only when no session is active and a project is selected, so an
                // empty selection keeps it disabled.
                m_startButton.setEnabled(!isStarted && m_projectSelector.isProjectSelected());
                if (isStarted) {
                    m_startButton.setImage(REGISTRY.get(STARTED));
                } else {
                    m_startButton.setImage(REGISTRY.get(START));
                }
                m_stopButton.setEnabled(isStarted);
                if (isStarted) {
                    m_stopButton.setImage(REGISTRY.get(STOP));
                } else {
                    m_stopButton.setImage(REGISTRY.get(STOPPED));
                }
                
                // Restores the shell's default cursor before disposing of the wait cursor made in
                // setStatusWorking.
                getSite().getShell().setCursor(null);
                if (m_cursor != null) {
                    m_cursor.dispose();
                }
                m_settingsButton.setEnabled(!isStarted);
            }
        });
    }
        
    /**
     * Focus requests are ignored.
     */
    public void setFocus() {
    }
    
    /**
     * Callback from the debugger manager. Append output text, if any.
     */
    public void update(Observable observable, final Object value) { 
        // Notifications may come from the start thread, so the append is moved onto the display
        // thread; updateButtonStatus queues one more runnable of its own.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                updateButtonStatus();
                // A null value only refreshes the buttons; any other value is appended as one
                // line.
                if (value != null) { 
                    m_output.append(value.toString()); 
                    m_output.append("\n"); 
                }
            }
        });
    }

    /**
     * True from setStatusWorking until a start or stop finishes or the project selection changes;
     * while true, updateButtonStatus returns at once.
     */
    protected boolean m_inProgress;
    
    /**
     * Result of the last logon dialog; the start handler stops when it is false.
     */
    protected boolean m_checkOk = true;
    
    /**
    * Manages the debug server session.
    */  
    protected DebugManager m_debugManager;

    /**
     * The project selected in the UI by the user
     */
    protected ProjectSelector m_projectSelector;

    /**
     * The output from the debugger
     */
    protected StyledText m_output;

    /**
     * Button to trigger the start of the debugger
     */
    protected Button m_startButton;
    
    /**
     * Button to trigger the stop of the debugger
     */
    protected Button m_stopButton;
    
    /**
     * Current cursor
     */
    protected Cursor m_cursor;
    
    /**
     * Task bar button to open debugger properties dialog
     */
    protected Button m_settingsButton;

    /**
     * Embedded browser of the Server View tab, filled by updateServerView.
     */
    private Browser m_browser;
}
