/*
 * Groups the UI entities of one model EntityContainer under a component node and keeps them as a
 * cached, sorted array of tree nodes. getChildren checks the cache against the container's current
 * entities through the subclass's isValid and rebuilds it through the subclass's update only when
 * it is stale. The protected helpers let subclasses do both by matching on Entity equality,
 * reusing existing UI entities and creating new ones through newUIEntity. Project access goes
 * through the UI project, which is the component's parent.
 */
package com.galtarel.mak.ui.model;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.ModelResource;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

/**
 * Abstract UIEntityContainer implementation.
 */
public abstract class AbstractUIEntityContainer implements UIEntityContainer, ModelResource {

    /**
     * Starting point for the first build, so every entity counts as new.
     */
    private static final UIEntity[] EMPTY_ENTITIES = new UIEntity[0];

    private final UIComponent m_component;
    private final UIProject m_uiPproject;
    private final EntityContainer m_entityContainer;
    private TreeNode[] m_cacheChildren;
    private final Image m_image;

    /**
     * Create.
     *
     * @param component the component of this UI entity container.
     * @param entityContainer the entity container of this UI element.
     */
    public AbstractUIEntityContainer(UIComponent component, EntityContainer entityContainer) {
        m_component = component;
        // The component must be non-null and its parent a UIProject, otherwise this line throws.
        m_uiPproject = (UIProject) component.getParent();
        m_cacheChildren = null;
        if (entityContainer != null) {
            m_entityContainer = entityContainer;
        } else {
            throw new IllegalArgumentException("Entity container can not be null.");
        }
        m_image = MAKUIPlugin.getImage("icons/folder.gif");
    }

    public final Object[] getChildren() {
        final Entity[] entities = m_entityContainer.getEntities();

        // The cache is built on the first call from an empty array; afterwards it is rebuilt only
        // when isValid reports it stale, and the same array is returned otherwise.
        if (m_cacheChildren != null) {
            if (!isValid(m_cacheChildren, entities)) {
                m_cacheChildren = sort(update(m_cacheChildren, entities));
            }
        } else {
            m_cacheChildren = sort(update(EMPTY_ENTITIES, entities));
        }

        return m_cacheChildren;
    }

    private TreeNode[] sort(TreeNode[] treeNodes) {
        Arrays.sort(treeNodes, new Comparator<TreeNode>() {
            public int compare(TreeNode o1, TreeNode o2) {
                // Nulls sort first, then nodes in text order; e.g. texts B, null, A end up as
                // null, A, B. The array is sorted in place and returned.
                if (o1 == null && o2 == null) {
                    return 0;
                }
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                return o1.getText().compareTo(o2.getText());
            }
        });
        return treeNodes;
    }

    /**
     * Determines if cache is valid in order to avoid re creating tree nodes.
     *
     * @param cachedTreeNodes cache
     * @param entities entities
     * @return true if cache contains up to date children
     */
    protected abstract boolean isValid(TreeNode[] cachedTreeNodes, Entity[] entities);

    protected final UIEntity[] recastInternal(TreeNode[] cachedTreeNodes) {
        final int len = cachedTreeNodes.length;
        UIEntity[] result = new UIEntity[len];
        for (int i = 0; i < len; i++) {
            // Throws ClassCastException if any cached node is not a UIEntity.
            result[i] = (UIEntity) cachedTreeNodes[i];
        }
        return result;
    }

    protected final boolean isValidInternal(UIEntity[] cache, Entity[] entities) {
        // A size change means stale; otherwise each current entity needs an equal match, e.g.
        // cache {A, B} against entities {A, C} fails on C.
        if (cache.length != entities.length) {
            return false;
        }
        for (int i = 0; i < entities.length; i++) {
            if (findNodeInternal(entities[i], cache) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Update cached tree node array with latest files.
     *
     * @param cachedTreeNodes tree nodes
     * @param entities latest file resources
     * @return Updated tree nodes
     */
    protected abstract TreeNode[] update(TreeNode[] cachedTreeNodes, Entity[] entities);

    protected final TreeNode[] updateInternal(UIEntity[] cache, Entity[] entities) {
        // The result follows the order of entities; getChildren sorts it afterwards.
        final TreeNode[] result = new TreeNode[entities.length];

        for (int i = 0; i < entities.length; i++) {
            final Entity entity = entities[i];

            final UIEntity oldEntity = findNodeInternal(entity, cache);
            if (oldEntity != null) {
                // Reusing the existing UI entity keeps its observer registration and its cached
                // property source.
                result[i] = oldEntity;
            } else {
                result[i] = newUIEntity(this, entity);
            }
        }

        return result;
    }

    protected abstract UIEntity newUIEntity(UIEntityContainer container, Entity entity);

    protected final UIEntity findNodeInternal(Entity entity, UIEntity[] cache) {
        for (int i = 0; i < cache.length; i++) {
            final UIEntity uiEntity = cache[i];
            // Linear scan returning the first match by equals, so updateInternal costs entities
            // times cache comparisons; cache entries must be non-null.
            if (uiEntity.getEntity().equals(entity)) {
                return uiEntity;
            }
        }
        return null;
    }

    public final Object getParent() {
        return m_component;
    }

    public final boolean hasChildren() {
        // Asks the model directly rather than the cache, so it can be true before getChildren has
        // ever run.
        if (m_entityContainer.getEntities().length > 0) {
            return true;
        }
        return false;
    }

    public final String getTypeName() {
        return m_entityContainer.getTypeName();
    }

    public final UIProject getUIProject() {
        return m_uiPproject;
    }

    public final Project getProject() {
        return m_uiPproject.getProject();
    }

    public final String getText() {
        return m_entityContainer.toString();
    }

    public final Image getImage() {
        return m_image;
    }

    public final Object getAdapter(Class adapter) {
        return null;
    }

    public final EntityContainer getContainer() {
        return m_entityContainer;
    }

    public final IResource getActualResource() {
        return getContainer().getActualResource();
    }

}
