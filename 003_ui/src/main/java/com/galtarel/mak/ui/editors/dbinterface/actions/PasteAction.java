/*
 * Pastes the editor's clipboard into the node selected in the tree by building new model objects
 * from the clipboard items. run takes the first selected element as receiver, and performPaste and
 * performPaste2 pick a copy routine from the receiver's type and the class shared by all clipboard
 * items. Each routine appends new objects and records the last one in m_lastInsertedItem. Skipped
 * duplicate names are shown as an error, a non-null last item triggers a viewer refresh and marks
 * the editor dirty, and a cut clipboard is emptied afterwards.
 */
package com.galtarel.mak.ui.editors.dbinterface.actions;

import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.Condition;
import com.galtarel.mak.ui.editors.dbinterface.model.Conditions;
import com.galtarel.mak.ui.editors.dbinterface.model.Index;
import com.galtarel.mak.ui.editors.dbinterface.model.IndexColumn;
import com.galtarel.mak.ui.editors.dbinterface.model.IndexColumns;
import com.galtarel.mak.ui.editors.dbinterface.model.JoinCondition;
import com.galtarel.mak.ui.editors.dbinterface.model.JoinConditions;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumn;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumns;
import com.galtarel.mak.ui.editors.dbinterface.model.TableData;
import com.galtarel.mak.ui.editors.dbinterface.model.Type;
import com.galtarel.mak.ui.editors.dbinterface.pages.DBIClipBoard;
import com.galtarel.mak.ui.editors.dbinterface.pages.DBIMasterPage;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class PasteAction extends Action {

    private DatabaseInterfaceEditor m_editor;
    private TreeViewer m_viewer;
    private DBIClipBoard m_clipBoard;
    /**
     * Set by each copy routine to the newest object it added and reset at the start of every run.
     * It is both the sign that something was pasted and the node selected afterwards.
     */
    private Object m_lastInsertedItem;
    /**
     * Captured once at construction; refreshViewer refreshes this node after every successful
     * paste, whatever the receiver was.
     */
    private TableColumns m_tableColumns;

    public PasteAction(DatabaseInterfaceEditor editor, DBIMasterPage page, String rsrc) {
        super(rsrc);
        this.m_editor = editor;
        this.m_viewer = m_editor.getViewer();
        this.m_clipBoard = page.getClipBoard();

        this.m_lastInsertedItem = null;
        m_tableColumns = m_editor.getDBIModel().getTableData().getTableColumns();
    }

    @Override
    public final void run() {
        IStructuredSelection selection = (IStructuredSelection)
                m_viewer.getSelection();
        Object receiver = selection.getFirstElement();

        m_lastInsertedItem = null;

        String duplicates = performPaste(receiver);

        if(duplicates.length() > 0)
            MessageDialog.openError(m_viewer.getControl().getShell(),
                    Labels.getString("error"),
                    Messages.getString("PasteAction.error.objects", duplicates));

        if(m_lastInsertedItem != null) {
            refreshViewer(receiver);
            m_editor.setDirty(true);
        }

        // After any paste from a cut, even one that matched no routine or inserted nothing, the
        // clipboard is cleared and leaves cut mode, so a cut can be pasted only once.
        if(m_clipBoard.isCutting()) {
            m_clipBoard.clear();
            m_clipBoard.setCutting(false);
        }
    }

    /**
     * Checks run in order and the first match wins: index-column targets first, then performPaste2
     * for table columns and indexes. Any other combination, such as a clipboard of mixed classes,
     * returns an empty string and pastes nothing.
     */
    private String performPaste(Object receiver) {

        if(receiver instanceof IndexColumns && m_clipBoard.allItemsAreOfClass(TableColumn.class))
            return pasteFromTableColumnTo((IndexColumns)receiver);
        if(receiver instanceof IndexColumns && m_clipBoard.allItemsAreOfClass(IndexColumn.class))
            return pasteFromIndexColumnTo((IndexColumns)receiver);

        return performPaste2(receiver);
    }

    private String performPaste2(Object receiver) {

        if(receiver instanceof TableColumns && m_clipBoard.allItemsAreOfClass(TableColumn.class))
            return pasteFromTableColumnTo((TableColumns)receiver);

        if(receiver instanceof TableData && m_clipBoard.allItemsAreOfClass(Index.class))
            return pasteFromIndexTo((TableData)receiver);

        return "";
    }

    /**
     * Adds an index column that refers to each copied table column by name only. A name already in
     * the index is skipped and reported, with each name followed by a space, e.g. "A B ".
     */
    private String pasteFromTableColumnTo(IndexColumns indexColumns) {
        StringBuffer duplicates = new StringBuffer();
        TableColumn currentColumn;
        IndexColumn newIndexColumn;

        for (int itemNo = 0; itemNo < m_clipBoard.size(); itemNo++) {
            currentColumn = (TableColumn) m_clipBoard.get(itemNo);

            if(!indexColumns.columnExists(currentColumn.getName()))   {
                newIndexColumn = indexColumns.createDefaultNewIndexColumn();
                newIndexColumn.setName(currentColumn.getName());
                indexColumns.addColumn(newIndexColumn);

                m_lastInsertedItem = newIndexColumn;
            } else
                duplicates.append(currentColumn.getName()).append(" ");
        }

        return duplicates.toString();
    }

    private String pasteFromIndexColumnTo(IndexColumns indexColumns) {
        StringBuffer duplicates = new StringBuffer();
        IndexColumn currentColumn;
        IndexColumn newIndexColumn;
        IndexColumns sourceIndexColumns;
        int colNo;

        for (int itemNo = 0; itemNo < m_clipBoard.size(); itemNo++) {
            currentColumn = (IndexColumn) m_clipBoard.get(itemNo);

            // A column cut and pasted into the index it came from already exists there, so it is
            // reported as a duplicate and stays in place.
            if(!indexColumns.columnExists(currentColumn.getName()))   {
                newIndexColumn = new IndexColumn(currentColumn.getTable(),
                        currentColumn.getName(), currentColumn.getOrder());
                indexColumns.addColumn(newIndexColumn);

                m_lastInsertedItem = newIndexColumn;

                // In cut mode the original is removed from its own parent by finding its position
                // by name, selecting it and deleting the selection. That parent is refreshed at
                // once because it may be a different node from the receiver.
                if(m_clipBoard.isCutting()) {
                   sourceIndexColumns = (IndexColumns) currentColumn.getParent();
                   colNo = sourceIndexColumns.getColNumber(currentColumn.getName());
                   sourceIndexColumns.selectColumn(colNo);
                   sourceIndexColumns.removeSelectedColumn();
                    m_viewer.refresh(sourceIndexColumns);
                }
            } else
                duplicates.append(currentColumn.getName()).append(" ");
        }

        return duplicates.toString();
    }

    /**
     * Copies heading, edit code, array settings and type values into a fresh default column. The
     * source name is not copied, so the new column keeps its default name, and this path never
     * reports duplicates.
     */
    private String pasteFromTableColumnTo(TableColumns tableColumns) {
        TableColumn currentColumn;
        TableColumn newTableColumn;
        Type newType;

        for (int itemNo = 0; itemNo < m_clipBoard.size(); itemNo++) {
            currentColumn = (TableColumn) m_clipBoard.get(itemNo);

            newTableColumn = tableColumns.createDefaultNewTableColumn();
            newTableColumn.setFieldHeading(currentColumn.getFieldHeading());
            newTableColumn.setEditCode(currentColumn.getEditCode());
            newTableColumn.setArrayField(currentColumn.getArrayField());
            newTableColumn.setArrayIndex(currentColumn.getArrayIndex());

            // The type object that comes with the default column is filled in place rather than
            // replaced.
            newType = newTableColumn.getType();
            newType.setName(currentColumn.getType().getName());
            newType.setLength(currentColumn.getType().getLength());
            newType.setDecimals(currentColumn.getType().getDecimals());

            tableColumns.addColumn(newTableColumn);

            m_lastInsertedItem = newTableColumn;
        }

        return "";
    }

    /**
     * Each clipboard index becomes a new default index, and its columns, conditions and join
     * conditions are rebuilt from new objects built from the source's values.
     */
    private String pasteFromIndexTo(TableData tableData) {
        Index currentIndex;
        Index newIndex;

        for (int itemNo = 0; itemNo < m_clipBoard.size(); itemNo++) {
            currentIndex = (Index) m_clipBoard.get(itemNo);
            newIndex = tableData.createDefaultNewIndex();
            copyIndexColumns(currentIndex, newIndex);
            copyConditions(currentIndex, newIndex);
            copyJoinConditions(currentIndex, newIndex);

            tableData.addIndex(newIndex);

            m_lastInsertedItem = newIndex;
        }

        return "";
    }

    /**
     * Copies columns in their source order, keeping each column's table, name and sort order.
     */
    private void copyIndexColumns(Index currentIndex, Index newIndex) {
        IndexColumns currentColumns = currentIndex.getIndexColumns();
        IndexColumns newColumns = newIndex.getIndexColumns();
        IndexColumn currentColumn;
        IndexColumn newColumn;

        for (int colNo = 0; colNo < currentColumns.getNumberOfColumns(); colNo++) {
            currentColumn = currentColumns.selectColumn(colNo);
            newColumn = new IndexColumn(currentColumn.getTable(),
                    currentColumn.getName(), currentColumn.getOrder());
            newColumns.addColumn(newColumn);
        }
    }

    private void copyConditions(Index currentIndex, Index newIndex) {
        Conditions currentConditions = currentIndex.getConditions();
        Conditions newConditions = newIndex.getConditions();
        Condition currentCondition, newCondition;

        for (int conditionNo = 0; conditionNo < currentConditions.getNumberOfConditions(); conditionNo++) {
            currentCondition = currentConditions.selectCondition(conditionNo);
            newCondition = new Condition(currentCondition.getName(), currentCondition.getProperty(), currentCondition.getOperator(), currentCondition.getValue());
            newConditions.addCondition(newCondition);
        }
    }

    private void copyJoinConditions(Index currentIndex, Index newIndex) {
        JoinConditions currentConditions = currentIndex.getJoinConditions();
        JoinConditions newConditions = newIndex.getJoinConditions();
        JoinCondition currentCondition, newCondition;

        for (int conditionNo = 0; conditionNo < currentConditions.getNumberOfJoinConditions(); conditionNo++) {
            currentCondition = currentConditions.selectJoinCondition(conditionNo);
            newCondition = new JoinCondition(currentCondition.getJoinTable(), currentCondition.getFromField(), currentCondition.getToField());
            newConditions.addJoinCondition(newCondition);
        }
    }

    /**
     * Refreshes the receiver, reveals the newest item by expanding its ancestors (level 0 leaves
     * the item itself collapsed) and selects it. When several items are pasted, only the last one
     * ends up selected.
     */
    private void refreshViewer(Object receiver) {
        m_viewer.refresh(receiver);
        m_viewer.expandToLevel(m_lastInsertedItem, 0);
        m_viewer.setSelection(new StructuredSelection(m_lastInsertedItem));
        m_viewer.refresh(m_tableColumns);
    }
}
