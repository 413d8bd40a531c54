/*
 * A tree node whose children are program entities. The cached child nodes pass through
 * recastInternal before the base class validates or rebuilds them, and newUIEntity makes each
 * child a ProgramUIEntity.
 */
package com.galtarel.mak.ui.model.program;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.model.AbstractUIEntityContainer;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIComponent;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UIEntityContainer;

public final class ProgramUIEntityContainer extends AbstractUIEntityContainer {
    public ProgramUIEntityContainer(UIComponent parent, EntityContainer entityContainer) {
        super(parent, entityContainer);
    }

    protected boolean isValid(TreeNode[] cachedTreeNodes, Entity[] entities) {
        return isValidInternal(recastInternal(cachedTreeNodes), entities);
    }

    protected TreeNode[] update(TreeNode[] cachedTreeNodes, Entity[] entities) {
        return updateInternal(recastInternal(cachedTreeNodes), entities);
    }

    /**
     * This factory hook decides the child type; every entity in this container becomes a
     * ProgramUIEntity.
     */
    protected UIEntity newUIEntity(UIEntityContainer parent, Entity entity) {
        return new ProgramUIEntity(parent, entity);
    }

    public void dispose() {
    }

    /**
     * Only the generic container flag is returned, so this container matches the same mask tests
     * as the other entity containers.
     */
    public int getTypeMask() {
        return MAKUICst.ENTITY_CONTAINER;
    }
}
