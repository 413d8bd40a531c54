package com.galtarel.mak.fom.xml;

/**
 * One named indicator with a description and a record format name. IndicatorsType holds these
 * together with a record format string of its own.
 */
public interface IndicatorType {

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
