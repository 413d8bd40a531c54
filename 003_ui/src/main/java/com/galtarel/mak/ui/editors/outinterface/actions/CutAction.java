/*
 * Puts the current tree selection on the master page's clipboard in cutting mode, then notifies
 * the tree's content provider.
 */
package com.galtarel.mak.ui.editors.outinterface.actions;

import com.galtarel.mak.ui.editors.outinterface.OutInterfaceEditor;
import com.galtarel.mak.ui.editors.outinterface.pages.OutMasterPage;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;

public class CutAction extends Action {

    private OutInterfaceEditor m_editor;
    private OutMasterPage m_page;

    public CutAction(OutInterfaceEditor editor, OutMasterPage page, String text) {
        super(text);
        m_editor = editor;
        m_page = page;
    }

    /**
     * A clipboard left from an earlier cut is emptied so only the newest cut remains. One left
     * from a copy is kept, so those nodes stay in the list under the cutting flag.
     */
    public final void run() {
        if (m_page.getClipBoard() == null)
            m_page.setClipBoard(new ArrayList());
        else if (m_page.getClipBoard().size() > 0 && m_page.isCutting()) {
            m_page.getClipBoard().clear();
        }
        m_page.setCutting(true);
        StructuredViewer viewer = m_editor.getViewer();
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        Iterator nodes = selection.iterator();

        while (nodes.hasNext()) {
            Object node = nodes.next();
            m_page.getClipBoard().add(node);
        }
        // Calls the content provider's inputChanged directly with null old and new inputs; the
        // viewer's own input is left as it is.
        viewer.getContentProvider().inputChanged(viewer, null, null);
    }
}
