package com.galtarel.mak.ui.editors.language.actions;

import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

/**
 * This action deletes selected record.
 * The concurrency is check (i.e. can only delete
 * record if lock is owned by entity)
 */
public class DeleteAction extends Action {
  // Private
  private LanguageModifiedEditor m_editor; 

  /**
   * Constructor
   * 
   * @param editor Actions's parent editor 
   */
  public DeleteAction(final LanguageModifiedEditor editor) {
    super(Labels.getString("DeleteAction.button.delete"));
    setToolTipText(getText());
    m_editor = editor;
  }

  /** 
   * Deletes the selected records whose lock is owned
   */
  public final void run() {
    // Get selection 
    Viewer viewer = m_editor.getLanguageModifiedMasterPage().getViewer();
    IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
    // Collects the IDs of selected records that were skipped because their lock status is not 1.
    // It stays empty when every record was deleted.
    StringBuffer sb = new StringBuffer("");
    // The question lists every selected record ID, including ones that will be skipped for lock.
    // Answering no leaves the editor untouched, dirty flag included.
    if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
                                   Labels.getString("confirm"),
                                   Messages.getString("DeleteAction.info.objects",
                                                       getRecordsToDeleteString(selection)))) {
      // Proceed with the delete
      Iterator iter = selection.iterator();
      while (iter.hasNext()) {
        Object obj = iter.next();
        // Selection elements that are not records are ignored without a message.
        if (obj instanceof LanguageModifiedRecord) {
          // Get message
          LanguageModifiedRecord record = (LanguageModifiedRecord) obj; 
          // Lock status 1: lock owned
          if (record.getLockStatus() == 1) {
            // Delete
            m_editor.delete(record);
          } else {
            // Cannot delete not owned lock
            if (!"".equals(sb.toString())) {
              // A separator goes only between IDs, so two skipped records give "a, b".
              sb.append(", ");
            }
            sb.append(record.getID());  
          }  
        }
      }
      // One error dialog after the loop lists all skipped IDs, rather than one dialog per record.
      if (!"".equals(sb.toString())) {
        // Display not deleted records
        MessageDialog.openError(Display.getDefault().getActiveShell(),
                                Labels.getString("error"),
                                Messages.getString("DeleteAction.error.lock_not_owned", sb));
      }
      // The editor is marked dirty even when every record was skipped.
      m_editor.setDirty(true);
    }    
  }
  
  /**
   * Create the string with ids
   * @param selection Selected objects
   * @return String with ids
   */
  private String getRecordsToDeleteString(final IStructuredSelection selection) {
    // Get message
    StringBuffer sb = new StringBuffer("");
    Iterator iter = selection.iterator();
    while (iter.hasNext()) {
      Object obj = iter.next();
      if (obj instanceof LanguageModifiedRecord) {
        // Same joining rule as in run(): a comma only between IDs. An empty selection gives an
        // empty string.
        if (!"".equals(sb.toString())) {
          sb.append(", ");
        }
        sb.append(((LanguageModifiedRecord) obj).getID());
      }
    }
    return sb.toString();
  }
}
