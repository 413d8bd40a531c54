package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.model.UIProject;

import java.util.Iterator;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Defines an action that will have an effect on a project 
 */
public abstract class AbstractProjectAction extends AbstractNavigatorAction {

	/**
	 * Constructs a new instance of this class
	 * @param text The action text to set
	 */
	public AbstractProjectAction(final String text) {

		super(text);
	} //End of constructor

	
	/** 
	 * {@inheritDoc}
	 */
	public abstract void addToMenu(IMenuManager menu, IStructuredSelection selection);

	
	/**
	 * Determines if the selection contains a open project
	 * @param selection The current selection
	 * @return true if the selection contains a open project, false otherwise
	 */
	protected final boolean containsOpenProject(final IStructuredSelection selection) {
		// Every element must be a TreeNode; any other object throws ClassCastException here.
		Iterator i = selection.iterator();
		TreeNode node;
		
		while(i.hasNext()) {

			node = (TreeNode)i.next();
			// Bit 1 of the type mask marks a project node, which the next line casts to UIProject.
			if ((node.getTypeMask() & 1) == 1) {

				if (((UIProject)node).getProject().isOpen()) {

					return true;
				}
			}
		}

		return false;
	} //End of method containsOpenProject


	/**
	 * Determines if the selection contains a closed project
	 * @param selection The current selection
	 * @return true if the selection contains a closed project, false otherwise
	 */
	protected final boolean containsClosedProject(final IStructuredSelection selection) {

		Iterator i = selection.iterator();
		while(i.hasNext()) {

			Object obj = i.next();
			// Unlike containsOpenProject, this skips elements that are not TreeNodes.
			if (obj instanceof TreeNode) {

				TreeNode node = (TreeNode)obj;
				if ((node.getTypeMask() & 1) == 1) {

					if (!((UIProject)node).getProject().isOpen()) {

						return true;
					}
				}
			}
		}

		return false;
	} //End of method containsClosedProject
	
} //End of class AbstractProjectAction
