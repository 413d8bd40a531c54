/*
 * Holds one condition of a condition list and presents it as a leaf tree node with a fixed image.
 * The name is stored upper-cased, and the constructor rewrites the operator "<>" to "IS NOT". The
 * owning Conditions sets its parent and its id, which tracks its position in that list. The image
 * is created once per instance and must be released with dispose.
 */
package com.galtarel.mak.ui.editors.dbinterface.model;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;

import org.eclipse.swt.graphics.Image;

public final class Condition implements TreeNode {

	/**
	 * Zero until a Conditions list assigns the index this condition holds in that list.
	 */
	private int				m_id;
	private String			m_name;
	private String			m_property;
	private String			m_operator;
	private String			m_value;
	private Conditions		m_parent;
	private Image			m_image;

	public Condition(final String name, final String property,
			final String operator, final String value) {
		m_id = 0;
		m_name = name.toUpperCase();
		m_property = property;
		// Handles the "<>" operator
		if (operator.equals(DBIConst.OPERATOR_VALUES[DBIConst.OPERATOR_VALUES.length - 1]))
		{
			// Set "IS NOT" as the operator
			m_operator = DBIConst.OPERATOR_VALUES[DBIConst.OPERATOR_VALUES.length - 2];
		}
		else
		{
			// Any other operator is kept as given; setOperator stores its argument with no such
			// rewrite.
			m_operator = operator;
		}
		
		m_value = value;
		m_parent = null;
		m_image = MAKUIPlugin
				.getImageDescriptor("icons/diamond.gif").createImage();//$NON-NLS-1$
	}

	int getId() {
		return m_id;
	}
	
	void setId(final int id) {
		m_id = id;
	}
	
	public String getName() {
		return m_name;
	}

	public void setName(final String name) {
		m_name = name.toUpperCase();
	}

	public String getOperator() {
		return m_operator;
	}

	public void setOperator(final String operator) {
		m_operator = operator;
	}

	public String getProperty() {
		return m_property;
	}

	public void setProperty(final String property) {
		m_property = property;
	}

	public String getValue() {
		return m_value;
	}

	public void setValue(final String value) {
		m_value = value;
	}

	public Object getParent() {
		return m_parent;
	}
	
	void setParent(final Conditions parent) {
		m_parent = parent;
	}
	
	public Image getImage() {
		return m_image;
	}

	public int getTypeMask() {
		return 0;
	}

	/**
	 * For example, property "AND", name "QTY", operator ">" and value "5" give "AND QTY > 5"; an
	 * empty property drops the leading word.
	 */
	public String getText() {
		if (getProperty().equals(""))//$NON-NLS-1$
			return getName() + " " + getOperator() + " " + getValue();//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
		else
			return getProperty() + " " + getName() + " " + getOperator() + " " + getValue();//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
	}

	public Object getAdapter(final Class adapter) {
		return null;
	}

	public boolean hasChildren() {
		return false;
	}

	public Object[] getChildren() {
		return null;
	}

	public void dispose() {
		m_image.dispose();
		m_image = null;
	}
}
