package com.galtarel.mak.ui.util;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.wizards.common.AbstractEntityData;
import com.galtarel.mak.ui.wizards.common.IEntityData;
import com.galtarel.mak.util.MAKException;

public final class ActionNumberUtil {

    private ActionNumberUtil() {
    }

    /**
     * Returns whether the given entity data have an duplicate actionnumber
     *
     *
     * @throws MAKException
     */
    public static boolean isDupEntityActionNumber(IEntityData entityData) throws MAKException {
        // The cast requires the data to be an AbstractEntityData; any other IEntityData
        // implementation throws ClassCastException.
        return isDupEntityActionNumber(entityData.getProject().getMovexSystem(), entityData.getEntityTypeName(),
                ((AbstractEntityData)entityData).getActionNumber());
    }

    /**
     * Returns whether there is already an entity of this type locked under the
     * given action number
     *
     * @param entityType
     *            The type of entity
     * @param actionNumber
     *            The action number
     *
     * @throws MAKException
     */
    public static boolean isDupEntityActionNumber(MovexSystem system, String entityType, String actionNumber)
            throws MAKException {
        // Without an action log for this number the result is always false, whatever locks exist.
        ActionLog al = ActionLogManager.getActionLog(system, actionNumber);

        if (al != null) {
            ActionLogEntities ale = new ActionLogEntities(system, new ActionLog[] { al });

            // first check whether the action log already holds an entity of this type
            ActionLogEntity[] ales = ale.listEntities();
            // Type names are compared ignoring case.
            for (int i = 0; i < ales.length; i++) {
                String type = ales[i].getEntityTypeName();
                if (entityType.equalsIgnoreCase(type)) {
                    return true;
                }
            }

            // next check for lock under the action number
            Component[] comps = WorkspaceUtil.getProjectRoot().getProjectRoot().getProject(system.getID())
                    .getComponents();
            // Second pass: every entity of the given type in this system's project counts as a
            // duplicate if its lock carries the same action number, ignoring case.
            for (int i = 0; i < comps.length; i++) {
                EntityContainer[] ecs = comps[i].getEntityContainers();
                for (int j = 0; j < ecs.length; j++) {
                    if (entityType.equalsIgnoreCase(ecs[j].getTypeName())) {
                        Entity[] entity = ecs[j].getEntities();
                        for (int k = 0; k < entity.length; k++) {
                            if (actionNumber.equalsIgnoreCase(entity[k].getLockInfo().getActionNumber())) {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

}
