/*
 * Groups field-help entities by language code into LangNode tree nodes, each holding one
 * FieldHelpUIEntity per entity. isValid and update both rebuild the language nodes from the
 * current entities and compare them with the cached nodes through LangNode.equals. isValid reports
 * whether the cache still matches exactly, while update keeps each cached node that matches and
 * takes the fresh node otherwise. Entities are wrapped inside LangNode rather than through
 * newUIEntity, which throws.
 */
package com.galtarel.mak.ui.model.fieldhelp;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntity;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.model.AbstractUIEntityContainer;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIComponent;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UIEntityContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;

/**
 * The UI representation of FieldHelp entities, organised by language.
 */
public final class FieldHelpUIEntityContainer extends AbstractUIEntityContainer {

    public FieldHelpUIEntityContainer(UIComponent component, EntityContainer entityContainer) {
        super(component, entityContainer);
    }

    protected boolean isValid(TreeNode[] cachedTreeNodes, Entity[] entities) {
        // Example: entities en, en, fr give two nodes. A cache holding an en node with the same
        // two entities and an fr node with one passes. A third en entity changes the en node and
        // fails the check.
        TreeNode[] langNodes = buildLangNodes(entities);
        
        if (cachedTreeNodes.length != langNodes.length) {
            return false;
        }
        
        for (int i = 0; i < langNodes.length; i++) {
            if (findNode(langNodes[i], cachedTreeNodes)
                == null) {
                return false;
            }
        }
        return true;
    }

    private TreeNode[] buildLangNodes(Entity[] entities) {
        // HashMap iteration order is unspecified, so the returned nodes come in no fixed order;
        // entities within one language keep their input order.
        Map<String, List<Entity>> tmp = new HashMap<String, List<Entity>>();

        for (int i = 0; i < entities.length; i++) {
            FieldHelpEntity entity = (FieldHelpEntity)entities[i];
            String code = entity.getLanguageCode();
            List<Entity> childs = tmp.get(code);
            if (childs == null) {
                childs = new ArrayList<Entity>();
                tmp.put(code, childs);
            }
            childs.add(entity);
        }

        TreeNode[] result = new TreeNode[tmp.size()];
        int pos = 0;
        Iterator<Map.Entry<String, List<Entity>>> i = tmp.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, List<Entity>> entry = i.next();
            result[pos++] = new LangNode(this, entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Linear search by equals that returns the cached instance rather than the probe, so callers
     * can keep the existing object.
     */
    private TreeNode findNode(TreeNode node, TreeNode[] cache)
    {
        for (int i = 0; i < cache.length; i++) {
            TreeNode n = cache[i];
            if (n.equals(node)) {
                return n;
            }
        }
        return null;
    }

    protected TreeNode[] update(TreeNode[] cachedTreeNodes, Entity[] entities) {
        TreeNode[] langNodes = buildLangNodes(entities);

        TreeNode[] result = new TreeNode[langNodes.length];

        for (int i = 0; i < langNodes.length; i++) {
            TreeNode node = langNodes[i];
            // Reusing the cached node keeps its FieldHelpUIEntity children as the same objects; a
            // node whose code or entities changed is replaced by the fresh one.
            TreeNode oldEntity = findNode(node, cachedTreeNodes);
            if (oldEntity != null) {
                result[i] = oldEntity;
            } else {
                result[i] = node; 
            }
        }
        
        return result;
    }

    /**
     * Field-help wrappers are built in LangNode's constructor, so this generic factory is
     * unsupported.
     */
    protected UIEntity newUIEntity(UIEntityContainer container, Entity entity) {
        throw new UnsupportedOperationException();
    }

    public void dispose() {
        // Each child is cast to LangNode, so the children are expected to be language nodes only.
        Object[] nodes = getChildren();
        for (int i = 0; i < nodes.length; i++) {
            ((LangNode)nodes[i]).dispose();
        }
    }


    /**
     * One language folder in the tree: its text is the language code and its children are the
     * field-help wrappers for that language.
     */
    public static final class LangNode implements TreeNode {
        private static final Logger LOGGER = Logger.getLogger(LangNode.class);
        private final FieldHelpUIEntityContainer m_container;
        private final String m_code;
        /**
         * Wrappers take the outer container, not this node, as their UI container;
         * FieldHelpUIEntity.getParent maps back to this node by language code.
         */
        private final FieldHelpUIEntity[] m_entities;
        private Image m_image;

        protected LangNode(FieldHelpUIEntityContainer container, String code, List<Entity> entities) {
            m_container = container;
            m_code = code;
            m_entities = new FieldHelpUIEntity[entities.size()];
            int pos = 0;
            Iterator<Entity> i = entities.iterator();
            while (i.hasNext()) {
                m_entities[pos++] = new FieldHelpUIEntity(container, i.next());
            }
            // The folder icon is looked up in the plugin registry first. Only when it is absent is
            // it created and registered, so later nodes reuse the registered image.
            m_image = MAKUIPlugin.getImage("icons/folder.gif");
            if (m_image == null) {
                String key = "icons/folder.gif";
                m_image = MAKUIPlugin.getImageDescriptor("icons/folder.gif").createImage();
                MAKUIPlugin.getDefault().getImageRegistry().put("icons/folder.gif", m_image);
                
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Image " + key + " created");
                }
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.debug("LangNode instance created");
            }
        }

        public Object[] getChildren() {
            return m_entities;
        }

        public Object getParent() {
            return m_container;
        }

        public boolean hasChildren() {
            if (m_entities.length > 0) {
                return true;
            }
            return false;
        }

        public String getText() {
            return m_code;
        }

        public String getCode() {
            return m_code;
        }

        public Image getImage() {
            return m_image;
        }

        public void dispose() {
        }

        public Object getAdapter(Class adapter) {
            return null;
        }

        /**
         * Equal when code and container are equal and the entities match position by position, so
         * the same entities in another order count as different.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof LangNode)) {
                return false;
            }

            LangNode that = (LangNode)obj;

            if (!m_code.equals(that.m_code)
                || !m_container.equals(that.m_container)) {
                return false;
            }

            int len = m_entities.length;
            if (len != that.m_entities.length) {
                return false;
            }
            for (int i = 0; i < len; i++) {
                if (!m_entities[i].getEntity().equals(that.m_entities[i].getEntity())) {
                    return false;
                }
            }

            return true;
        }

        public int hashCode()
        {
            // Hashes only the code, which stays consistent with equals because equal nodes share a
            // code.
            return m_code.hashCode();
        }

        public String toString() {
            return m_code;
        }

        public int getTypeMask() {
            return 0;
        }
    }


    /**
     * The outer container carries only the container flag.
     */
    public int getTypeMask() {
        return MAKUICst.ENTITY_CONTAINER;
    }
}
