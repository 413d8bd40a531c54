package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.dialogs.ConfirmAndRememberDialog;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.dialogs.actionlog.ActionNumberDialog;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.ActionNumberUtil;
import com.galtarel.mak.ui.util.WorkspaceUtil;
import com.galtarel.mak.ui.views.navigator.LockActionGroup;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Locks the selected entities inside a Processor instruction. It is offered only for lockable
 * selections that LockActionGroup reports with lock status false.
 */
public final class LockAction extends AbstractNavigatorAction {

    /**
     * Used for logging messages.
     */
    private static final Logger LOGGER = Logger.getLogger(LockAction.class);

    /**
     * The locked entities.
     */
    protected List<UIEntity> m_lockedEntities = new ArrayList<UIEntity>();

    /**
     * Creates a new Action with the label 'Lock'.
     */
    public LockAction() {
        super("Lock");
    }

    /**
     * Locks the selected entities in a background instruction.
     */
    public void run() {
        // Locking replaces the local copy with the latest deployed version, so unsaved editors
        // would be overwritten. The action stops after showing the error.
        if (checkDirtyEditors()) {
            return;
        }
        // The selection is captured now, so the instruction works on what was selected when the
        // action ran.
        final IStructuredSelection selection = getStructuredSelection();
        Processor processor = ProcessorFactory.create();
        processor.add(new AbstractUserInstruction("Locking") {

            public IStatus run(Context context, IProgressMonitor monitor)
            throws MAKException {
                try {
                    // The finally block stops the profiler even when locking throws.
                    Profiler.start("LOCK", "Locking entities");
                    lockSelection(selection, monitor);
                    return AbstractInstruction.OK;
                } finally {
                    Profiler.stop("LOCK");
                }
            }
        });
        processor.run();
    }

    /**
     * Locks a selection.
     * 
     * @param selection
     *            the selection
     * @param monitor
     *            the monitor
     */
    protected void lockSelection(IStructuredSelection selection,
        IProgressMonitor monitor) {
        // Each selected element gets 1000 ticks, so 3 elements give a task of 3000. Elements that
        // are not UIEntity consume none.
        final int scale = 1000;
        monitor.beginTask("Locking selection", selection
            .size()
            * scale);

        try {
            // One dialog is shared by the whole selection, so its "apply to all" choice can span
            // entities.
            ConfirmAndRememberDialog replace =
                new ConfirmAndRememberDialog("Replace?",
                    "Apply to all in current selection?");

            m_lockedEntities.clear();
            String actionNumber = ""; //$NON-NLS-1$
            MovexSystem current = null;
            ConsoleWriter console = UIConsoleWriter2.getInstance();

            Iterator iter = selection.iterator();
            // The loop ends when the monitor is cancelled or the elements run out.
            while (!(monitor.isCanceled() || !iter.hasNext())) {
                Object element = iter.next();
                if (element instanceof UIEntity) {
                    UIEntity uiEntity = (UIEntity) element;

                    MovexSystem system =
                        uiEntity.getEntity().getMovexSystem();
                    // The user is asked for an action number for the first entity and again
                    // whenever the environment id differs from the previous entity's. With LPD
                    // enabled, entities that reuse the number are checked for duplicates.
                    if ((current == null) || !isSameSystem(current, system)) {
                        actionNumber =
                            getActionNumber(system, uiEntity.getEntity());
                        // Cancelling abandons the rest of the selection. Entities already locked
                        // stay locked.
                        if (actionNumber == null) { // Cancelled
                            return;
                        }
                        current = system;
                    } else if (LPD.isEnabled()) {
                        // check if any entity in multi selection contains A/N
                        if (!verifyDupEntities(system, uiEntity.getEntity(),
                            actionNumber)) { // Cancelled
                            return;
                        }
                    }

                    if (lock(uiEntity, replace, new SubProgressMonitor(
                        monitor, scale))) {
                        console.info(new StringBuilder("Entity: '")
                        .append(uiEntity.getDisplayName())
                        .append("' locked by ")
                        .append(MAKPreferences.getUser()).toString());
                        m_lockedEntities.add(uiEntity);
                        // The action number is set only after a successful lock. A failure here is
                        // only logged, and the entity stays locked.
                        setActionNumber(uiEntity.getEntity(), actionNumber);
                    } else {
                        monitor.worked(scale);
                    }
                }
            }
        } catch (final MAKException e) {
            // A MAKException ends the loop. The error is posted to the UI thread because this code
            // runs inside the instruction.
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

                public void run() {
                    MAKUIPlugin.getDefault().showError(
                        "Error during locking", e);
                }
            });
        } finally {
            monitor.done();
        }
    }

    /**
     * Sets the action number of an entity, logging any failure.
     * 
     * @param entity
     *            the entity
     * @param actionNumber
     *            the action number
     */
    private void setActionNumber(Entity entity, String actionNumber) {
        try {
            entity.setActionNumber(actionNumber);
        } catch (MAKException e) {
            LOGGER.error(
                new StringBuilder("Failed to set A/N when locking ")
                .append(entity.getDisplayName()).toString(),
                e);
        }
    }

    /**
     * Asks the user for an action number.
     * 
     * @param system
     *            the system
     * @param entity
     *            the entity
     * @return the action number, or null if cancelled
     */
    private String getActionNumber(MovexSystem system, final Entity entity) {
        // A local holder class is used because the anonymous Runnable can only capture final
        // variables, yet it must return the dialog's value.
        class Result {

            /**
             * The value.
             */
            private String m_value;

            /**
             * @return the value
             */
            public String getValue() {
                return m_value;
            }

            /**
             * @param value
             *            the value to set
             */
            public void setValue(String value) {
                m_value = value;
            }
        }
        final Result result = new Result();

        Display display = PlatformUI.getWorkbench().getDisplay();
        // syncExec blocks until the dialog closes, so the result is set before it is returned. The
        // value is null unless the user pressed OK.
        display.syncExec(new Runnable() {

            public void run() {
                ActionNumberDialog dlg = new ActionNumberDialog(getShell(),
                    entity, entity.getActionNumber().getActionLogIDString());
                if (dlg.open() == Window.OK) {
                    result.setValue(dlg.getValue());
                }
            }
        });
        return result.getValue();
    }

    /**
     * Checks whether the action number is already used for the entity type
     * and, if so, asks the user whether to continue.
     * 
     * @param system
     *            the system
     * @param entity
     *            the entity
     * @param actionNumber
     *            the action number
     * @return true to continue, false to stop
     */
    private boolean verifyDupEntities(MovexSystem system, Entity entity,
        final String actionNumber) {
        boolean res = false;

        String entityType = entity.getEntityContainer().getTypeName();
        // This buffer carries the user's answer out of the Runnable. append(boolean) writes "true"
        // or "false", which parseBoolean reads back.
        final StringBuffer result = new StringBuffer();
        try {
            res =
                ActionNumberUtil.isDupEntityActionNumber(system, entityType,
                    actionNumber);
            // When the number is not a duplicate, locking continues without asking. A MAKException
            // returns false, which the caller treats as a cancel, with no message.
            if (!res) {
                // No need to check
                return true;
            }
        } catch (MAKException me) {
            // An exception occurred
            return false;
        }

        Display display = PlatformUI.getWorkbench().getDisplay();
        display.syncExec(new Runnable() {

            public void run() {
                boolean cont =
                    MessageDialog.openConfirm(getShell(), Labels
                        .getString("warning"), Messages
                        .getString("info.actionnumber_duplicate"));
                result.append(cont);
            }
        });
        res = Boolean.parseBoolean(result.toString());
        return res;
    }

    /**
     * @param current
     *            the current system
     * @param system
     *            the system to compare with
     * @return true if both systems have the same environment id
     */
    private boolean isSameSystem(MovexSystem current, MovexSystem system) {
        // Systems are considered the same when their environment property ids are equal.
        return current.getEnvironmentProperties().getId().equals(
            system.getEnvironmentProperties().getId());
    }

    /**
     * Locks an entity.
     * 
     * @param uiEntity
     *            the UI entity to lock
     * @param replace
     *            a dialog for asking if an entity may be replaced with the
     *            most recent version in fix
     * @param monitor
     *            the progress monitor
     * 
     * @return true if the entity was locked, else false
     * 
     * @throws MAKException
     *             if a problem occurs
     */
    private boolean lock(UIEntity uiEntity, ConfirmAndRememberDialog replace,
        IProgressMonitor monitor) throws MAKException {
        try {
            // Only deployed entities need confirmation before handleLocking replaces the local
            // copy. Declining skips only this entity.
            if (uiEntity.getEntity().hasBeenDeployed()) {
                boolean lockIt =
                    replace.isConfirmed(getMessage(uiEntity));

                if (!lockIt) {
                    return false;
                }
            }
            handleLocking(uiEntity.getEntity(), monitor);
        } finally {
            // The sub-monitor is marked done on every path: declined, locked, or thrown.
            monitor.done();
        }
        return true;
    }

    /**
     * Check if there is a dirty editor.
     * 
     * @return true if there is a dirty editor else false
     */
    private boolean checkDirtyEditors() {
        if (WorkspaceUtil.isAnEditorDirty()) {
            MessageDialog.openError(getShell(), "Error",
                "All editors must be saved before this can proceed.");
            return true;
        }
        return false;
    }

    /**
     * @param entity
     *            the entity
     * @return the confirmation message for replacing the local version
     */
    private String getMessage(UIEntity entity) {
        return new StringBuffer("To be able get a lock for ").append(
                entity.getDisplayName()).append(
                    " the local version must be replaced with the copy currently in HFix or VFix.").append(
                        " Any local changes will be lost. Do you want to continue getting a lock for ").append(
                            entity.getDisplayName()).toString();
    }

    /**
     * Locks an Entity.
     * 
     * @param entity
     *            the Entity
     * @param monitor
     *            the progress monitor
     * 
     * @throws MAKException
     *             if a problem occurs
     */
    protected void handleLocking(Entity entity, IProgressMonitor monitor)
    throws MAKException {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(new StringBuilder("Locking ").append(entity)
                    .toString());
            }

            final int scale = 100;
            // The task is split in two halves: 100 ticks for the replacement and 100 for the lock.
            monitor
            .beginTask(entity.getDisplayName(), scale * 2);

            // The replacement runs before the lock. If it fails, no lock is attempted, and the
            // failure is rethrown naming the entity.
            entity.replaceWithLatestDeployed(new SubProgressMonitor(monitor,
                scale));
            entity.lock();
            monitor.worked(scale);
        } catch (MAKException e) {
            throw new MAKException(new StringBuilder("Failed to lock ")
            .append(entity).toString(), e);
        } finally {
            monitor.done();
        }
    }

    /**
     * @see com.galtarel.mak.ui.views.navigator.actions.MAKNavigatorAction#addToMenu(org.eclipse.jface.action.IMenuManager,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
        // The action is added only when the selection holds lockable types and has lock status
        // false.
        if (isInSelection(selection, lockableMask())
            && LockActionGroup.hasLockStatus(selection, false)) {
            selectionChanged(selection);
            menu.add(this);
        }
    }

    /**
     * Should this action be enabled or disabled?
     * 
     * @param selection
     *            the selection
     * 
     * @return true:enable, false:disable.
     */
    protected boolean updateSelection(IStructuredSelection selection) {
        boolean enable = super.updateSelection(selection);

        if (enable) {
            // Enabled only when the selection holds nothing outside the XOR of the two mask
            // constants, no element has lock status true, and access is allowed for every entity.
            enable =
                (isExclusivelySelected(selection,
                    MAKUICst.ENTITIES_SUMMARY ^ MAKUICst.ENTITY_LNG)
                    && !LockActionGroup.hasLockStatus(selection, true) && accessAllowedFor(selection));
        }
        return enable;
    }

    /**
     * @param selection
     *            the selection
     * @return false if access is denied for any selected entity
     */
    private boolean accessAllowedFor(IStructuredSelection selection) {
        for (Object object : selection.toArray()) {
            if (object instanceof UIEntity) {
                UIEntity uiEntity = (UIEntity) object;
                MovexSystem system =
                    uiEntity.getProject().getMovexSystem();
                // Entities whose project has no system are not checked and never block enablement.
                if (!((system == null) || AccessControl.isAccessAllowed(
                    system, uiEntity.getEntity().getEntityContainer()
                    .getTypeName())))
                    return false;
            }
        }
        return true;
    }
}
