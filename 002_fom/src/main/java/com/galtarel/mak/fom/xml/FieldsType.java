package com.galtarel.mak.fom.xml;

import java.util.List;

/**
 * Fields of one record format. The raw List gives no element type, so callers cast each entry.
 */
public interface FieldsType {

    /**
     * Obtiene el valor de la propiedad recordFormat.
     * 
     */
    String getRecordFormat();

    /**
     * Define el valor de la propiedad recordFormat.
     * 
     */
    void setRecordFormat(String value);

    /**
     * Gets the value of the field property.
     * 
     * 
     */
    List getField();

}
