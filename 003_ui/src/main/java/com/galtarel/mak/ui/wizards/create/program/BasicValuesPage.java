/*
 * Collects the project, action number and create-lock choice for a new program and writes them
 * straight into the shared NewEntityData. createControl builds a two-column grid of label and
 * widget pairs, seeds the selectors from the data's project, and then attaches listeners. After
 * that, a change to the project, the action number or the lock checkbox runs updatePageStatus,
 * which copies the widget values into the data and decides whether the page is complete. Whenever
 * a project is picked, the action-log content provider is pointed at that project's Movex system,
 * so the action numbers offered follow the project.
 */
package com.galtarel.mak.ui.wizards.create.program;

import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionEvent;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionListener;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionNumberSelector;
import com.galtarel.mak.ui.common.widgets.actionlog.AllActionLogContentProvider;
import com.galtarel.mak.ui.common.widgets.project.ProjectSelector;
import com.galtarel.mak.ui.wizards.create.NewEntityData;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Registered with the action number selector as its listener, so actionLogSelected runs on each
 * action log choice.
 */
public final class BasicValuesPage extends WizardPage implements IWizardPage, ActionLogSelectionListener {
    
    protected ActionNumberSelector m_actionNumberSelector;
    protected ProjectSelector m_projectSelector;
    protected NewEntityData m_newEntityData;
    /**
     * Checkbox whose state is copied into NewEntityData.setCreateLock and which also enables or
     * disables the action number selector.
     */
    protected Button m_createLock;
    /**
     * Kept as a field so its Movex system can be swapped after a project is picked, and so
     * checkActionLogUser can read its cached logs.
     */
    private AllActionLogContentProvider m_actionLogContentProvider;

    public BasicValuesPage(final NewEntityData newEntityData) {
        super ("BasicValuesPage", "Project settings", null);
        setDescription("Enter project, action number and create lock.");

        // The NewEntityData is shared with the wizard's other pages; this page writes its values
        // into it.
        m_newEntityData = newEntityData;
    }

    public void createControl(final Composite parent) {
        Composite composite = new Composite (parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData layoutData = new GridData (GridData.FILL_HORIZONTAL);
        composite.setLayoutData(layoutData);

        new Label (composite, SWT.NONE).setText("Project:");
        m_projectSelector = new ProjectSelector (composite, SWT.NONE, null, false);

        new Label (composite, SWT.NONE).setText("Action number:");
        MovexSystem system = null;
        // With no project in the data yet, the provider starts with a null system and
        // projectSelected supplies one later.
        if (m_newEntityData.getProject() != null) system = m_newEntityData.getProject().getMovexSystem();
        m_actionLogContentProvider = new AllActionLogContentProvider(system);
        m_actionNumberSelector = new ActionNumberSelector (composite, SWT.NONE, m_actionLogContentProvider);
        m_actionNumberSelector.addActionLogChangedListener(this);

        new Label (composite, SWT.NONE).setText("Create lock:");
        m_createLock = new Button (composite, SWT.CHECK);
        
        /*
         * Select the project of the new entity in the project selector
         */
        setSelectedProject();
        
        /*
         * Store the action log selected in the action number selector
         */
        ActionID logID = m_actionNumberSelector.getSelectedActionLog();
        // A blank selection leaves the stored number untouched here; updatePageStatus below either
        // clears it or reports an error.
        if (!logID.isBlank()) m_newEntityData.getEntityProperties().setActionNumber(logID.toString());
        
        
        /*
         * Set initial lock
         */
        m_createLock.setSelection(true);
        m_newEntityData.setCreateLock(true);
        // Listeners are added only after the initial project and lock values are set, so those
        // programmatic settings do not reach the listeners; the explicit updatePageStatus call
        // below handles them once.
        setProjectListener();
        setCreateLockListener();

        // This wizard always creates entities of type "Program".
        m_newEntityData.setEntityTypeName("Program");

        updatePageStatus();
        setControl(composite);
    }
    
    private void setCreateLockListener() {
        m_createLock.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
            public void widgetSelected(SelectionEvent e) {
                updatePageStatus();        
                // Unticking the lock disables the action number selector; updatePageStatus runs
                // before that, so it still reads the selector's current value.
                m_actionNumberSelector.setEnabled(m_createLock.getSelection());  
                setMessage(null);
                if (!getCreateLock()) {
                    setMessage("Warning! You will not be able to deploy this entity without a creating a lock.");
                }
            }
       });
    }
    
    private void setProjectListener() {
        m_projectSelector.addSelectionListener(new ISelectionChangedListener() {
            public void selectionChanged(final SelectionChangedEvent event) {
                Project project = m_projectSelector.getSelectedProject();
                projectSelected(project);
                updatePageStatus();
            }
        });
    }
    
    /**
     * A null project keeps the provider's previous system instead of clearing it.
     */
    void projectSelected(final Project project) {
        if (project != null) m_actionLogContentProvider.setMovexSystem(project.getMovexSystem());
    }

    private void setSelectedProject() {
        m_projectSelector.setSelectedProject(m_newEntityData.getProject());
        // Reads the project back from the selector rather than the data, so the provider gets
        // whatever the selector actually holds, which may be null.
        projectSelected(m_projectSelector.getSelectedProject());
    }

    /**
     * Project and lock are copied into the data on every call. A recognised action number is
     * checked for its user and stored. Text that matches no action log shows an error and marks
     * the page incomplete. An empty field clears both the message and the stored number. Otherwise
     * the page is complete exactly when a project is selected, so the action number is optional.
     */
    protected void updatePageStatus() {
        Project project = getProject();
        m_newEntityData.setProject(project);
        m_newEntityData.setCreateLock(getCreateLock());
        ActionID  aLog = getActionLog();

        if (!aLog.isBlank()) {
            checkActionLogUser (aLog);
            m_newEntityData.getEntityProperties().setActionNumber(aLog.toString());
        } else {
            // A blank ActionID with non-empty text means the typed text matches no action log, for
            // example a number that is only half typed.
            if (m_actionNumberSelector.getText().length() > 0) {
                setMessage("The action number cannot be identified.", IMessageProvider.ERROR);
                setPageComplete(false);
                // Returning here skips the project check, so the page stays incomplete until the
                // text is fixed or cleared.
                return;
            }

            setMessage(null);
            m_newEntityData.getEntityProperties().setActionNumber("");
        }

        setPageComplete(project != null);
    }

    private ActionID getActionLog() {
        return m_actionNumberSelector.getSelectedActionLog();
    }
    
    private Project getProject() {
        // The null check covers calls made before createControl has built the selector.
        if (m_projectSelector != null) {
            return m_projectSelector.getSelectedProject();
        } else return null;
    }

    protected boolean getCreateLock() {
        if (m_createLock != null) {
            return m_createLock.getSelection();
        }

        return false;
    }

    public void actionLogSelected(final ActionLogSelectionEvent event) {
        updatePageStatus();
    }

    private void checkActionLogUser(final ActionID logID) {
        // Clearing first removes an earlier warning when the newly chosen log is unused or belongs
        // to the current user.
        setMessage(null);

        ActionLog log = m_actionLogContentProvider.getCachedActionLog(logID.getActionLogIDString());
        // Only a log already held in the provider's cache is checked; an uncached log produces no
        // warning.
        if (log != null) {
            if (log.isInUse()) {

                // Warning if AL is in use by a different user

                if (!log.getUser().equals(MAKPreferences.getUser())) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("The selected A/N is in use by \"").append(log.getUser()).append("\"");
                    setMessage(msg.toString(), IMessageProvider.WARNING);
                }
            }
        }
    }
}
