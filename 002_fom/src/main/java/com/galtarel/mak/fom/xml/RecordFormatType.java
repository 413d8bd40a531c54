package com.galtarel.mak.fom.xml;

/**
 * One record format: name, description and stream name, with fields, indicators and both heading
 * lists as nested containers. Each container carries its own recordFormat string, and the types do
 * not tie it to this name.
 */
public interface RecordFormatType {

    /**
     * Values for recordFormattype, whose property name has a lower-case t. The setter takes any
     * String, and String.equals on these is case sensitive.
     */
    String TYPE_HEADER = "Header";
    String TYPE_LINE = "Line";

    /**
     * Obtiene el valor de la propiedad recordFormattype.
     * 
     */
    String getRecordFormattype();

    /**
     * Define el valor de la propiedad recordFormattype.
     * 
     */
    void setRecordFormattype(String value);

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
     * Obtiene el valor de la propiedad fields.
     * 
     */
    FieldsType getFields();

    /**
     * Define el valor de la propiedad fields.
     * 
     */
    void setFields(FieldsType value);

    /**
     * Obtiene el valor de la propiedad streamName.
     * 
     */
    String getStreamName();

    /**
     * Define el valor de la propiedad streamName.
     * 
     */
    void setStreamName(String value);

    /**
     * Obtiene el valor de la propiedad indicators.
     * 
     */
    IndicatorsType getIndicators();

    /**
     * Define el valor de la propiedad indicators.
     * 
     */
    void setIndicators(IndicatorsType value);

    /**
     * Obtiene el valor de la propiedad programHeadings.
     * 
     */
    ProgramHeadingsType getProgramHeadings();

    /**
     * Define el valor de la propiedad programHeadings.
     * 
     */
    void setProgramHeadings(ProgramHeadingsType value);

    /**
     * Obtiene el valor de la propiedad fieldHeadings.
     * 
     */
    FieldHeadingsType getFieldHeadings();

    /**
     * Define el valor de la propiedad fieldHeadings.
     * 
     */
    void setFieldHeadings(FieldHeadingsType value);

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
