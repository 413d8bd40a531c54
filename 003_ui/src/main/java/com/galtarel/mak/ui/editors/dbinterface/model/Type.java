package com.galtarel.mak.ui.editors.dbinterface.model;

/**
 * 
 * 
 * Model object representing the <code>Type</code> element in the DBI
 * file.
 *
 *
 */
public final class Type
{
  /** The name of the this Type. */
  private String m_name;
  
  /** The length of the this Type. */
  private String m_length;
  
  /** The decimals of the this Type. */
  private String m_decimals;  

  /**
   * Default constructor.
   */
  public Type()
  {
  }

  /**
   * Constructor.
   * 
   * @param name ..
   * @param length ..
   * @param decimals ..
   */
  public Type(final String name, final String length, final String decimals)
  {
    // All three values are kept as the strings given, null included. Nothing here parses or
    // range-checks them, so length and decimals need not be numeric.
    m_name = name;
    m_length = length;
    m_decimals = decimals;
  }


/**
 * @return Returns the decimals.
 */
public String getDecimals() {
	return m_decimals;
}
/**
 * @param decimals The decimals to set.
 */
public void setDecimals(String decimals) {
	m_decimals = decimals;
}
/**
 * @return Returns the length.
 */
public String getLength() {
	return m_length;
}
/**
 * @param length The length to set.
 */
public void setLength(String length) {
	m_length = length;
}
/**
 * @return Returns the name.
 */
public String getName() {
	return m_name;
}
/**
 * @param name The name to set.
 */
public void setName(String name) {
	m_name = name;
}
}
