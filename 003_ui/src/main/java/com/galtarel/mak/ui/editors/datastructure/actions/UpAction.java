package com.galtarel.mak.ui.editors.datastructure.actions;

import com.galtarel.mak.ui.editors.datastructure.DataStructureEditor;
import com.galtarel.mak.ui.editors.datastructure.model.DSField;
import com.galtarel.mak.ui.editors.datastructure.model.DSModelManager;

import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Simple action to move a data structure field up in the data structure.
 * This action uses the reference in the {@link DataStructureEditor} to
 * get a reference to the model, the viewer etc.
 */
public class UpAction
extends Action
{
    /** Parent editor object. */
    private DataStructureEditor m_editor;

    public UpAction(DataStructureEditor editor,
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
        List selectionList = selection.toList();
        // Walks the selection from the top down. With adjacent fields, the upper one moves first
        // and the lower one follows, keeping their order.
        ListIterator displayIterator = selectionList.listIterator();

        // move each selected field
        while(displayIterator.hasNext())
        {
            DSField selField = (DSField)displayIterator.next();
            modelManager.moveUpField(selField);
        }
        // The moved fields are selected again, so repeated clicks keep moving the same group.
        viewer.setSelection(selection);
        viewer.refresh();
        // The dirty flag is set whenever the action runs, even with an empty selection.
        m_editor.setDirty(true);
    }
}
