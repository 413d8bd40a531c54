/*
 * After the user confirms, releases the editor's locks on the selected records, resets their
 * editable content from the local master XML, and then saves the editor. run chooses the warning
 * text from the dirty state and asks for confirmation. getMultipleRecords then does the per-record
 * work under a wait cursor, and the save follows it. Selected records missing from the master XML
 * are deleted from the editor. The others get the master content and lock status 0, and are marked
 * dirty.
 */
package com.galtarel.mak.ui.editors.language.actions;

import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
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
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Unlocks selected records
 */
public class UnlockAction extends Action {
  // Private
  private LanguageModifiedEditor m_editor;

  /**
   * Constructor
   * 
   * @param editor
   *            Actions parent editor
   */
  public UnlockAction(final LanguageModifiedEditor editor) {
    super(Labels.getString("UnlockAction.button.unlock"));
    setToolTipText(getText());
    m_editor = editor;
  }

  /**
   * Runs unlock action
   */
  public final void run() {
    // Get editor
    Composite parent = m_editor.getComposite();
    // The default warning is used for a clean editor, and a dirty editor gets the must-save
    // warning instead.
    String msg = "UnLockAction.warning.undo_changes";
    if (m_editor.isDirty()) {
      msg = "UnLockAction.warning.must_save";
    }
    // Are you sure?
    if (MessageDialog.openConfirm(Display.getDefault().getActiveShell(), Labels.getString("warning"),
        Messages.getString(msg))) {
      // Get records
      getMultipleRecords(parent);
      // Save all changes
      m_editor.save();
    }
  }

  /**
   * Get selected records
   */
  private void getMultipleRecords(final Composite parent) {
    // Get cursor
    parent.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
    // Get viewer
    Viewer viewer = m_editor.getMasterPage().getViewer();
    // Get selection
    IStructuredSelection selection = (IStructuredSelection) viewer
        .getSelection();
    LanguageModifiedSynchUnlock finder = null;
    try {
      // Get master xml
      IPath path = m_editor.getModel().getMasterXML().getLocation();
      // A missing master XML file shows an error and returns before any lock is touched. The
      // finally block still clears the cursor, but the selection is not reset.
      if (false == path.toFile().exists()) {
        MessageDialog.openError(Display.getDefault()
            .getActiveShell(), Labels.getString("error"), Messages
            .getString("UnLockAction.error.server_file_not_found",
                path.toOSString()));
        return;
      } 
      // Load all records from the master xml
      finder = new LanguageModifiedSynchUnlock(m_editor, path);
      // Match-all patterns with 0 load every record of the master XML into the pool, keyed by
      // record ID.
      finder.reload(".*", ".*", ".*", 0);
      Map pool = finder.getPool();
      Iterator iter = selection.iterator();
      while (iter.hasNext()) {
        LanguageModifiedRecord record = (LanguageModifiedRecord) iter
            .next();
        // Unlock item_id
        Lock lock = m_editor.createLock(record);
        // The model's lock observer is detached for the unlock call and reattached right after it.
        lock.removeLockStateChangeObserver(m_editor.getModel()
            .getLockObserver());
        lock.unlock();
        lock.addLockStateChangeObserver(m_editor.getModel()
            .getLockObserver());
        if (pool.containsKey(record.getID())) {
          // Change existing records (lock status 0: not locked)
          record.copyEditableOnly((LanguageModifiedRecord) pool
              .get(record.getID()));
          // Lock status 0 means not locked, and it is recorded with the user reported by the lock.
          record.setLockStatus(0, lock.getUser());
          // Marking both the record and the editor dirty ensures that the save following this
          // method writes the reset content.
          record.setDirty(true);
          ((TableViewer) viewer).update(record, null);
          m_editor.setDirty(true);
          // Update model pool
          m_editor.getModel().updateReference(record.getID(), null);
        } else {
          // Remove records that no longer belong to master xml
          m_editor.delete(record);
        }
        // The delta record is removed for every selected record, whether it was kept or deleted.
        m_editor.getModel().removeDeltaRecord(record);
      }
    } finally {
      // Remove cursor
      parent.setCursor(null);
    }
    // The original selection is restored, including any records that were just deleted.
    m_editor.setSelection(selection);
  }
}
