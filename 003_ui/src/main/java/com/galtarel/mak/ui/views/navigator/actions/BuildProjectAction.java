/*
 * For each open project in the navigator selection, runs the "run" target of the build.xml in that
 * project's debug project through the Ant launch shortcut, with no launch dialog. When LPD is
 * enabled, the program entities in the project's ProgramEntityContainer instances first get their
 * action markings set. The menu entry is offered only for selections containing simple projects,
 * and it is enabled only when every selected node is an open simple project. A MAKException raised
 * while processing stops the loop and is reported as "Failed to build".
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.program.ProgramEntity;
import com.galtarel.mak.core.model.program.ProgramEntityContainer;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.ant.internal.ui.launchConfigurations.AntLaunchShortcut;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class BuildProjectAction extends AbstractNavigatorAction {

	public BuildProjectAction() {
		super("Build");
	}
	
	@Override
	public void run() {
		
		try {
			IStructuredSelection selection = getStructuredSelection();
			Iterator<?> iterator = selection.iterator();
			while (iterator.hasNext()) {
				// Every selected element is cast to TreeNode; a ClassCastException would not be
				// caught by the MAKException handler below.
				TreeNode node = (TreeNode) iterator.next();
				if (isOpenProject(node)) {
					Project project = ((UIProject) node).getProject();
					
					if(LPD.isEnabled()){
						// Marking happens before the Ant launch, so an exception here skips this
						// project's build and all remaining selected projects.
						doActionMarking(findPrograms(project));
					}
					
					AntLaunchShortcut shorty = new AntLaunchShortcut();
					// Turns off the launch configuration dialog so the target starts directly.
					shorty.setShowDialog(false);
					
					IFile buildFile = project.getDebugProject().getFile("build.xml");
					
					IStructuredSelection sel = getAsStructuredSelection(buildFile);
					// The shortcut takes a selection rather than a file, so the build file is
					// wrapped in a one-element selection first.
					shorty.launch(sel, "run");
				}
			}		
		} catch (MAKException e) {
			MAKUIPlugin.getDefault().showError("Failed to build", e);
		}
		
	}
	
   	/**
   	 * Sets markings in array order; the first MAKException aborts the remaining programs and
   	 * propagates to run.
   	 */
   	private void doActionMarking(ProgramEntity[] programs) throws MAKException {
		for( ProgramEntity progEntity : programs){
			progEntity.setActionMarkings();
		}
	}

	/**
	 * Walks each component's entity containers and collects entities only from
	 * ProgramEntityContainer instances, casting each one to ProgramEntity. A project with no such
	 * containers yields an empty array, and doActionMarking then does nothing.
	 */
	private ProgramEntity[] findPrograms(Project project) {
		List<ProgramEntity> programs = new ArrayList<ProgramEntity>();
		for(Component component : project.getComponents()){
			for(EntityContainer container : component.getEntityContainers()){
				if(container instanceof ProgramEntityContainer){
					for( Entity prog : container.getEntities()){
						programs.add((ProgramEntity)prog);
					}
				}
			}			
		}
		return programs.toArray( new ProgramEntity[programs.size()]);
	}
	
	/**
	 * Adapts one file to IStructuredSelection, backed by a one-element list, so size is 1 and
	 * getFirstElement returns that file. toList hands out the backing list itself.
	 */
	private IStructuredSelection getAsStructuredSelection(final IFile file) {
		final List<IFile> list = new ArrayList<IFile>();
		list.add(file);
		return new IStructuredSelection() {

			public Object getFirstElement() {
				return list.get(0);
			}
			
			public Iterator<IFile> iterator() {
				return list.iterator();
			}
			
			public int size() {
				return list.size();
			}
			
			public Object[] toArray() {
				return list.toArray();
			}
			
			public List<IFile> toList() {
				return list;
			}
			
			public boolean isEmpty() {
				return list.isEmpty();
			}
			
		};
		
	}
	
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
		// The selection is applied before the action is added, so its enabled state matches this
		// selection.
		if (isInSelection(selection, MAKUICst.PROJECT_SIMPLE)) {
			selectionChanged(selection);
			menu.add(this);
		}		
	}
	
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		boolean enable = super.updateSelection(selection);
		if (enable) {
			enable = hasOnlyOpenSimpleProjects(selection);
		}
		return enable;
	}
	
	/**
	 * Returns false at the first node that is closed or lacks the PROJECT_SIMPLE bit in its type
	 * mask. An empty selection also gives false, so enablement needs one or more open simple
	 * projects.
	 */
	private boolean hasOnlyOpenSimpleProjects(IStructuredSelection selection) {
		Iterator<?> iterator = selection.iterator();
		while (iterator.hasNext()) {
			TreeNode node = (TreeNode) iterator.next();
			if (!isOpenProject(node) || (node.getTypeMask() & MAKUICst.PROJECT_SIMPLE) == 0) {
				return false;
			}
		}
		if (selection.size() > 0) {
			return true;
		}
		return false;
	}
}
