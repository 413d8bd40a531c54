package com.galtarel.mak.fom.xml;

import java.util.List;

/**
 * All record formats of an OutDataType, held as a raw list without a setter.
 */
public interface RecordFormatsType {

    /**
     * Gets the value of the recordFormat property.
     * 
     * 
     */
    List getRecordFormat();

}
