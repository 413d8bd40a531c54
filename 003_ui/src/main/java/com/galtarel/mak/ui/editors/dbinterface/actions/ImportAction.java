/*
 * Imports columns picked in a data dictionary browser into the table-columns node selected in the
 * editor's tree. run opens the browser and hands each picked field to addColumn, which builds a
 * TableColumn and appends it. A RuntimeException from addColumn counts as a name conflict, and the
 * field is retried with a numeric suffix. Afterwards the tree is refreshed, the editor is marked
 * dirty and a summary lists the imported and renamed columns.
 */
package com.galtarel.mak.ui.editors.dbinterface.actions;

import com.galtarel.mak.ui.common.dialogs.datadictionary.DataDictionaryBrowser;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumn;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumns;
import com.galtarel.mak.ui.editors.dbinterface.model.Type;
import com.galtarel.mak.util.generators.TableDetails;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class ImportAction extends Action {

    private DatabaseInterfaceEditor m_editor;

    public ImportAction(DatabaseInterfaceEditor editor, String name) {
        super(name);
        this.m_editor = editor;
    }

    @Override
    public final void run() {

        boolean somethingImported = false;

        TreeViewer viewer = m_editor.getViewer();
        IStructuredSelection selection =
                (IStructuredSelection) viewer.getSelection();

        // Only the first selected element is used, and the cast expects a TableColumns node; a
        // null first element makes the whole action do nothing.
        TableColumns tableColumns = (TableColumns) selection.getFirstElement();
        StringBuffer duplicates = new StringBuffer();
        StringBuffer addedColumns = new StringBuffer();
        boolean added;
        int dupeNr;
        String suffix;

        if (tableColumns != null) {

            DataDictionaryBrowser ddb = new DataDictionaryBrowser(Display
                    .getDefault().getActiveShell(), m_editor.getMovexSystem(),
                    EditorUtils.getConfigProject(m_editor.getFile()),
                    SWT.NONE);
            ddb.open("", m_editor.getDBIModel().getTableData().getName());
            // return code 1 means the browser was cancelled
            if(ddb.getReturnCode() == 1)
            	return;

            com.galtarel.mak.util.generators.TableDetails.Column[] cols = ddb
                    .getSelectedFields();
            if (cols != null) {

                // The prefix is computed once, so every imported name gets the same prefix; it is
                // null when the table has no columns yet, and dictionary names are then used
                // unchanged.
                String prefix = getPrefix(tableColumns);

                for (int i = 0; i < cols.length; i++) {

                    com.galtarel.mak.util.generators.TableDetails.Column column = cols[i];
                    added = false;
                    suffix = "";
                    // On the first failure the suffix goes from empty to 1 and the field is listed
                    // once as renamed; the suffix is then bumped at once, so retries use 2, 3 and
                    // so on. When suffix 101 fails, dupeNr is 101, added is forced true and the
                    // field is dropped without being listed as imported.
                    while (!added) {
                        try {
                            added = addColumn(tableColumns, column, prefix,
                                    suffix);
                            // This is reached only when addColumn did not throw, and it logs the
                            // dictionary name, not the prefixed and suffixed name given to the
                            // column.
                            addedColumns.append("\t" + column.getName()+"\n");
                            somethingImported = true;
                        }
                        catch (RuntimeException e) {
                            if ("".equals(suffix)) {
                                suffix = "1";
                                duplicates.append("\t" + column.getName()
                                        + "\n");
                            }
                            dupeNr = Integer.parseInt(suffix);
                            if (dupeNr > 100)
                                added = true;
                            dupeNr++;
                            suffix = String.valueOf(dupeNr);
                        }
                    }
                }
            }

            // Refresh, expansion and the dirty flag happen only if a column went in, so a run that
            // imports nothing leaves the editor clean.
            if(somethingImported) {
            	viewer.refresh(tableColumns);
            	viewer.expandToLevel(tableColumns, 1);
            	m_editor.setDirty(true);
            }
            
            if (addedColumns.length() > 0) {
                StringBuffer msg = new StringBuffer();
                msg.append("The following columns were imported:\n\n");
                msg.append(addedColumns);
                if (duplicates.length() > 0) {
                    msg
                            .append("\nThe following columns were renamed because of name conflicts:\n\n");
                    msg.append(duplicates);
                }
                MessageDialog.openWarning(Display.getDefault()
                        .getActiveShell(), "Import result", msg.toString());
            }

        }

    }

    /**
     * Returns true whenever it completes, so the caller learns of failure only through an
     * exception. Example: prefix AB, dictionary name XXNAME and suffix 2 give ABNAME2, because the
     * prefix replaces as many leading characters as it has.
     */
    private boolean addColumn(final TableColumns tableColumns,
            com.galtarel.mak.util.generators.TableDetails.Column column,
            String prefix, String suffix) {

        TableColumn newColumn = tableColumns.createDefaultNewTableColumn();
        
        if(prefix != null) {
	        newColumn.setName(prefix + column.getName().substring(
	                prefix.length()) + suffix);
        }
        else {
        	newColumn.setName(column.getName() + suffix);
        }
        newColumn.setEditCode(column.getEditCode());
        newColumn.setFieldHeading(column.getFieldHeading());

        Type type = new Type();
        type.setName(column.getType());
        
    	String lengthString = column.getMaxLength();
    	// A null, empty or 0 length counts as missing, and the user is asked for one. Text that
    	// does not parse leaves length at -1, so the validator accepts only integers of at least
    	// 1.
    	if(lengthString == null || "".equals(lengthString) ||"0".equals(lengthString)) {
        	// show a dialog and make user enter the desired size.
            InputDialog id = new InputDialog(
                    Display.getDefault().getActiveShell(), "Invalid length",
                    "The length of field " + column.getName() + 
                    " is not valid. Specify length:",lengthString, new IInputValidator(){

						public String isValid(String newText) {
							int length = -1;
							try {
								length = Integer.parseInt(newText);
							}
							catch(NumberFormatException e){
							}
							if(length < 1)
								return "Length must be greater than 0";
							else
								return null;
						}
                    	
                    }); 
            id.open();
            String value = id.getValue();
            // If the dialog yields no value, the original length string is kept, or an empty
            // string when that was null.
            type.setLength(value != null ? value
                    : (lengthString != null ? lengthString : ""));
        	
    	}
    	else {
    		type.setLength(lengthString);
    	}
        
        if(column.getFractionDigits() == null)
        	type.setDecimals("");
        else
        	type.setDecimals(column.getFractionDigits());
        newColumn.setType(type);

        tableColumns.addColumn(newColumn);

        return true;
    }

	/**
	 * Returns the first two characters of the first existing column name, or null when there are
	 * no columns, which addColumn reads as no prefix.
	 */
	private String getPrefix(TableColumns tableColumns) {
		String result = null;
		String[] colNames = tableColumns.getColumnNames();
		if (colNames != null && colNames.length > 0) {
			result = colNames[0].substring(0, 2);
		}

		return result;
	}
}
