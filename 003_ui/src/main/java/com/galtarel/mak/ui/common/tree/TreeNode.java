package com.galtarel.mak.ui.common.tree;

/**
 * A node that is organized hierarchically in tree viewers. As an
 * AdaptableNode it can be used by both tree and table viewers.
 * 
 */
public interface TreeNode extends AdaptableNode {

    /**
     * Returns the children of the node. The returned array is empty if the node
     * does not have children.
     * 
     * @return children of this node
     */
    Object[] getChildren();

    /**
     * Returns the parent of the node.
     * 
     * @return the parent of the node
     */
    Object getParent();

    /**
     * Tells whether the node has children.
     * 
     * @return <code>true</code> if the node has children; <code>false</code>
     *         otherwise
     */
    boolean hasChildren();

    /**
     * Returns the domain object type represented by this node.
     * 
     * @return domain object type
     */
    int getTypeMask();
}
