package com.galtarel.mak.fom.xml;

import java.util.List;

/**
 * A named page with a raw list of page record format entries. The list has no setter.
 */
public interface PageType {

    /**
     * Obtiene el valor de la propiedad name.
     * 
     */
    String getName();

    /**
     * Define el valor de la propiedad name.
     * 
     */
    void setName(String value);

    /**
     * Gets the value of the pageRecordFormat property.
     * 
     */
    List getPageRecordFormat();

}
