/*
 * Deletes the selected entities, or failing that the selected projects, after a confirmation
 * dialog. When editables are selected, their UIEntity members are scanned to decide whether the
 * dialog offers lock removal. DeleteEntitiesJob then runs for the confirmed editables with the
 * user's lock choice. With no editables, the selected UIProjects go through DeleteProjectsDialog
 * and DeleteProjectsJob, and both jobs run synchronously through ProcessorFactory.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.dialogs.DeleteEntitiesDialog;
import com.galtarel.mak.ui.dialogs.DeleteProjectsDialog;
import com.galtarel.mak.ui.model.Editable;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.views.navigator.jobs.DeleteEntitiesJob;
import com.galtarel.mak.ui.views.navigator.jobs.DeleteProjectsJob;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public final class DeleteAction extends AbstractNavigatorAction {
	
	private static final Logger LOGGER = Logger.getLogger(DeleteAction.class);
	
	public DeleteAction() {
		super("Delete...");
	}
	
	@Override
	public void run() {
		IStructuredSelection selection = getStructuredSelection();
		
		boolean hasLockedEntities = false; 
		boolean isUnlockSupported = true;
		
		List<Editable> editables = getEditables(selection);
		Iterator<Editable> iterator = editables.iterator();
		while (iterator.hasNext()) {
			Editable editable = iterator.next();
			// Only UIEntity editables affect the two flags; other editables are still passed to
			// the dialog.
			if ( !(editable instanceof UIEntity)) {
				continue;
			}
			UIEntity entity = (UIEntity)editable;
			
			// Once any entity is locked by the current user, this stays true.
			hasLockedEntities = hasLockedEntities || isLocked(entity);
			try {
				// Stays true only while LPD is disabled or no scanned entity has been deployed. If
				// the check throws, a warning is logged and the flag keeps its previous value.
				isUnlockSupported = (isUnlockSupported && (!LPD.isEnabled() 
														|| !entity.getEntity().hasBeenDeployed() ));
			} catch (MAKException e) {
				LOGGER.warn("Error checking if locking is supported", e);
			}
			// The flag can't turn true again, so scanning stops at the first deployed entity.
			// Later entities are not checked for locks because the combined flag below is already
			// false.
			if ( !isUnlockSupported  ){
				break;
			}
		}
		
		if(editables.size() > 0 ){
			// Lock removal is offered only when both flags hold. For example, a locked entity that
			// has been deployed while LPD is enabled gives false.
			delete(editables, hasLockedEntities && isUnlockSupported);
		}else{
			deleteProjects();
		}
		
	}
	
	/**
	 * A failure while reading lock info is logged, and the entity counts as not locked.
	 */
	private boolean isLocked(UIEntity entity) {
		try {
			return entity.getEntity().getLockInfo().isLockedByCurrentUser();
		} catch (MAKException e) {
			LOGGER.error("Failed to check lock status", e);
		}
		return false;
		
	}
	
	protected void delete(List<Editable> editables, boolean containsLockable) {
		DeleteEntitiesDialog dlg = new DeleteEntitiesDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), editables, containsLockable);
		// A job starts only on OK with a non-empty chosen subset, and removeLocks carries the
		// user's choice from the dialog.
		if (dlg.open() == Dialog.OK) {
			List<Editable> entitiesToDelete = dlg.getEntitiesToDelete();
			if (!entitiesToDelete.isEmpty()) {
				ProcessorFactory.runWorkspaceSynch( new DeleteEntitiesJob(entitiesToDelete, dlg.removeLocks()) );		
			}
			
		}		
	}
	
    /**
     * Re-reads the selection and keeps only UIProject elements. It returns quietly when the
     * selection is empty or holds no projects.
     */
    protected void deleteProjects() {
        IStructuredSelection sel = getStructuredSelection();
        if (sel.isEmpty()) {
            return;
        }
        List<UIProject> projects = new ArrayList<UIProject>();
        Iterator<?> i = sel.iterator();
        while(i.hasNext()) {
            Object node = i.next();
            if (node instanceof UIProject) {
                projects.add((UIProject) node);
            }
        }
        if (projects.size() == 0) {
            return;
        }
        DeleteProjectsDialog dlg = new DeleteProjectsDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), projects);
        if (dlg.open() == Dialog.OK) {
            List<UIProject> projectsToDelete = dlg.getProjectsToDelete();
            if (projectsToDelete.size() > 0) {
                ProcessorFactory.runWorkspaceSynch(new DeleteProjectsJob(projectsToDelete));
            }
        }
    }

    
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
		// This mask is the same one used in updateSelection, so adding the entry and enabling it
		// test the same node types.
		if (isInSelection(selection, MAKUICst.ENTITY | MAKUICst.LOCAL_ENTITY | 1)) {
			selectionChanged(selection);
			menu.add(this);
		}
	}
	
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		boolean enable = super.updateSelection(selection);
		if (enable) {
			enable = isExclusivelySelected(selection, MAKUICst.ENTITY | MAKUICst.LOCAL_ENTITY | 1);
		}
		return enable;
	}
}
