package com.galtarel.mak.fom.xml;

/**
 * Despite the plural name, this holds a single OutDataType rather than a list.
 */
public interface OutDatasType {

    /**
     * Obtiene el valor de la propiedad outData.
     * 
     */
    OutDataType getOutData();

    /**
     * Define el valor de la propiedad outData.
     * 
     */
    void setOutData(OutDataType value);

}
