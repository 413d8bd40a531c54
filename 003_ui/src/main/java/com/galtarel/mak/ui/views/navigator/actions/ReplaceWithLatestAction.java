/*
 * Replaces deployed entities in the navigator selection with their latest server version, asking
 * the user about each one. addToMenu offers the action only for a selection made up entirely of
 * entities, and not when LPD is disabled while an entity's project is team-enabled.
 * updateSelection then decides enablement, and run walks the selection, handing each entity to
 * replace together with one shared confirmation dialog. Replacement errors are logged per entity,
 * so the rest of the selection is still processed.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.team.TeamListeners;
import com.galtarel.mak.ui.common.dialogs.ConfirmAndRememberDialog;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.util.MAKException;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * This action will replace the selected entity with the latest version from the server.
 */
public final class ReplaceWithLatestAction extends AbstractNavigatorAction {
    private static final Logger LOGGER = Logger.getLogger(ReplaceWithLatestAction.class);

    /**
     * Creates a new action and sets its text.
     */
    public ReplaceWithLatestAction() {
        super("Latest From HFix");
    }

    /** {@inheritDoc} */
    public void run() {
        // One dialog instance is reused for every entity in the loop below, so an answer it
        // remembers from the first prompt can carry over to the rest of the selection.
        final ConfirmAndRememberDialog replaceDlg = new ConfirmAndRememberDialog("Replace?",
                "Apply to all in current selection?");

        final IStructuredSelection selection = getStructuredSelection();
        Iterator it = selection.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            // Elements that are not UIEntity are skipped silently.
            if (object instanceof UIEntity) {
                final UIEntity uiEntitiy = (UIEntity) object;
                replace(replaceDlg, uiEntitiy.getEntity());
            }
        }
    }

    private void replace(final ConfirmAndRememberDialog replaceDlg, final Entity entity) {
        try {
            // The && short-circuits, so entities that were never deployed are skipped without a
            // prompt, and the dialog only appears when there is something to replace.
            if (entity.hasBeenDeployed() && replaceDlg.isConfirmed(getMessage(entity))) {
                // There is a version of this entity deployed on the server
                // and the user has decided to replace the local version with
                // the one on the server. Replaces all local changes.
                entity.replaceWithLatestDeployed(new NullProgressMonitor());
            }
        } catch (MAKException e) {
            // Logging instead of rethrowing lets run continue with the next selected entity.
            LOGGER.error("Failed to replace local version with the latest one from the server for "
                    + entity, e);
        }
    }

    private String getMessage(Entity entity) {
        StringBuffer msg = new StringBuffer();
        msg.append("Please confirm replacing with the latest version from the server. Any local changes ");
        msg.append("will be lost. Do you want to continue replacing ").append(entity).append('?');
        return msg.toString();
    }

    /** {@inheritDoc} */
    public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
        if (isExclusivelySelected(selection, MAKUICst.ENTITY) && isOperationAllowed(selection)) {
            selectionChanged(selection);
            menu.add(this);
        }
    }

    /**
     * Returns false as soon as any selected entity belongs to a team-enabled project while LPD is
     * disabled; an empty selection, or one with no UIEntity, yields true.
     */
    private boolean isOperationAllowed(IStructuredSelection selection) {
        Iterator it = selection.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            if (object instanceof UIEntity) {
                UIEntity uiEntity = (UIEntity) object;
                if (!LPD.isEnabled() && TeamListeners.isProjectTeamEnabled(uiEntity.getProject())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    protected boolean updateSelection(IStructuredSelection selection) {
        try {
            // The checks below only run if the base class already enables the action.
            boolean enable = super.updateSelection(selection);
            if (enable) {
                Iterator it = selection.iterator();
                while (it.hasNext()) {
                    Object object = it.next();
                    if (object instanceof UIEntity) {
                        UIEntity uiEntity = (UIEntity) object;
                        // An undeployed entity leaves the flag unchanged; only an element that is
                        // not a UIEntity turns it off and stops the scan.
                        if (!uiEntity.getEntity().hasBeenDeployed()) {
                            continue;
                        }
                        enable = true;
                    } else {
                        enable = false;
                        break;
                    }
                }
            }
            return enable;
        } catch (MAKException e) {
            // A lookup failure disables the action instead of propagating.
            LOGGER.error("Failed to check action enablement", e);
            return false;
        }
    }
}
