package com.galtarel.mak.fom.xml;

import java.math.BigInteger;

/**
 * One field of a record format. Length, decimals and referenceVersion are BigInteger, so they have
 * no size limit and are objects rather than primitives. The reference properties are separate
 * plain strings, and nothing in the types links them to each other or to another FieldType.
 * Visibility and invisibility indicators are each held as one string.
 */
public interface FieldType {

    /**
     * Known datatype values. Interface constants are implicitly public static final. setDatatype
     * takes any String, so the type does not enforce these values, and String.equals on them is
     * case sensitive.
     */
    String TYPE_BLOB = "Blob";
    String TYPE_CHAR = "Char";
    /**
     * No other datatype constants exist here, so any other value needs its own literal wherever it
     * is compared.
     */
    String TYPE_DECIMAL = "Decimal";

    /**
     * Obtiene el valor de la propiedad editCode.
     * 
     */
    String getEditCode();

    /**
     * Define el valor de la propiedad editCode.
     * 
     */
    void setEditCode(String value);

    /**
     * Obtiene el valor de la propiedad referenceVersion.
     * 
     */
    BigInteger getReferenceVersion();

    /**
     * Define el valor de la propiedad referenceVersion.
     * 
     */
    void setReferenceVersion(BigInteger value);

    /**
     * Obtiene el valor de la propiedad referenceCustomer.
     * 
     */
    String getReferenceCustomer();

    /**
     * Define el valor de la propiedad referenceCustomer.
     * 
     */
    void setReferenceCustomer(String value);

    /**
     * Obtiene el valor de la propiedad decimals.
     * 
     */
    BigInteger getDecimals();

    /**
     * Define el valor de la propiedad decimals.
     * 
     */
    void setDecimals(BigInteger value);

    /**
     * Obtiene el valor de la propiedad example.
     * 
     */
    String getExample();

    /**
     * Define el valor de la propiedad example.
     * 
     */
    void setExample(String value);

    /**
     * Obtiene el valor de la propiedad referenceFile.
     * 
     */
    String getReferenceFile();

    /**
     * Define el valor de la propiedad referenceFile.
     * 
     */
    void setReferenceFile(String value);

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
     * Obtiene el valor de la propiedad overriddenName.
     * 
     */
    String getOverriddenName();

    /**
     * Define el valor de la propiedad overriddenName.
     * 
     */
    void setOverriddenName(String value);

    /**
     * Obtiene el valor de la propiedad datatype.
     * 
     */
    String getDatatype();

    /**
     * Define el valor de la propiedad datatype.
     * 
     */
    void setDatatype(String value);

    /**
     * Obtiene el valor de la propiedad length.
     * 
     */
    BigInteger getLength();

    /**
     * Define el valor de la propiedad length.
     * 
     */
    void setLength(BigInteger value);

    /**
     * Obtiene el valor de la propiedad generalWord.
     * 
     */
    String getGeneralWord();

    /**
     * Define el valor de la propiedad generalWord.
     * 
     */
    void setGeneralWord(String value);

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
     * Obtiene el valor de la propiedad referenceSystem.
     * 
     */
    String getReferenceSystem();

    /**
     * Define el valor de la propiedad referenceSystem.
     * 
     */
    void setReferenceSystem(String value);

    /**
     * Obtiene el valor de la propiedad referenceField.
     * 
     */
    String getReferenceField();

    /**
     * Define el valor de la propiedad referenceField.
     * 
     */
    void setReferenceField(String value);

    /**
     * Obtiene el valor de la propiedad invisibilityIndicators.
     * 
     */
    String getInvisibilityIndicators();

    /**
     * Define el valor de la propiedad invisibilityIndicators.
     * 
     */
    void setInvisibilityIndicators(String value);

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
     * Obtiene el valor de la propiedad visibilityIndicators.
     * 
     */
    String getVisibilityIndicators();

    /**
     * Define el valor de la propiedad visibilityIndicators.
     * 
     */
    void setVisibilityIndicators(String value);


}
