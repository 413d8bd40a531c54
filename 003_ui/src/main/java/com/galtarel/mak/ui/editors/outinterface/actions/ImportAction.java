/*
 * Imports data-dictionary columns as fields of the selected record format. run opens a
 * DataDictionaryBrowser for the editor's system and config project, and addFields turns each
 * chosen column into a field through addField, which may prompt for a missing length or decimals.
 * updateUI and showResult then refresh the tree and report the outcome. Two StringBuffers passed
 * down this chain collect the names of added columns and of columns skipped for name clashes.
 */
package com.galtarel.mak.ui.editors.outinterface.actions;

import com.galtarel.mak.fom.xml.FieldType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.fom.xml.RecordFormatsType;
import com.galtarel.mak.ui.common.dialogs.datadictionary.DataDictionaryBrowser;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.editors.outinterface.OutInterfaceEditor;
import com.galtarel.mak.ui.editors.outinterface.model.OutModelManager;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.util.generators.TableDetails;
import com.galtarel.mak.util.generators.TableDetails.Column;

import java.math.BigInteger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class ImportAction extends Action {

    private OutInterfaceEditor m_editor;

    public ImportAction(OutInterfaceEditor editor, String text) {
        super(text);
        m_editor = editor;
    }

    /**
     * The first selected element is cast to RecordFormatType; with nothing selected it is null and
     * run does nothing.
     */
    public final void run() {
        TreeViewer viewer = m_editor.getViewer();
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        RecordFormatType parentElement = (RecordFormatType) selection.getFirstElement();
        OutModelManager modelManager = m_editor.getModelManager();
        StringBuffer duplicates = new StringBuffer();
        StringBuffer addedColumns = new StringBuffer();

        if (parentElement != null) {
            DataDictionaryBrowser ddb = new DataDictionaryBrowser(Display
                    .getDefault().getActiveShell(), m_editor
                    .getMovexSystem(), EditorUtils.getConfigProject(m_editor
                    .getFile()), SWT.NONE);
            ddb.open();

            // Cancelling the browser ends the action with no dialog and no model change.
            if (ddb.getReturnCode() == DataDictionaryBrowser.CANCEL) {
                return;
            }
            TableDetails.Column[] cols = ddb.getSelectedFields();
            boolean somethingImported = addFields(parentElement, modelManager, addedColumns, duplicates, cols);
            // The tree is refreshed and the editor marked dirty only when at least one field was
            // added. The result dialog follows either way.
            if (somethingImported) {
                updateUI(viewer, parentElement);
            }
            showResult(duplicates, addedColumns);
        }
    }

    /**
     * A null column array imports nothing. Every column is tried even after earlier ones fail, and
     * the result is true if any one succeeded. For example, with three columns where only the
     * second is added, it returns true and addedColumns holds one tab-indented line.
     */
    private boolean addFields(RecordFormatType parentElement,
			OutModelManager modelManager, StringBuffer addedColumns,
			StringBuffer duplicates, TableDetails.Column[] cols) {
        boolean somethingImported = false;
    	if (cols != null) {
            for (int i = 0; i < cols.length; i++) {
                TableDetails.Column column = cols[i];
                boolean added = addField(parentElement, column, modelManager, parentElement, duplicates);
                if (added) {
                    addedColumns.append("\t").append(column.getName())
                            .append("\n"); //$NON-NLS-1$ $NON-NLS-2$
                }
                somethingImported = added || somethingImported;
            }
            return somethingImported;
        }
        return somethingImported;
	}

	/**
	 * A column whose name is already a key of getAvailableFieldsMap is recorded in duplicates and
	 * skipped. Otherwise the field is created first and then filled in. If the user cancels the
	 * length or decimals prompt, the new field is removed again with deleteField and false is
	 * returned.
	 */
	private boolean addField(Object recordFormat, Column column,
			OutModelManager modelManager, RecordFormatType record,
			StringBuffer duplicates) {

        if (modelManager.getAvailableFieldsMap().containsKey(column.getName())) {
            duplicates.append("\t").append(column.getName()).append("\n"); //$NON-NLS-1$ $NON-NLS-2$
            return false;
        }
        FieldType newField = modelManager.addField(record, column.getName());
        newField.setName(column.getName());
        newField.setEditCode(column.getEditCode());
        newField.setGeneralWord(column.getFieldHeading());
        if (!setLength(column, newField)) {
        	modelManager.deleteField(newField);
       		return false;
        }
        // The datatype must be set before setDecimals, which reads it back.
        newField.setDatatype(getType(column));
        // The raw max-length string is passed only for the prompt text, not the length the user
        // may have entered.
        if (!setDecimals(column, newField, column.getMaxLength())) {
        	modelManager.deleteField(newField);
        	return false;
        }
		return true;
	}

	/**
	 * A null, empty or "0" length prompts the user, prefilled with that value. The validator
	 * accepts integers from 1 to 2000 inclusive, so "2000" passes while "0" and "abc" (parsed as
	 * -1) fail. InputDialog enables OK only for valid text. Cancel returns false; otherwise the
	 * entered or original string becomes the BigInteger length.
	 */
	private boolean setLength(Column column, FieldType newField) {
		String lengthString = column.getMaxLength();
		if (lengthString == null || "".equals(lengthString) || "0".equals(lengthString)) {
			InputDialog id = new InputDialog(Display.getDefault().getActiveShell(), "Invalid length", "The length of field " + column.getName() + " is not valid. " + 
					"Specify length:", lengthString, new IInputValidator() {
						public String isValid(String newText) {
							int length = -1;
							try {
								length = Integer.parseInt(newText);
							} catch (NumberFormatException e) {}
							if (length < 1 || length > 2000)
								return "Length must be greater than 0 and less than 2000";
							return null;
						}
					});
			int code = id.open();
			if (code == InputDialog.CANCEL)
				return false;
			newField.setLength(new BigInteger(id.getValue()));
		}
		else
			newField.setLength(new BigInteger(lengthString));
		return true;
	}
	
	/**
	 * Null, empty or negative fraction digits prompt the user. The validator accepts 0 up to the
	 * field's already set length, so a length of 7 allows 0 to 7. Cancel returns false and the
	 * caller removes the field; otherwise the value is stored as a BigInteger.
	 */
	private boolean setDecimals(Column column, FieldType newField, String lengthString) {
		String decimalString = column.getFractionDigits();
		if (newField.getDatatype() == "Char" && "".equals(decimalString)) 
			decimalString = "0";
		if (decimalString == null || "".equals(decimalString) || decimalString.trim().startsWith("-")) {
			InputDialog id = new InputDialog(Display.getDefault().getActiveShell(), "Invalid nr of decimals", "The nr of decimals for field " + column.getName() + " of length " + lengthString + " is not valid. " + 
					Messages.getString("FieldDialog.error.decimal_invalid") + " \n\nDecimals:", decimalString, new IInputValidator() {
						public String isValid(String newText) {
							int decimal = -1;
							try {
								decimal = Integer.parseInt(newText);
							} catch (NumberFormatException e) {}
							if (decimal > newField.getLength().intValue() || decimal < 0)
								return "Decimals must be 0 or a positive integer";
							return null;
						}
					});
			int code = id.open();
			if (code == InputDialog.CANCEL)
				return false;
			newField.setDecimals(new BigInteger(id.getValue()));
		}
		else
			newField.setDecimals(new BigInteger(decimalString));
		return true;
	}

	/**
	 * Maps the dictionary type "string" to Char and "decimal" to Decimal; any other type becomes
	 * Blob.
	 */
	private String getType(TableDetails.Column foundCol) {
		if (foundCol.getType().equals("string")) {
			return "Char";
		}
		else if (foundCol.getType().equals("decimal")) {
			return "Decimal";
		}
		return "Blob";
	}

	/**
	 * Builds one warning dialog from the two buffers, adding each section only when its buffer is
	 * non-empty; nothing is shown when both are empty. The duplicates buffer holds the columns
	 * addField skipped because their name already existed.
	 */
	private void showResult(StringBuffer duplicates, StringBuffer addedColumns) {
        StringBuffer msg = new StringBuffer();
        if (addedColumns.length() > 0) {
            msg.append("The following columns were imported:\n\n"); //$NON-NLS-1$
            msg.append(addedColumns);
        }
        if (duplicates.length() > 0) {
            msg.append("\nThe following columns were renamed because of name conflicts:\n\n"); //$NON-NLS-1$
            msg.append(duplicates);
        }
        if (addedColumns.length() > 0 || duplicates.length() > 0) {
            MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Import result", msg //$NON-NLS-1$
                    .toString());
        }
	}

	/**
	 * Refreshes the record format, expands its whole subtree and marks the editor dirty.
	 */
	private void updateUI(TreeViewer viewer, RecordFormatType parentElement) {
		viewer.refresh(parentElement);
		if (!(parentElement instanceof RecordFormatsType))
		    viewer.expandToLevel(parentElement, AbstractTreeViewer.ALL_LEVELS);
		m_editor.setDirty(true);
	}
}
