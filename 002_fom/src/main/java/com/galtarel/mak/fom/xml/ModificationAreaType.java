package com.galtarel.mak.fom.xml;

import java.util.List;

/**
 * A named area in the history, holding a raw list of actions that has no setter.
 */
public interface ModificationAreaType {

    /**
     * Gets the value of the action property.
     * 
     * 
     */
    List getAction();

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

}
