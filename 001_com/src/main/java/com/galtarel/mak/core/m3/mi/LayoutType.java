package com.galtarel.mak.core.m3.mi;

/**
 * List of possible input and output layouts used in the MI-program. Used when adding MI-fields.
 */
public enum LayoutType {
  /** Input layout */
  I("R"),
  /** Output layout */
  O("S");

  private String m_dsName;

  private LayoutType(final String dsName) {
    m_dsName = dsName;
  }

  public String dsName() {
    return m_dsName;
  }

  public static LayoutType valueOfDS(final String dsName) {
    for (LayoutType layoutType : values()) {
      if (layoutType.dsName().equals(dsName)) {
        return layoutType;
      }
    }

    return null;
  }
}
