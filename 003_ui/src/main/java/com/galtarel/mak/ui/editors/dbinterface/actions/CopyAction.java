/*
 * Replaces the clip board contents with the current tree selection and marks them as copied rather
 * than cut.
 */
package com.galtarel.mak.ui.editors.dbinterface.actions;

import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.pages.DBIClipBoard;
import com.galtarel.mak.ui.editors.dbinterface.pages.DBIMasterPage;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;

public class CopyAction extends Action
{
	private DatabaseInterfaceEditor m_editor;
    private DBIClipBoard m_clipBoard;

    public CopyAction (final DatabaseInterfaceEditor editor, final DBIMasterPage page, final String text)
    {
        super (text);
		m_editor = editor;
    	// The clip board belongs to the master page and is shared with the cut and delete actions;
    	// it is taken once at construction.
    	m_clipBoard = page.getClipBoard();
    }

    /**
	 * Copies the selected nodes to the clip board.
	 * 
	 */
    @Override
    public final void run()
    {
        StructuredViewer viewer = m_editor.getViewer ();
        IStructuredSelection selection = (IStructuredSelection)viewer.getSelection ();
        Iterator nodes = selection.iterator ();
        // The flag is reset and the old contents are cleared before adding, so the clip board
        // holds only this selection, in selection order.
        m_clipBoard.setCutting (false);
        m_clipBoard.clear ();
        
    	while (nodes.hasNext ())
    		m_clipBoard.add (nodes.next ());
    }
}
