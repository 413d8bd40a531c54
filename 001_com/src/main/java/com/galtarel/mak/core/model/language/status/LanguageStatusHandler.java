package com.galtarel.mak.core.model.language.status;

import com.galtarel.mak.util.MAKException;

/** Handler for reading and storing language status information. */
public interface LanguageStatusHandler {

    /** Get the language status properties for a record.
     *  If there is no information about the record, return null. */
    LanguageStatusProperties getProperties(String lngFile, String recordID)
            throws MAKException;

    /** Update the status for a record. */
    void update(String lngFile, String recordID, LanguageStatus status, String solutionID)
            throws MAKException;

    /** Updates the max length for a record. */
    void update(String lngFile, String recordID, int maxLength, String description)
            throws MAKException;

    /** Delete information about a record. */
    void delete(String lngFile, String recordID)
            throws MAKException;

}
