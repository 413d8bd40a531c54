/*
 * Asks the user on the workbench UI thread whether an existing file may be overwritten, and
 * returns the answer to the export code. confirmOverwrite blocks in Display.syncExec until the
 * dialog closes, and the answer passes through a field that the caller then reads.
 */
package com.galtarel.mak.ui.dialogs.export;

import com.galtarel.mak.core.export.FileExistHandler;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public final class ExportFileExistHandler implements FileExistHandler {
    private boolean m_overwrite;

    @Override
    public boolean confirmOverwrite(final File file) {
        // Reset before each prompt, so the answer starts as no.
        m_overwrite = false;
        final Display d = PlatformUI.getWorkbench().getDisplay();

        // syncExec runs the dialog on the UI thread and waits for it, so m_overwrite has been set
        // by the time it is returned.
        d.syncExec(new Runnable() {
            @Override
            public void run() {
                setOverwrite(MessageDialog.openConfirm(d.getActiveShell(), 
                    "Please confirm", file+" already exists on disk and will be overwritten. Do you want to continue?"));
            }
        });
        return m_overwrite;
    }

    /**
     * Lets the anonymous Runnable write the user's answer back to this handler.
     */
    protected void setOverwrite(boolean overwrite) {
        m_overwrite = overwrite;
    }
}
