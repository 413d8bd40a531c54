package com.galtarel.mak.ui.editors.dbinterface.model;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.graphics.Image;

/**
 * Ordered key columns of one index plus a current selection. Each column's key index is kept equal
 * to its list position.
 */
public final class IndexColumns implements TreeNode
{
  private List         m_columnList;
  private IndexColumn  m_selectedColumn;
  private Index        m_parent;
  private Image        m_image;

  /**
   * Constructor IndexColumns
   *
   */
  public IndexColumns(Index parent)
  {
    m_columnList    = new LinkedList();
    m_selectedColumn = null;
    m_parent        = parent;
    m_image = MAKUIPlugin.getImageDescriptor("icons/list.gif").createImage();
  }
  
  /**
   * columnExists
   * @param name
   * @return boolean
   * @exception RuntimeException if name == null
   */
  public boolean columnExists(String name)
  {
    if ( name == null ) throw new RuntimeException("name == null");
    for ( int colNo=0; colNo<m_columnList.size(); colNo++ )
    {
      // The comparison ignores case. Stored names are upper-case, so "new" finds "NEW".
      if ( ((IndexColumn)m_columnList.get(colNo)).getName().equalsIgnoreCase(name) ) return true;
    }
    return false;
  }
  
  /**
   * createDefaultNewIndexColumn
   * Creates and returns a new IndexColumn. The name of the column is NEW or NEW2 or NEW3,
   * depending on if there are already another columns with NEW, or NEW2, or NEW3 etc in their 
   * name.
   * @return IndexColumn
   */
  public IndexColumn createDefaultNewIndexColumn()
  {
    // The serial is raised before first use, so the names go NEW, NEW2, NEW3, and never NEW1.
    String name         = "NEW";
    int    serialNumber = 1;
    
    while ( columnExists(name) )
    {
      serialNumber++;
      name = "NEW"+serialNumber;
    }
    // Requires this list to belong to an Index whose parent is a TableData; otherwise the casts
    // fail.
    TableData tableData = (TableData)((Index)this.getParent()).getParent();
    // The column is only created, not added; the caller must pass it to addColumn.
    return new IndexColumn(tableData.getName(),name,DBIConst.ORDER_VALUES[0]);
  }

  public IndexColumn createDefaultNewIndexColumn(String name)
  {
    // Same scheme with a caller-given base, e.g. "ID" taken gives "ID2".
    String newName      = name;
    int    serialNumber = 1;
    
    while ( columnExists(newName) )
    {
      serialNumber++;
      newName = name+serialNumber;
    }
    TableData tableData = (TableData)((Index)this.getParent()).getParent();
    return new IndexColumn(tableData.getName(),newName,DBIConst.ORDER_VALUES[0]);
  }
  
  /**
   * addColumn
   * Adds column to the IndexColumns structure. Also sets the key index of the index column
   * to the number of columns present in IndexColumns before the column is added.
   * Thus the first added column gets key index 0, the second added column gets key index 1 etc.
   * @param column
   * @exception RuntimeException If there is an existing column with the
   *                               name column.getName()
   */
  public void addColumn(IndexColumn column)
  {
    if ( column == null ) throw new RuntimeException("column == null");
    for ( int colNo=0; colNo<m_columnList.size(); colNo++ )
    {
      if ( ((IndexColumn)m_columnList.get(colNo)).getName().equalsIgnoreCase(column.getName()) ) 
        throw new RuntimeException("Duplicate column name: "+column.getName());
    }
    column.setParent(this);
    //Set the key index to the number of columns currently present
    column.setKeyIndex(String.valueOf(m_columnList.size()));
    m_columnList.add( column );
    // A newly added column always becomes the selected one.
    selectColumn(m_columnList.size()-1);
  }

  /**
   * getColumnNames
   * Columns are sorted according to name.
   * @return String[]
   */
  public String[] getColumnNames()
  {
    Object[]   objectArray = null;
    String[]   stringArray = null;
    
    // The TreeSet orders by IndexColumn.compareTo, so the returned names are alphabetical, not in
    // key order.
    Set        sortedNames = new TreeSet();
    
    for ( int colNo=0; colNo<m_columnList.size(); colNo++ )
    {
      sortedNames.add(m_columnList.get(colNo));
    }
    objectArray = sortedNames.toArray();
    stringArray = new String[objectArray.length];
    for ( int arrIdx=0; arrIdx<objectArray.length; arrIdx++ )
    {
      stringArray[arrIdx] = ((IndexColumn)objectArray[arrIdx]).getName();
    }
   return stringArray;
  }
  
  /**
   * getColNumber
   * @param name
   * @return int number of column with name <name> if such a column exists
   * @exception RuntimeException if no column with name <name> exists
   */
  public int getColNumber(String name)
  {
    if ( name == null ) throw new RuntimeException("name == null");
    for ( int colNo=0; colNo<m_columnList.size(); colNo++ )
    {
      if ( ((IndexColumn)m_columnList.get(colNo)).getName().equalsIgnoreCase(name) ) return colNo;
    }
    throw new RuntimeException("No column with name: "+name.toUpperCase()+" exists");
  }
  
  /**
   * selectColumn
   * 
   * @param  colNumber
   * @return IndexColumn
   * @exception RuntimeException if there is no column available at position 
   *            colNumber
   */
  public IndexColumn selectColumn(int colNumber)
  {
    if ( m_columnList.size() == 0 ) throw new RuntimeException
      ("Trying to select column when there is no column available");
    if ( colNumber < 0 || colNumber >= m_columnList.size() ) throw new RuntimeException
      ("colNumber out of range");
    
    m_selectedColumn = (IndexColumn)m_columnList.get(colNumber);
    return m_selectedColumn;
  }

  /**
   * aColumnIsSelected
   * 
   * @return boolean
   */
  public boolean aColumnIsSelected()
  {
    if ( m_selectedColumn != null ) return true;
    return false;
  }
  
  /**
   * getSelectedColumn
   * 
   * @return IndexColumn
   * @exception Runtimeexception if no column is currently selected
   */
  public IndexColumn getSelectedColumn()
  {
    if ( m_selectedColumn == null ) throw new RuntimeException
      ("Trying to manipulate selected column when there is no selected column");
      
    return m_selectedColumn;
  }
  
  /**
   * getSelectedColumnNumber
   * @return int
   * @exception RuntimeException if no column is currently selected
   */
  public int getSelectedColumnNumber()
  {
    if ( m_selectedColumn == null ) throw new RuntimeException
      ("Trying to manipulate selected column when there is no selected column");

    for ( int colNo=0; colNo<m_columnList.size(); colNo++ )
    {
      // The selected column's position is found by name. This works because addColumn and
      // changeSelectedColumn keep names unique without regard to case.
      if ( ((IndexColumn)m_columnList.get(colNo)).getName().equalsIgnoreCase(m_selectedColumn.getName()) ) return colNo;
    }
    throw new RuntimeException("No column present which has the same name as the selected column ("+m_selectedColumn.getName()+")");
  }
  
  /**
   * changeSelectedColumn
   * 
   * @param  table
   * @param  name
   * @param  order
   * @exception RuntimeException if no column is currently selected
   * @exception RuntimeException if another column with given name exists
   */
  public void changeSelectedColumn(String table,
                                      String name,
                                      String order)
  {
    if ( m_selectedColumn == null ) throw new RuntimeException
      ("Trying to manipulate selected column when there is no selected column");

    for ( int colNo=0; colNo<m_columnList.size(); colNo++ )
    {
      // The identity check skips the selected column itself, so it may keep its own name or change
      // only its case.
      if ( m_columnList.get(colNo) != m_selectedColumn &&
           ((IndexColumn)m_columnList.get(colNo)).getName().equalsIgnoreCase(name) ) 
        throw new RuntimeException("Duplicate column name: "+name);
    }
    
    // The table and name are upper-cased by the setters; the order is stored as given.
    m_selectedColumn.setTable(table);
    m_selectedColumn.setName(name);
    m_selectedColumn.setOrder(order);
  }
  
  /**
   * removeSelectedColumn
   */
  public void removeSelectedColumn()
  {
    if ( m_selectedColumn == null ) throw new RuntimeException
      ("Trying to manipulate selected column when there is no selected column");

    // Columns after the removed one shift down, e.g. removing key 1 of 0,1,2 turns the old 2 into
    // 1. This keeps the key index equal to the position.
    int    selectedColNo = getSelectedColumnNumber();
    int    keyIndex      = 0;

    // Correct the key indexes of the other columns with higher key index.
    for ( int colNo=selectedColNo+1; colNo<m_columnList.size(); colNo++ )
    {
      keyIndex = Integer.parseInt(((IndexColumn)m_columnList.get(colNo)).getKeyIndex());
      keyIndex--;
      ((IndexColumn)m_columnList.get(colNo)).setKeyIndex(String.valueOf(keyIndex));
    }

    m_columnList.remove(selectedColNo);
    // Nothing is selected after a removal.
    m_selectedColumn = null;
  }
  
  /**
   * moveSelectedColumnTo
   *
   * @param  colNumber
   * @exception RuntimeException if no column is currently selected
   * @exception RuntimeException if colNumber out of range
   */
  public void moveSelectedColumnTo(int colNumber)
  {
    if ( m_selectedColumn == null ) throw new RuntimeException
      ("Trying to manipulate selected column when there is no selected column");
    
    // colNumber is an insertion point before the column now at that position. A value equal to the
    // size means the end, so 0..size is valid.
    if (colNumber < 0 || colNumber > m_columnList.size()) throw new RuntimeException
      ("colNumber out of range");
      
    int selectedColNo = getSelectedColumnNumber();
    
    // Inserting before itself or before its right neighbour leaves the column where it is.
    if ( colNumber != selectedColNo && 
         colNumber != selectedColNo + 1 )
    {
      int actualColNo = colNumber;
      // Removing the column first shifts later positions down by one. E.g. in A,B,C,D, moving A to
      // 3 gives B,C,A,D.
      if ( selectedColNo < colNumber ) actualColNo--;
      m_columnList.remove(selectedColNo);
      m_columnList.add(actualColNo,m_selectedColumn);

      // Re-adjust key indices
      for ( int colNo=0; colNo<m_columnList.size(); colNo++ )
      {
        ((IndexColumn)m_columnList.get(colNo)).setKeyIndex(String.valueOf(colNo));
      }
    }
  }
  
  /**
   * moveSelectedColumnUp
   * 
   * @exception Runtimeexception if no column is currently selected
   */
  public void moveSelectedColumnUp()
  {
    if ( m_selectedColumn == null ) throw new RuntimeException
      ("Trying to manipulate selected column when there is no selected column");

    int selectedColNo = getSelectedColumnNumber();
    // The first column cannot move further up.
    if ( selectedColNo == 0 ) return;
    
    moveSelectedColumnTo(selectedColNo-1);
  }
  
  /**
   * moveSelectedColumnDown
   * 
   * @exception Runtimeexception if no column is currently selected
   */
  public void moveSelectedColumnDown()
  {
    if ( m_selectedColumn == null ) throw new RuntimeException
      ("Trying to manipulate selected column when there is no selected column");

    int selectedColNo = getSelectedColumnNumber();
    if ( selectedColNo == m_columnList.size()-1 ) return;
    
    // +2 because the target is an insertion point. E.g. moving the column at 1 down targets 3,
    // which becomes position 2 after removal.
    moveSelectedColumnTo(selectedColNo+2);
  }
  
  /**
   * getNumberOfColumns
   * 
   * @return int
   */
  public int getNumberOfColumns()
  {
    return m_columnList.size();
  }
  
  /**
   * @see com.galtarel.mak.ui.common.tree.TreeNode#getParent()
   */
  @Override
  public Object getParent()
  {
    return m_parent;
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
    return "Keys";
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
    if ( getNumberOfColumns() > 0 ) return true;
    return false;
  }

  /**
   * @see com.galtarel.mak.ui.common.tree.TreeNode#getChildren()
   */
  @Override
  public Object[] getChildren()
  {
    Object[] objects = new Object[getNumberOfColumns()];
    if ( objects.length > 0 )
    {
      for ( int colNo=0; colNo<objects.length; colNo++ )
      {
        objects[colNo] = m_columnList.get(colNo);
      }
      return objects;
    }
    else return null;
  }
  
  /**
   * dispose
   */
  public void dispose()
  {
    for ( int colNo=0; colNo<getNumberOfColumns(); colNo++ )
    {
      // selectColumn is used for access, so after dispose the last column remains selected.
      selectColumn(colNo).dispose();
    }
    m_image.dispose();
    m_image = null;
  }
  
  /**
   * getName
   * @return String
   */
  public String getName()
  {
    // Requires a selected column; with none this throws a NullPointerException.
    return m_selectedColumn.getName();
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
