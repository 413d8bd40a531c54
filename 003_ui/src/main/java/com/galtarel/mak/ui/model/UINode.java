package com.galtarel.mak.ui.model;

/**
 * Common interface for disposable UI nodes.
 */
public interface UINode {

	/**
	 * Called when the node leaves the tree. Implementations release or clear their cached child
	 * nodes.
	 */
	public void dispose();

}
