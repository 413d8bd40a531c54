package com.galtarel.mak.core.movex.tempfix;

import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.util.MAKException;

import java.io.File;

/**
 * Each implementation chooses its own TempFix method in addTo, so a new descriptor type needs a
 * matching add method on TempFix.
 */
public interface ExternalZipDescriptor {

    /**
     * Get type.
     * @return string
     */
    String getType();

    /**
     * Is valid.
     * @return boolean
     */
    boolean isValid();

    /**
     * Set path.
     * @param path The path
     */
    void setPath(String path);

    /**
     * Set component.
     * @param component The component
     */
    void setComponent(String component);

    /**
     * Get component.
     * @return String
     */
    String getComponent();

    /**
     * Add to tempfix.
     * @param tempFix The temp fix.
     * @param fileExistHandler The file exist handler.
     * @throws MAKException Thrown when error occur.
     */
    void addTo(TempFix tempFix, FileExistHandler fileExistHandler) throws MAKException;

    /**
     * File.
     * @return file
     */
    File getFile();

}
