package com.galtarel.mak.ui.editors.dbinterface.model;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.graphics.Image;

/**
 * @see TableData
 */
public final class TableColumns implements TreeNode {
	
	/**
	 * Holds the TableColumn objects in display order, and a column's list position is its column
	 * number. Names are unique ignoring case, which addColumn and changeSelectedColumn enforce.
	 */
	private List m_columnList = new LinkedList();
	/**
	 * Holds a reference to the selected column, and null means none is selected. selectColumn sets
	 * it and removeSelectedColumn clears it.
	 */
	private TableColumn m_selectedColumn = null;
	
	//Tree-properties
	private TableData m_parent;
	private Image m_image;
	private DBIModel m_dbiModel;
	
	public TableColumns(final TableData parent, DBIModel dbiModel) {
		m_parent = parent;
		m_image = MAKUIPlugin.getImageDescriptor("icons/list.gif").createImage();
		m_dbiModel = dbiModel;
	}
	
	/*
	 * Tests the column with the parameter name to see if it exists in the model.
	 */
	public boolean columnExists(final String name) {
		
		if( name == null ) {
			throw new RuntimeException("name == null");
		}
		
		for( int colNo = 0; colNo < m_columnList.size(); colNo++ ) {
			if( ((TableColumn)m_columnList.get(colNo)).getName().equalsIgnoreCase(name) ) {
				return true;
			}
		}
		
		return false;
		
	}//public boolean columnExists(final String name)
	
	/**
	 * Creates a new instance of the standard table column:<br/>
	 * <code>TableColumn("CO", "", "", "", "", ("string", "0", ""), m_dbiModel)</code>
	 * <br/><br/>
	 * This takes the first two characters of the first column (or of the table name when there
	 * are no columns) to make up the prefix for the column name. If that name already exists,
	 * a serial number starting at 2 is appended to the prefix.
	 * 
	 * @return The default TableColumn.
	 */
	public TableColumn createDefaultNewTableColumn() {
		
		// substring(0,2) throws StringIndexOutOfBoundsException if the table name or first column
		// name is shorter than two characters. For example, a first column "CONO" gives the prefix
		// "CO".
		String name = m_parent.getName().substring(0,2);
		if( m_columnList.size() > 0 ) {
			// selectColumn has a side effect: it selects column 0 of the table's column list.
			name = m_parent.getTableColumns().selectColumn(0).getName().substring(0,2);
		}
		int serialNumber = 1;
		String newName = name;

		// The check ignores case. For example, if "CO" and "CO2" exist, the result is "CO3".
		while ( columnExists(newName) ) {
			serialNumber++;
			newName = name + serialNumber;
		}
		
		Type newType = new Type("string", "0", "");
		// The column is not added here; the caller must pass it to addColumn.
		return new TableColumn(newName, "", "", "", "", newType, m_dbiModel);
		
	}//public TableColumn createDefaultNewTableColumn()
	
	/**
	 * Adds the given column after making sure that the column doesn't already exist.
	 * 
	 * @param column The column to add.
	 */
	public void addColumn(final TableColumn column) {
		
		if( column == null ) {
			throw new RuntimeException("column == null");
		}
		
		for( int colNo = 0; colNo < m_columnList.size(); colNo++ ) {
			if( ((TableColumn)m_columnList.get(colNo)).getName().equalsIgnoreCase(column.getName()) ) {
				throw new RuntimeException("Duplicate column name: " + column.getName());
			}
		}
		
		// The parent is set before adding, because TableColumn.getImage needs it. The new column
		// becomes the selected one.
		column.setParent(this);
		m_columnList.add(column);
		
		selectColumn(m_columnList.size() - 1);
		
	}//public void addColumn(final TableColumn column)
	
	/**
	 * Returns a String[] containing all the column names in alphabetical order with the A being first.
	 *  
	 * @return All the column names of this model sorted alphabetically.
	 */
	public String[] getColumnNames() {
		
		Object[] objectArray = null;
		String[] stringArray = null;
		// TableColumn.compareTo orders the set by upper-cased name, and columns whose names are
		// equal are kept only once.
		Set sortedNames = new TreeSet();
		
		for( int colNo = 0; colNo < m_columnList.size(); colNo++ ) {
			sortedNames.add(m_columnList.get(colNo));
		}
		
		objectArray = sortedNames.toArray();			
		stringArray = new String[objectArray.length];
		
		for( int arrIdx = 0; arrIdx < objectArray.length; arrIdx++ ) {
			stringArray[arrIdx] = ((TableColumn)objectArray[arrIdx]).getName();
		}
		
		return stringArray;
		
	}//public String[] getColumnNames()
	
	/**
	 * Determines the position of the column with the supplied name.<br/>
	 * @param name The name of the column.
	 * @return Returns the colNumber of the named column.
	 * @pre The column must exist in the model. The method throws a RuntimeException if the
	 * column doesn't.
	 */
	public int getColNumber(final String name) {
		
		if( name == null ) {
			throw new RuntimeException("name == null");
		}
		
		for( int colNo = 0; colNo < m_columnList.size(); colNo++ ) {
			if( ((TableColumn)m_columnList.get(colNo)).getName().equalsIgnoreCase(name) ) {
				return colNo;
			}
		}
		
		throw new RuntimeException("No column with name: " + name.toUpperCase() + " exists");
		
	}//public int getColNumber(final String name)

	/**
	 * Selects the column at the given position and returns a reference to the TableColumn at that 
	 * position.<br/>
	 * Valid colNumbers start at 0 and end at m_columnList.size() -1.
	 * <br/><br/>
	 * Precondition: The parameter must be valid or the method throws a RuntimeException.
	 * 
	 * @param colNumber The position of the TableColumn to select.
	 * @return A reference to the TableColumn that has just been assigned to m_selectedColumn.
	 */
	public TableColumn selectColumn(final int colNumber) {
		
		if( m_columnList.size() == 0 ) {
			throw new RuntimeException("Trying to select column when there is no column available");
		}
		
		if( colNumber < 0 || colNumber >= m_columnList.size() ) {
			throw new RuntimeException("colNumber out of range");
		}
		
		m_selectedColumn = (TableColumn)m_columnList.get(colNumber);
		
		return m_selectedColumn;
		
	}//  public TableColumn selectColumn(final int colNumber)
	
	/**
	 * Indicates whether or not a column is selected.
	 * 
	 * @return True if there is an selected column, false otherwise.
	 */
	public boolean aColumnIsSelected() {
		
		if( m_selectedColumn != null ) {
			return true;
		}
		
		return false;
		
	}//public boolean aColumnIsSelected()
	
	/**
	 * Returns a reference to the selected column.
	 * 
	 * <br/><br/>
	 * Precondition: There must be a selected column or else the method throws a RuntimeException.<br/>
	 *
	 * @return A reference to the selected column.
	 */
	public TableColumn getSelectedColumn() {
		
		if( m_selectedColumn == null ) {
			throw new RuntimeException("Trying to manipulate selected column when there is no selected column");
		}
		
		return m_selectedColumn;
		
	}//public TableColumn getSelectedColumn()
	
	/**
	 * Determines the position in the list of the <i>selected</i> column.
	 * <br/><br/>
	 * Valid colNumbers are 0 to m_columnList.size() -1.
	 * <br/><br/>
	 * Precondition: There must be a selected column or else the method throws a RuntimeException.<br/>
	 * 
	 * @return Returns the position of the selected column.
	 */
	public int getSelectedColumnNumber() {
		
		if( m_selectedColumn == null ) {
			throw new RuntimeException("Trying to manipulate selected column when there is no selected column");
		}
		
		for( int colNo = 0; colNo < m_columnList.size(); colNo++ ) {
			// Names are unique ignoring case, so the first match is the selected column.
			if( ((TableColumn)m_columnList.get(colNo)).getName().equalsIgnoreCase(m_selectedColumn.getName()) ) {
				return colNo;
			}
		}
		
		throw new RuntimeException("No column present which has the same name as the selected column (" + m_selectedColumn.getName() + ")");
		
	}//public int getSelectedColumnNumber()
	
	/**
	 * Changes the selected column.
	 * <br/><br/>
	 * Precondition: There must be a selected column or else the method throws a RuntimeException.
	 */
	public void changeSelectedColumn(final String name, final String fieldHeading, final String editCode, final String arrayField, 
			   						 final String arrayIndex, final Type type) {
		
		if( m_selectedColumn == null ) {
			throw new RuntimeException("Trying to manipulate selected column when there is no selected column");
		}
		
		for( int colNo = 0; colNo < m_columnList.size(); colNo++ ) {
			// The selected column is skipped by identity, so keeping its own name, in any case, is
			// allowed.
			if( m_columnList.get(colNo) != m_selectedColumn && ((TableColumn)m_columnList.get(colNo)).getName().equalsIgnoreCase(name) ) {
				throw new RuntimeException("Duplicate column name: " + name);
			}
		}
		
		// The setters run only after the duplicate check passes. setName and setFieldHeading
		// upper-case their values.
		m_selectedColumn.setName(name);
		m_selectedColumn.setFieldHeading(fieldHeading);
		m_selectedColumn.setEditCode(editCode);
		m_selectedColumn.setArrayField(arrayField);
		m_selectedColumn.setArrayIndex(arrayIndex);
		m_selectedColumn.setType(type);
		
	}//public void changeSelectedColumn(final String name, final String fieldHeading, final String editCode, final String arrayField, final String arrayIndex, final Type type)
	
	/**
	 * Tests to see if the currently selected column is used by an index, either as a column, a field
	 * in a condition, or as a field in a join condition. 
	 * <br/><br/>
	 * Precondition: There must be a selected column or else the method throws a RuntimeException.<br/>
	 * 
	 * @return <code>true</code> if the selected column is used in an index, <code>false</code> otherwise.
	 */
	public boolean selectedColumnIsUsedByAnIndex() {
		
		if( m_selectedColumn == null ) {
			throw new RuntimeException("Trying to manipulate selected column when there is no selected column");
		}
		
		final String columnName = m_selectedColumn.getName();
		// Looping calls selectIndex on the table, which changes its selected index. For join
		// conditions only the from field is compared.
		final String[] indexNames = m_parent.getIndexNames();
		Index currentIndex = null;
		
		for( int indexNo = 0; indexNo < m_parent.getNumberOfIndexes(); indexNo++ ) {
			currentIndex = m_parent.selectIndex(indexNames[indexNo]);
			if( currentIndex.getIndexColumns().columnExists(columnName) || currentIndex.getConditions().conditionExists(columnName) || currentIndex.getJoinConditions().joinConditionExists(columnName) ) {
				return true;
			}
		}
		
		return false;
		
	}//public boolean selectedColumnIsUsedByAnIndex()
	
	/**
	 * Removes the selected column.
	 * <br/><br/>
	 * The method has side effects. The selected column is removed from the column list and when the
	 * method returns, no column is selected.
	 * <br/><br/>
	 * Precondition: There must be a selected column or else the method throws a RuntimeException.<br/>
	 */
	public void removeSelectedColumn() {
		
		if( m_selectedColumn == null ) {
			throw new RuntimeException("Trying to manipulate selected column when there is no selected column");
		}

		//remove the column from the column list
		m_columnList.remove( getSelectedColumnNumber() );

		// The selection is cleared only after the removal above, whose position lookup needs it.
		m_selectedColumn = null;
		
	}//public void removeSelectedColumn()
	
	/**
	 * Moves the selected column to the specified position in the list of columns.
	 * <br/><br/>
	 * Valid parameter positions are 0 to m_columnList.size().
	 * <br/><br/>
	 * Precondition: There must be a selected column or else the method throws a RuntimeException.
	 * 
	 * @param colNumber The position in the list to move the selected column to.
	 */
	public void moveSelectedColumnTo(final int colNumber) {
		
		if( m_selectedColumn == null ) {
			throw new RuntimeException("Trying to manipulate selected column when there is no selected column");
		}
		
		// colNumber is a gap between columns, so size() is valid and means after the last column.
		if( colNumber < 0 || colNumber > m_columnList.size() ) {
			throw new RuntimeException("colNumber out of range");
		}
		
		int selectedColNo = getSelectedColumnNumber();

		// The gaps directly before and after the selected column leave the order unchanged.
		if( colNumber == selectedColNo || colNumber == selectedColNo + 1 ) {
			return;
		}
		
		int actualColNo = colNumber;

		// Removing the column first shifts later positions down by one. For example, in A B C D
		// with B selected, target 3 becomes 2, giving A C B D.
		if( selectedColNo < colNumber ) {
			actualColNo--;
		}
		
		m_columnList.remove(selectedColNo);
		m_columnList.add(actualColNo, m_selectedColumn);
		
	}//public void moveSelectedColumnTo(final int colNumber)
	
	/**
	 * Moves the selected column up one step in the list of columns.
	 * <br/><br/>
	 * The method has no effect if the selected column is already first in the list.
	 * <br/><br/>
	 * Precondition: There must be a selected column or else the method throws a RuntimeException.
	 */
	public void moveSelectedColumnUp() {
		
		if( m_selectedColumn == null ) {
			throw new RuntimeException("Trying to manipulate selected column when there is no selected column");
		}
		
		int selectedColNo = getSelectedColumnNumber();
		
		if( selectedColNo == 0 ) {
			return;
		}
		
		// Target gap selectedColNo-1 lies before the previous column.
		moveSelectedColumnTo(selectedColNo - 1);
		
	}//public void moveSelectedColumnUp()
	
	/**
	 * Moves the selected column down one step in the list of columns.
	 * <br/><br/>
	 * The method has no effect if the selected column is already last in the list.
	 * <br/><br/>
	 * Precondition: There must be a selected column or else the method throws a RuntimeException.
	 */
	public void moveSelectedColumnDown() {
		
		if( m_selectedColumn == null ) {
			throw new RuntimeException("Trying to manipulate selected column when there is no selected column");
		}

		int selectedColNo = getSelectedColumnNumber();
		
		// This guard also keeps the target below size()+1, which moveSelectedColumnTo would
		// reject.
		if( selectedColNo == m_columnList.size() -1 ) {
			return;
		}

		// +1 would be the gap right after the selected column, which changes nothing. +2 is the
		// gap after the next column, so in A B C D with B selected the result is A C B D.
		moveSelectedColumnTo(selectedColNo + 2);
		
	}//public void moveSelectedColumnDown()
	
	/**
	 * Returns the number of columns contained in this model.
	 * 
	 * @return The number of columns.
	 */
	public int getNumberOfColumns() {
		
		return m_columnList.size();
		
	}//public int getNumberOfColumns()
	
	
	
	
	//Tree-methods, begins
	/**
	 * Returns the table that owns these columns.
	 * 
	 * @return The parent.
	 */
	public Object getParent() {
		return m_parent;
	}

	/**
	 * Returns an Image that represents the columns on the UI.
	 * 
	 * @return The representative image.
	 */
	public Image getImage() {
		return m_image;
	}

	/**
	 * Returns a String used as the label on the UI.
	 * 
	 * @return The label string.
	 */
	public String getText() {
		return "Columns";
	}

	/**
	 * Always returns <code>null</code>.
	 * 
	 * @param adapter The requested adapter class.
	 * @return <code>null</code>
	 */
	public Object getAdapter(final Class adapter) {
		return null;
	}

	/**
	 * Indicates whether or not this object in the tree has children.
	 * 
	 * @return True if this node in the tree has children.
	 */
	public boolean hasChildren() {
		if( getNumberOfColumns() > 0 ) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns an Object[] containing the children of this node in the tree.
	 * 
	 * @return The children of this node in the tree
	 */
	public Object[] getChildren() {
		Object[] objects = new Object[getNumberOfColumns()];
		if( objects.length > 0 ) {
			for( int colNo = 0; colNo < objects.length; colNo++ ) {
				objects[colNo] = m_columnList.get(colNo);
			}
			return objects;
		}
		// With no columns this returns null, not an empty array.
		return null;
	}
	
	/**
	 * Disposes the images owned by this class.
	 */
	public void dispose() {
		// Each child is reached through selectColumn, so afterwards the last column is left
		// selected. Call this only once.
		for(int colNo = 0; colNo < getNumberOfColumns(); colNo++) {
			selectColumn(colNo).dispose();
		}
		m_image.dispose();
		m_image = null;
	}//public void dispose()

	public int getTypeMask() {
		return 0;
	}

	//Tree-methods, ends

}//public final class TableColumns implements TreeNode
