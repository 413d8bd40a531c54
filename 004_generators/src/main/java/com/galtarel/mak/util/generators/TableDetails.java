package com.galtarel.mak.util.generators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Column metadata for one table, kept as strings exactly as supplied. Nothing here parses or
 * checks the numeric fields.
 */
public final class TableDetails implements Serializable {
  /**
   * Changing the serialized fields of this class or Column affects reading instances serialized
   * earlier under this fixed id.
   */
  public static final long serialVersionUID = 1L;

  /**
   * These indices address FIELDS; keep both in the same order.
   */
  public static final int FIELD_HEADING = 0;
  public static final int TYPE = 1;
  public static final int MAX_LENGTH = 2;
  public static final int TOTAL_DIGITS = 3;
  public static final int FRACTION_DIGITS = 4;
  public static final int EDIT_CODE = 5;

  /**
   * The same order is used for the per-column fields written into a table's .dic entry.
   */
  static final String[] FIELDS = { "fieldHeading", "type", "maxLength", "totalDigits", "fractionDigits", "editCode" };

  private String m_name;
  private String m_fileDescription;
  private List m_columns;

  public TableDetails() {
    super();

    m_columns = new ArrayList();
  }

  /**
   * Parameter order differs from FIELDS: editCode comes third here but last in FIELDS. Duplicate
   * column names are not rejected. A null argument is stored as given and prints as "null" when
   * concatenated.
   */
  public void addColumn(String name, String fieldHeading, String editCode, String type, String maxLength,
      String totalDigits, String fractionDigits) {

    Column col = new Column();
    col.setName(name);
    col.setFieldHeading(fieldHeading);
    col.setEditCode(editCode);
    col.setType(type);
    col.setMaxLength(maxLength);
    col.setTotalDigits(totalDigits);
    col.setFractionDigits(fractionDigits);

    m_columns.add(col);
  }

  public Column[] getColumns() {
    // Returns a new array in insertion order. Each column's position becomes the index written at
    // the end of its .dic entry.
    return (Column[]) m_columns.toArray(new Column[m_columns.size()]);
  }

  /**
   * @return the fileDescription
   */
  public String getFileDescription() {
    return m_fileDescription;
  }

  /**
   * @param fileDescription the fileDescription to set
   */
  public void setFileDescription(String fileDescription) {
    m_fileDescription = fileDescription;
  }

  /**
   * @return the name
   */
  public String getName() {
    return m_name;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    m_name = name;
  }

  public static final class Column implements Serializable {
    public static final long serialVersionUID = 1L;

    private String m_columnName;
    private String m_fieldHeading;
    private String m_editCode;
    private String m_type;
    private String m_maxLength;
    private String m_totalDigits;
    private String m_fractionDigits;

    /**
     * Every field defaults to "", so unset values produce empty segments rather than "null" when
     * joined.
     */
    public Column() {
      super();

      m_columnName = ""; // $NON-NLS-1$
      m_fieldHeading = ""; // $NON-NLS-1$
      m_editCode = ""; // $NON-NLS-1$
      m_type = ""; // $NON-NLS-1$
      m_maxLength = ""; // $NON-NLS-1$
      m_totalDigits = ""; // $NON-NLS-1$
      m_fractionDigits = ""; // $NON-NLS-1$
    }

    /**
     * @return the editCode
     */
    public String getEditCode() {
      return m_editCode;
    }

    /**
     * @param editCode the editCode to set
     */
    public void setEditCode(String editCode) {
      m_editCode = editCode;
    }

    /**
     * @return the fieldHeading
     */
    public String getFieldHeading() {
      return m_fieldHeading;
    }

    /**
     * @param fieldHeading the fieldHeading to set
     */
    public void setFieldHeading(String fieldHeading) {
      m_fieldHeading = fieldHeading;
    }

    /**
     * @return the fractionDigits
     */
    public String getFractionDigits() {
      return m_fractionDigits;
    }

    /**
     * @param fractionDigits the fractionDigits to set
     */
    public void setFractionDigits(String fractionDigits) {
      m_fractionDigits = fractionDigits;
    }

    /**
     * @return the maxLength
     */
    public String getMaxLength() {
      return m_maxLength;
    }

    /**
     * @param maxLength the maxLength to set
     */
    public void setMaxLength(String maxLength) {
      m_maxLength = maxLength;
    }

    /**
     * @return the name
     */
    public String getName() {
      return m_columnName;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
      m_columnName = name;
    }

    /**
     * @return the totalDigits
     */
    public String getTotalDigits() {
      return m_totalDigits;
    }

    /**
     * @param totalDigits the totalDigits to set
     */
    public void setTotalDigits(String totalDigits) {
      m_totalDigits = totalDigits;
    }

    /**
     * @return the type
     */
    public String getType() {
      return m_type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
      m_type = type;
    }

  }
}
