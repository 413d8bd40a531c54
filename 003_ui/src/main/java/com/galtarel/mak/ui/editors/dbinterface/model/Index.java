/*
 * Represents one index of a table in the editor's tree: an uppercase name, a unique flag, and
 * three child collections for key columns, conditions and join conditions, each built with this
 * index as its parent. The TableData parent lets children climb to the table, as
 * IndexColumns.createDefaultNewIndexColumn does to get the table name. DBIModelValidator reads
 * isUnique and the join conditions to require exactly one unique index and a 'J' as second-to-last
 * name character on any index that has join conditions. Each instance owns an SWT image, which
 * dispose releases together with its children's resources.
 */
package com.galtarel.mak.ui.editors.dbinterface.model;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;

import org.eclipse.swt.graphics.Image;

public final class Index implements TreeNode
{
  private String        m_name;
  private boolean       m_isUnique;
  private JoinConditions  m_joinConditions;
  private IndexColumns  m_indexColumns;
  private Conditions      m_conditions;
  private TableData     m_parent;
  private Image         m_image;
  
  /**
   * Constructor Index
   * 
   * @param name 
   * @param isUnique 
   * @param parent 
   */
  public Index(String name, boolean isUnique, TableData parent)
  {
    // Names are stored uppercase, so the validator's case-sensitive equals between index names
    // still matches; "ix_a" is kept as "IX_A".
    m_name           = name.toUpperCase();
    m_isUnique       = isUnique;
    // Each child collection gets this index as parent so it can navigate up to the table through
    // getParent.
    m_joinConditions = new JoinConditions(this);
    m_indexColumns   = new IndexColumns(this);
    m_conditions       = new Conditions(this);
    m_parent         = parent;
    // Every index creates its own image, which holds native SWT resources until dispose is called.
    m_image = MAKUIPlugin.getImageDescriptor("icons/index.gif").createImage();
  }

  /**
   * isUnique
   * 
   * @return boolean
   */
  public boolean isUnique()
  {
    return m_isUnique;
  }
  
  /**
   * setIsUnique
   * 
   * @param isUnique 
   */
  public void setIsUnique(boolean isUnique)
  {
    m_isUnique = isUnique;
  }
  
  /**
   * getName
   * 
   * @return String
   */
  public String getName()
  {
    return m_name;
  }
  
  /**
   * setName
   * 
   * @param name 
   */
  public void setName(String name)
  {
    m_name = name.toUpperCase();
  }
  
  /**
   * getJoinConditions
   * 
   * @return JoinConditions
   */
  public JoinConditions getJoinConditions()
  {
    return m_joinConditions;
  }
  
  /**
   * getIndexColumns
   * 
   * @return IndexColumns
   */
  public IndexColumns getIndexColumns()
  {
    return m_indexColumns;
  }
  
  /**
   * getConditions
   * 
   * @return Conditions
   */
  public Conditions getConditions()
  {
    return m_conditions;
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
    return getName();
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
    // Always true, even when all three collections are empty, because getChildren always returns
    // the three group nodes.
    return true;
  }

  /**
   * @see com.galtarel.mak.ui.common.tree.TreeNode#getChildren()
   */
  @Override
  public Object[] getChildren()
  {
    // The fixed order keys, conditions, join conditions is the order in which the tree lists them.
    return new Object[] { getIndexColumns(),
                          getConditions(),
                          getJoinConditions() };
  }
  
  /**
   * dispose
   */
  public void dispose()
  {
    // Children release their images first; after this call getImage on this index returns null.
    getIndexColumns().dispose();
    getConditions().dispose();
    getJoinConditions().dispose();
    m_image.dispose();
    m_image = null;
  }
  
  /**
   * toString
   * 
   * @return String
   */
  @Override
  public String toString()
  {
    return m_name;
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
