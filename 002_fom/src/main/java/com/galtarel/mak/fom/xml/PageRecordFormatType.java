package com.galtarel.mak.fom.xml;

/**
 * Entry in a page's record format list. The page and the record format name are plain strings
 * rather than object references, so any link to a PageType or RecordFormatType is made by
 * comparing strings. All seven properties are unchecked Strings.
 */
public interface PageRecordFormatType {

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
     * Obtiene el valor de la propiedad lineName.
     * 
     */
    String getLineName();

    /**
     * Define el valor de la propiedad lineName.
     * 
     */
    void setLineName(String value);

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
     * Obtiene el valor de la propiedad listName.
     * 
     */
    String getListName();

    /**
     * Define el valor de la propiedad listName.
     * 
     */
    void setListName(String value);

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
     * Obtiene el valor de la propiedad lineType.
     * 
     */
    String getLineType();

    /**
     * Define el valor de la propiedad lineType.
     * 
     */
    void setLineType(String value);

    /**
     * Obtiene el valor de la propiedad page.
     * 
     */
    String getPage();

    /**
     * Define el valor de la propiedad page.
     * 
     */
    void setPage(String value);

}
