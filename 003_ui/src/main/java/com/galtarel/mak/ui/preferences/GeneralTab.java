/*
 * Builds the General tab of the preference page and moves its values between the widgets and the
 * stored preferences. The constructor creates six groups: user ID, log level, profiling, local BE
 * cache location, clear sandbox at startup and program marking. The widgets stay empty until the
 * page calls initialize, which registers a validation check and fills them. save writes the chosen
 * values back, and restoreDefaults reloads them. Editing the user ID or the cache path calls the
 * parent page's checkValid, so the page's valid state follows each keystroke.
 */
package com.galtarel.mak.ui.preferences;

import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.validation.Validator;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.common.widgets.PathSelector;
import com.galtarel.mak.ui.preferences.check.GeneralTabCheck;
import com.galtarel.mak.ui.text.Labels;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;

/**
 * Tab for page fragment on preference page
 */
public final class GeneralTab extends AbstractTab {
    /** Logger for GeneralTab */
    protected static final Logger LOGGER = Logger.getLogger(GeneralTab.class);
    
    /** UI component */
    protected Text m_userId;
	/** Parent page */
	protected MAKPreferencePage m_parent;
    /** UI handle */
    private ComboViewer m_logLevels;
    /** UI handle */
    private ComboViewer m_profilingStatus;
    /** UI handle */
    private ComboViewer m_clearSandboxStatus;
    /** UI handle */
    private PathSelector m_localBECacheLocation;
    /** UI handle */
    private ComboViewer m_programMarking;
    
    /**
     * Create a new tab
     */
    public GeneralTab(Shell shell, TabFolder tabFolder, MAKPreferencePage parent) {
        // The parent page is kept so that the modify listeners can call its checkValid.
        super(shell);
        m_parent = parent;
        
        // The tab composite is built with one column, so each settings group sits on its own row.
        Composite tabComposite = createTabComposite(tabFolder,
            Labels.getString("general"),
            1);
        
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        tabComposite.setLayoutData(data);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        tabComposite.setLayout(layout);
                
        // The call order sets the top-to-bottom order of the groups on the tab.
        createWorkspaceUser(tabComposite);
        createLoggingSettingsArea(tabComposite);
        createProfilerSettingsArea(tabComposite);
        createBECacheLocationArea(tabComposite);
        createClearSandboxSettingsArea(tabComposite);
        createProgramMarkingArea(tabComposite);
    }
    
    /**
     * Create local BE cache location selector
     * @param tabComposite - parent composite
     */
    private void createBECacheLocationArea(Composite tabComposite) {
        // The group has two columns, a label column and a widget column, so each row needs exactly
        // two controls.
        Group group = createGroup(tabComposite, "Local BE cache", 2, false);
        createLabel(group, "Location:");
        m_localBECacheLocation = new PathSelector(group, SWT.NONE, false);
        // The path is filled here as well as in initialize, so the Clear button's first enabled
        // state matches the stored location.
        m_localBECacheLocation.setPath(MAKPreferences.getLocalBECacheLocation());
        
        // An empty label takes the first column, so the Clear button lines up under the path
        // selector.
        createLabel(group, "");
        final Button button = new Button(group, SWT.NONE);
        button.setText("Clear...");
        // At creation only a non-empty path is required, while the modify listener below also
        // requires the folder to exist.
        button.setEnabled(m_localBECacheLocation.getSelectedPath().length() > 0);
        // A final local copy lets the anonymous listener and job classes reach the selector.
        final PathSelector location = m_localBECacheLocation;
        button.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
            public void widgetSelected(SelectionEvent e) {
                String msg = "Do you want to clear the local BE cache in:\n";
                msg += location.getSelectedPath();
                // Nothing is deleted unless the user answers yes in the confirmation dialog on the
                // active shell.
                boolean delete = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "Clear Cache", msg);
                if (delete) {
                    clear(location.getSelectedPath());
                }
            }
            private void clear(String path) {
                final File folder = new File(path);
                // Existence is checked when the button is clicked. A missing folder schedules no
                // job and shows no message.
                if (folder.exists()) {
                    // The deletion runs as a background Job, so the UI thread is not blocked while
                    // large caches are removed.
                    Job job = new Job("Clearing local cache") {
                        protected IStatus run(IProgressMonitor monitor) {
                            // Only the folder's contents are deleted and the folder itself is
                            // kept. If listFiles returns null, the null guard skips the loop.
                            File[] files = folder.listFiles();
                            for (int i = 0; files != null && i < files.length; ++i) {
                                try {
                                    // Subdirectories are removed recursively by FileUtils, and
                                    // plain files are removed one by one with File.delete.
                                    if (files[i].isDirectory()) {
                                        FileUtils.deleteDirectory(files[i]);
                                    } else {
                                        files[i].delete();
                                    }
                                } catch (IOException e) {
                                    // A failure is logged and the loop goes on with the next
                                    // entry, so one locked directory does not stop the rest.
                                    LOGGER.warn("Failed to delete directory " + files[i], e);
                                }
                            }
                            // The job reports an OK status whether or not every entry was deleted.
                            return new Status(Status.OK, MAKUIPlugin.getDefault().getPluginName(), Status.OK, "Done", null);
                        }
                        
                    };
                    job.schedule();
                }
            }
        });
        m_localBECacheLocation.addPathModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // The button is enabled only when the path is non-empty and names an existing file
                // or folder. The page is then revalidated, because GeneralTabCheck also receives
                // this selector.
                button.setEnabled(location.getSelectedPath().length() > 0 && new File(location.getSelectedPath()).exists());
                m_parent.checkValid();
            }
        });
    }

    /**
     * Create UI for logging
     * @param tabComposite - parent composite
     */
    private void createLoggingSettingsArea(Composite tabComposite) {
        Group group = createGroup(tabComposite, "Logging", 2, false);        
        createLabel(group, "Log level:");
        // The levels are listed from most to least severe. save casts the selected item back to
        // Level.
        m_logLevels = new ComboViewer(createCombo(group, 1));
        m_logLevels.add(Level.FATAL);
        m_logLevels.add(Level.ERROR);
        m_logLevels.add(Level.WARN);
        m_logLevels.add(Level.INFO);
        m_logLevels.add(Level.DEBUG);
        m_logLevels.add(Level.TRACE);
        m_logLevels.add(Level.ALL);
    }

    /**
     * Create UI for profiler
     * @param tabComposite - parent composite
     */
    private void createProfilerSettingsArea(Composite tabComposite) {
        Group group = createGroup(tabComposite, "Profiling", 2, false);        
        createLabel(group, "Enabled:");
        m_profilingStatus = new ComboViewer(createCombo(group, 1));
        // The combo holds Boolean objects, so initialize selects an entry by passing a Boolean
        // equal to the current state.
        m_profilingStatus.add(Boolean.TRUE);
        m_profilingStatus.add(Boolean.FALSE);
    }
    
    /**
     * Create UI for clearing the sandbox at startup
     * @param tabComposite - parent composite
     */
    private void createClearSandboxSettingsArea(Composite tabComposite) {
        Group group = createGroup(tabComposite, "Clear sandbox at startup", 2, false);
        createLabel(group, "Enabled:");
        m_clearSandboxStatus = new ComboViewer(createCombo(group, 1));
        m_clearSandboxStatus.add(Boolean.TRUE);
        m_clearSandboxStatus.add(Boolean.FALSE);
    }
    
    /**
     * Create UI for user id
     * @param tabComposite - parent composite
     */
    private void createWorkspaceUser(Composite tabComposite) {
        Group userGroup = createGroup(tabComposite, "Workspace user ID", 1, false);
        m_userId = createTextEditor(userGroup, "", 1);
        // The limit of 30 matches the upper bound of the pattern below.
        m_userId.setTextLimit(30);
        // Input is restricted to upper-case letters, digits and underscore, with a length of 1 to
        // 30.
        TextUtil.applyAllowedInputFormat(m_userId, "[A-Z0-9_]{1,30}", 0);
        m_userId.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Each change revalidates the whole page, which can turn its OK button on or off.
                m_parent.checkValid();
            }
        });
    }

    /**
     * Program marking is an enable flag, a true/false combo built the same way as the profiling
     * and sandbox groups.
     */
    private void createProgramMarkingArea(Composite tabComposite) {
        Group group = createGroup(tabComposite, "Program Marking", 2, false);      
        createLabel(group, "Enabled:");
        m_programMarking = new ComboViewer(createCombo(group, 1));
        m_programMarking.add(Boolean.TRUE);
        m_programMarking.add(Boolean.FALSE);
    }

    /**
     * @see com.galtarel.mak.ui.preferences.PageFragment#save()
     */
    public void save() {
		// Every combo must have a selection when save runs, because unboxing a null first element
		// throws NullPointerException. initialize provides the selections. Profiling is applied
		// straight to Profiler, while the other values go to MAKPreferences.
		MAKPreferences.setUser(m_userId.getText());
		MAKPreferences.setLogLevel((Level) ((StructuredSelection) m_logLevels.getSelection()).getFirstElement());
        Profiler.setEnabled(((Boolean)((StructuredSelection) m_profilingStatus.getSelection()).getFirstElement()).booleanValue());
        // The chosen path is stored with setM3CacheLocation, whereas it is read back with
        // getLocalBECacheLocation.
        MAKPreferences.setM3CacheLocation(m_localBECacheLocation.getSelectedPath());
        MAKPreferences.setClearSandboxEnabled(((Boolean)((StructuredSelection) m_clearSandboxStatus.getSelection()).getFirstElement()).booleanValue());
        MAKPreferences.setProgramMarking(((Boolean)((StructuredSelection) m_programMarking.getSelection()).getFirstElement()).booleanValue());
	}

    /**
     * @see com.galtarel.mak.ui.preferences.PageFragment#initialize()
     */
    public void initialize() {
    	// Each call registers a new check under the general group id. That check receives the user
    	// ID field and the cache selector, so checkValid can validate their contents.
    	GeneralTabCheck tabCheck = new GeneralTabCheck(m_userId, m_localBECacheLocation);
    	Validator.register(tabCheck, MAKPreferencePage.GENERAL_CHECKS_ID);
    	
        m_userId.setText(MAKPreferences.getUser());
        // The log level shown is the effective level of this logger's parent, not the stored log
        // level preference.
        m_logLevels.setSelection(new StructuredSelection(LOGGER.getParent().getLevel()));
        m_profilingStatus.setSelection(new StructuredSelection(new Boolean(Profiler.isEnabled())));
        m_localBECacheLocation.setPath(MAKPreferences.getLocalBECacheLocation());
        m_clearSandboxStatus.setSelection(new StructuredSelection(Boolean.valueOf(MAKPreferences.isClearSandboxEnabled())));
        m_programMarking.setSelection(new StructuredSelection(Boolean.valueOf(MAKPreferences.isProgramMarkingEnabled())));
    }
    
    /**
     * Widgets are reloaded from the same sources as in initialize, with two exceptions: the log
     * level comes from MAKPreferences.getLogLevel, and program marking is always set to false.
     */
    public void restoreDefaults() {
        m_userId.setText(MAKPreferences.getUser());
        m_logLevels.setSelection(new StructuredSelection(MAKPreferences.getLogLevel()));
        m_localBECacheLocation.setPath(MAKPreferences.getLocalBECacheLocation());
        m_profilingStatus.setSelection(new StructuredSelection(Boolean.valueOf(Profiler.isEnabled())));
        m_clearSandboxStatus.setSelection(new StructuredSelection(Boolean.valueOf(MAKPreferences.isClearSandboxEnabled())));
        m_programMarking.setSelection(new StructuredSelection(Boolean.valueOf(false)));
    }
}
