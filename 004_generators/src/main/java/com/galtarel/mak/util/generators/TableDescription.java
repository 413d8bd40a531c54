/*
 * Serializable holder that pairs a table name with a description, which starts empty. Equality,
 * hash code and ordering depend on the name alone, and two null names count as equal. Ordering
 * ignores case, while equality does not.
 */
package com.galtarel.mak.util.generators;

import java.io.Serializable;

public final class TableDescription implements Serializable, Comparable {
  public static final long serialVersionUID = 1L;

  private String m_name;
  private String m_description;

  public TableDescription(String name) {
    m_name = name;
    m_description = ""; //$NON-NLS-1$
  }

  public String getDescription() {
    return m_description;
  }

  public String getName() {
    return m_name;
  }

  /**
   * @param description the description to set
   */
  public void setDescription(String description) {
    m_description = description;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    m_name = name;
  }

  /**
   * A null name equals only another null name.
   */
  public boolean equals(Object object) {
    if (object == null || !(object instanceof TableDescription)) {
      return false;
    }

    TableDescription td = (TableDescription) object;
    if (m_name == null) {
      if (td.getName() == null) {
        return true;
      } else {
        return false;
      }
    } else {
      return m_name.equals(td.getName());
    }

  }

  public int hashCode() {

    if (m_name != null) {
      return m_name.hashCode();
    }

    return 0;
  }

  /**
   * Equal names give 0, and other names are compared ignoring case. So "abc" and "ABC" are unequal
   * yet still compare as 0. A non-TableDescription argument throws ClassCastException.
   */
  public int compareTo(Object object) {
    TableDescription td = (TableDescription) object;

    if (equals(td)) {
      return 0;
    }

    return m_name.compareToIgnoreCase(td.getName());
  }
}
