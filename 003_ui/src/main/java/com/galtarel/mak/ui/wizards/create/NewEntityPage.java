/*
 * Runs the first page of the create wizard, where the user picks a project, an entity type, an
 * action number and whether to create a lock. Every widget change runs updatePageStatus, which
 * checks the type, including UI source paths for three types. It then writes project, type, lock
 * flag and action number into the shared NewEntityData and decides whether the page is complete.
 * getNextPage turns the chosen type into a values page, adding it to the wizard the first time and
 * reusing it by name afterwards. createControl builds the widgets and applies the initial
 * selections before it attaches the listeners.
 */
package com.galtarel.mak.ui.wizards.create;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionEvent;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionListener;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionNumberSelector;
import com.galtarel.mak.ui.common.widgets.actionlog.AllActionLogContentProvider;
import com.galtarel.mak.ui.common.widgets.project.ProjectSelector;
import com.galtarel.mak.ui.model.UIProjectRoot;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.DialogSettings;
import com.galtarel.mak.ui.util.WorkspaceUtil;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public final class NewEntityPage extends WizardPage implements IWizardPage,
        ActionLogSelectionListener {

    private static final Logger LOGGER = Logger.getLogger(NewEntityPage.class);

    private static final String DIALOG_SETTINGS_SECTION = "EnterNewEntityPage";

    protected Combo m_type;

    protected ActionNumberSelector m_actionNumberSelector;

    protected ProjectSelector m_projectSelector;

    protected NewEntityData m_newEntityData;

    protected Button m_createLock;

    private Wizard m_wizard;

    /**
     * Holds the values page for the current type; it is set by getNextPage(String), or by
     * pageExists when a page of that name is already in the wizard.
     */
    private IWizardPage m_nextPage;

    /**
     * Kept in a field so enableWidgets can detach it while it changes the checkbox for Language.
     */
    private SelectionListener m_listenerCreateLock;

    private AllActionLogContentProvider m_actionLogContentProvider;

    public NewEntityPage(Wizard wizard, NewEntityData newEntityData) {

        super("New", "Create new", null);
        setDescription("Select project and entity type to create.");
        m_newEntityData = newEntityData;
        m_wizard = wizard;
    }

    public void createControl(Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        composite.setLayoutData(layoutData);

        createProjectSeletor(composite);
        createTypeCombo(composite);
        createActionSelector(composite);
        createLockCheck(composite);

        setSelectedProject();
        setSelectedType();

        // The selector may already hold an action log once the project is set; a non-blank one is
        // written into the entity properties straight away.
        ActionID logID = m_actionNumberSelector.getSelectedActionLog();

        if (!logID.isBlank()) {
            m_newEntityData.getEntityProperties().setActionNumber(
                    logID.toString());
        }
        // The lock defaults to on and is written into the data directly, because the selection
        // listener is not attached yet and SWT fires no selection event for a programmatic
        // setSelection.
        m_createLock.setSelection(true);
        m_newEntityData.setCreateLock(true);

        // Attaching the listeners after the initial selections means setting the initial project
        // and type runs no listener. The lock listener must exist before updatePageStatus runs,
        // because enableWidgets detaches and reattaches it for Language.
        setProjectListener();
        setTypeListener();
        setCreateLockListener();
        updatePageStatus();

        setControl(composite);
        setPageComplete(true);
    }

    private void createProjectSeletor(Composite composite) {

        new Label(composite, SWT.NONE).setText("Project:");
        m_projectSelector = new ProjectSelector(composite, SWT.NONE, null,
                false);
    }

    private void createLockCheck(Composite composite) {

        new Label(composite, SWT.NONE).setText("Create lock:");
        m_createLock = new Button(composite, SWT.CHECK);
    }

    private void createActionSelector(Composite composite) {

        Label label = new Label(composite, SWT.NONE);
        label.setText("Action number:");
        GridData data = new GridData();
        data.verticalAlignment = SWT.TOP;
        label.setLayoutData(data);

        // With no project yet, the content provider gets a null system; projectSelected later
        // gives it the chosen project's system.
        MovexSystem system = null;

        if (m_newEntityData.getProject() != null) {
            system = m_newEntityData.getProject().getMovexSystem();
        }

        m_actionLogContentProvider = new AllActionLogContentProvider(system);
        m_actionNumberSelector = new ActionNumberSelector(composite, SWT.NONE,
                m_actionLogContentProvider);
        m_actionNumberSelector.addActionLogChangedListener(this);
    }

    /**
     * A null or empty type fails. ViewDefinition, FieldHelp and Language also need valid paths on
     * the project's master UI site, and every other type passes. setMessage(null) first clears the
     * previous check's message, and the result also decides which widgets are enabled.
     */
    protected boolean checkType(String typeName) {
        boolean isOK = true;
        setMessage(null);
        if (typeName == null || "".equals(typeName)) {
            isOK = false;
        }
        else if ("ViewDefinition".equals(typeName) || "FieldHelp".equals(typeName) || "Language".equals(typeName)) {
            isOK = checkPaths(typeName);
        }
            
        enableWidgets(isOK, typeName);
        return isOK;
    }

    /**
     * Reads the master UI site of the project's system and checks only the path that belongs to
     * the type. A missing site, an invalid path or a MAKException sets a message and returns
     * false. For example, FieldHelp with a field help path that does not exist on disk asks for a
     * valid Field Help path.
     */
    private boolean checkPaths(String typeName) {
        try {
            MovexUISite site = getProject().getMovexSystem().getMovexUISites().getMasterSite();

            if (site == null) {
                setMessage("Missing UI paths in the project properties", WizardPage.ERROR);
                return false;                
            }
            else if ("ViewDefinition".equals(typeName) && (!validatePath(site.getViewDefSourcePath()))) {
                setMessage("Missing a valid View Definition path in the project properties", WizardPage.ERROR);
                return false;
            }
            else if ("FieldHelp".equals(typeName) && (!validatePath(site.getFieldHelpPath()))) {
                setMessage("Missing a valid Field Help path in the project properties", WizardPage.ERROR);
                return false;
            }
            else if ("Language".equals(typeName) && (!validatePath(site.getLanguagePath()))) {
                setMessage("Missing a valid Language path in the project properties");
                return false;
            }
        } catch (MAKException e1) {
            LOGGER.error("Failed to check UI paths", e1);
            setMessage("Error while checking UI paths. Please check your UI site settings in the project properties");
            return false;            
        }
        return true;                        
    }

    private void enableWidgets(boolean isOK, String typeName) {
        // Language files are created without a lock, so the checkbox is cleared and disabled and
        // the action number selector stays enabled.
        if ("Language".equals(typeName)) {
            m_actionNumberSelector.setEnabled(true);
            m_createLock.removeSelectionListener(m_listenerCreateLock);
            m_createLock.setSelection(false);
            m_createLock.addSelectionListener(m_listenerCreateLock);
            m_createLock.setEnabled(false);
        } else {
            // For other types the action number selector is enabled when LPD is enabled or a lock
            // is requested, and a project is selected; with LPD off and the box unchecked it is
            // disabled. The lock box follows the type check.
            m_actionNumberSelector.setEnabled((LPD.isEnabled() || m_createLock.getSelection())
                    && m_projectSelector.getSelectedProject() != null);
            m_createLock.setEnabled(isOK);
        }
    }

    /**
     * A path counts as valid only when it is non-null, non-empty and names something that exists
     * on the local file system; an existing file passes as well as a folder.
     */
    private boolean validatePath(IPath path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        java.io.File folder = path.toFile();
        if (!folder.exists())
            return false;
        return true;
    }

    private void setTypeListener() {

        final Wizard w = m_wizard;
        m_type.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {

                // The chosen type is saved as "recent" so setSelectedType can preselect it the
                // next time the page opens.
                DialogSettings.put(DIALOG_SETTINGS_SECTION, "recent",
                        m_type.getText());

                // Any type other than Language turns the lock back on, after enableWidgets cleared
                // it for Language.
                if (!m_type.getText().equalsIgnoreCase("Language")) {
                    m_createLock.setSelection(true);
                }

                updatePageStatus();
                // Updating the buttons makes the wizard ask getNextPage again for the new type.
                w.getContainer().updateButtons();
            }
        });
    }

    private void setCreateLockListener() {
        m_listenerCreateLock = new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);

            }

            public void widgetSelected(SelectionEvent e) {
                m_actionNumberSelector.setEnabled((LPD.isEnabled() || m_createLock
                        .getSelection())
                        && m_projectSelector.getSelectedProject() != null);
                updatePageStatus();
                // Replaces whatever message updatePageStatus set, then warns when no lock will be
                // created.
                setMessage(null);
                if (!getCreateLock()) {
                    setMessage(Messages
                            .getString("GetWizardPage.notlocked.warning"),
                            IMessageProvider.WARNING);
                }
            }
        };

        m_createLock.addSelectionListener(m_listenerCreateLock);
    }

    private void createTypeCombo(Composite parent) {

        new Label(parent, SWT.NONE).setText("Type:");
        m_type = new Combo(parent, SWT.READ_ONLY);
    }

    private void setProjectListener() {

        m_projectSelector.addSelectionListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                Project project = m_projectSelector.getSelectedProject();

                projectSelected(project);
                updatePageStatus();
            }
        });
    }

    void projectSelected(Project project) {

        // A null project changes nothing. A dirty editor shows an error, and updatePageStatus
        // keeps the page incomplete while one stays unsaved. Otherwise the action log provider and
        // the type list switch to the project's system.
        if (project != null) {
            if (WorkspaceUtil.isAnEditorDirty()) {
                setErrorMessage("All editors must be saved before this can proceed.");
            }

            m_actionLogContentProvider.setMovexSystem(project.getMovexSystem());

            try {
                updateTypes(project.getMovexSystem());
            } catch (MAKException e) {
                LOGGER.error("Error during project selection", e);
            }
        }
    }

    private void updateTypes(MovexSystem movexSystem) throws MAKException {

        try {
            UIProjectRoot projectRoot = WorkspaceUtil.getProjectRoot();
            String[] types = projectRoot.getTypeNames();

            // The list is rebuilt from the workspace project root's type names, keeping only those
            // AccessControl allows for the system, and clearing it first drops a previous
            // project's types.
            m_type.removeAll();
            for (int i = 0; i < types.length; i++) {
                String typeName = types[i];

                if (AccessControl.isAccessAllowed(movexSystem, typeName)) {
                    m_type.add(typeName);
                }
            }
        } catch (MAKException e) {
            throw new MAKException("Failed to set valid entity types for dropdown", e);
        }
    }

    private void setSelectedProject() {

        // projectSelected is called directly because the selector listener is not attached yet.
        m_projectSelector.setSelectedProject(m_newEntityData.getProject());
        projectSelected(m_projectSelector.getSelectedProject());
    }

    private void setSelectedType() {

        // Prefers the type already in the shared data and falls back to the last saved one; if
        // neither is in the current item list, nothing is selected.
        String selection = m_newEntityData.getEntityTypeName();
        if (selection == null || selection.length() < 1) {
            selection = DialogSettings.get(DIALOG_SETTINGS_SECTION, "recent");
        }

        String[] types = m_type.getItems();
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(selection)) {
                m_type.select(i);
                return;
            }
        }
    }

    /**
     * checkType runs first because it clears the message and may set a path error that later steps
     * keep. A resolved action number is checked for another user and stored. Text that names no
     * action log is an error and ends the method with the page incomplete. An empty selector
     * stores "" and clears the message only when the type check passed. Completion needs a
     * project, a valid type and no unsaved editor.
     */
    protected void updatePageStatus() {

        Project project = getProject();
        String typeName = getTypeName();

        boolean typeOK = checkType(typeName);

        m_newEntityData.setProject(project);
        m_newEntityData.setEntityTypeName(typeName);
        m_newEntityData.setCreateLock(getCreateLock());

        ActionID aLog = getActionLog();

        if (!aLog.isBlank()) {
            checkActionLogUser(aLog);
            m_newEntityData.getEntityProperties().setActionNumber(
                    aLog.toString());
        }
        else if (m_actionNumberSelector.getText().length() > 0) {
            setMessage("The action number cannot be identified.",
                    IMessageProvider.ERROR);
            setPageComplete(false);
            return;
        } 
        else {
            if (typeOK) {
                setMessage(null);
            }
            m_newEntityData.getEntityProperties().setActionNumber("");
        }
        setPageComplete(project != null && typeOK && !WorkspaceUtil.isAnEditorDirty());
    }

    private ActionID getActionLog() {

        return m_actionNumberSelector.getSelectedActionLog();
    }

    private void checkActionLogUser(ActionID logID) {
        // Looks the log up in the provider's cache; a log that is not cached, not in use or used
        // by the current user gives no warning.
        ActionLog log = m_actionLogContentProvider.getCachedActionLog(logID
                .getActionLogIDString());
        if (log != null && log.isInUse()
                && !log.getUser().equals(MAKPreferences.getUser())) {
            StringBuffer msg = new StringBuffer();
            msg.append("The selected A/N is in use by \"").append(log.getUser())
                    .append("\"");
            setMessage(msg.toString(), IMessageProvider.WARNING);
        }
    }

    public IWizardPage getNextPage() {

        // The page name is the type name plus "ValuesPage"; for "OutInterface" that is
        // "OutInterfaceValuesPage", the same string OutInterfaceValuesPage passes to its
        // superclass. An empty type yields no next page.
        String typeName = getTypeName();

        if (typeName != null && typeName.length() != 0) {
            String pageName = typeName.concat("ValuesPage");

            if (!pageExists(pageName)) {
                getNextPage(typeName);
                m_wizard.addPage(m_nextPage);
            }

            return m_nextPage;

        } else {

            return null;
        }

    }

    /**
     * Maps the type name, ignoring case, to its values page, and each of them gets the same
     * NewEntityData.
     */
    private void getNextPage(String typeName) {

        if (typeName.equalsIgnoreCase("Program")) {

            m_nextPage = new ProgramValuesPage(m_newEntityData);

        } else if (typeName.equalsIgnoreCase("DatabaseInterface")) {

            m_nextPage = new DBIValuesPage(m_newEntityData);

        } else if (typeName.equalsIgnoreCase("OutInterface")) {

            m_nextPage = new OutInterfaceValuesPage(m_newEntityData);

        } else if (typeName.equalsIgnoreCase("Datastructure")) {

            m_nextPage = new DataStructureValuesPage(m_newEntityData);

        } else if (typeName.equalsIgnoreCase("ViewDefinition")) {

            m_nextPage = new ViewDefinitionValuesPage(m_newEntityData);

        } else if (typeName.equalsIgnoreCase("FieldHelp")) {

            m_nextPage = new FieldHelpValuesPage(m_newEntityData);

        } else if (typeName.equalsIgnoreCase("Language")) {

            m_nextPage = new LanguageValuesPage(m_newEntityData);

        }
    }

    /**
     * Besides answering, a hit stores the found page in m_nextPage so getNextPage can return it.
     */
    private boolean pageExists(String pageName) {

        if (getWizard().getPage(pageName) != null) {
            m_nextPage = getWizard().getPage(pageName);
            return true;
        }
        return false;

    }

    /**
     * These getters return null, "" or false until createControl has built the widget they read.
     */
    private Project getProject() {

        if (m_projectSelector != null) {
            return m_projectSelector.getSelectedProject();
        }
        return null;
    }

    private String getTypeName() {

        if (m_type != null) {
            return m_type.getText();
        }
        return "";
    }

    protected boolean getCreateLock() {

        if (m_createLock != null) {
            return m_createLock.getSelection();
        }
        return false;
    }

    /**
     * Refreshes the type and page status whenever the page is shown or hidden, for example when
     * the user goes back from a values page.
     */
    @Override
    public void setVisible(boolean visible) {
        m_newEntityData.setEntityTypeName(getTypeName());
        updatePageStatus();
        super.setVisible(visible);
    }

    public void actionLogSelected(ActionLogSelectionEvent event) {
        updatePageStatus();
    }

}
