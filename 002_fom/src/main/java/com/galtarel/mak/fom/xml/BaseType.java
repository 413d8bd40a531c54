package com.galtarel.mak.fom.xml;

import java.math.BigDecimal;

/**
 * Content of the root element: a type string, the IDSDB version, the output data container and the
 * IDS data block. The version is a BigDecimal, so fractional digits are kept exactly.
 */
public interface BaseType {

    /**
     * Obtiene el valor de la propiedad type.
     * 
     */
    String getType();

    /**
     * Define el valor de la propiedad type.
     * 
     */
    void setType(String value);

    /**
     * Obtiene el valor de la propiedad idsdbVersion.
     * 
     */
    BigDecimal getIDSDBVersion();

    /**
     * Define el valor de la propiedad idsdbVersion.
     * 
     */
    void setIDSDBVersion(BigDecimal value);

    /**
     * Obtiene el valor de la propiedad outDatas.
     * 
     */
    OutDatasType getOutDatas();

    /**
     * Define el valor de la propiedad outDatas.
     * 
     */
    void setOutDatas(OutDatasType value);

    /**
     * Obtiene el valor de la propiedad idsData.
     * 
     */
    IDSDataType getIDSData();

    /**
     * Define el valor de la propiedad idsData.
     * 
     */
    void setIDSData(IDSDataType value);

}
