/*
 * Lets the user pick a file in a file dialog that starts in the core plugin's log directory, then
 * opens it in the platform's default text editor on the active workbench page. Only run does any
 * work, and no state is kept between runs.
 */
package com.galtarel.mak.ui.actions;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.ui.editors.ExternalEditorInput;
import com.galtarel.mak.ui.editors.ExternalFileStorage;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Implementation of this action let's the users select a logfile that they want
 * to view in the editor.
 */
public final class OpenLogfileAction implements IWorkbenchWindowActionDelegate {

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(OpenLogfileAction.class);

    /** {@inheritDoc} */
    public void run(IAction action) {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

        // Without an active page there is nowhere to open an editor, so the action logs and stops
        // before showing the dialog.
        if (page == null) {
            LOGGER.error("No active workbench page found. Failed to open log file in editor area");
            return;
        }

        FileDialog dlg = new FileDialog(Display.getDefault().getActiveShell());
        // The log path is given in the platform's own path syntax for the native dialog.
        dlg.setFilterPath(MAKCorePlugin.getDefault().getLogPath().toOSString());

        String file = dlg.open();
        // A cancelled dialog returns null, so nothing is opened.
        if (file != null) {
            ExternalFileStorage storage = new ExternalFileStorage(new Path(file));
            // openEditor takes an IEditorInput rather than a path, so the chosen path is wrapped
            // first.
            IEditorInput input = new ExternalEditorInput(storage);
            String id = "org.eclipse.ui.DefaultTextEditor";
            try {
                page.openEditor(input, id);
            } catch (PartInitException e) {
                // A failed open is only logged and the user sees no message.
                LOGGER.error("Failed to open logfile " + file, e);
            }
        }
    }

    /** {@inheritDoc} */
    public void dispose() {
    }

    /** {@inheritDoc} */
    public void init(IWorkbenchWindow window) {
    }

    /** {@inheritDoc} */
    public void selectionChanged(IAction action, ISelection selection) {
    }
}
