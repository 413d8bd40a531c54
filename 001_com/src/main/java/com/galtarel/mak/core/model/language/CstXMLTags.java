/*
 * Constant element names for language XML rows: `row` wraps each record, `COMSID` and `COMSG` hold
 * message id and text, and `COLANC`, `COLEVL` and four numbered `COFTT`/`COFTL`/`COFTD` groups
 * name the other columns. `LanguageXmlHandler` matches `COMSID` and `COMSG` with its own literals,
 * so editing these does not change parsing.
 */
package com.galtarel.mak.core.model.language;

public final class CstXMLTags {
  public final static String XMLTAG_ROW    = "row";
  public final static String XMLTAG_COMSID = "COMSID";
  public final static String XMLTAG_COLANC = "COLANC";
  public final static String XMLTAG_COLEVL = "COLEVL";
  public final static String XMLTAG_COMSG  = "COMSG";  
  public final static String XMLTAG_COFTT1 = "COFTT1";
  public final static String XMLTAG_COFTL1 = "COFTL1";
  public final static String XMLTAG_COFTD1 = "COFTD1";
  public final static String XMLTAG_COFTT2 = "COFTT2";
  public final static String XMLTAG_COFTL2 = "COFTL2";
  public final static String XMLTAG_COFTD2 = "COFTD2";
  public final static String XMLTAG_COFTT3 = "COFTT3";
  public final static String XMLTAG_COFTL3 = "COFTL3";
  public final static String XMLTAG_COFTD3 = "COFTD3";
  public final static String XMLTAG_COFTT4 = "COFTT4";
  public final static String XMLTAG_COFTL4 = "COFTL4";
  public final static String XMLTAG_COFTD4 = "COFTD4";
}
