/*
 * Models one key column of an index: the table it comes from, its uppercase name, an order code
 * shown through DBIConst.convertToOrderText, and a key index string giving its position in the
 * owning IndexColumns. Parent and key index start null and are set only by IndexColumns through
 * package-private setters; addColumn numbers columns 0, 1, 2 in the order they are added, and
 * remove and move renumber them. Equality, ordering and hashing use the name alone, so
 * IndexColumns.getColumnNames can pass columns through a TreeSet to get names sorted
 * alphabetically. Each column owns its own image until dispose.
 */
package com.galtarel.mak.ui.editors.dbinterface.model;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;

import org.eclipse.swt.graphics.Image;

public final class IndexColumn implements TreeNode,Comparable<IndexColumn>
{
  private String       m_table;
  private String       m_name;
  private String       m_keyIndex;
  private String       m_order;
  private IndexColumns m_parent;
  private Image        m_image;
  
  /**
   * Constructor IndexColumn
   * @param table
   * @param name
   * @param order
   */
  public IndexColumn(String table,
                       String name,
                       String order)
  {
    // Table and name are uppercased; a null argument throws NullPointerException here, while order
    // is kept exactly as given.
    m_table    = table.toUpperCase();
    m_name     = name.toUpperCase();
    m_keyIndex = null;
    m_order    = order;
    m_parent   = null;
    m_image = MAKUIPlugin.getImageDescriptor("icons/diamond.gif").createImage();
  }

  /**
   * getKeyIndex
   * @return String
   */
  public String getKeyIndex()
  {
    // A column never passed to IndexColumns.addColumn has no key index, so reading it throws
    // rather than returning null.
    if ( m_keyIndex == null ) throw new RuntimeException
      ("Key index undefined. Cause: column has not been added to Index");
    return m_keyIndex;
  }

  /**
   * setKeyIndex
   * @param keyIndex
   */
  void setKeyIndex(String keyIndex)
  {
    // Stored as decimal text; IndexColumns.removeSelectedColumn parses it with Integer.parseInt
    // and decrements it, so a column at key index 3 becomes "2" when an earlier column is removed.
    m_keyIndex = keyIndex;
  }
  
  /**
   * getName
   * @return String
   */
  public String getName()
  {
    return m_name;
  }

  /**
   * setName
   * @param name
   */
  public void setName(String name)
  {
    m_name = name.toUpperCase();
  }

  /**
   * getOrder
   * @return String
   */
  public String getOrder()
  {
    return m_order;
  }

  /**
   * setOrder
   * @param order
   */
  public void setOrder(String order)
  {
    m_order = order;
  }

  /**
   * getTable
   * @return String
   */
  public String getTable()
  {
    return m_table;
  }

  /**
   * setTable
   * @param table
   */
  public void setTable(String table)
  {
    m_table = table.toUpperCase();
  }

  /**
   * getParent
   * 
   * @return Object
   */
  @Override
  public Object getParent()
  {
    return m_parent;
  }
  
  /**
   * setParent
   * @param parent
   */
  void setParent(IndexColumns parent)
  {
    m_parent = parent;
  }
  
  /**
   * @see com.galtarel.mak.ui.common.tree.TreeNode#getImage()
   */
  @Override
  public Image getImage()
  {
    return m_image;
  }

  /**
   * @see com.galtarel.mak.ui.common.tree.TreeNode#getText()
   */
  @Override
  public String getText()
  {
    // Shows the name followed by the readable order text in parentheses, for a column named A: "A
    // (" plus the converted order plus ")".
    return getName()+" ("+DBIConst.convertToOrderText(getOrder())+")";
  }

  /**
   * @see org.eclipse.ui.IAdaptable#getAdapter(java.lang.Class)
   */
  @Override
  public Object getAdapter(Class adapter)
  {
    return null;
  }

  /**
   * @see com.galtarel.mak.ui.common.tree.TreeNode#hasChildren()
   */
  @Override
  public boolean hasChildren()
  {
    return false;
  }

  /**
   * @see com.galtarel.mak.ui.common.tree.TreeNode#getChildren()
   */
  @Override
  public Object[] getChildren()
  {
    return null;
  }

  /**
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo(IndexColumn indexColumn)
  {
    // Alphabetical by name, consistent with equals, so two columns with the same name collapse to
    // one entry in a TreeSet.
    return getName().compareTo(indexColumn.getName());
  }
  
  /**
   * hashCode
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Only the name feeds the hash, matching equals; renaming through setName changes the hash of
    // a column already held in a hash-based collection.
    result = prime * result + ((m_name == null) ? 0 : m_name.hashCode());
    return result;
  }
  
  /**
   * equals
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    final IndexColumn other = (IndexColumn) obj;
    if (m_name == null)
    {
      if (other.m_name != null) return false;
    }
    else if (!m_name.equals(other.m_name)) return false;
    return true;
  }

  /**
   * dispose
   */
  public void dispose()
  {
    m_image.dispose();
    m_image = null;
  }
  
  /**
   * @see com.galtarel.mak.ui.common.tree.TreeNode#getTypeMask()
   */
  @Override
  public int getTypeMask()
  {
    return 0;
  }
}
