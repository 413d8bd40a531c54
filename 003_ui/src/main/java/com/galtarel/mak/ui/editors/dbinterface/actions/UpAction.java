/*
 * Moves each selected table column or index column one position up within its parent list. The
 * element's position is looked up by name, selected in the parent and moved with
 * moveSelectedColumnUp. The parent is then refreshed, the original selection is restored and the
 * editor is marked dirty. Selected elements of other types are skipped.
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

public class UpAction extends Action {

    private DatabaseInterfaceEditor m_editor;

    public UpAction(DatabaseInterfaceEditor editor, String rsrc) {
        super(rsrc);
        this.m_editor = editor;
    }

    @Override
    public final void run() {

        TreeViewer viewer = m_editor.getViewer();
        IStructuredSelection selection =
                (IStructuredSelection) viewer.getSelection();

        // Elements are handled in selection order, and each move refreshes and reselects before
        // the next one is processed.
        List selectionList = selection.toList();

        ListIterator nodes = selectionList.listIterator();
        while (nodes.hasNext()) {
            int colNo;
            TableColumns tableColumns;
            TableColumn tableColumn;
            IndexColumns indexColumns;
            IndexColumn indexColumn;
            Object parentElement = null;

            Object element = nodes.next();

            if (element instanceof TableColumn) {
                tableColumn = (TableColumn) element;
                tableColumns = (TableColumns) tableColumn.getParent();
                colNo = tableColumns.getColNumber(tableColumn.getName());
                tableColumns.selectColumn(colNo);
                tableColumns.moveSelectedColumnUp();
                parentElement = tableColumns;
            }
            else if (element instanceof IndexColumn) {
                indexColumn = (IndexColumn) element;
                indexColumns = (IndexColumns) indexColumn.getParent();
                colNo = indexColumns.getColNumber(indexColumn.getName());
                indexColumns.selectColumn(colNo);
                indexColumns.moveSelectedColumnUp();
                parentElement = indexColumns;
            }

            if (parentElement != null) {
                viewer.refresh(parentElement);
                // Reapplying the saved selection after the refresh keeps the moved nodes selected
                // at their new positions.
                viewer.setSelection(selection);
                m_editor.setDirty(true);
            }
        }
    }
}
