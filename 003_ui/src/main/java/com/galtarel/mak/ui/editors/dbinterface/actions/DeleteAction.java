/*
 * Deletes the selected tree nodes after the user confirms a list of their names. Each node type
 * goes to its own delete method, which selects the node in its parent model object and removes it
 * there. A method returns the parent when something was removed, or null when the removal is
 * refused; a table column still used by an index is refused. Afterwards the clip board is cleared
 * and the tree refreshed if anything was removed, and the editor is marked dirty once confirmed.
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
import com.galtarel.mak.ui.editors.dbinterface.pages.DBIClipBoard;
import com.galtarel.mak.ui.editors.dbinterface.pages.DBIMasterPage;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class DeleteAction extends Action
{
    private DatabaseInterfaceEditor m_editor;
    /**
     * The viewer is read once in the constructor, so setViewer must have run on the editor before
     * this action is built.
     */
    private TreeViewer m_viewer;
    private DBIClipBoard m_clipBoard;
    private TableColumns m_tableColumns;
    
    public DeleteAction (final DatabaseInterfaceEditor editor, final DBIMasterPage page, final String text)
    {
        super (text);
        m_clipBoard = page.getClipBoard ();
		m_editor = editor;
        m_viewer = m_editor.getViewer ();
    	m_tableColumns = m_editor.getDBIModel ().getTableData ().getTableColumns ();
    }
    /**
	 * Deletes the selected nodes after the user has confirmed it.
	 * 
	 */
    @Override
    public final void run()
    {
        IStructuredSelection selection = (IStructuredSelection)m_viewer.getSelection (); 
        Iterator nodes = selection.iterator ();
        // The names are gathered before the dialog, from a separate iterator, so the nodes
        // iterator is still unused when performDelete walks it.
        String nodesToDelete = getNodesToDeleteString (selection);
        
        if (MessageDialog.openQuestion (m_viewer.getControl ().getShell (),
                Labels.getString ("confirm"), 
                Messages.getString ("DeleteAction.info.objects", nodesToDelete)))
        {
        	/* Make sure we display an empty page for the editor */
        	m_editor.getMasterPage ().showEmptyPage ();
        	performDelete (nodes);
        	// The editor is marked dirty whenever the user confirms, even if every removal was
        	// refused.
        	m_editor.setDirty (true);
        }
    }
  
    /**
     * @param selection
     * @return names of the selected nodes, separated by spaces
     */
    private String getNodesToDeleteString (final IStructuredSelection selection)
    {
    	Iterator nodes = selection.iterator ();
        StringBuffer nodesToDelete = new StringBuffer ();
        Object currentNode;

        while (nodes.hasNext())
        {
            currentNode = nodes.next();
            
            // Names are separated by single spaces. A node of an unlisted type adds no name, but
            // it can still cause a separator.
            if (nodesToDelete.length () > 0)
            {
            	nodesToDelete.append (" ");
            }
            
            if (currentNode instanceof TableColumn)
            {
            	nodesToDelete.append (((TableColumn)currentNode).getName ());
            }
            else if (currentNode instanceof Index)
            {
            	nodesToDelete.append (((Index)currentNode).getName ());
            }
            else if (currentNode instanceof IndexColumn)
            {
                nodesToDelete.append (((IndexColumn)currentNode).getName ());
            }
            else if (currentNode instanceof Condition)
            {
            	nodesToDelete.append (((Condition)currentNode).getName ());
            }
            else if (currentNode instanceof JoinCondition)
            {
            	// Join conditions are listed by their from field.
            	nodesToDelete.append (((JoinCondition)currentNode).getFromField ());
            }
        }
    	
    	return nodesToDelete.toString ();
    }
    
    /**
	 * @param nodes
	 */
    private void performDelete (final Iterator nodes)
    {
		Object parentNode;
        boolean refreshTableColumnsNodeGeneral = false;
    	boolean clearClipBoard = false;
    	
    	/**
    	 * Delete the nodes
    	 */
    	while (nodes.hasNext ())
    	{
            parentNode = null;
            boolean refreshTableColumnsNode = false;
            Object currentNode = nodes.next ();
            
            if (currentNode instanceof TableColumn)
            {
                parentNode = delete ((TableColumn) currentNode);
            }
            else if (currentNode instanceof Index)
            {
                parentNode = delete ((Index) currentNode);
            }
            else if (currentNode instanceof IndexColumn)
            {
                refreshTableColumnsNode = true;
                parentNode = delete ((IndexColumn)currentNode);
            }
            else if (currentNode instanceof Condition)
            {
                refreshTableColumnsNode = true;
                parentNode = delete ((Condition)currentNode);
            }
            else if (currentNode instanceof JoinCondition)
            {
                refreshTableColumnsNode = true;
                parentNode = delete ((JoinCondition)currentNode);
            }

            // A non-null parent means at least one node was really removed. Only then are the clip
            // board cleared and the whole tree refreshed, since the clip board may hold removed
            // nodes.
            clearClipBoard |= (parentNode != null);
            // Removing a table column itself does not set this flag; the full refresh after a
            // successful removal already covers that node.
            refreshTableColumnsNodeGeneral |= refreshTableColumnsNode;
        }

    	/**
    	 * Refresh the viewer
    	 */
    	refreshViewer (clearClipBoard, refreshTableColumnsNodeGeneral);
    }
    
    /**
     * @param tableColumn
     */
    private Object delete (final TableColumn tableColumn)
    {
        TableColumns tableColumns = (TableColumns)tableColumn.getParent ();
        int colNo = tableColumns.getColNumber (tableColumn.getName ());
        tableColumns.selectColumn (colNo);
    	// A column still used by an index is kept, and null signals that nothing was removed.
    	if (!tableColumns.selectedColumnIsUsedByAnIndex ())
		{
            tableColumns.removeSelectedColumn ();
            return tableColumns;
		}

    	return null;
    }
    
    /**
     * @param index
     */
    private Object delete (final Index index)
    {
        TableData tableData = (TableData)index.getParent ();
        // The index is found by name, so the first index with that name is the one removed.
        tableData.selectIndex (index.getName ());
        tableData.removeSelectedIndex ();
        return tableData;
    }
    
    /**
     * @param indexColumn
     */
    private Object delete (final IndexColumn indexColumn)
    {
        IndexColumns indexColumns = (IndexColumns)indexColumn.getParent ();
        int colNo = indexColumns.getColNumber (indexColumn.getName ());
        indexColumns.selectColumn (colNo);
        indexColumns.removeSelectedColumn ();
        return indexColumns;
    }
    
    /**
     * @param condition
     */
    private Object delete (final Condition condition)
    {
        Conditions conditions = (Conditions)condition.getParent ();
        int conditionNo = conditions.getConditionNumber (condition);
        conditions.selectCondition (conditionNo);
        conditions.removeSelectedCondition ();
        return conditions;
    }
    
    /**
     * @param joinCondition
     */
    private Object delete (final JoinCondition joinCondition)
    {
        JoinConditions joinConditions = (JoinConditions)joinCondition.getParent ();
        // A join condition is identified by its join table, from field and to field together.
        int conditionNo = joinConditions.getJoinConditionNumber (joinCondition.getJoinTable (),
        															joinCondition.getFromField (),
        															joinCondition.getToField ());
        joinConditions.selectJoinCondition (conditionNo);
        joinConditions.removeSelectedJoinCondition ();
        return joinConditions;
    }

    /**
     * @param clearClipBoard
     * @param refreshTableColumnsNode
     */
    private void refreshViewer (boolean clearClipBoard, boolean refreshTableColumnsNode)
    {
		// The order is: clear, refresh the whole tree, then refresh the table columns node if any
		// index column, condition or join was touched.
		if (clearClipBoard)
		{
	        m_clipBoard.clear ();
	        m_viewer.refresh ();
		}
        /* Refresh the node "Table columns" */
        if (refreshTableColumnsNode)
        {
			m_viewer.refresh (m_tableColumns);
        }
    }
    
}
