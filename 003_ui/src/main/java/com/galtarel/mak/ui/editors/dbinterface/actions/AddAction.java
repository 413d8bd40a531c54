/*
 * Adds a default child under the first selected tree node, choosing what to create from that
 * node's type: an index, a table column, an index column, a condition, or a join condition while
 * the table data still allows joins. After a successful add it refreshes the parent, selects and
 * reveals the new node, refreshes the table columns node where needed and marks the editor dirty.
 * Any other node type, an empty selection or a refused add changes nothing.
 */
package com.galtarel.mak.ui.editors.dbinterface.actions;

import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.Condition;
import com.galtarel.mak.ui.editors.dbinterface.model.Conditions;
import com.galtarel.mak.ui.editors.dbinterface.model.Index;
import com.galtarel.mak.ui.editors.dbinterface.model.IndexColumn;
import com.galtarel.mak.ui.editors.dbinterface.model.IndexColumns;
import com.galtarel.mak.ui.editors.dbinterface.model.JoinCondition;
import com.galtarel.mak.ui.editors.dbinterface.model.JoinConditions;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumn;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumns;
import com.galtarel.mak.ui.editors.dbinterface.model.TableData;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;

public class AddAction extends Action
{
	private DatabaseInterfaceEditor m_editor;
    /**
     * Taken once in the constructor, so the editor's model must already exist when the action is
     * built. It supplies the column names and is the node refreshed after adds that touch column
     * usage.
     */
    private TableColumns m_tableColumns;

    public AddAction (final DatabaseInterfaceEditor editor, final String text)
    {
        super(text);
		m_editor = editor;
    	m_tableColumns = m_editor.getDBIModel ().getTableData ().getTableColumns ();
    }

    /**
	 * <code>IAction</code> implementation that adds a new child node to the
	 * selected parent node in a tree viewer.
	 */
    @Override
    public final void run () 
    {
        TableData tableData = m_editor.getDBIModel ().getTableData();
        TreeViewer viewer = m_editor.getViewer ();;
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection ();
        Object newObj = null;
        Object parentElement = selection.getFirstElement ();
    	boolean refreshTableColumnsNode = false;
    	// The names are read before the type check, but they are only used in the index column
    	// branch.
    	String[] columnNames = m_tableColumns.getColumnNames ();

    	/**
    	 * Support add for different types of nodes
    	 */
        if (parentElement instanceof TableData)
        {
            Index newIndex = tableData.createDefaultNewIndex ();
            tableData.addIndex (newIndex);
            newObj = newIndex;
        }
        else if (parentElement instanceof TableColumns)
        {
            TableColumns tableColumns = (TableColumns) parentElement;
            TableColumn newColumn = tableColumns.createDefaultNewTableColumn ();
            tableColumns.addColumn (newColumn);
            newObj = newColumn;
        }
        else if (parentElement instanceof IndexColumns)
        {
        	// Adding an index column, condition or join can change what the table columns node
        	// shows, so that node is refreshed as well as the parent.
        	refreshTableColumnsNode = true;
            IndexColumns indexColumns = (IndexColumns) parentElement;
            
            // A free table column must exist. If the table has no columns, this test fails and
            // columnNames[0] is never read.
            if (indexColumns.getNumberOfColumns() < tableData.getTableColumns ().getNumberOfColumns ())
			{
            	/* 
            	 * We have a key with less columns then the table.
            	 * Find a column that isn't part of this key and
            	 * create a default value
            	 */
            	String newName = columnNames [0];
            	String[] indexNames = indexColumns.getColumnNames ();
            	int i = 1;
	            	
				// The first table column not already in the index is chosen, compared without
				// case. The scan restarts whenever the candidate is taken. For table columns A, B,
				// C and index columns A, B: A matches, so the candidate becomes B; the restart
				// finds B, so it becomes C; the last pass finds no match, and C is used. The size
				// check keeps i in range as long as each index column names a distinct table
				// column.
				for (int j = 0; j < indexColumns.getNumberOfColumns (); j++)
				{
					if (newName.equalsIgnoreCase (indexNames [j].toString ()))
					{
						newName = columnNames [i].toString ();
						i++;
						/* Restart the check with the first key column */
						j = -1;
					}
				}

				IndexColumn newColumn = indexColumns.createDefaultNewIndexColumn (newName);
				indexColumns.addColumn (newColumn);
				newObj = newColumn;
			}
            else
            {
            	// The index already holds as many columns as the table, so nothing is added and
            	// newObj stays null.
            	MessageDialog.openError (Display.getDefault ().getActiveShell (), 
            								Labels.getString ("error"), 
            								Messages.getString ("DBIEditor.error.all_keys_are_in"));
            }
        }
        else if (parentElement instanceof Conditions)
        {
            refreshTableColumnsNode = true;
            Conditions conditions = (Conditions)parentElement;
            Condition newCondition = conditions.createDefaultNewCondition ();
            conditions.addCondition (newCondition);
            newObj = newCondition;
        }
        else if (parentElement instanceof JoinConditions)
        {
        	/* Joins are obsolete; only add one when the table data still allows it */
        	if (tableData.canAddJoins ())
        	{
	            refreshTableColumnsNode = true;
	            JoinConditions joinConditions = (JoinConditions)parentElement;
	            JoinCondition newJoin = joinConditions.createDefaultNewJoinCondition ();
	            joinConditions.addJoinCondition (newJoin);
	            newObj = newJoin;
        	}
        	else
        	{
        		showInfoOnJoins ();
        	}
        }
        
        /**
         * refresh element
         */
        if (newObj != null) 
        {
        	// The parent is refreshed first so the new node exists in the tree before it is
        	// revealed and selected.
        	viewer.refresh (parentElement);
        	viewer.expandToLevel (newObj, 0);
			viewer.setSelection (new StructuredSelection (newObj));
			/**
			 * Refresh the table column information
			 */
			if (refreshTableColumnsNode)
			{
				viewer.refresh (m_tableColumns);
			}
    		// The editor is marked dirty only when something was actually added.
    		m_editor.setDirty (true);
        }
    }
    
    private void showInfoOnJoins ()
    {
        // Shown instead of adding when the table data refuses new joins.
        MessageDialog.openInformation (Display.getDefault ().getActiveShell(), 
        							Labels.getString ("information"),
        							Messages.getString ("DBIEditor.info.joins_obsolete"));
    	
    }
}
