package com.galtarel.mak.fom.xml;

/**
 * One output data definition. It holds name, description, release and test level strings, plus its
 * history, pages and record formats. There are no per-item setters, so list contents are reached
 * through getHistory, getPages and getRecordFormats.
 */
public interface OutDataType {

    /**
     * Obtiene el valor de la propiedad history.
     * 
     */
    HistoryType getHistory();

    /**
     * Define el valor de la propiedad history.
     * 
     */
    void setHistory(HistoryType value);

    /**
     * Obtiene el valor de la propiedad testLevel.
     * 
     */
    String getTestLevel();

    /**
     * Define el valor de la propiedad testLevel.
     * 
     */
    void setTestLevel(String value);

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
     * Obtiene el valor de la propiedad pages.
     * 
     */
    PagesType getPages();

    /**
     * Define el valor de la propiedad pages.
     * 
     */
    void setPages(PagesType value);

    /**
     * Obtiene el valor de la propiedad release.
     * 
     */
    String getRelease();

    /**
     * Define el valor de la propiedad release.
     * 
     */
    void setRelease(String value);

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
     * Obtiene el valor de la propiedad recordFormats.
     * 
     */
    RecordFormatsType getRecordFormats();

    /**
     * Define el valor de la propiedad recordFormats.
     * 
     */
    void setRecordFormats(RecordFormatsType value);

}
