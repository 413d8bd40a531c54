/*
 * Navigator action that lets the user pick a log file in a file dialog that starts in the plugin's
 * log directory, then opens that file in the editor with id MAKLogViewer. The chosen path is
 * wrapped as external file storage and an external editor input instead of being looked up as a
 * workspace resource. The entry is always added to the menu, independent of the selection.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.ui.editors.ExternalEditorInput;
import com.galtarel.mak.ui.editors.ExternalFileStorage;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * This action opens log file in the log viewer.
 * 
 */
public final class OpenLogfileAction extends AbstractNavigatorAction {

	private final static Logger LOGGER = Logger.getLogger ( OpenLogfileAction.class );

	/**
	 * Default constructor.
	 */
	public OpenLogfileAction () {
		super ( "Open MAK Log File..." );
	}

	/**
	 * Overrides {@link IAction#run()}.
	 */
	@Override
    public void run () {
        
		// Checked before the dialog so the user is never asked for a file that cannot be shown;
		// with no active page, run only logs and returns.
		IWorkbenchPage activePage = PlatformUI.getWorkbench ().getActiveWorkbenchWindow ().getActivePage ();
        if ( activePage == null ) {
            LOGGER.error ( "No active workbench page found. Failed to open log file in editor area" );
            return;
        }

        FileDialog dlg = new FileDialog ( Display.getDefault ().getActiveShell () );
        dlg.setFilterPath ( MAKCorePlugin.getDefault ().getLogPath ().toOSString () );
        // open returns null when the dialog is cancelled, which ends run with nothing opened.
        String file = dlg.open ();
        if ( file != null ) {
           
            // The dialog returns an OS path that may lie anywhere on disk, so it is wrapped
            // directly as storage rather than resolved to a workspace file.
            ExternalFileStorage efStorage = new ExternalFileStorage ( new Path ( file ) );
            IEditorInput input = new ExternalEditorInput ( efStorage );
            String id = "MAKLogViewer";
            try {
                activePage.openEditor ( input, "MAKLogViewer" );
            } catch ( PartInitException pe ) {
                // An editor that fails to initialise is logged together with the file path;
                // nothing is reported to the user.
                LOGGER.error ( "Failed to open logfile " + file, pe );
            }
        }
    }

	/**
	 * Implements {@link AbstractNavigatorAction#addToMenu(IMenuManager, IStructuredSelection)}.
	 */
	@Override
	public void addToMenu ( final IMenuManager menu, final IStructuredSelection selection ) {
		selectionChanged ( selection );
		menu.add ( this );
	}
}
