/*
 * Imports columns picked in a data dictionary browser as new fields of the edited data structure.
 * Each column name gets the structure's two-character prefix in place of its own first two
 * characters and is then made unique against the existing fields; type, length and decimals come
 * from the column. Afterwards the table is refreshed, the editor is marked dirty, and a dialog
 * lists each column with the field name it received.
 */
package com.galtarel.mak.ui.editors.datastructure.actions;

import com.galtarel.mak.core.model.datastructure.DSType;
import com.galtarel.mak.ui.common.dialogs.datadictionary.DataDictionaryBrowser;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.editors.datastructure.DataStructureEditor;
import com.galtarel.mak.ui.editors.datastructure.model.DSField;
import com.galtarel.mak.ui.editors.datastructure.model.DSModelManager;
import com.galtarel.mak.util.generators.TableDetails;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Display;

public class ImportAction
extends Action
{
  /** The configured data structure editor */
  private DataStructureEditor m_editor;

  public ImportAction(DataStructureEditor editor,
      String text)
  {
    super(text);
    m_editor = editor;
  }

  public final void run()
  {
    TableViewer viewer = m_editor.getViewer();
    DSModelManager model = m_editor.getModelManager();
    StringBuffer addedFields = new StringBuffer();

    DataDictionaryBrowser ddb =
      new DataDictionaryBrowser(
          Display.getDefault().getActiveShell(),
          m_editor.getMovexSystem(),
          EditorUtils.getConfigProject(m_editor.getFile()),
          0);

    // Call the browse method
    ddb.open("", m_editor.getModelManager().getClassName());

    // return if user cancels dialog
    if(ddb.getReturnCode() == IDialogConstants.CANCEL_ID)
    {
      // On cancel nothing is imported and the editor keeps its dirty state.
      return;
    }

    // A null result imports nothing. An empty array also leaves the viewer untouched, because
    // somethingImported stays false.
    TableDetails.Column[] cols = ddb.getSelectedFields();
    boolean somethingImported = false;
    if(cols != null)
    {
      // The prefix is read once, before any column is added, so every imported field gets the same
      // prefix.
      String prefix = getPrefix(model);

      for(int i = 0; i < cols.length; i++)
      {
        // Add the DB field as a DS field
        TableDetails.Column column = cols[i];

        boolean added = false;
        // addField returns true after adding, so this loop body runs once per column.
        while(added == false)
        {
          added = addField(model, column, prefix, addedFields);
          somethingImported = true;
        }
      }
    }

    // Update viewer and mark editor as dirty
    if(somethingImported)
    {
      viewer.refresh();
      m_editor.setDirty(true);
      StringBuffer msg = new StringBuffer();
      msg.append("The following fields are imported:\n\n");
      msg.append(addedFields);
      MessageDialog.openWarning(
         Display.getDefault().getActiveShell(),
         "Import result",
         msg.toString());
    }
  }

  /**
   * Builds one DSField from the column, adds it to the model, and appends a line such as "MMITNO
   * is imported as ABITNO" to the report buffer. For that name the prefix AB replaces the column's
   * first two characters. Column names must be at least as long as the prefix, which getPrefix
   * always makes two characters.
   */
  private boolean addField(
                           DSModelManager model,
                           TableDetails.Column column,
                           String prefix,
                           StringBuffer added)
  {
    // Check if the field is already there
    String fieldName = getNewFieldName(model, prefix + column.getName().substring(prefix.length()));
    // The mapping depends on the column type string; see toDSType.
    DSType type = toDSType(column.getType());
    int fieldLength = new Integer(column.getMaxLength()).intValue();
    DSField newField = new DSField(fieldName, "" + fieldLength, type);

    //checking for a field with fraction digits
    if(DSType.Decimal.equals(type) &&
       column.getFractionDigits().length() > 0 &&
       (new Integer(column.getFractionDigits())).intValue() > 0)
    {
      // This applies to a decimal column with more than zero fraction digits. For an MI structure
      // the length grows by two, so a length of 7 with 2 fraction digits becomes 9 and no decimals
      // are set. Otherwise the length stays 7 and the decimals are set to "2".
      if(m_editor.isMI())
      {
        newField.setFieldLength(Integer.valueOf(fieldLength+2).toString());
      }
      else
      {
        newField.setFieldDecimals(column.getFractionDigits());
      }
    }

    model.addField(newField);

    added.append("\t"+column.getName()+" is imported as "+fieldName+"\n");

    return true;
  }

  /**
   * Maps "decimal" to Decimal, "date" to Date, and every other value, null included, to String.
   */
  private DSType toDSType(String type)
  {
    DSType dsType = null;
    if("decimal".equals(type))
    {
      dsType = DSType.Decimal;
    }
    else if("date".equals(type))
    {
      dsType = DSType.Date;
    }
    else
    {
      dsType = DSType.String;
    }
    return dsType;
  }

  /**
   * Recursively produces a name that no existing field has. On a clash a trailing digit is
   * replaced by itself plus one, so ABITN1 becomes ABITN2 and ABITN9 becomes ABITN10; otherwise
   * "1" is appended, so ABITNO becomes ABITNO1. Each new name is checked again until it is free.
   */
  private String getNewFieldName(DSModelManager model, String fieldName)
  {
    String newName = fieldName;
    if(model.fieldExists(fieldName))
    {
      // Field already exists, create a new one and try again
      if(Character.isDigit(fieldName.charAt(fieldName.length() - 1)))
      {
        // Increment last digit
        String orgName = fieldName.substring(0, fieldName.length() - 1);
        int lastDigit = (new Integer(fieldName.substring(fieldName.length() - 1))).intValue();
        newName = orgName + (lastDigit + 1);
      }
      else
      {
        newName = fieldName + 1;
      }
      return getNewFieldName(model, newName);
    }else
    {
      return newName;
    }
  }

  /**
   * Returns the first two characters of the first field's name when that name is longer than two
   * characters, and "AA" when there are no fields or the first name is too short.
   */
  private String getPrefix(final DSModelManager model)
  {
    String result="AA";
    List<DSField> fieldList=model.getFields();
    if(!fieldList.isEmpty())
    {
      DSField dsField=(DSField)fieldList.get(0);
      if(dsField.getFieldName()!=null && dsField.getFieldName().length()>2){
          result =  dsField.getFieldName().substring(0,2);
      }
    }
    return result;
  }
}
