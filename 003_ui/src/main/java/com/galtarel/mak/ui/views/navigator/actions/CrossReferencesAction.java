/*
 * Opens CrossReferenceDialog scoped to a project and, optionally, an entity taken from the
 * selection. A lone selected UIEntity supplies both the entity and its project, reached through
 * its container and component. Otherwise the project is the single one shared by the selected
 * project, component and container nodes. A closed project is passed as null, and the entry is
 * offered whenever the workspace has open projects.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.dialogs.CrossReferenceDialog;
import com.galtarel.mak.ui.model.UIComponent;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UIEntityContainer;
import com.galtarel.mak.ui.model.UIProject;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public final class CrossReferencesAction extends AbstractNavigatorAction {
	
	private static final Logger LOGGER = Logger.getLogger(CrossReferencesAction.class);

	public CrossReferencesAction() {
		super("Cross References...");
	}
	
	@Override
	public void run() {
		Project project = null;
		Entity entity = null;

		IStructuredSelection selection = getStructuredSelection();
		Iterator<?> iterator = selection.iterator();
		// Each pass consumes one element until an open project is found or the iterator runs out.
		// The else branch always recomputes from the whole selection, so later passes give the
		// same project.
		while (project == null || !project.isOpen()) {
			if (iterator.hasNext()) {
				Object node = iterator.next();
				if (selection.size() == 1 && node instanceof UIEntity) {
					entity = ((UIEntity)selection.getFirstElement()).getEntity();
					project = entity.getEntityContainer().getComponent().getProject();
				} else {
					project = getProject(selection);
				}
			} else {
				break;
			}
		}
		// A closed project becomes null while any entity found is kept, so the dialog can get a
		// null project together with a non-null entity.
		if (project != null && !project.isOpen()) {
			project = null;
		}
		new CrossReferenceDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project, entity).open();
	}
	
	/**
	 * Nodes that map to no project are ignored, and two different projects give null. For example,
	 * a component and a container of A give A, but projects A and B give null.
	 */
	private Project getProject(IStructuredSelection selection) {
		Project result = null;
		for (Iterator<?> i = selection.iterator(); i.hasNext(); ) {
			Project project = getProject(i.next());
			if (project != null) {
				if (result == null || result.equals(project)) {
					result = project;
				} else {
					return null;
				}
			}
		}
		return result;
	}
	
	/**
	 * Only UIProject, UIComponent and UIEntityContainer nodes map to a project; any other element,
	 * including UIEntity, gives null.
	 */
	private static Project getProject(Object element) {
		Project result = null;
		if (element instanceof UIProject) {
			result = ((UIProject)element).getProject();
		} else if (element instanceof UIComponent) {
			result = ((UIComponent)element).getProject();
		} else if (element instanceof UIEntityContainer) {
			result = ((UIEntityContainer)element).getProject();
		}
		return result;
	}
	
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
		
		
		if (hasOpenProjectsInWS()) {
			selectionChanged(selection);
			menu.add(this);
		}
	}
}
