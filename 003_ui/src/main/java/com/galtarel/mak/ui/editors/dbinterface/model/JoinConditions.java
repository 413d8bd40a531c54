package com.galtarel.mak.ui.editors.dbinterface.model;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.graphics.Image;

/**
 * @see TableData
 */
public final class JoinConditions implements TreeNode {
	
	/**
	 * Holds the JoinCondition objects in insertion order, and a condition's list position is its
	 * condition number. Two conditions count as duplicates when join table, from field and to
	 * field all match ignoring case. addJoinCondition and changeSelectedJoinCondition reject such
	 * duplicates.
	 */
	private List m_joinConditionList = new LinkedList();
	/**
	 * Holds a reference to the selected condition, not its position, and null means none is
	 * selected. It is set by selectJoinCondition, which addJoinCondition and dispose also call,
	 * and cleared by removeSelectedJoinCondition.
	 */
	private JoinCondition m_selectedJoinCondition = null;
	
	//Tree-properties
	private Index m_parent;
	/**
	 * Created in the constructor and owned by this object. dispose() releases it and sets it to
	 * null.
	 */
	private Image m_image;
	
	public JoinConditions(Index parent) {
		m_parent = parent;
		m_image = MAKUIPlugin.getImageDescriptor("icons/list.gif").createImage();
	}
	
	/**
	 * Tests the join condition with the parameter table and fields to see if it exists in the model.
	 */
	public boolean joinConditionExists(String joinTable, String fromField, String toField) {
		
		if( joinTable == null ) {
			throw new RuntimeException("joinTable == null");
		}

		if( fromField == null ) {
			throw new RuntimeException("fromField == null");
		}

		if( toField == null ) {
			throw new RuntimeException("toField == null");
		}
		
		// All three parts are compared ignoring case, so "ORDERS"/"CONO"/"CONO" matches
		// "orders"/"cono"/"cono".
		for( int conditionNo = 0; conditionNo < m_joinConditionList.size(); conditionNo++ ) {
			if( ((JoinCondition)m_joinConditionList.get(conditionNo)).getJoinTable().equalsIgnoreCase(joinTable) &&
				((JoinCondition)m_joinConditionList.get(conditionNo)).getFromField().equalsIgnoreCase(fromField) &&
				((JoinCondition)m_joinConditionList.get(conditionNo)).getToField().equalsIgnoreCase(toField) ) {
				return true;
			}
		}
		
		return false;
		
	}//public boolean joinConditionExists(String joinTable, String fromField, String toField)
	
	/**
	 * Navigates through all join conditions and looks for the fromField.<p><p>
	 * 
	 * @param fromField The field name to search for.
	 * @return <code>true</code> if there is a join condition with fromField <code>false</code> otherwise.
	 */
	public boolean joinConditionExists(String fromField) {
		
		if( fromField == null ) {
			throw new RuntimeException("fromField == null");
		}
		
		for( int conditionNo = 0; conditionNo < m_joinConditionList.size(); conditionNo++ ) {
			// Only the from field is compared and the join table is ignored, so a field name
			// matches whichever table it is joined to. TableColumns.selectedColumnIsUsedByAnIndex
			// relies on this lookup.
			if ( ((JoinCondition)m_joinConditionList.get(conditionNo)).getFromField().equalsIgnoreCase(fromField) ) {
				return true;
			}
		}
		
		return false;
		
	}//public boolean joinConditionExists(String fromField)
	
	/**
	 * Creates a new instance of the standard join condition: 
	 * <code>JoinCondition("", "NEW", "")</code><p>
	 * If that one already exists, a serial number starting at 2 is appended to "NEW".<p>
	 * 
	 * @return A new instance of a join condition.
	 */
	public JoinCondition createDefaultNewJoinCondition() {
		
		String table = "";
		String fromField = "NEW";
		String toField = "";
		int serialNumber = 1;
		
		// Only conditions whose table and to field are both empty can block a name. For example,
		// if "NEW" and "NEW2" exist that way, the loop returns "NEW3". Serial number 1 is never
		// appended.
		while ( joinConditionExists(table, fromField, toField) ) {
			serialNumber++;
			fromField = "NEW" + serialNumber;
		}
		
		// The condition is not added to the list here; the caller must pass it to
		// addJoinCondition.
		return new JoinCondition(table, fromField, toField);

	}//public JoinCondition createDefaultNewJoinCondition()
	
	/**
	 * Adds the given condition after making sure that the condition doesn't already exist.
	 * 
	 * @param joinCondition The join condition to add.
	 */
	public void addJoinCondition(JoinCondition joinCondition) {
		
		if( joinCondition == null ) {
			throw new RuntimeException("joinCondition == null");
		}

		for( int conditionNo = 0; conditionNo < m_joinConditionList.size(); conditionNo++ ) {
			if( ((JoinCondition)m_joinConditionList.get(conditionNo)).getJoinTable().equalsIgnoreCase(joinCondition.getJoinTable()) &&
				((JoinCondition)m_joinConditionList.get(conditionNo)).getFromField().equalsIgnoreCase(joinCondition.getFromField()) &&
				((JoinCondition)m_joinConditionList.get(conditionNo)).getToField().equalsIgnoreCase(joinCondition.getToField()) ) {
				throw new RuntimeException("Duplicate join condition: " + joinCondition.getFromField());
			}
		}
		
		// The parent is set before the condition is added. The new condition then becomes the
		// selected one, so getSelectedJoinCondition works straight after adding.
		joinCondition.setParent(this);
		m_joinConditionList.add(joinCondition);
		selectJoinCondition(m_joinConditionList.size() - 1);

	}//public void addJoinCondition(JoinCondition joinCondition)
	
	/**
	 * Navigates through all join conditions and returns the join tables as a String[].<p>
	 * The String[] is sorted in alphabetical order. Duplicates are removed.
	 * <p><p>
	 * 
	 * @return The joined tables as a String[].
	 */
	public String[] getJoinedTableNames() {
		
		Object[] objectArray = null;
		String[] stringArray = null;
		// TreeSet sorts and removes duplicates using case-sensitive String order. So "ITEMS" and
		// "items" both appear, and upper-case names sort before lower-case ones, unlike the
		// case-insensitive matching used elsewhere.
		Set sortedNames = new TreeSet();
		
		for( int conditionNo = 0; conditionNo < m_joinConditionList.size(); conditionNo++ ) {
			sortedNames.add( ((JoinCondition)m_joinConditionList.get(conditionNo)).getJoinTable() );
		}
		
		objectArray = sortedNames.toArray();			
		stringArray = new String[objectArray.length];
		
		for( int arrIdx = 0; arrIdx < objectArray.length; arrIdx++ ) {
			stringArray[arrIdx] = (String)objectArray[arrIdx];
		}
		
		return stringArray;
		
	}//public String[] getJoinedTableNames()
	
	/**
	 * In addition to the names of the join tables, the name of the main table is also included in the array the method returns.<p>
	 * The main table comes first, followed by the join tables in the order they first appear. Duplicates are removed.<p><p>
	 * 
	 * @return All the names of the tables that are used in the join conditions, including the name of the main table.
	 */
	public String[] getJoinTableNames() {
		
		List tableNames = new ArrayList();
		
		// The main table always comes first. The cast throws ClassCastException if the index's
		// parent is not a TableData.
		tableNames.add( ((TableData)m_parent.getParent()).getName() );
		
		for( int conditionNo = 0; conditionNo < m_joinConditionList.size(); conditionNo++ ) {
			String tableName = ((JoinCondition)m_joinConditionList.get(conditionNo)).getJoinTable();
			// contains() uses case-sensitive equals. A join on the main table itself is not listed
			// twice. For example, main "ORDERS" with joins ITEMS, ITEMS, CUST gives {ORDERS,
			// ITEMS, CUST}.
			if( !tableNames.contains(tableName) ) {
				tableNames.add(tableName);
			}
		}
		
		String[] stringArray = new String[ tableNames.size() ];
		
		for( int i = 0; i < tableNames.size(); i++ ) {
			stringArray[i] = (String)tableNames.get(i);
		}
		
		return stringArray;
		
	}//public String[] getJoinTableNames()
	
	/**
	 * Navigates through all join conditions and returns those join conditions that belong to the parameter tableName.<p>
	 * The JoinCondition[] is returned in the order in which the conditions were added to the list.<p><p>
	 * 
	 * @param tableName The table to search for.
	 * @return The join conditions that belong to the tableName table.
	 */
	public JoinCondition[] getConditionsBelongingToJoinTable(String tableName) {
		
		JoinCondition currentCondition = null;
		Object[] objectArray = null;
		JoinCondition[] joinConditionArray = null;
		List joinConditionList = new LinkedList();
	
		for( int conditionNo = 0; conditionNo < m_joinConditionList.size(); conditionNo++ ) {
			currentCondition = (JoinCondition)m_joinConditionList.get(conditionNo);
			// equalsIgnoreCase(null) is false, so a null tableName yields an empty array. The
			// result is never null.
			if( currentCondition.getJoinTable().equalsIgnoreCase(tableName) ) {
				joinConditionList.add( m_joinConditionList.get(conditionNo) );
			}
		}
		
		objectArray = joinConditionList.toArray();

		joinConditionArray = new JoinCondition[ objectArray.length ];
		
		for( int arrIdx = 0; arrIdx < objectArray.length; arrIdx++ ) {
			joinConditionArray[arrIdx] = (JoinCondition)objectArray[arrIdx];
		}
		
		return joinConditionArray;
		
	}//public JoinCondition[] getConditionsBelongingToJoinTable(String tableName)
	
	/**
	 * Determines the position in the list of join conditions of the parameter join condition.
	 * 
	 * @param joinTable The joined table to search for.
	 * @param fromField The field to search for.
	 * @param toField The field to search for.
	 * @return The position of the matching join condition.
	 * @pre The join condition must exist and the method throws a
	 * <code>RuntimeException</code> if it doesn't.
	 */
	public int getJoinConditionNumber(String joinTable, String fromField, String toField) {
		
		if( joinTable == null ) {
			throw new RuntimeException("joinTable == null");
		}

		if( fromField == null ) {
			throw new RuntimeException("fromField == null");
		}

		if( toField == null ) {
			throw new RuntimeException("toField == null");
		}
		
		for( int conditionNo = 0; conditionNo < m_joinConditionList.size(); conditionNo++ ) {
			if( ((JoinCondition)m_joinConditionList.get(conditionNo)).getJoinTable().equalsIgnoreCase(joinTable) &&
				((JoinCondition)m_joinConditionList.get(conditionNo)).getFromField().equalsIgnoreCase(fromField) &&
				((JoinCondition)m_joinConditionList.get(conditionNo)).getToField().equalsIgnoreCase(toField) ) {
				return conditionNo;
			}
		}
		
		// The message names only the from field, in upper case, even though all three parts were
		// searched.
		throw new RuntimeException("No join condition with name: " + fromField.toUpperCase() + " exists");
		
	}//public int getJoinConditionNumber(String joinTable, String fromField, String toField)

	/**
	 * Selects the join condition at the given position and returns a reference to the
	 * JoinCondition at that position.
	 * <p>Valid conditionNumbers start at 0 and end at getNumberOfJoinConditions() -1<p><p>
	 * 
	 * @param conditionNumber The position of the JoinConditon to select.
	 * @pre The parameter must be valid. The method throws a
	 * <code>RuntimeException</code> if it isn't.
	 * @return A reference to the JoinCondition that has just been assigned to
	 * m_selectedJoinCondition.
	 */
	public JoinCondition selectJoinCondition(int conditionNumber) {
		
		if( m_joinConditionList.size() == 0 ) {
			throw new RuntimeException("Trying to select join condition when there is no join condition available");
		}
		
		if( conditionNumber < 0 || conditionNumber >= m_joinConditionList.size() ) {
			throw new RuntimeException("conditionNumber out of range");
		}
		
		// The reference is stored, so the position has to be searched for again in
		// getSelectedJoinConditionNumber.
		m_selectedJoinCondition = (JoinCondition)m_joinConditionList.get(conditionNumber);
		
		return m_selectedJoinCondition;
		
	}//public JoinCondition selectJoinCondition(int conditionNumber)
	
	/**
	 * Indicates whether or not a join condition is selected.
	 * 
	 * @return True if there is an selected join condition, false otherwise.
	 */
	public boolean aJoinConditionIsSelected() {
		
		if( m_selectedJoinCondition != null ) {
			return true;
		}
		
		return false;
		
	}//public boolean aJoinConditionIsSelected()
	
	/**
	 * Returns a reference to the selected join condition.
	 * 
	 * @return A reference to the selected join condition.
	 */
	public JoinCondition getSelectedJoinCondition() {
		
		if( m_selectedJoinCondition == null ) {
			throw new RuntimeException("Trying to manipulate selected join condition when there is no selected join condition");
		}
		
		return m_selectedJoinCondition;
		
	}//public JoinCondition getSelectedJoinCondition()
	
	/**
	 * Determines the position in the list of the <i>selected</i> join condition.
	 * <p>Valid positions are 0 to getNumberOfJoinConditions() -1.<p>
	 * 
	 * @return Returns the position of the selected join condition.
	 * @pre There must be a selected join condition or else the method throws a
	 * <code>RuntimeException</code>.
	 */
	public int getSelectedJoinConditionNumber() {
		
		if( m_selectedJoinCondition == null ) {
			throw new RuntimeException("Trying to manipulate selected join condition when there is no selected join condition");
		}
		
		// The match is by value, ignoring case, not by identity. Because duplicates are rejected,
		// the first match is the selected condition.
		for( int conditionNo = 0; conditionNo < m_joinConditionList.size(); conditionNo++ ) {
			if( ((JoinCondition)m_joinConditionList.get(conditionNo)).getJoinTable().equalsIgnoreCase(m_selectedJoinCondition.getJoinTable()) &&
				((JoinCondition)m_joinConditionList.get(conditionNo)).getFromField().equalsIgnoreCase(m_selectedJoinCondition.getFromField()) &&
				((JoinCondition)m_joinConditionList.get(conditionNo)).getToField().equalsIgnoreCase(m_selectedJoinCondition.getToField()) ) {
				return conditionNo;
			}
		}
		
		throw new RuntimeException("The selected join condition (" + m_selectedJoinCondition.getFromField() + ") is not present.");
		
	}//public int getSelectedJoinConditionNumber()
	
	/**
	 * Changes the join table and fields of the selected join condition.
	 * 
	 * @param joinTable The name of the joined table in the selected join condition.
	 * @param fromField The name of the from field in the selected join condition.
	 * @param toField The name of the to field in the selected join condition.
	 * @pre There must be a selected join condition or else the method throws a RuntimeException.
	 */
	public void changeSelectedJoinCondition(String joinTable, String fromField, String toField) {
		
		if( m_selectedJoinCondition == null ) {
			throw new RuntimeException("Trying to manipulate selected join condition when there is no selected join condition");
		}
		
		// The selected object itself is skipped by identity, so keeping its values or changing
		// only their case is not reported as a duplicate.
		for( int conditionNo = 0; conditionNo < m_joinConditionList.size(); conditionNo++ ) {
			if( m_joinConditionList.get(conditionNo) != m_selectedJoinCondition &&
				((JoinCondition)m_joinConditionList.get(conditionNo)).getJoinTable().equalsIgnoreCase(joinTable) &&
				((JoinCondition)m_joinConditionList.get(conditionNo)).getFromField().equalsIgnoreCase(fromField) &&
				((JoinCondition)m_joinConditionList.get(conditionNo)).getToField().equalsIgnoreCase(toField) ) {
				throw new RuntimeException("Duplicate join condition: " + fromField);
			}
		}
		
		// The setters run only after the whole list has passed the duplicate check, so a rejected
		// change leaves the condition untouched.
		m_selectedJoinCondition.setJoinTable(joinTable);
		m_selectedJoinCondition.setFromField(fromField);
		m_selectedJoinCondition.setToField(toField);
		
	}//public void changeSelectedJoinCondition(String joinTable, String fromField, String toField)
	
	/**
	 * Removes the selected join condition.
	 * <p>The method has side effects. The selected join condition is removed from the join condition list 
	 * and when the method returns, no join condition is selected.<p>
	 * 
	 * @pre There must be a selected join condition or else the method throws a
	 * <code>RuntimeException</code>.
	 */
	public void removeSelectedJoinCondition() {
		
		if( m_selectedJoinCondition == null ) {
			throw new RuntimeException("Trying to manipulate selected join condition when there is no selected join condition");
		}

		// The position is looked up before the selection is cleared, because
		// getSelectedJoinConditionNumber throws when nothing is selected.
		m_joinConditionList.remove( getSelectedJoinConditionNumber() );

		m_selectedJoinCondition = null;
		
	}//public void removeSelectedJoinCondition()
	
	/**
	 * Returns the number of join conditions.
	 *  
	 * @return The number of join conditions.
	 */
	public int getNumberOfJoinConditions() {
		
		return m_joinConditionList.size();
		
	}//public int getNumberOfJoinConditions()
	
	
	
	
	//Tree-methods, begins
	/**
	 * Returns the index that owns these join conditions.
	 * 
	 * @return The parent.
	 */
	public Object getParent() {
		return m_parent;
	}

	/**
	 * Returns an Image that represents the join conditions on the UI.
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
		return "Join Conditions";
	}

	/**
	 * Always returns <code>null</code>.
	 * 
	 * @param adapter The requested adapter class.
	 * @return <code>null</code>
	 */
	public Object getAdapter(Class adapter) {
		return null;
	}

	/**
	 * Indicates whether or not this object in the tree has children.
	 * 
	 * @return True if this node in the tree has children.
	 */
	public boolean hasChildren() {
		if( getNumberOfJoinConditions() > 0 ) {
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
		Object[] objects = new Object[getNumberOfJoinConditions()];
		if( objects.length > 0 ) {
			for( int conditionNo = 0; conditionNo < objects.length; conditionNo++ ) {
				objects[conditionNo] = m_joinConditionList.get(conditionNo);
			}
			return objects;
		}
		// With no conditions this returns null, not an empty array.
		return null;
	}
	
	/**
	 * Disposes the images owned by this class.
	 */
	public void dispose() {
		// Each child is reached through selectJoinCondition, so afterwards the last condition is
		// left selected. Call this only once, because a second call dereferences the nulled
		// m_image.
		for(int conditionNo = 0; conditionNo < getNumberOfJoinConditions(); conditionNo++) {
			selectJoinCondition(conditionNo).dispose();
		}
		m_image.dispose();
		m_image = null;
	}//public void dispose()

	public int getTypeMask() {
		return 0;
	}

	//Tree-methods, ends

}//public final class JoinConditions implements TreeNode
