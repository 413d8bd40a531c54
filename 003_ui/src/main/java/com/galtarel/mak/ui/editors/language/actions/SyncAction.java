package com.galtarel.mak.ui.editors.language.actions;

import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.editors.language.model.LanguageModifiedModelManager;
import com.galtarel.mak.ui.editors.language.model.LanguageModifiedSynchUnlock;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Synchronizes selected objects from server version
 */
public class SyncAction extends Action {
  // Private
  private LanguageModifiedEditor m_editor; 

  /**
   * Constructor
   * 
   * @param editor Actions's parent editor 
   */
  public SyncAction(final LanguageModifiedEditor editor) {
    super(Labels.getString("SyncAction.button.sync"));
    setToolTipText(getText());
    m_editor = editor;
  }

  /** 
   * Synchronizes the selected records with the master xml on the server
   */
  public final void run() {
    LanguageModifiedModelManager modelManager = m_editor.getModel();
    TableViewer viewer = (TableViewer) m_editor.getLanguageModifiedMasterPage().getViewer();
    IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
    Shell shell = Display.getDefault().getActiveShell();
    // Proceed?
    boolean proceed = true;
    // Confirmation is asked only when the editor is dirty. A clean editor proceeds without asking.
    if (m_editor.isDirty()) {
      proceed = MessageDialog.openQuestion(shell,
                                Labels.getString("information"),
                                Messages.getString("SyncAction.info.objects",
                                                    getRecordsToSyncString(selection)));
    }
    if (proceed) {
      LanguageModifiedSynchUnlock finder = null;
      IPath xmlSource = null;
      // Records are synced only when the server master XML is newer than the stored timestamp.
      // Otherwise the user is told the local copy is up to date.
      if (false == modelManager.isMasterXMLTimestampOk()) {
        // Source is master xml file on server
        xmlSource = modelManager.getServerMasterXML();
        // Create a xml finder
        finder = new LanguageModifiedSynchUnlock(m_editor, xmlSource);
        // Get all records
        finder.reload(".*", ".*", ".*", 0);
        Map pool = finder.getPool();
        // The iterator is taken before the selection is cleared, so it still walks the original
        // selection.
        Iterator iter = selection.iterator();
        // Remove selection (should not select new records)
        m_editor.getMasterPage().getViewer().setSelection(null, true);
        while (iter.hasNext()) {
          LanguageModifiedRecord record = (LanguageModifiedRecord) iter.next();
          if (pool.containsKey(record.getID())) {
            // Change existing records
            record.copyEditableOnly((LanguageModifiedRecord) pool.get(record.getID()));
            m_editor.updateRecord(record);
          } else {
            // Remove records that no longer belong to master xml
            m_editor.delete(record);
          }
          // The timestamp is set for updated and deleted records alike.
          m_editor.getModel().setRecordTimestamp(record);
        }
        // Save editor
        m_editor.save();    
      } else {
        // Master is up to date
        MessageDialog.openInformation(shell,
                                      Labels.getString("information"),
                                      Messages.getString("SyncAction.info.local_updated"));        
      }
    }
  }
  
  /**
   * Create the string with ids
   * @param selection Selected objects
   * @return String with ids
   */
  private String getRecordsToSyncString(final IStructuredSelection selection) {
    // Get message
    StringBuffer sb = new StringBuffer("");
    Iterator iter = selection.iterator();
    while (iter.hasNext()) {
      Object obj = iter.next();
      if (obj instanceof LanguageModifiedRecord) {
        if (!"".equals(sb.toString())) {
          sb.append(", ");
        }
        sb.append(((LanguageModifiedRecord) obj).getID());
      }
    }
    return sb.toString();
  }
}
