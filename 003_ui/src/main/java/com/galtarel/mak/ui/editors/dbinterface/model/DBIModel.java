/*
 * Ties the TableData loaded for one table file and system to the editor showing it and to a flag
 * for whether the table is new; dispose passes on to the TableData.
 */
package com.galtarel.mak.ui.editors.dbinterface.model;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.resources.IFile;

/**
 * Represents a model for the table description.
 * Contains a table object.
 */
public final class DBIModel {
	
	private TableData 				m_tableData;
	private DatabaseInterfaceEditor m_editor;
	private boolean 				m_newTable;
	
	public DBIModel(final IFile tableFile, final MovexSystem system, final DatabaseInterfaceEditor editor, final boolean newTable) throws MAKException {
		// Runs first, so while TableData's constructor executes, getEditor() returns null and
		// isNewTable() false; a MAKException from it aborts construction.
		m_tableData = new TableData(tableFile, system, this);
		m_editor = editor;
		m_newTable = newTable;
	}
	
	public TableData getTableData() {
		return m_tableData;
	}
	
	public boolean isNewTable() {
		return m_newTable;
	}
	
	public DatabaseInterfaceEditor getEditor() {
		return m_editor;		
	}

	public void dispose() {
		m_tableData.dispose();
	}
}
