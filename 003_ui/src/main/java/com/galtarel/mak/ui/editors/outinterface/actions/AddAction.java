/*
 * Menu action that adds a child under the first selected node of the editor's tree, choosing the
 * model operation by that node's type. It then refreshes that node, selects the new element and
 * marks the editor dirty.
 */
package com.galtarel.mak.ui.editors.outinterface.actions;

import com.galtarel.mak.fom.xml.PageType;
import com.galtarel.mak.fom.xml.PagesType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.fom.xml.RecordFormatsType;
import com.galtarel.mak.ui.editors.outinterface.OutInterfaceEditor;
import com.galtarel.mak.ui.editors.outinterface.model.OutModelManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class AddAction extends Action {

    private OutInterfaceEditor m_editor;

    public AddAction(OutInterfaceEditor editor, String text) {
        super(text);
        m_editor = editor;
    }

    /**
     * Only the first selected element counts. A record format gets a new field, the record formats
     * container a new record format, the pages container a new page, and a page a new page record
     * format. Any other or empty selection, or a null result from the model, leaves newObj null
     * and nothing changes.
     */
    public final void run() {
        OutModelManager modelManager = m_editor.getModelManager();
        TreeViewer viewer = m_editor.getViewer();
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        Object newObj = null;
        Object parentElement = selection.getFirstElement();

        if (parentElement instanceof RecordFormatType) {
            newObj = modelManager.addField((RecordFormatType) parentElement);
        } else if (parentElement instanceof RecordFormatsType) {
            newObj = modelManager.addRecordFormat((RecordFormatsType) parentElement);
        } else if (parentElement instanceof PagesType) {
            newObj = modelManager.addPage();
        } else if (parentElement instanceof PageType) {
        	newObj = modelManager.addPageRecordFormat2Page((PageType)parentElement);
        }
        if (newObj != null) {
            viewer.refresh(parentElement);
            // Expansion is skipped for the record formats container; every other parent has its
            // whole subtree expanded.
            if (!(parentElement instanceof RecordFormatsType))
                viewer.expandToLevel(parentElement, AbstractTreeViewer.ALL_LEVELS);

            viewer.setSelection(new StructuredSelection(newObj));
            m_editor.setDirty(true);
        }
    }
}
