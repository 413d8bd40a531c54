/*
 * Lets the user pick an action number (A/N) and applies it to every selected entity.
 * updateSelection enables the action only when the selection holds nothing but entities from one
 * project, and, outside LPD, only when the user holds every non-language lock. run then checks
 * each entity with isChangeable, opens ActionNumberDialog, and hands the accepted value to
 * setActionNumberOnSelection. That method validates the whole selection before changing anything,
 * then sets the number entity by entity. Warnings raised during these checks go through warn,
 * which shows them on the UI thread.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionIDFactory;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.lock.LockInfo;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.dialogs.actionlog.ActionNumberDialog;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.util.MAKException;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Sets an action number for the selected source entities.
 */
public class SetActionNumberAction extends AbstractNavigatorAction {
    private static final Logger LOGGER = Logger.getLogger(SetActionNumberAction.class);

    /**
     * Constructs this action.
     */
    public SetActionNumberAction() {
        super("Set Action Number...");
    }

    /** {@inheritDoc} */
    public final void run() {
        IStructuredSelection selection = getStructuredSelection();
        // An empty selection does nothing.
        Object object = selection.getFirstElement();
        if (object == null) {
            return;
        }
        // The unchecked cast relies on updateSelection having allowed only entities in the
        // selection.
        Entity entity = ((UIEntity) object).getEntity();
        String defaultValue = "";
        // With several entities there is no single current value to show, so the dialog starts
        // empty.
        if (selection.size() == 1) {
            defaultValue = entity.getActionNumber().getActionLogIDString();
        }
        // Every entity is checked before the dialog opens; a blocked entity may show its own
        // reason through warn before this general warning appears.
        if (!isChangeable(selection)) {
            MessageDialog.openWarning(MAKUIPlugin.getActiveWorkbenchShell(), "Warning",
                    "A/N can not be changed");
            return;
        }
        ActionNumberDialog dialog = new ActionNumberDialog(MAKUIPlugin.getActiveWorkbenchShell(),
                entity, defaultValue);
        int result = dialog.open();

        // Cancelling the dialog leaves all entities untouched.
        if (result == Window.OK) {
            setActionNumberOnSelection(selection, dialog.getValue());
        }
    }

    private boolean isChangeable(IStructuredSelection selection) {
        // Stops at the first entity that cannot be changed, so later entities are neither checked
        // nor warned about.
        for (Iterator entities = selection.iterator(); entities.hasNext();) {
            Entity entity = ((UIEntity) entities.next()).getEntity();
            if (!isChangeable(entity)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs the checks in order and returns true at the first one that allows a change; only an
     * entity that passes none of them gets the deployment warning. Any lookup failure shows an
     * error and returns false, which blocks the change.
     */
    private boolean isChangeable(Entity entity) {
        try {
            // For language entities we don't support A/N switching at all
            if (entity instanceof LanguageEntity) {
                return true;
            }

            // The user should not be able to change A/N if we have locked this entity
            if (!ownsLock(entity.getLockInfo())) {
                return true;
            }

            // If there is no A/N you should always be able to change.
            if (entity.getActionNumber().isBlank()) {
                return true;
            }

            // If the entity has no actionlog connection it is ok to change A/N
            if (!entity.isConnectedToAction()) {
                return true;
            }

            // You should be allowed to change A/N when working standalone.
            if (!LPD.isEnabled() && isSwitchingAllowed(entity)) {
                return true;
            }
            // The entity currently is part of some deployment
            warn(createAnSwitchWarnMsg(entity));
        } catch (MAKException e) {
            MAKUIPlugin.getDefault().showError(
                    "Problem looking up A/N status for " + entity.getDisplayName(), e);
        }
        return false;
    }

    private boolean ownsLock(LockInfo lock) {
        // A missing lock record counts as not owned.
        return lock != null && lock.isLockedByCurrentUser();
    }

    /**
     * Switching is allowed when the action log does not exist or when its status is neither
     * development nor test.
     */
    private boolean isSwitchingAllowed(Entity entity) {
        // The A/N string, together with the entity's system, is the key used to find its action
        // log.
        ActionLog log = ActionLogManager.getActionLog(entity.getMovexSystem(), entity
                .getActionNumber().getActionLogIDString());

        // A missing log allows switching. The literal comes first in each equals call, so a null
        // status also counts as neither value and allows switching; for example, a status of
        // "test" forbids it, while any other value allows it.
        if (log == null) {
            return true;
        } else if (!"development".equals(log.getMakStatus())
                && !"test".equals(log.getMakStatus())) {
            return true;
        }
        return false;
    }

    private String createAnSwitchWarnMsg(Entity entity) {
        StringBuffer msg = new StringBuffer();
        msg.append("You are not allowed to switch A/N since this entity ");
        msg.append("has already been deployed connected to ").append(entity.getActionNumber());
        msg.append(". The A/N connection will be released when the lock is released for ");
        msg.append("this entity");
        // Under LPD the message adds that the lock is released once the A/N is packaged.
        if (LPD.isEnabled()) {
            msg.append(", i.e. when ").append(entity.getActionNumber()).append(
                    " is packaged in an MCE");
        }
        msg.append(".");
        return msg.toString();
    }

    private void warn(final String msg) {
        // syncExec runs the dialog on the display thread and blocks until it is closed, so warn
        // returns only after the user has dismissed the message.
        final Display display = PlatformUI.getWorkbench().getDisplay();
        display.syncExec(new Runnable() {
            public void run() {
                MessageDialog.openWarning(display.getActiveShell(), "Warning", msg);
            }
        });
    }

    private void setActionNumberOnSelection(IStructuredSelection selection, final String selectedAN) {
        // The ID is built once and checked against every entity locked by the current user.
        ActionID aid = ActionIDFactory.create(selectedAN);
        // The first pass only validates; returning here aborts before any entity is changed, so an
        // invalid number never leaves the selection half updated.
        for (Iterator entities = selection.iterator(); entities.hasNext();) {
            Entity entity = ((UIEntity) entities.next()).getEntity();
            try {
                if (entity.getLockInfo().isLockedByCurrentUser()) {
                    if (!aid.isValid()) {
                        warn("Since you have the lock for " + entity + " it must be connected to "
                                + "a valid action number");
                        return;
                    }
                }
            } catch (MAKException e) {
                // A failed lock lookup is logged and does not block the update.
                LOGGER.error("Error looking up if A/N=" + selectedAN + " is valid for "
                        + entity.getDisplayName(), e);
            }
        }
        // The second pass applies the number; a failure on one entity is reported, and the
        // remaining entities are still updated.
        for (Iterator entities = selection.iterator(); entities.hasNext();) {
            Entity entity = ((UIEntity) entities.next()).getEntity();
            try {
                entity.setActionNumber(selectedAN);
            } catch (MAKException e) {
                MAKUIPlugin.getDefault().showError(
                        "Failed to set A/N=" + selectedAN + " on " + entity, e);
            }
        }
    }

    /** {@inheritDoc} */
    public final void addToMenu(IMenuManager menu, IStructuredSelection selection) {
        // The menu entry appears whenever an entity is in the selection; enablement is decided
        // separately in updateSelection.
        if (isInSelection(selection, MAKUICst.ENTITY)) {
            selectionChanged(selection);
            menu.add(this);
        }
    }

    /** {@inheritDoc} */
    protected final boolean updateSelection(IStructuredSelection selection) {
        // Under LPD no locks are required; otherwise every selected non-language entity must be
        // locked by the current user.
        if (isOnlyOneProjectRepresented()
                && (LPD.isEnabled() || isLocked(selection))) {
            return isExclusivelySelected(selection, MAKUICst.ENTITY);
        }
        return false;
    }

    private boolean isLocked(IStructuredSelection selection) {
        try {
            for (Iterator entities = selection.iterator(); entities.hasNext();) {
                Object object = entities.next();
                if (object instanceof UIEntity) {
                    Entity entity = ((UIEntity) object).getEntity();

                    // Does not own the lock
                    if (!(entity instanceof LanguageEntity)
                            && !entity.getLockInfo().isLockedByCurrentUser()) {
                        return false;
                    }
                } else {
                    // Any element that is not an entity, or a failure reading lock info, makes the
                    // selection count as not locked.
                    return false;
                }
            }
        } catch (MAKException e) {
            LOGGER.error(e);
            return false;
        }

        return true;
    }
}
