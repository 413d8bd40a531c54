package com.galtarel.mak.fom.xml;

import java.util.List;

/**
 * Field headings for one record format. The list has no setter and a raw element type, so callers
 * cast each entry.
 */
public interface FieldHeadingsType {

    /**
     * Gets the value of the fieldHeading property.
     * 
     * 
     */
    List getFieldHeading();

    /**
     * Gets the value of the recordFormat property.
     * 
     */
    String getRecordFormat();

    /**
     * Sets the value of the recordFormat property.
     * 
     */
    void setRecordFormat(String value);

}
