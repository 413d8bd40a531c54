package com.galtarel.mak.ui.model;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.ModelResource;
import com.galtarel.mak.ui.common.tree.TreeNode;

/**
 * Tree node for a single model entity that can be opened in an editor.
 */
public interface UIEntity extends TreeNode, Editable, ModelResource {

	/** Open the entity in the standard editor.
     *
     */
	public abstract void open();


	/** Returns the mak entity.
     *
     * @return Entity
     */
	public abstract Entity getEntity();


	public String getDisplayName();

}
