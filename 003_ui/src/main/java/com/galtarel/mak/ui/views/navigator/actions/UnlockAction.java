/*
 * Releases locks on the selected lockable entities after a confirmation prompt. run asks the user
 * through confirmed, then builds a user instruction that walks the selection and runs it through
 * ProcessorFactory.runWorkspaceSynch. The instruction unlocks each entity through handleUnlocking,
 * giving each its own share of the progress monitor. Under LPD, entities still connected to an
 * action number are skipped with a warning instead of being unlocked. The confirmation answer
 * travels from the UI runnable back to run through the m_confirmed field.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.views.navigator.LockActionGroup;
import com.galtarel.mak.util.MAKException;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Releases the lock on the selected Entity.
 */
public final class UnlockAction extends AbstractNavigatorAction {
    protected static final Logger LOGGER = Logger.getLogger(UnlockAction.class);

    /**
     * Written by the runnable in confirmed and read right after syncExec returns.
     */
    protected boolean m_confirmed;

    /** Constructs this action. */
    public UnlockAction() {
        super("Unlock");
    }

    /** {@inheritDoc} */
    public void run() {
        if (!confirmed()) {
            return;
        }
        final IStructuredSelection selection = getStructuredSelection();

        AbstractUserInstruction unlock = new AbstractUserInstruction("Unlocking entities") {
            /** {@inheritDoc} */
            public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {
                try {
                    // Each element gets 1000 ticks of work; with three selected elements the task
                    // totals 3000, and each unlocked entity consumes its 1000 through a
                    // SubProgressMonitor.
                    int scale = 1000;
                    monitor.beginTask("Unlocking", scale * selection.size());
                    // Cancellation is checked before each element, so entities already unlocked
                    // stay unlocked when the user cancels.
                    for (Iterator iter = selection.iterator(); !monitor.isCanceled()
                            && iter.hasNext();) {
                        Object element = iter.next();
                        if (element instanceof UIEntity) {
                            Entity entity = ((UIEntity) element).getEntity();
                            // Skipped entities consume none of their ticks, so the bar can stop
                            // short of the end before done is called.
                            if (LPD.isEnabled() && isAlreadyDeployed(entity)) {
                                continue;
                            }
                            handleUnlocking(entity, new SubProgressMonitor(monitor, scale));
                        }
                    }
                    // Per-entity failures are reported inside handleUnlocking, so the instruction
                    // still returns OK.
                    return AbstractInstruction.OK;
                } finally {
                    monitor.done();
                }
            }

            // Returns true, meaning skip, both when the entity is connected to an action number
            // (after showing a warning) and when that check throws. Only an entity with no action
            // connection returns false and goes on to be unlocked.
            private boolean isAlreadyDeployed(final Entity entity) {
                try {
                    if (!entity.isConnectedToAction()) {
                        return false;
                    }

                    final StringBuffer msg = new StringBuffer();
                    msg.append(entity).append(" has been deployed connected to A/N=");
                    msg.append(entity.getActionNumber());
                    msg.append(" and should not be unlocked until it is packaged in an MCE. ");
                    msg
                            .append("\n\nIf your intention was to undo your deployed changes you need to ");
                    msg
                            .append("contact your M3 System Administrator who will need to do a manual ");
                    msg.append("rollback of the changes made before unlocking.");
                    final Display display = PlatformUI.getWorkbench().getDisplay();
                    // syncExec shows the dialog on the display thread and waits for it to close
                    // before the loop moves on.
                    display.syncExec(new Runnable() {
                        public void run() {
                            MessageDialog.openWarning(display.getActiveShell(), "Warning", msg
                                    .toString());
                        }
                    });
                } catch (MAKException e) {
                    LOGGER.error("Failed to check if " + entity
                            + " has been deployed and connected to " + entity.getActionNumber(), e);
                }
                return true;
            }
        };
        ProcessorFactory.runWorkspaceSynch(unlock);
    }

    /**
     * Get the user's confirmation before unlocking the selected entities.
     * 
     * @return <code>true</code> if the user confirmed unlocking the entities,
     *         <code>false</code> otherwise.
     */
    private boolean confirmed() {
        final Display display = PlatformUI.getWorkbench().getDisplay();
        // syncExec blocks until the dialog closes, so m_confirmed already holds the answer when it
        // is returned.
        display.syncExec(new Runnable() {
            public void run() {
                m_confirmed = MessageDialog.openConfirm(display.getActiveShell(), "Confirmation",
                        "Please confirm unlocking of the selected entities?");
            }
        });
        return m_confirmed;
    }

    /**
     * Unlocks the supplied Entity.
     * 
     * @param entity
     *            The Entity to unlock.
     * @param monitor
     *            A progress monitor that can be used to view progress.
     */
    protected void handleUnlocking(Entity entity, IProgressMonitor monitor) {
        LOGGER.debug("Unlocking " + entity);
        try {
            // A failure is shown to the user and not rethrown, so the loop continues with the next
            // entity.
            entity.unlock();
        } catch (MAKException me) {
            String msg = "Lock could not be removed for " + entity.toString() + ".";
            MAKUIPlugin.getDefault().showError(msg, me);
        } finally {
            // Completing the sub-monitor in finally keeps overall progress advancing even when
            // unlocking fails.
            monitor.done();
        }
    }

    /** {@inheritDoc} */
    public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
        // The entry is offered when lockable items are selected and
        // LockActionGroup.hasLockStatus(selection, true) passes. updateSelection additionally
        // requires that only lockable items are selected and that the current user holds their
        // locks.
        if (isInSelection(selection, lockableMask())
                && LockActionGroup.hasLockStatus(selection, true)) {
            selectionChanged(selection);
            menu.add(this);
        }
    }

    /**
     * Makes the action enabled if the current selection can be unlocked.
     * 
     * @param selection
     *            A structured selection to check for unlocking on.
     */
    protected boolean updateSelection(IStructuredSelection selection) {
        boolean enable = super.updateSelection(selection);
        if (enable) {
            enable = isOnlySelection(selection, lockableMask())
                    && LockActionGroup.isLockedByCurrentUser(selection);
        }
        return enable;
    }
}
