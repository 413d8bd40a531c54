/*
 * Holds one join condition of an index: a join table, a from-field and a to-field, all stored
 * uppercase, shown in the tree as a leaf node. Its parent JoinConditions is set through the
 * package-private setParent and stays null until then. Each instance creates its own SWT image,
 * which dispose releases.
 */
package com.galtarel.mak.ui.editors.dbinterface.model;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;

import org.eclipse.swt.graphics.Image;

public final class JoinCondition implements TreeNode
{
  private String         m_joinTable;
  private String         m_fromField;
  private String         m_toField;
  private JoinConditions m_parent;
  private Image           m_image;
  
  /**
   * Constructor JoinCondition
   * @param joinTable
   * @param fromField
   * @param toField
   */
  public JoinCondition(String joinTable,
                       String fromField,
                       String toField)
  {
    // All three values are uppercased here and in every setter, so passing null to any of them
    // throws NullPointerException.
    m_joinTable = joinTable.toUpperCase();
    m_fromField = fromField.toUpperCase();
    m_toField   = toField.toUpperCase();
    m_parent    = null;
    m_image     = MAKUIPlugin.getImageDescriptor("icons/diamond.gif").createImage();
  }

  /**
   * getFromField
   * @return String
   */
  public String getFromField()
  {
    return m_fromField;
  }

  /**
   * setFromField
   * @param fromField
   */
  public void setFromField(String fromField)
  {
    m_fromField = fromField.toUpperCase();
  }

  /**
   * getJoinTable
   * @return String
   */
  public String getJoinTable()
  {
    return m_joinTable;
  }

  /**
   * setJoinTable
   * @param joinTable
   */
  public void setJoinTable(String joinTable)
  {
    m_joinTable = joinTable.toUpperCase();
  }

  /**
   * getToField
   * @return String
   */
  public String getToField()
  {
    return m_toField;
  }

  /**
   * setToField
   * @param toField
   */
  public void setToField(String toField)
  {
    m_toField = toField.toUpperCase();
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
   * setParent
   * @param parent
   */
  void setParent(JoinConditions parent)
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
    // From-field first, then to-field and join table in parentheses: from A, to B, table T gives
    // "A (B T)".
    return getFromField()+" ("+getToField()+" "+getJoinTable()+")";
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
    // A leaf node: it reports no children, and getChildren returns null rather than an empty
    // array.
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
   * dispose
   */
  public void dispose()
  {
    // Releases the native image; afterwards getImage returns null for this node.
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
