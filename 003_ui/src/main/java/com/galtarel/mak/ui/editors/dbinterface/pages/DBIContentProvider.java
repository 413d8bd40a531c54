package com.galtarel.mak.ui.editors.dbinterface.pages;

import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.editors.dbinterface.model.DBIModel;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Provides the tree of the DBI viewer: the table of the {@link DBIModel} with its
 * columns, indexes, conditions and join conditions, as the tree nodes of the model.
 */
public final class DBIContentProvider implements ITreeContentProvider
{
  /**
   * Shared empty result, so viewers never get null.
   */
  private static final Object[] NO_CHILDREN = new Object[0];

  /**
   * @see org.eclipse.jface.viewers.ITreeContentProvider#getElements(java.lang.Object)
   */
  public Object[] getElements(final Object inputElement)
  {
    if (inputElement instanceof DBIModel)
    {
      // The tree has a single root: the model's table data.
      return new Object[] { ((DBIModel) inputElement).getTableData() };
    }
    return NO_CHILDREN;
  }

  /**
   * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
   */
  public Object[] getChildren(final Object parentElement)
  {
    if (parentElement instanceof TreeNode)
    {
      Object[] children = ((TreeNode) parentElement).getChildren();
      // A node that returns no children array gets an empty result instead of null.
      if (children != null)
      {
        return children;
      }
    }
    return NO_CHILDREN;
  }

  /**
   * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
   */
  public Object getParent(final Object element)
  {
    if (element instanceof TreeNode)
    {
      return ((TreeNode) element).getParent();
    }
    // Elements that are not tree nodes are treated as roots.
    return null;
  }

  /**
   * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
   */
  public boolean hasChildren(final Object element)
  {
    if (element instanceof TreeNode)
    {
      return ((TreeNode) element).hasChildren();
    }
    return false;
  }
}
