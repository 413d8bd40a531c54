/*
 * Moves the selected fields one place down in the model manager's field list and leaves any block
 * of selected fields already at the bottom in place. It then reselects the fields, refreshes the
 * table and marks the editor dirty.
 */
package com.galtarel.mak.ui.editors.datastructure.actions;

import com.galtarel.mak.ui.editors.datastructure.DataStructureEditor;
import com.galtarel.mak.ui.editors.datastructure.model.DSField;
import com.galtarel.mak.ui.editors.datastructure.model.DSModelManager;

import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

public class DownAction
extends Action
{
    private DataStructureEditor m_editor;

    public DownAction(DataStructureEditor editor,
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
        // The selection is walked from its last element backwards, so fields lower down are
        // handled before the ones above them.
        ListIterator displayIterator = selectionList.listIterator(selectionList.size());
        int last = modelManager.getFields().size() - 1;

        // move each selected field
        while(displayIterator.hasPrevious())
        {
            DSField selField = (DSField)displayIterator.previous();
            // a field at the bottom, or right above selected fields that stayed there, stays
            if (modelManager.getFields().indexOf(selField) == last--)
            {
                continue;
            }
            modelManager.moveDownField(selField);
        }
        viewer.setSelection(selection);
        viewer.refresh();
        m_editor.setDirty(true);
    }
}
