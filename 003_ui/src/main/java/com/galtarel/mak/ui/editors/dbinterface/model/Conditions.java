/*
 * Keeps the ordered conditions under an Index as tree children and tracks at most one selected
 * condition. Adding a condition sets its parent, gives it an id equal to its list position and
 * selects it. Removal works only on the selected condition: it renumbers the ids after it and
 * clears the selection. Methods that act on the selection throw RuntimeException when none is
 * selected, so callers select first. dispose releases every condition's image and then its own.
 */
package com.galtarel.mak.ui.editors.dbinterface.model;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public final class Conditions implements TreeNode {

	/**
	 * Raw list of Condition; each element's id is kept equal to its index.
	 */
	private List		m_conditionList;
	/**
	 * Null until addCondition or selectCondition sets it, and null again after
	 * removeSelectedCondition.
	 */
	private Condition 	m_selectedCondition;
	private Index		m_parent;
	private Image		m_image;
	
	public Conditions(final Index parent) {
		m_conditionList = new LinkedList();
		m_selectedCondition = null;
		m_parent = parent;
		m_image = MAKUIPlugin
				.getImageDescriptor("icons/list.gif").createImage();//$NON-NLS-1$
	}

	public boolean conditionExists(final String name) {
		if (name == null)
			throw new RuntimeException("name == null");//$NON-NLS-1$
		
		// Matching ignores case; names are stored upper-cased anyway.
		for (int conditionNo = 0; conditionNo < m_conditionList.size(); conditionNo++)
			if (((Condition) m_conditionList.get(conditionNo))
					.getName().equalsIgnoreCase(name))
				return true;
		
		return false;
	}
	
	/**
	 * The new condition is only built, not added; its empty property makes getText omit the
	 * leading word.
	 */
	public Condition createDefaultNewCondition() {
		return new Condition("NEW", "", "", "");//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
	}
	
	public void addCondition(final Condition condition) {
		if(condition == null)
			throw new RuntimeException("condition == null");//$NON-NLS-1$
		
		condition.setParent(this);
		// Taking the size before add makes the id equal the new element's index.
		condition.setId(m_conditionList.size());
		m_conditionList.add(condition);
		selectCondition(m_conditionList.size() - 1);
	}
	
	public int getConditionNumber(final Condition condition) {
		if (condition == null)
			throw new RuntimeException("condition == null");//$NON-NLS-1$
		
		// Compares references, so an equal but distinct Condition is not found.
		for (int conditionNo = 0; conditionNo < m_conditionList.size(); conditionNo++)
			if ((Condition) m_conditionList.get(conditionNo) == condition)
				return conditionNo;
		
		throw new RuntimeException("The condition with name: " + condition.getName() + " does not exist.");//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	}
	
	public Condition selectCondition(final int conditionNumber) {
		if (m_conditionList.size() == 0)
			throw new RuntimeException(
					"Trying to select condition when there is no condition available");//$NON-NLS-1$
		
		if (conditionNumber < 0 || conditionNumber >= m_conditionList.size())
			throw new RuntimeException("conditionNumber out of range");//$NON-NLS-1$
		
		m_selectedCondition = (Condition) m_conditionList
				.get(conditionNumber);
		
		return m_selectedCondition;
	}
	
	public boolean aConditionIsSelected() {
		if (m_selectedCondition != null)
			return true;
		else
			return false;
	}
	
	public Condition getSelectedCondition() {
		if (m_selectedCondition == null)
			throw new RuntimeException(
					"Trying to manipulate selected condition when there is no selected condition");//$NON-NLS-1$
		
		return m_selectedCondition;
	}
	
	public int getSelectedConditionNumber() {
		if (m_selectedCondition == null)
			throw new RuntimeException(
					"Trying to manipulate selected condition when there is no selected condition");//$NON-NLS-1$
		
		for (int conditionNo = 0; conditionNo < m_conditionList.size(); conditionNo++)
			if (((Condition) m_conditionList.get(conditionNo)).getId() == m_selectedCondition.getId())
				return conditionNo;
					
		throw new RuntimeException("No condition present which has the same id as the selected condition");//$NON-NLS-1$
	}
	
	public void changeSelectedCondition(final String name, final String property,
			final String operator, final String value) {
		
		if (m_selectedCondition == null)
			throw new RuntimeException(
					"Trying to manipulate selected condition when there is no selected condition");//$NON-NLS-1$

		// setName upper-cases the name, but the operator is stored as passed, without the
		// constructor's "<>" rewrite.
		m_selectedCondition.setName(name);
		m_selectedCondition.setProperty(property);
		m_selectedCondition.setOperator(operator);
		m_selectedCondition.setValue(value);
	}
	
	public void removeSelectedCondition() {
		if (m_selectedCondition == null)
			throw new RuntimeException(
					"Trying to manipulate selected condition when there is no selected condition");//$NON-NLS-1$
		
		int selectedConditionNo = getSelectedConditionNumber();
		int id = 0;
		
		// Must decrement all the following ids here
		for (int conditionNo = selectedConditionNo + 1; conditionNo < m_conditionList.size(); conditionNo++) {
			id = ((Condition) m_conditionList.get(conditionNo)).getId();
			id--;
			((Condition) m_conditionList.get(conditionNo)).setId(id);
		}
		
		m_conditionList.remove(selectedConditionNo);
		// The removed condition is not disposed here, and a new selection must be made before the
		// next selected-condition call.
		m_selectedCondition = null;
	}
	
	public int getNumberOfConditions() {
		return m_conditionList.size();
	}
	
	public Object getParent() {
		return m_parent;
	}
	
	public Image getImage() {
		return m_image;
	}

	public int getTypeMask() {
		return 0;
	}

	public String getText() {
		return "Conditions";//$NON-NLS-1$
	}

	public Object getAdapter(final Class adapter) {
		return null;
	}

	public boolean hasChildren() {
		if(getNumberOfConditions() > 0)
			return true;
		else
			return false;
	}

	public Object[] getChildren() {
		Object[] children = new Object[getNumberOfConditions()];
		
		// With no conditions this returns null instead of an empty array.
		if(children.length > 0) {
			for(int conditionNo = 0; conditionNo < children.length; conditionNo++)
				children[conditionNo] = m_conditionList.get(conditionNo);

			return children;
		}
		else
			return null;
	}

	public void dispose() {
		// Goes through selectCondition, so the selection ends on the last condition; with an empty
		// list the loop does not run and nothing throws.
		for (int conditionNo = 0; conditionNo < getNumberOfConditions(); conditionNo++)
			selectCondition(conditionNo).dispose();

		m_image.dispose();
		m_image = null;
	}
}
