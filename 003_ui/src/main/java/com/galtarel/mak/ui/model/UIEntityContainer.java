package com.galtarel.mak.ui.model;

import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.ModelResource;
import com.galtarel.mak.ui.common.tree.TreeNode;

/**
 * Facade for EntityContainer.
 */
public interface UIEntityContainer extends TreeNode, ModelResource {

	/**
	 * The wrapped core container. UIComponent matches cached wrappers by equality of this value.
	 */
	public EntityContainer getContainer();


	public UIProject getUIProject();


	public String getTypeName();


	/**
	 * Called when the parent component is disposed.
	 */
	public void dispose();

}
