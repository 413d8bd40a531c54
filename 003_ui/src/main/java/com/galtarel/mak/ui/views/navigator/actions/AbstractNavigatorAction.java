package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.ModelResource;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.model.Editable;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UILocalEntity;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.views.navigator.MAKNavigator;
import com.galtarel.mak.ui.wizards.common.IEntityData;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.SelectionListenerAction;

/**
 * Acts as a convenience for getting navigator specific information
 */
public abstract class AbstractNavigatorAction extends SelectionListenerAction {

	/**
	 * Abstract base for navigator actions. The helpers assume that type mask bit 1 marks a project
	 * node, and that such a node is a UIProject.
	 */
	private static final Logger LOGGER = Logger.getLogger(AbstractNavigatorAction.class);


	/**
	 * Constructs a new instance of this class
	 * @param text The action text to set
	 */
	public AbstractNavigatorAction(final String text) {

		super(text);
	} //End of constructor

	
	/**
	 * Adds the action to the menu if it should be visible for this selection 
	 * @param menu The menu to add this action too
	 * @param selection The selection
	 */
	public abstract void addToMenu(IMenuManager menu, IStructuredSelection selection);
	
	
	/**
	 * Determines if the selection contains one or more tree nodes of the same 
	 * type as specified by the mask 
	 * @param selection The selection to look through
	 * @param mask The mask to look for 
	 * @return True if one or more tree nodes in the selection is of the same type 
	 * as specified by the mask, false otherwise
	 */
	protected final boolean isInSelection(final IStructuredSelection selection, final int mask) {
		
		// If the selection contains one of the mask specified
		// Then the selection should return true, otherwise False
		if ((getSelections(selection) & mask) > 0) {
			
			// If we got here then the selection should return true
			return true;
		}

		// The selection contains none of the types specified by the mask
		return false;
	} //End of method isInSelection

	
	/**
	 * Determines if the tree nodes of the specified selection are only of
	 * the nodes specified by the mask given as an argument to this method
	 * @param selection The selection to look through
	 * @param mask The selection mask to look for
	 * @return True if the selection only contains tree node of type(s)
	 * specified by the mask, false otherwise.
	 */
	protected final boolean isOnlySelection(final IStructuredSelection selection, final int mask) {

		// An empty selection gives true. Elements that are not TreeNodes are logged and ignored.
		Iterator i = selection.iterator();

		while(i.hasNext()) {

			Object tmp = i.next();

			// if its a TreeNode
			if (tmp instanceof TreeNode) {

				TreeNode selected = (TreeNode)tmp;

				// If the node is of none of the types specified by the mask
				// Then the selection should return false
				if ((selected.getTypeMask() & mask) == 0) {

					// The selection contains something that should not be in the selection
					return false;
				}
			}
			else {

				logProblem(tmp);
			}
		}

		// Default must be true.
		return true;
	} //End of method isOnlySelection


	/**
	 * Determines if the tree nodes of the specified selection are only of the
	 * specified mask type
	 * @param selection The selection to look through
	 * @param mask The mask to look for
	 * @return True if the nodes selected are only selected by the mask type,
	 * false otherwise
	 */
	protected final boolean isExclusivelySelected(final IStructuredSelection selection, final int mask) {

		// Holds the masked type bits of the first matching node; 0 means no node has matched yet.
		int selections = 0;
		Iterator i = selection.iterator();

		while(i.hasNext()) {

			Object tmp = i.next();
			if (tmp instanceof TreeNode) {

				TreeNode node = (TreeNode)tmp;
				if((node.getTypeMask() & mask) != 0) {

					// Remember the first control type found
					if(selections == 0) {

						// Every later node must have exactly these masked bits. With mask 6, a
						// first node of type 2 stores 2, and a later node of type 4 gives 4 != 2,
						// so the result is false.
						selections = (node.getTypeMask() & mask);
					}
					else {

						// If the selection contains something that should not be in the selection
						// then return false
						if ((node.getTypeMask() & mask) != selections) {

							return false;
						}
					}
				}
				else {

					// If the selection contains something that should not be in the selection
					// then return false
					return false;
				}
			}
			else {

				logProblem(tmp);
			}
		}

		// Default must be true.
		return true;
	} //End of method isExclusivelySelected
	

	/**
	 * Determines if the nodes that the selection represents can be found in only
	 * one project
	 * @return True if all of the selected nodes are represented in the same 
	 * project, false otherwise
	 */
	protected final boolean isOnlyOneProjectRepresented() {

		// Reads the action's own current selection, not a selection passed in.
		IStructuredSelection selection = this.getStructuredSelection();
		Project previousProject = null;
		Iterator i = selection.iterator();

		while(i.hasNext()) {

			Object obj = i.next();
			if (obj instanceof TreeNode) {

				TreeNode node = (TreeNode)obj;
				// getProject may return null for a root node. A null project does not set the
				// reference, but a null after one has been set makes the result false.
				Project tmp = getProject(node);

				//If there is a project object set
				if (previousProject != null) {

					//If a different project is in the selection, 
					//then return false
					if (!previousProject.equals(tmp)) {

						return false;
					}
				}
				else {

					//This is the current project
					previousProject = tmp;
				}
			}
			else {

				logProblem(obj);
			}
		}

		// Default must be true.
		return true;
	} //End of method isOnlyOneProjectRepresented

	
	/**
	 * Determines if the nodes that the selection represents can be found in only
	 * one open project
	 * @param selection The selection to check
	 * @return True if all of the selected nodes are represented in the same
	 * project and that project is open, false otherwise
	 */
	protected final boolean isOnlyOneOpenProjectRepresented(final IStructuredSelection selection) {

		Project previousProject = null;
		Iterator i = selection.iterator();

		while(i.hasNext()) {

			Object obj = i.next();
			if (obj instanceof TreeNode) {

				TreeNode node = (TreeNode)obj;
				Project tmp = getProject(node);

				//If there is a project object set
				if (previousProject != null) {

					//If a different project is in the selection, 
					//then return false
					if (!previousProject.equals(tmp)) {

						return false;
					}
				}
				else {

					//This is the current project
					previousProject = tmp;
				}
			}
			else {

				logProblem(obj);
			}
		}

		// The single project found must also be open
		if ((previousProject != null) && (previousProject.isOpen())) {

			return true;
		}
		else {

			return false;
		}
	} //End of method isOnlyOneOpenProjectRepresented
	
	
	/**
	 * Returns the project that a tree node is a part of
	 * @param node The node to get the project for
	 * @return The Project that the node is part of, if the node is a Project node itself 
	 * this method will return that project
	 */
	protected final Project getProject(final TreeNode node) {

		// Walks up through the parents until it reaches a project node. A node whose parent is not
		// a TreeNode gives null, even when that node is a project.
		if ((node != null) && (node.getParent() instanceof TreeNode)) {

			//If it is a project then give it back
			if ((node.getTypeMask() & 1) == 1) {

				// The cast relies on bit 1 of the mask meaning the node is a UIProject.
				return ((UIProject)node).getProject();
			}
			else {

				return getProject((TreeNode)node.getParent());	
			}
		}
		else {

			return null;
		}	
	} //End of method getProject
	
	
	/**
	 * Ensures the selection has at least one open project selected 
	 * @param selection The selection to look through
	 * @return True if there is one open project in the selection, false otherwise
	 */
	protected final boolean hasAtLeastOneOpenProjectSelected(final IStructuredSelection selection) {

		Iterator i = selection.iterator();

		while(i.hasNext()) {

			Object tmp = i.next();
			if (tmp instanceof TreeNode) {

				TreeNode selected = (TreeNode)tmp;

				// If this is an open project then give it back
				if (isOpenProject(selected)) {

					return true;
				}
			}
			else {

				logProblem(tmp);
			}
		}

		// Default must be false.
		return false;
	} //End of method hasAtLeastOneOpenProjectSelected

	
	/**
	 * Determines if the selection contains at least one node that is not a closed project
	 * @param selection The selection 
	 * @return True if such a node is found, false otherwise
	 */
	protected final boolean hasAtLeastOneOpenProjectRepresented(final IStructuredSelection selection) {

		Iterator i = selection.iterator();
		while(i.hasNext()) {

			Object tmp = i.next();
			if (tmp instanceof TreeNode) {

				// Any node that is not a closed project counts, including a node inside a closed
				// project.
				TreeNode selected = (TreeNode)tmp;

				// Any node other than a closed project counts
				if (!isClosedProject(selected)) {

					return true;
				}
			}
			else {

				logProblem(tmp);
			}
		}

		// Default must be false.
		return false;
	} //End of method hasAtLeastOneOpenProjectRepresented

	
	/**
	 * Determines if the selected node is an open project 
	 * @param selected The node to check
	 * @return True if the selected node represents an open project, 
	 * false otherwise 
	 */
	protected final boolean isOpenProject(final TreeNode selected) {
		
		//If it is a project then check that it is open
		if (((selected.getTypeMask() & 1) == 1)
				&& ((UIProject)selected).isOpen()) {

			return true;
		}
		else {

			return false;
		}
	} //End of method isOpenProject

	
	/**
	 * Determines if the node represents a closed project
	 * @param selected The node to check
	 * @return True if the selected node represents a closed project,
	 * false otherwise
	 */
	protected final boolean isClosedProject(final TreeNode selected) {
		
		//If it is a project then check that it is closed
		if (((selected.getTypeMask() & 1) == 1)
				&& !((UIProject)selected).isOpen()) {

			return true;
		}
		else {

			return false;
		}
	} //End of method isClosedProject

	
	/**
	 * Adds together all the types of tree node selected
	 * @param selection The selection to check
	 * @return Returns an integer made up of all of the selection mask's
	 * selected in the structured selection
	 */
	private int getSelections(final IStructuredSelection selection) {

		int selections = 0;
		Iterator i = selection.iterator();
		
		while(i.hasNext()) {

			Object tmp = i.next();
			if (tmp instanceof TreeNode) {

				TreeNode selected = (TreeNode)tmp;
				// Type masks are bit flags, so ORing them gives the set of all types in the
				// selection.
				selections = selections | selected.getTypeMask();
			}
			else {

				logProblem(tmp);
			}
		}

		return selections;
	} //End of method getSelections

	
	/**
	 * Extracts all of the ui entity nodes
	 * @param selection The selection to check
	 * @return All of the Abstract Entity classes as a UI model object
	 */
	protected final UIEntity[] getUIEntities(final IStructuredSelection selection) {

		// TreeNodes that are not UIEntity are skipped without logging. The result is never null;
		// an empty selection gives an empty array.
		List serverEntities = new ArrayList();
		Iterator i = selection.iterator();

		while(i.hasNext()) {

			Object tmp = i.next();
			if (tmp instanceof TreeNode) {

				TreeNode selected = (TreeNode)tmp;
				if (selected instanceof UIEntity) {

					serverEntities.add(selected);
				}
			}
			else {

				logProblem(tmp);
			}
		}

		// Convert it to the correct type of array
		return (UIEntity[])serverEntities.toArray(new UIEntity[serverEntities.size()]);
	} //End of method getUIEntities


	/**
	 * Extracts all of the entity nodes
	 * @param selection The selection to check
	 * @return All of the entities that can be found in the current selection
	 */
	protected final Entity[] getEntities(final IStructuredSelection selection) {
		
		List entities = new ArrayList();
		Iterator i = selection.iterator();

		while(i.hasNext()) {

			Object tmp = i.next();
			if (tmp instanceof TreeNode) {

				TreeNode selected = (TreeNode)tmp;
				if (selected instanceof UIEntity) {

					UIEntity node = (UIEntity)selected;
					// Returns the model entity behind each UI node rather than the node itself.
					entities.add(node.getEntity());
				}
			}
			else {

				logProblem(tmp);
			}
		}

		// Convert it to the correct type of array
		return (Entity[])entities.toArray(new Entity[entities.size()]);
	} //End of method getEntities

	
	/**
	 * Extracts all of the local entities 
	 * @param selection The selection to check 
	 * @return All of the local entities that are represented by the
	 * selection
	 */
	protected final UILocalEntity[] getLocalEntities(final IStructuredSelection selection) {
		
		List localEntities = new ArrayList();
		Iterator i = selection.iterator();

		while(i.hasNext()) {

			Object tmp = i.next();
			if (tmp instanceof TreeNode) {

				TreeNode selected = (TreeNode)tmp;
				if (selected instanceof UILocalEntity) {

					localEntities.add(selected);
				}
			}
			else {

				logProblem(tmp);
			}
		}

		//Return the array
		return (UILocalEntity[])localEntities.toArray(new UILocalEntity[localEntities.size()]);
	} //End of method getLocalEntities

	
	/**
	 * Gets all of the Editable objects in the selection
	 * @param selection The selection to check
	 * @return A list of editable items in the selection
	 */
	protected final List<Editable> getEditables(final IStructuredSelection selection) {

		// A new list is built on each call, so callers may change it.
		List<Editable> editables = new ArrayList<Editable>();
		Iterator i = selection.iterator();
		
		while(i.hasNext()){

			Object tmp = i.next();
			if (tmp instanceof TreeNode) {

				TreeNode selected = (TreeNode)tmp;
				if (selected instanceof Editable) {

					editables.add((Editable)selected);
				}
			}
			else {

				logProblem(tmp);
			}
		}

		return editables;
	} //End of method getEditables
	
	
	/**
	 * Returns the current shell
	 * @return The active shell
	 */
	protected final Shell getShell() {

		return PlatformUI.getWorkbench().getDisplay().getActiveShell();
	} //End of method getShell
	
	
	/**
	 * Closes all of the supplied editables
	 * @param editables The list of editables to close
	 */
	protected final void closeEditors(final Editable[] editables) {
		
		// Close the editor
		for(int i=0; i<editables.length; i++) {
			
			editables[i].closeEditor();
		}
	} //End of method closeEditors

	
	/**
	 * Gets all of the projects represented in the current selection
	 * @return An array of projects
	 */
	protected final Project[] findOpenProjectsInSelection() {

		IStructuredSelection selection = this.getStructuredSelection();
		// Every project is collected whether it is open or closed. Set order is not defined, and
		// null projects from root nodes are skipped.
		Set projects = new HashSet();
		Iterator i = selection.iterator();

		while(i.hasNext()) {

			Object tmp = i.next();
			if (tmp instanceof TreeNode) {

				TreeNode selected = (TreeNode)tmp;
				Project p = getProject(selected);
				
				// If we have a project and we do not already have it in our set
				if ((p != null) && !projects.contains(p)) {

					projects.add(p);
				}
			}
			else {

				logProblem(tmp);
			}
		}

		return (Project[])projects.toArray(new Project[projects.size()]);
	} //End of method findOpenProjectsInSelection
	
	
	/**
	 * Logs a problem if in debug mode
	 * @param tmp The item that is the problem
	 */
	private void logProblem(Object tmp) {

		// Logs a debug mode log
		if (LOGGER.isDebugEnabled()) {

			LOGGER.debug(new StringBuilder(tmp.toString()).append(" (").append(tmp.getClass().getName()).append(") was not a TreeNode instance").toString());				
		}
	} //End of method logProblem
	
	
	/**
	 * Determines if the workspace has any open projects in it
	 * @return True if there is at least one open project in the current workspace
	 */
	protected final boolean hasOpenProjectsInWS() {

		//Check if there are any open projects in the workspace
		try {

			List<Project> projects = ProjectRoot.getInstance().getProjects();
			Iterator<Project> i = projects.iterator();

			while(i.hasNext()) {

				Project p = i.next();
				if (p.isOpen()) {

					return true;
				}
			} //End of while

		} catch (MAKException e) {

			// A MAKException is logged and treated as if there were no open projects.
			LOGGER.error("Failed to look for open projects", e);
		}

		//No open projects found
		return false;
	} //End of method hasOpenProjectsInWS


	/**
	 * Gets the list of model types that can be locked
	 * @return The list of model objects that can be locked
	 */
	protected final int lockableMask() {

		// Combines the entity type bits that can be locked, for use with isInSelection or
		// isOnlySelection.
		return MAKUICst.ENTITY_DB
			| MAKUICst.ENTITY_DS
			| MAKUICst.ENTITY_FH
			| MAKUICst.ENTITY_OUT
			| MAKUICst.ENTITY_PGM
			| MAKUICst.ENTITY_VD; 
	} //End of method lockableMask

	
	/**
	 * Returns the projects that of the selected entities
	 * @param selection The selection to look through
	 * @return The projects to which these entities belong
	 */
	protected final Project[] getProjects(final IStructuredSelection selection) {

		// A LinkedHashSet drops duplicate projects and keeps the order in which they were first
		// seen.
		Set<Project> projects = new LinkedHashSet<Project>();
		Iterator i = selection.iterator();
		
		while(i.hasNext()) {

			Object node = i.next(); 
			// Only ModelResource elements count here, not TreeNodes.
			if (node instanceof ModelResource) {

				ModelResource resource = (ModelResource)node;
				projects.add(resource.getProject());
			}
		}

		return projects.toArray(new Project[projects.size()]);
	} //End of method getProjects
	
	
	/**
	 * Gets whether the selection represents to MOVEX system development system
	 * @param selection The selection
	 * @return True if the selected project represents the MOVEX system development system,
	 * or if no open project is selected
	 */
	public final boolean isMovexSystemDevelopment(final IStructuredSelection selection) {
		
		IEntityData entityData = getEntityData();
		MAKNavigator.decode(selection, entityData);
		// With no project, or a closed one, the answer is true.
		if ((entityData.getProject() != null) && (entityData.getProject().isOpen())){
			
			try {
				return LPD.isMovexSystemDevelopment(entityData.getProject().getMovexSystem());
			} catch (MAKException e) {
				// After the error is shown, the method falls through and returns false.
				MAKUIPlugin.getDefault().showError(e.getMessage(), e);
			}
			
		} else {
			return true;
		}
		
		return false;
		
	}
	
	
	/**
	 * Gets the entity data as a {@link IEntityData} object
	 * @return The entity data
	 */
	private IEntityData getEntityData() {
		
		// A minimal adapter that keeps only the project that decode sets. All other setters
		// discard their value and all other getters return null.
		return new IEntityData() {
			
			private Project m_project;

			public Project getProject() {
				return m_project;
			}

			public String getEntityTypeName() {
				return null;
			}

			public FileObject getRemoteSource() {
				return null;
			}

			public FileObject getSource() {
				return null;
			}

			public void setComponent(String component) {
			}

			public void setEntityTypeName(String entityTypeName) {
			}

			public void setLang(String lang) {
			}

			public void setProject(Project project) {
				m_project = project;					
			}
		};
	}
	
} //End of class AbstractNavigatorAction
