/*
 * Deletes the fields selected in the editor's table after the user confirms a dialog that lists
 * their names. The selection is iterated twice: first to build the list shown in the dialog, then,
 * only on confirmation, to delete each field through the model manager and mark the editor dirty.
 */
package com.galtarel.mak.ui.editors.datastructure.actions;

import com.galtarel.mak.ui.editors.datastructure.DataStructureEditor;
import com.galtarel.mak.ui.editors.datastructure.model.DSField;
import com.galtarel.mak.ui.editors.datastructure.model.DSModelManager;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Display;

public class DeleteAction
extends Action
{
    private DataStructureEditor m_editor;

    public DeleteAction(DataStructureEditor editor,
        String text)
    {
        super(text);
        m_editor = editor;
    }

    public final void run()
    {
        DSModelManager modelManager = m_editor.getModelManager();
        TableViewer viewer = m_editor.getViewer();
        IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
        StringBuffer fields2Delete = new StringBuffer();

        // Null entries are skipped both here and in the delete loop, so they never appear in the
        // list and never reach deleteField.
        Iterator displayIterator = selection.iterator();

        // build the field name list for the confirmation dialog
        while(displayIterator.hasNext())
        {
            DSField selField = (DSField)displayIterator.next();
            if(selField != null)
            {
                fields2Delete.append("\t" + selField.getFieldName() + "\n");
            }
        }

        // Show confirm dialog
        StringBuffer msg = new StringBuffer();
        msg.append("Are you sure you want to delete:\n\n");
        msg.append(fields2Delete);

        // openConfirm returns true only for OK, and on cancel nothing changes. An empty selection
        // still shows the dialog with no names; confirming it deletes nothing and leaves the dirty
        // flag as it was.
        boolean confirmed = MessageDialog.openConfirm(
           Display.getDefault().getActiveShell(),
           "Confirm",
           msg.toString());

        if(confirmed)
        {
            Iterator selIterator = selection.iterator();
            while(selIterator.hasNext())
            {
                DSField selectedField = (DSField)selIterator.next();
                if(selectedField != null)
                {
                    modelManager.deleteField(selectedField);
                    m_editor.setDirty(true);
                }
            }
            // The previous selection is set again and the viewer re-reads the model, so the
            // deleted fields drop out of the table.
            viewer.setSelection(selection);
            viewer.refresh();
        }
    }
}
