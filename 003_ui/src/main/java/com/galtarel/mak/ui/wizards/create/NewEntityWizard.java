/*
 * Creates a new entity through a wizard and then opens it in an editor. The one shared
 * NewEntityData is filled from the workbench selection in init, is edited by the wizard pages, and
 * is read by both instructions. On finish, a Processor runs CreateInstruction and then
 * OpenInstruction. CreateInstruction records the CREATED context value only once the project has
 * created the entity.
 */
package com.galtarel.mak.ui.wizards.create;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.model.AbstractUIEntity;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.ActionNumberUtil;
import com.galtarel.mak.ui.views.navigator.MAKNavigator;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard that creates a new entity of any type: the first page chooses the project,
 * the type, the action number and the lock; the values page of the type (added by
 * {@link NewEntityPage}) the name, the component and the source to copy. The entity is
 * created through {@link Project#create}, then locked and opened.
 */
public final class NewEntityWizard extends Wizard implements INewWizard {

    /** Context value put once the entity has been created */
    public static final String CREATED = "created"; //$NON-NLS-1$

    private static final Logger LOGGER = Logger.getLogger(NewEntityWizard.class);

    private NewEntityData m_newEntityData;

    public NewEntityWizard() {
        setWindowTitle("New Entity");
        setForcePreviousAndNextButtons(true);
    }

    /*
     * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // A fresh data object is made for each init, so no values carry over from an earlier run;
        // the selection only supplies defaults when it is non-empty.
        m_newEntityData = new NewEntityData();
        if (selection != null && !selection.isEmpty()) {
            MAKNavigator.decode(selection, m_newEntityData);
        }
    }

    @Override
    public void addPages() {
        addPage(new NewEntityPage(this, m_newEntityData));
    }

    /**
     * Only the values page of the chosen type completes the wizard.
     */
    @Override
    public boolean canFinish() {
        // Finish stays disabled on the first page even when that page is complete; it is enabled
        // only once the type's values page is showing and valid.
        IWizardPage page = getContainer().getCurrentPage();
        return page instanceof AbstractNewEntityValuesPage && page.isPageComplete();
    }

    @Override
    public boolean performFinish() {
        try {
            // The duplicate action number check runs only when LPD is enabled. If the user
            // declines the confirmation, false keeps the wizard open with its values and nothing
            // is created.
            if (LPD.isEnabled() && ActionNumberUtil.isDupEntityActionNumber(m_newEntityData)
                    && !MessageDialog.openConfirm(getShell(), Labels.getString("warning"), //$NON-NLS-1$
                            Messages.getString("info.actionnumber_duplicate"))) { //$NON-NLS-1$
                return false;
            }
            // The instructions run in the order they are added, so the entity exists before
            // OpenInstruction tries to open it.
            Processor processor = ProcessorFactory.create();
            processor.add(new CreateInstruction(m_newEntityData));
            processor.add(new OpenInstruction(m_newEntityData));
            processor.run();
            // True closes the wizard whenever run returns without a MAKException, whatever
            // statuses the instructions returned.
            return true;
        } catch (MAKException e) {
            // A failure keeps the wizard open (false) after the error has been logged and shown.
            LOGGER.error("Failed to create the new " + m_newEntityData.getEntityTypeName(), e);
            MAKUIPlugin.getDefault().showError("Failed to create the new " + m_newEntityData.getEntityTypeName(), e);
        }
        return false;
    }

    /**
     * Creates the entity in the project, if the access control allows the type.
     */
    private static final class CreateInstruction extends AbstractUserInstruction {

        private final NewEntityData m_data;

        CreateInstruction(NewEntityData data) {
            super("Creating " + data.getNewName());
            m_data = data;
        }

        @Override
        public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {
            String type = m_data.getEntityTypeName();
            try {
                Project project = m_data.getProject();
                // When access to the type is denied, the method returns INFO without creating
                // anything and without putting CREATED in the context.
                if (!AccessControl.isAccessAllowed(project.getMovexSystem(), type)) {
                    return INFO;
                }
                Profiler.start("NEW", type); //$NON-NLS-1$
                project.create(type, m_data.getRemoteSource(), m_data.getLocalSource(), m_data.getEntityProperties(), monitor);
                // CREATED is put only after create has returned, so a throwing create leaves the
                // context without it.
                context.put(CREATED);
                return OK;
            } finally {
                // Runs on every exit, including the early INFO return, so the profiler entry is
                // stopped and the monitor ended.
                Profiler.stop("NEW"); //$NON-NLS-1$
                monitor.done();
            }
        }
    }

    /**
     * Opens the created entity; locks it if asked and connects it to the action number
     * (a language file gets the action number without a lock).
     */
    private static final class OpenInstruction extends AbstractInstruction {

        private final NewEntityData m_data;

        OpenInstruction(NewEntityData data) {
            // OpenInstruction is given CREATED, the context value that CreateInstruction puts only
            // after a successful create.
            super("Opening the editor", new String[] { CREATED }, true);
            m_data = data;
        }

        public boolean isSystem() {
            return false;
        }

        public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {
            int scale = 1000;
            // The work totals 2000 units: 1000 go to the project's open through a sub-monitor, and
            // 1000 are reported once the editor has been opened.
            monitor.beginTask("Opening the editor", 2 * scale);
            try {
                FileObject localSource = m_data.getLocalSource();
                Entity entity = m_data.getProject().open(m_data.getEntityTypeName(), localSource,
                        new SubProgressMonitor(monitor, scale));
                if (m_data.getCreateLock()) {
                    try {
                        // If locking fails, an ERROR status is returned after the entity was
                        // opened by the project, but no action number is set and no editor is
                        // opened.
                        entity.lock();
                    } catch (MAKException e) {
                        LOGGER.error("Failed to lock " + entity, e);
                        return new Status(IStatus.ERROR, ID, IStatus.ERROR, "Could not create lock for " + entity
                                + ". Lock already exists.", e);
                    }
                }
                // The action number is set when a lock was requested, and also for language
                // entities without one; it is cleared before the chosen number is set.
                if (m_data.getCreateLock() || entity instanceof LanguageEntity) {
                    entity.setActionNumber(null);
                    entity.setActionNumber(m_data.getActionNumber());
                }
                AbstractUIEntity.open(entity);
                monitor.worked(scale);

                StringBuilder msg = new StringBuilder("Created ").append(m_data.getEntityTypeName()).append(" '")
                        .append(entity.getFileResource().getFullPath().removeFileExtension().lastSegment()).append("'.");
                // The copied source's path is appended only when an existing source was chosen to
                // copy.
                if (m_data.getRemoteSource() != null) {
                    msg.append("\nUsed as source: ").append(m_data.getRemoteSource().getPath().toOSString()).append('.');
                }
                UIConsoleWriter2.getInstance().info(msg.toString());
                return OK;
            } catch (MAKException e) {
                // The failure is wrapped with its cause kept, so the original message still
                // reaches the caller's error handling.
                throw new MAKException("Failed to open entity", e);
            } finally {
                monitor.done();
            }
        }
    }
}
