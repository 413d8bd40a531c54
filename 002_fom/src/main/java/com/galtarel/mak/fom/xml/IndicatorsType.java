package com.galtarel.mak.fom.xml;

import java.util.List;

/**
 * Indicators of one record format. The list has no setter and a raw element type, so callers cast
 * each entry.
 */
public interface IndicatorsType {

    /**
     * Gets the value of the indicator property.
     * 
     * 
     */
    List getIndicator();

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
