package com.galtarel.mak.fom.xml;

import java.math.BigInteger;

/**
 * One program heading entry. Version is a BigInteger, so it has no fixed size limit. Record
 * format, customer, name and system are plain strings. It has the same property set as
 * FieldHeadingType.
 */
public interface ProgramHeadingType {

    /**
     * Obtiene el valor de la propiedad version.
     * 
     */
    BigInteger getVersion();

    /**
     * Define el valor de la propiedad version.
     * 
     */
    void setVersion(BigInteger value);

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
     * Obtiene el valor de la propiedad customer.
     * 
     */
    String getCustomer();

    /**
     * Define el valor de la propiedad customer.
     * 
     */
    void setCustomer(String value);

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
     * Obtiene el valor de la propiedad system.
     * 
     */
    String getSystem();

    /**
     * Define el valor de la propiedad system.
     * 
     */
    void setSystem(String value);

}
