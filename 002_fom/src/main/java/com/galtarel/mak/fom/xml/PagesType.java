package com.galtarel.mak.fom.xml;

import java.util.List;

/**
 * The page list of an OutDataType. The list has a raw element type and no setter.
 */
public interface PagesType {

    /**
     * Gets the value of the page property.
     * 
     */
    List getPage();

}
