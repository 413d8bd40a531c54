package com.galtarel.mak.core.movex.tempfix;

import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface for temp fixes. Some extra methods for external zips included.
 */
public interface TempFix {

    /**
     * Add SynchroZip entities.
     * @param entities The entities.
     * @param fileExistHandler The file exist handler.
     * @param monitor The monitor.
     * @throws MAKException Thrown when error occur
     */
    void add(ActionLogEntities entities, FileExistHandler fileExistHandler, IProgressMonitor monitor)
            throws MAKException;

    /**
     * Close.
     * @param w The writer.
     * @param fileExistHandler The file exist handler.
     * @throws MAKException Thrown when error occur
     */
    void close(ConsoleWriter w, FileExistHandler fileExistHandler) throws MAKException;

    /**
     * Add external zip.
     * @param externalZipDescriptor The external zip descriptor.
     * @param fileExistHandler The file exist handler.
     * @throws MAKException Thrown when error occur
     */
    void add(ExternalZipDescriptor externalZipDescriptor, FileExistHandler fileExistHandler) throws MAKException;

    /**
     * Add streamserve zip.
     * @param streamServeZipDescriptor The streamserve zip descriptor.
     * @param fileExistHandler The file handler.
     * @throws MAKException Thrown when error occur.
     */
    void addStreamserveZip(ExternalZipDescriptor streamServeZipDescriptor, FileExistHandler fileExistHandler)
            throws MAKException;

    /**
     * Add dbdata zip.
     * @param dbDataZipDescriptor The dbdata zip descriptor.
     * @param fileExistHandler The file handler.
     * @throws MAKException Thrown when error occur.
     */
    void addDBDataZip(ExternalZipDescriptor dbDataZipDescriptor, FileExistHandler fileExistHandler)
            throws MAKException;

}
