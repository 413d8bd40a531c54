/*
 * Appends the current tree selection to the clipboard list held by OutMasterPage, creating the
 * list on first use, and clears the page's cutting flag.
 */
package com.galtarel.mak.ui.editors.outinterface.actions;

import com.galtarel.mak.ui.editors.outinterface.OutInterfaceEditor;
import com.galtarel.mak.ui.editors.outinterface.pages.OutMasterPage;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;

public class CopyAction extends Action {

    private OutInterfaceEditor m_editor;
    private OutMasterPage m_page;

    public CopyAction(OutInterfaceEditor editor, OutMasterPage page, String text) {
        super(text);
        m_editor = editor;
        m_page = page;
    }

    /**
     * Existing entries are kept, so copying twice leaves both selections in the list; only
     * CutAction clears it. The list holds the selected model objects themselves.
     */
    public final void run() {
        StructuredViewer viewer = m_editor.getViewer();
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        Iterator nodes = selection.iterator();
        m_page.setCutting(false);
        if (m_page.getClipBoard() == null)
            m_page.setClipBoard(new ArrayList());
        while (nodes.hasNext()) {
            Object node = nodes.next();
            m_page.getClipBoard().add(node);
        }
    }
}
