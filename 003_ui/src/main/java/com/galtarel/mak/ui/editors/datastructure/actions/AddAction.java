/*
 * Adds a new Decimal field with length "0" to the data structure being edited. Its name is a
 * two-character prefix taken from the first existing field plus a four-digit counter, and the
 * counter is raised until no existing field has the same name. The field is then added to the
 * model manager, selected in the editor's table, and the editor is marked dirty.
 */
package com.galtarel.mak.ui.editors.datastructure.actions;

import com.galtarel.mak.core.model.datastructure.DSType;
import com.galtarel.mak.ui.editors.datastructure.DataStructureEditor;
import com.galtarel.mak.ui.editors.datastructure.model.DSField;
import com.galtarel.mak.ui.editors.datastructure.model.DSModelManager;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

public class AddAction
extends Action
{
    private DataStructureEditor m_editor;

    public AddAction(DataStructureEditor editor,
        String text)
    {
        super(text);
        m_editor = editor;
    }

    public final void run()
    {
        DSModelManager modelManager = m_editor.getModelManager();
        TableViewer viewer = m_editor.getViewer();
        int i = 1;

        DSField newField = null;
        List<DSField> getFieldList = modelManager.getFields();
        String prefix=getPrefix(modelManager);
        // The counter starts at 1, giving the suffix "0001".
        String fieldList = "000" + i;
        newField = new DSField(prefix
          + fieldList , "0", 
          DSType.Decimal);
        for (int j = 0; j < getFieldList.size(); j++)
        {
          if (!getFieldList.isEmpty()) {

            DSField newField2 = (DSField)getFieldList.get(j);
            // On a name clash the counter goes up and the suffix is rebuilt zero-padded to four
            // digits: 2 gives "0002", 10 gives "0010", 100 gives "0100", and from 1000 on the
            // plain number is used.
            if (newField2.getFieldName().equals(newField.getFieldName()))
            {
              i++;
         
            if((fieldList.length() > 3) && (i > 999))
            {
              fieldList = "" + i;
            }
            else if((fieldList.length() > 3) && (i > 99))
            {
              fieldList = "0" + i;
            }
            else if((fieldList.length() > 3) && (i > 9))
            {
              fieldList = "00" + i;
            }
            else
            {
              fieldList = "000" + i;
            }
            newField = new DSField(prefix
              + fieldList, "0", 
              DSType.Decimal);
            // Setting j to -1 restarts the scan at the first field once the loop increments it, so
            // the new name is checked against every field again; with AB0001 and AB0002 present
            // the result is AB0003.
            j = -1;
          }
          }
      }
    if(newField != null)
    {
      modelManager.addField(newField);
      viewer.refresh();
      viewer.setSelection(new StructuredSelection(newField));
      viewer.refresh();
      m_editor.setDirty(true);
    }
    }
    
    /**
     * Returns the first two characters of the first field's name when that name is longer than two
     * characters, and "XX" otherwise; a first field named ABNAME gives AB.
     */
    private String getPrefix(final DSModelManager model)
    {
      String result="XX"; 
      List<DSField> fieldList=model.getFields();
      if(!fieldList.isEmpty())
      {
        DSField dsField=fieldList.get(0);                
        if(dsField.getFieldName()!=null && dsField.getFieldName().length()>2){
            result =  dsField.getFieldName().substring(0,2);
        }
      }
      return result;
    }
}
