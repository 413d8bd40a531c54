/*
 * Applies one fixed LanguageStatus to every record selected in the editor's master viewer, through
 * the editor's LanguageEntity, and refreshes each record's table row afterwards. The update runs
 * only when the model reports the master XML timestamp as ok or when every selected record is
 * synchronized. Otherwise it shows the obsolete-master error. A MAKException raised during the
 * update is passed to the plugin's error display.
 */
package com.galtarel.mak.ui.editors.language.actions;

import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.core.model.language.status.LanguageStatus;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.util.MAKException;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Sets the given status on the selected records
 */
public final class SetStatusAction extends Action {

  private LanguageModifiedEditor m_editor;

  private LanguageStatus m_status;

  /**
   * The action's label is the status constant's name, and unlike the editor's other actions it
   * sets no tooltip.
   */
  public SetStatusAction(final LanguageModifiedEditor editor, final LanguageStatus status) {
    super(status.name());
    m_editor = editor;
    m_status = status;
  }
  
  public void run() {
    try {
      // The || short-circuits, so checkRecordsSync runs only when the master timestamp check
      // fails.
      if (m_editor.getModel().isMasterXMLTimestampOk()
            || checkRecordsSync()) {
          final LanguageEntity entity = m_editor.getEntity();
          IStructuredSelection s = (IStructuredSelection) m_editor.getMasterPage().getViewer().getSelection();
          // The loop walks an array copy of the selection, and every element is cast to
          // LanguageModifiedRecord without a type check.
          for (Object object : s.toArray()) {
              final LanguageModifiedRecord record = (LanguageModifiedRecord) object;
              entity.updateStatus(record.getID(), m_status, null);
              ((TableViewer) m_editor.getMasterPage().getViewer()).update(record, null);
          }
      } else {
        MessageDialog.openError(m_editor.getSite().getShell(),
            Labels.getString("error"),
            Messages.getString("LockAction.error.master_obsolete"));
        }
    } catch(MAKException e) {
      // An exception on one record ends the loop, so records handled before it keep their new
      // status.
      MAKUIPlugin.getDefault().showError("Failed to set status", e);
    } 
  }

  /**
   * Are records already synchronised?
   * @return An indicator whether all selected records
   * are in synch
   */
  private boolean checkRecordsSync() {
    // Get viewer
    Viewer viewer = m_editor.getMasterPage().getViewer();
    // Check records synchronisation
    IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
    // The loop returns false at the first unsynchronized record, and an empty selection returns
    // true.
    Iterator iter = selection.iterator();
    while (iter.hasNext()) {
      LanguageModifiedRecord record = (LanguageModifiedRecord) iter.next();
      if (!m_editor.getModel().isRecordSynchronized(record)) {
        return false;
      }
    }
    return true;
  }

}
