package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.movex.objects.FileObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A table used to display navigation search results.
 * Displays a list of remote file objects.
 *
 */
public final class NavigationSearchTable extends Table {

  /**
   * Constructor.
   *
   * @param parent Composite
   */
  public NavigationSearchTable(Composite parent) {
    super(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
    setLinesVisible(true);
    setHeaderVisible(true);

    //Set up first column
    TableColumn nameColumn = new TableColumn(this, SWT.NONE);
    nameColumn.setText("Available Entities");
    nameColumn.pack();

    //Set up second column
    TableColumn componentColumn = new TableColumn(this, SWT.NONE);
    componentColumn.setText("Component");
    componentColumn.setWidth(70);

    //Set up third column
    TableColumn packageColumn = new TableColumn(this, SWT.NONE);
    packageColumn.setText("Source Path");
    packageColumn.setWidth(400);

    nameColumn.pack();
  }


  protected void checkSubclass() {
    // Allow subclassing of Table.
  }


  /**
   * Clears old rows and the tooltip first, so a null array leaves an empty table. Every element
   * must be non-null.
   */
  public void display(FileObject[] remoteFileObjects) {
    this.removeAll();
    setToolTipText("");
    if (remoteFileObjects == null) {
      return;
    }
    int length = remoteFileObjects.length;
    for (int n = 0; n < length; n++) {
      FileObject remoteFileObject = remoteFileObjects[n];
      TableItem item = new TableItem(this, SWT.NONE);
      item.setText(0, remoteFileObject.getQualifiedName());
      item.setText(1, remoteFileObject.getComponent());
      item.setText(2, remoteFileObject.getDisplayPath().toString());
      // The FileObject is kept on the row so that getRemoteFileObject can return it without a
      // lookup.
      item.setData(remoteFileObject);
      // The name column is re-fitted after each row so it stays as wide as the longest name.
      getColumn(0).pack();
    }
  }


  /**
   * Returns the selected remote file.
   * May return null if nothing has been selected.
   * @return the selected file object, or null
   */
  public FileObject getRemoteFileObject() {
    TableItem[] selectedItems = getSelection();
    // The table is SWT.SINGLE, so at most one row is selected. Anything else returns null.
    if (selectedItems != null && selectedItems.length==1) {
      return (FileObject)selectedItems[0].getData();
    }
    return null;
  }

}
