package com.galtarel.mak.fom.xml;

import java.util.Calendar;

/**
 * One entry in a ModificationAreaType action list, recording a description, a Calendar date, a
 * user id and an id. All four are replaced whole through their setters.
 */
public interface ActionType {

    /**
     * Obtiene el valor de la propiedad description.
     * 
     */
    String getDescription();

    /**
     * Define el valor de la propiedad description.
     * 
     */
    void setDescription(String value);

    /**
     * Obtiene el valor de la propiedad date.
     * 
     */
    Calendar getDate();

    /**
     * Define el valor de la propiedad date.
     * 
     */
    void setDate(Calendar value);

    /**
     * Obtiene el valor de la propiedad userid.
     * 
     */
    String getUserid();

    /**
     * Define el valor de la propiedad userid.
     * 
     */
    void setUserid(String value);

    /**
     * Obtiene el valor de la propiedad id.
     * 
     */
    String getId();

    /**
     * Define el valor de la propiedad id.
     * 
     */
    void setId(String value);

}
