package com.galtarel.mak.fom.xml;

import java.util.List;

/**
 * Change history. Its only content is a raw list of modification areas, and the list has no
 * setter.
 */
public interface HistoryType {

    /**
     * Gets the value of the modificationArea property.
     * 
     * 
     */
    List getModificationArea();

}
