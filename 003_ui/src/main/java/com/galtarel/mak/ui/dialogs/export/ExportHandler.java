package com.galtarel.mak.ui.dialogs.export;

import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Performs the export for an ExportData selection; each dialog returns its own implementation from
 * getExportHandler.
 */
public interface ExportHandler {

    /**
     * Do not allow CoreException to escape from this operation. Errors should be written
     * to the 'console' and can optionally be thrown as MAKException.
     * @param selectedEntries
     * @param monitor
     * @param console
     * @throws MAKException if the export fails
     */
    public void export(ExportData selectedEntries, 
                       IProgressMonitor monitor,
                       ConsoleWriter console) throws MAKException;
}
