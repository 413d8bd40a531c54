/*
 * TableColumn models one column of a table as a node in the editor tree: the name and field
 * heading are stored upper-cased, and the other attributes are kept as given. The label can add a
 * translated heading when the editor has language data loaded and a config project is found. The
 * icon shows whether any index of the owning table uses the column, which it finds by selecting
 * itself in its parent TableColumns. Equality, hash code and ordering all depend only on the name,
 * and the two images each instance creates are released by dispose.
 */
package com.galtarel.mak.ui.editors.dbinterface.model;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

/**
 * @see TableData
 */
public final class TableColumn implements TreeNode, Comparable<TableColumn> {
	
	private String m_name;
	private String m_fieldHeading;
	private String m_editCode;
	private String m_arrayField;
	private String m_arrayIndex;
	private Type m_type;
	
	//Tree-properties
	private TableColumns m_parent;	
	private Image m_nomalColumnImage;
	private Image m_indexColumnImage;
	private DBIModel m_dbiModel;
	
	
	/**
	 * name and fieldHeading must not be null, because both are upper-cased here. The parent stays
	 * null until TableColumns.addColumn calls setParent.
	 */
	public TableColumn(final String name, final String fieldHeading, final String editCode, final String arrayField, 
					   final String arrayIndex, final Type type, final DBIModel dbiModel) {
		
		m_name = name.toUpperCase();
		m_fieldHeading = fieldHeading.toUpperCase();
		m_editCode = editCode;
		m_arrayField = arrayField;
		m_arrayIndex = arrayIndex;
		m_type = type;
		m_parent = null;
		m_nomalColumnImage = MAKUIPlugin.getImageDescriptor("icons/blob.gif").createImage();
		m_indexColumnImage = MAKUIPlugin.getImageDescriptor("icons/diamond.gif").createImage();
		m_dbiModel = dbiModel;
	}
		
	public String getArrayField() {
		return m_arrayField;
	}
	public void setArrayField(final String arrayField) {
		m_arrayField = arrayField;
	}
	public String getArrayIndex() {
		return m_arrayIndex;
	}
	public void setArrayIndex(final String arrayIndex) {
		m_arrayIndex = arrayIndex;
	}
	public String getEditCode() {
		return m_editCode;
	}
	public void setEditCode(final String editCode) {
		m_editCode = editCode;
	}
	public String getFieldHeading() {
		return m_fieldHeading;
	}
	public void setFieldHeading(final String fieldHeading) {
		m_fieldHeading = fieldHeading.toUpperCase();
	}
	public String getName() {
		return m_name;
	}
	/**
	 * Upper-casing on every set keeps the name in the same form that equals, hashCode and
	 * compareTo rely on.
	 */
	public void setName(final String name) {
		m_name = name.toUpperCase();
	}
	public Type getType() {
		return m_type;
	}
	public void setType(final Type type) {
		m_type = type;
	}
	public Object getParent() {
		return m_parent;
	}
	
	/**
	 * Package-private so that only TableColumns links a column to its list, which it does before
	 * adding the column.
	 */
	void setParent(final TableColumns parent) {
		m_parent = parent;
	}

	/**
	 * Selects this column in its parent and returns the index column image if the
	 * column is used by an index, the normal column image otherwise.
	 * 
	 * @return The image for this column.
	 */
	public Image getImage() {
		// Selecting the column changes the parent's selected column as a side effect. getColNumber
		// matches names case-insensitively and throws if this column is not in the parent's list.
		// A column with no parent fails here.
		final TableColumns tableColumns = (TableColumns)getParent();
		int colNumber = tableColumns.getColNumber(getName());
		tableColumns.selectColumn(colNumber);
		if( ((TableColumns)getParent()).selectedColumnIsUsedByAnIndex() ) {
			return m_indexColumnImage;
		}
		return m_nomalColumnImage;
	}


	public String getText() {
		DatabaseInterfaceEditor editor = m_dbiModel.getEditor();
		// When translation applies, a column named CONO whose heading translates to D gets the
		// label "CONO [D]". Otherwise the label is the plain name.
		if(editor.isLangLoaded() ) {
			IProject configProject = EditorUtils.getConfigProject(editor.getFile());
			if(configProject != null) {
				final MovexSystem system = editor.getMovexSystem();
				final String description = LangUtils.getTranslation(getFieldHeading(), configProject, system);
				return new StringBuilder(String.valueOf(getName())).append(" [").append(description).append("]").toString();
			}
		}
		return getName();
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

	/**
	 * Because names are always upper-case, this case-sensitive order is alphabetical.
	 * TableColumns.getColumnNames relies on it through a TreeSet.
	 */
	public int compareTo(final TableColumn tableColumn) {
		return getName().compareTo(tableColumn.getName());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_name == null) ? 0 : m_name.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final TableColumn other = (TableColumn) obj;
		if (m_name == null) {
			if (other.m_name != null)
				return false;
		} else if (!m_name.equals(other.m_name))
			return false;
		return true;
	}

	/**
	 * Disposes the images owned by this class.
	 */
	public void dispose() {
		// After this, both image fields are null, so getImage returns null.
		m_nomalColumnImage.dispose();
		m_indexColumnImage.dispose();
		m_nomalColumnImage = null;
		m_indexColumnImage = null;
	}//public void dispose()

	public int getTypeMask() {
		return 0;
	}

}//public final class TableColumn implements TreeNode, Comparable<TableColumn>
