package com.galtarel.mak.ui.editors.dbinterface.pages;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * |purpose| Class for keeping track of items in a simulated clipboard
 *           on the DBI editor tree.
 */
public final class DBIClipBoard
{
  /**  List of the objects currently stored. */
  private List m_items;
  
  /** Keeps track if any cut operation has been performed.  */
  private boolean m_isCutting;

  /**
   * Constructor.
   */
  public DBIClipBoard()
  {
    m_items = new ArrayList();
    m_isCutting = false;
  }

  /**
   * |function| Adds an object into the clipboard.
   * 
   * @param item The object.
   */
  public void add(final Object item)
  {
    // Duplicates and null are accepted, and insertion order is kept.
    m_items.add(item);
  }
  
  /**
   * |function| Returns number of objects in the clipboard.
   * 
   * @return <tt>int</tt>.
   */
  public int size()
  {
    return m_items.size();
  }

  /**
   * |function| Getter for item.
   * 
   * @param itemNumber ..
   * @return The object.
   */
  public Object get(int itemNumber)
  {
    // An index outside 0 to size()-1 throws IndexOutOfBoundsException.
    return m_items.get(itemNumber);
  }

  /**
   * |function| Clears all the contents.
   */
  public void clear()
  {
    // The cutting flag is left as it is and must be reset separately.
    m_items.clear();
  }
  
  /**
   * |function| Returns <tt>boolean</tt> declaring if all the
   * items stored are of the same class, given as a parameter. 
   * Returns <tt>false</tt> if none are present.
   * 
   * @param objectClass The <tt>Class</tt> to check existence
   * of in the clipboard.
   * @return <tt>boolean</tt>.
   */
  public boolean allItemsAreOfClass(final Object objectClass)
  {
    // An empty clipboard reports false, not true.
    if (m_items.size() <= 0)
    {
      return false;
    }
    
    for (int itemNo=0; itemNo<m_items.size(); itemNo++)
    {
      // The class must match exactly: an instance of a subclass fails. The argument must be a
      // Class object, because any other object never equals one.
      if (!m_items.get(itemNo).getClass().equals(objectClass))
      {
        return false;
      }
    }
    
    return true;
  }

/** 
 * Getter for <tt>m_isCutting</tt>.
 * @return <tt>boolean</tt>. 
 */
public boolean isCutting() {
  return m_isCutting;
}

/**
 * Setter for <tt>m_isCutting</tt>.
 * @param cutting ..
 */
public void setCutting(boolean cutting) {
  this.m_isCutting = cutting;
}

}
