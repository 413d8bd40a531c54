/*
 * Opens each selected entity in the editor registered under a fixed metadata editor ID, one editor
 * per entity in selection order. The "Meta Data" entry is added only when the selection contains
 * an ENTITY_FH element.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.model.MAKUICst;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Open the selected field help entity(s) in the field help meta data editor.
 */
public class EditMetaDataAction extends AbstractNavigatorAction {
	
	private static final Logger LOGGER = Logger.getLogger(EditMetaDataAction.class);

	/**
	 * Constructs new action.
	 */
	public EditMetaDataAction() {
		super("Meta Data");
	}

	/**
	 * @see AbstractNavigatorAction#run()
	 */
	@Override
	public final void run() {

		// Must match the ID of an editor registered with the workbench, or openEditor fails with
		// PartInitException.
		String editorID = "com.galtarel.mak.ui.editors.fieldhelp.metadataeditor";

		IStructuredSelection selection = getStructuredSelection();

		for (Entity fhEntity : getEntities(selection)) {

			try {

				fhEntity.getMovexSystem();

				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				// Each entity's file resource is wrapped as a FileEditorInput for the active page.
				page.openEditor(new FileEditorInput(fhEntity.getFileResource()), editorID);

			} catch (PartInitException e) {
				
				// A failure is logged per entity and the loop continues, so one bad file does not
				// stop the rest from opening.
				LOGGER.error("Could not open file \"" + fhEntity.getFileResource().toString() + "\".", e);
			}
		}
	}

	/**
	 * @see AbstractNavigatorAction#addToMenu(IMenuManager)
	 */
	@Override
	public final void addToMenu(IMenuManager menu, IStructuredSelection selection) {

		if (isInSelection(selection, MAKUICst.ENTITY_FH)) {
			selectionChanged(selection);
			menu.add(this);
		}
	}
}
