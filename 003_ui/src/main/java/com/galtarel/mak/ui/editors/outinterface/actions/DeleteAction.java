/*
 * Deletes every selected tree node through the model manager after the user confirms a dialog
 * listing their names. It then notifies the content provider and marks the editor dirty.
 * getNodesToDeleteString builds that name list for four model types.
 */
package com.galtarel.mak.ui.editors.outinterface.actions;

import com.galtarel.mak.fom.xml.FieldType;
import com.galtarel.mak.fom.xml.PageRecordFormatType;
import com.galtarel.mak.fom.xml.PageType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.ui.editors.outinterface.OutInterfaceEditor;
import com.galtarel.mak.ui.editors.outinterface.model.OutModelManager;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;

public class DeleteAction extends Action {

    private OutInterfaceEditor m_editor;

    public DeleteAction(OutInterfaceEditor editor, String text) {
        super(text);
        m_editor = editor;
    }

    /**
     * Declining the question returns before any model change or dirty flag update.
     */
    public final void run() {
        OutModelManager modelManager = m_editor.getModelManager();
        StructuredViewer viewer = m_editor.getViewer();
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();

        if (!MessageDialog.openQuestion(
                Display.getDefault().getActiveShell(),
                Labels.getString( "confirm"), //$NON-NLS-1$
                Messages.getString( "DeleteAction.info.objects", getNodesToDeleteString(selection)))) { //$NON-NLS-1$
            return;
        }

        Iterator nodes = selection.iterator();

        while (nodes.hasNext()) {
            Object node = nodes.next();
            // Each node goes to modelManager.delete as is, with no type filter in this class.
            modelManager.delete(node);
        }
        viewer.getContentProvider().inputChanged(viewer, null, null);
        m_editor.setDirty(true);
    }

    /**
     * Joins the names of fields, record formats, pages and page record formats with single spaces,
     * e.g. fields A and B give "A B". An element of another type adds no name, but a space can
     * still be added: A, then an unknown node, then B gives "A  B". An empty selection gives "".
     */
    private String getNodesToDeleteString(IStructuredSelection selection) {
        Iterator nodes = selection.iterator();
        StringBuffer nodesToDelete = new StringBuffer();

        while (nodes.hasNext()) {
            Object currentNode = nodes.next();

            if (nodesToDelete.length() > 0)
                nodesToDelete.append(" "); //$NON-NLS-1$
            if (currentNode instanceof FieldType) {
                nodesToDelete.append(((FieldType) currentNode).getName());
            } else if (currentNode instanceof RecordFormatType) {
                nodesToDelete.append(((RecordFormatType) currentNode).getName());
            } else if (currentNode instanceof PageType) {
                nodesToDelete.append(((PageType) currentNode).getName());
            } else if(currentNode instanceof PageRecordFormatType) {
            	nodesToDelete.append(((PageRecordFormatType)currentNode).getName());
            }
        }

        return nodesToDelete.toString();
    }
}
