/*
 * Moves each selected table column or index column one place down within its parent. It walks the
 * selection from last to first and refreshes the parent after each move. Other selected node types
 * are skipped.
 */
package com.galtarel.mak.ui.editors.dbinterface.actions;

import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.IndexColumn;
import com.galtarel.mak.ui.editors.dbinterface.model.IndexColumns;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumn;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumns;

import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class DownAction extends Action
{
	private DatabaseInterfaceEditor m_editor;

    public DownAction (final DatabaseInterfaceEditor editor, final String text)
    {
        super(text);
		m_editor = editor;
    }

    /**
	 * <code>IAction</code> implementation that moves the selected columns down
	 * in the tree viewer.
	 * 
	 */
    @Override
    public final void run()
    {
        TreeViewer viewer = m_editor.getViewer ();
        IStructuredSelection selection = (IStructuredSelection)viewer.getSelection ();
        List selectionList = selection.toList ();
        ListIterator nodes = selectionList.listIterator ();
        /* Move the last selected node first */
        positionLast (nodes);

        // Working backwards keeps neighbouring selected items in order. With selected columns at
        // positions 2 and 3, moving 3 first and then 2 shifts both down by one. Moving 2 first
        // would swap it with 3, and then moving 3 would swap them back.
        while (nodes.hasPrevious ())
        {
            Object parentElement = null;
            Object element = nodes.previous ();
	        
	        if (element instanceof TableColumn)
	        {
	            TableColumn tableColumn = (TableColumn)element;
	            TableColumns tableColumns = (TableColumns)tableColumn.getParent ();
	            // Columns are found again by name, so a move works on the column's position in the
	            // model at that moment.
	            int colNo = tableColumns.getColNumber (tableColumn.getName ());
	            tableColumns.selectColumn (colNo);
	    		tableColumns.moveSelectedColumnDown ();
	    		parentElement = tableColumns;
	        }
	        else if (element instanceof IndexColumn)
	        {
	            IndexColumn indexColumn = (IndexColumn)element;
	            IndexColumns indexColumns = (IndexColumns)indexColumn.getParent ();
	            int colNo = indexColumns.getColNumber (indexColumn.getName ());
	            indexColumns.selectColumn (colNo);
	    		indexColumns.moveSelectedColumnDown ();
	    		parentElement = indexColumns;
	        }
            
            if (parentElement != null)
            {
                viewer.refresh (parentElement);
                // The original selection is restored after each refresh, and the editor is marked
                // dirty once something has moved.
                viewer.setSelection (selection);
        		m_editor.setDirty (true);
            }
        }
    }
    
    /**
     * @param nodes
     */
    private void positionLast (final ListIterator nodes)
    {
		// Advances the iterator past the last element so that hasPrevious and previous walk the
		// whole selection backwards.
		while (nodes.hasNext ())
			nodes.next ();
    }

}
