/*
 * Replaces the clip board contents with the current tree selection and marks them as cut. The
 * nodes are only recorded here; nothing is removed from the model or the tree.
 */
package com.galtarel.mak.ui.editors.dbinterface.actions;

import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.pages.DBIClipBoard;
import com.galtarel.mak.ui.editors.dbinterface.pages.DBIMasterPage;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;

public class CutAction extends Action
{
	private DatabaseInterfaceEditor m_editor;
    private DBIClipBoard m_clipBoard;

    public CutAction (final DatabaseInterfaceEditor editor, final DBIMasterPage page, final String text)
    {
        super(text);
		m_editor = editor;
        m_clipBoard = page.getClipBoard();
    }

    /**
	 * <code>IAction</code> implementation that puts the selected nodes
	 * of the tree viewer on the clip board for cutting.
	 * 
	 */
    @Override
    public final void run()
    {
 	    if (m_clipBoard.size () > 0 && m_clipBoard.isCutting ())
	    {
	            m_clipBoard.clear ();    
	    }
 	    // The mode is set and the clip board cleared on every run, so a previous copy or cut is
 	    // always replaced.
 	    m_clipBoard.setCutting (true);
 	    m_clipBoard.clear ();
 	    
        StructuredViewer viewer = m_editor.getViewer ();
        IStructuredSelection selection = (IStructuredSelection)viewer.getSelection ();
        Iterator nodes = selection.iterator ();
        
    	// Nodes are added in the order the selection returns them.
    	while (nodes.hasNext ())
    	{
    		Object node = nodes.next ();
    		m_clipBoard.add (node);
    	}
    }

}
