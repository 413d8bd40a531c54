/*
 * Presents a container of database-interface entities as tree nodes. Validity checks and updates
 * of the cached child nodes are delegated to the inherited helpers once the cache has been recast.
 * Each entity is wrapped as a DatabaseInterfaceUIEntity by newUIEntity.
 */
package com.galtarel.mak.ui.model.database;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.model.AbstractUIEntityContainer;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIComponent;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UIEntityContainer;

/**
 * The UI representation of the DatabaseInterfaceContainer.
 */
public final class DatabaseInterfaceUIEntityContainer extends AbstractUIEntityContainer {

    public DatabaseInterfaceUIEntityContainer(UIComponent component, EntityContainer entityContainer) {
        super(component, entityContainer);
    }

    protected boolean isValid(TreeNode[] cachedTreeNodes, Entity[] entities) {
        return isValidInternal(recastInternal(cachedTreeNodes), entities);
    }

    protected TreeNode[] update(TreeNode[] cachedTreeNodes, Entity[] entities) {
        return updateInternal(recastInternal(cachedTreeNodes), entities);
    }

    /**
     * Factory for the child wrapper, and the only place in this class that picks the concrete UI
     * entity type.
     */
    protected UIEntity newUIEntity(UIEntityContainer container, Entity entity) {
        return new DatabaseInterfaceUIEntity(container, entity);
    }

    public void dispose() {
        // Nothing to do
    }

    /**
     * Carries only the container flag, with no kind-specific bit such as ENTITY_DB.
     */
    public int getTypeMask() {
        return MAKUICst.ENTITY_CONTAINER;
    }
}
