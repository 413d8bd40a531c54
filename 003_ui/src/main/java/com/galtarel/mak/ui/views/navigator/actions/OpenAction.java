/*
 * Navigator context-menu action that opens each selected entity. Model entities are opened through
 * their own open method, after an access check when LPD is enabled. Local entities are opened as
 * workspace files, in either the Java editor or the plain text editor. addToMenu adds the entry
 * when the selection includes either kind, and updateSelection narrows the base enablement to
 * selections that hold only those kinds. run walks the whole selection, so in a mixed batch of
 * allowed and refused entities the allowed ones still open.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UILocalEntity;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public final class OpenAction extends AbstractNavigatorAction {

	private final static Logger LOGGER = Logger.getLogger ( OpenAction.class );

	public OpenAction () {
		super ( "Open" );
	}

	/*
	 * Overrides IAction#run ().
	 */
	@Override
	public void run () {

		IStructuredSelection selection = getStructuredSelection ();

		Object object;
		// Cleared after the first refusal, so a multi-item selection shows the access-denied
		// dialog at most once per run, however many entities are refused.
		boolean okToShowAccessDeniedInfo = true;

		for ( Iterator i = selection.iterator (); i.hasNext (); ) {

			object = i.next ();
			if ( object instanceof UIEntity ) {

				// check if allowed to open the entity if using LPD

				UIEntity uiEntity = ( UIEntity ) object;

				// Taken together, the two LPD.isEnabled calls mean an entity is refused only when
				// LPD is enabled and access control rejects its system and container type name;
				// with LPD disabled every entity opens.
				if ( LPD.isEnabled () && ( !LPD.isEnabled () || !AccessControl.isAccessAllowed ( uiEntity.getProject ().getMovexSystem (), uiEntity.getEntity ().getEntityContainer ()
						.getTypeName () ) ) ) {
					
					if ( okToShowAccessDeniedInfo ){
						okToShowAccessDeniedInfo = false;
						showNoAccessDialog ();
					}
					// A refused entity is skipped rather than ending the loop, so later items in
					// the selection are still checked and opened.
					continue;
				}

				uiEntity.open ();

			} else if ( object instanceof UILocalEntity ) {
				openLocal ((UILocalEntity)object);
			}
		}
	}

	private void showNoAccessDialog(){
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// The dialog is queued to run later on the UI thread instead of blocking the loop, and the
		// active shell is looked up only when the runnable executes.
		display.asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation (
						display.getActiveShell(), 
						"Access Denied", 
						"You are not authorized to perform this action");
			}
		});
	}
	
	private void openLocal(UILocalEntity localEntity){
		try {
			String editorID = null;
			IFile file = localEntity.getFile();
			// Only a java extension gets the JDT compilation unit editor; any other extension, and
			// a file with no extension (a null that never equals "java"), gets the plain text
			// editor.
			if("java".equals(file.getFileExtension())){
				editorID = "org.eclipse.jdt.ui.CompilationUnitEditor";
			}else{
				editorID = "org.eclipse.ui.editors.text.TextEditor";
			}
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			page.openEditor(new FileEditorInput(file), editorID);
		} catch ( CoreException e ) {
			// A failure to open is only logged, so the user sees no dialog.
			LOGGER.error ( "Unable to open local file", e );
		}
	}
	/**
	 * Implements {@link AbstractNavigatorAction#addToMenu(IMenuManager, IStructuredSelection)}.
	 */
	@Override
	public void addToMenu ( final IMenuManager menu, final IStructuredSelection selection ) {
		
		// The two type constants are OR-ed into one mask, so the entry appears when either entity
		// kind is present.
		if ( isInSelection ( selection, MAKUICst.ENTITY | MAKUICst.LOCAL_ENTITY ) ) {
			selectionChanged ( selection );
			menu.add ( this );
		}
	}
	
	/**
	 * Overrides {@link AbstractNavigatorAction#updateSelection(IStructuredSelection)}.
	 */
	@Override
	protected boolean updateSelection ( final IStructuredSelection selection ) {
		
		boolean enable = super.updateSelection ( selection );
		if ( enable ) {
			// Presence alone is not enough to enable: a selection mixing these entities with other
			// node types leaves the action disabled.
			enable = isOnlySelection ( selection, MAKUICst.ENTITY | MAKUICst.LOCAL_ENTITY );	
		}
		return enable;
	}
}
