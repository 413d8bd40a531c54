/*
 * Declares a version string constant; IndicatorsTypeImpl refers to this class through its version
 * field.
 */
package com.galtarel.mak.fom.xml.impl;

public class JAXBVersion {

  public final static java.lang.String version = "1.0.2";

}
