package com.galtarel.mak.ui.editors.language.actions;

import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.util.MAKException;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Locks selected record
 */
public class LockAction extends Action {
  // Private
  private LanguageModifiedEditor m_editor;
  // Logger
  private static final Logger LOGGER = Logger.getLogger(LockAction.class);
  
  /**
   * Constructor
   * 
   * @param editor Actions parent editor
   */
  public LockAction(final LanguageModifiedEditor editor) {
    super(Labels.getString("LockAction.button.lock"));
    setToolTipText(getText());
    m_editor = editor;
  }

  /** 
   * Runs lock action
   */
  public final void run() {
    // Get editor
    Composite parent = m_editor.getComposite();
    // The per-record sync check runs only when the master XML timestamp is stale. Then a single
    // unsynchronized selected record aborts the whole action before anything is locked.
    if (false == m_editor.getModel().isMasterXMLTimestampOk()) {
      // local data not synchronized with server data
      if (checkRecordsSync() == false) {
        MessageDialog.openError(parent.getShell(),
                                Labels.getString("error"),
                                Messages.getString("LockAction.error.master_obsolete"));
        return;
      }
    }
    // Get records 
    getMultipleLocks(parent);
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
    Iterator iter = selection.iterator();
    while (iter.hasNext()) {
      // Every selected element is cast to a record, so any other element type throws
      // ClassCastException.
      LanguageModifiedRecord record = (LanguageModifiedRecord) iter.next();
      if (!m_editor.getModel().isRecordSynchronized(record)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Sets lock on selected records
   */  
  private void getMultipleLocks(final Composite parent) {
    // Together with other, this picks the dialog: some locks failed, or all failed. No dialog
    // appears when every lock succeeded.
    boolean success = false;
    boolean other = false;
    // Get cursor
    parent.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
    // Get viewer
    Viewer viewer = m_editor.getMasterPage().getViewer();       
    // Get selection
    IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
    Iterator iter = selection.iterator();
    // The finally block resets the wait cursor even when an exception other than MAKException
    // escapes the loop.
    try {
      while (iter.hasNext()) {
        LanguageModifiedRecord record = (LanguageModifiedRecord) iter.next();
        Lock lock = m_editor.createLock(record);
        // Get lock
        try {
          // Create lock object
          lock = m_editor.createLock(record);
          // The model's lock observer is detached around lock() so it does not react to this
          // action's own lock change. The record status is set directly below instead.
          lock.removeLockStateChangeObserver(m_editor.getModel().getLockObserver());
          lock.lock();
          lock.addLockStateChangeObserver(m_editor.getModel().getLockObserver());
          // Change lock status for objects and update viewer (1: lock owned)
          record.setLockStatus(1, lock.getUser());
          // Update model pool
          m_editor.getModel().updateInitLocks(record.getID());
          success = true;
        } catch (MAKException e) {
          // Message when cannot lock
          LockAction.LOGGER.error(Messages.getString("LockAction.error.id_locked_another_user", record.getID()));
          // The user of a lock that could not be taken may be null. It is stored as an empty
          // string instead.
          String user = lock.getUser();
          if (user == null) {
            user = "";
          }
          // Change lock status for objects and update viewer (2: locked by another user)
          record.setLockStatus(2, user);
          other = true;
        }
        // Update view
        ((TableViewer) viewer).update(record, null);
      }
    } finally {
      // Remove cursor
      parent.setCursor(null);
    }
    // Add objects to selection
    m_editor.setSelection(selection);
    // Status 2 was set on at least one record. The success flag tells a partial failure from a
    // total one.
    if (other) {
      if (success) {
        MessageDialog.openError(Display.getDefault().getActiveShell(),
                                Labels.getString("error"),
                                Messages.getString("LockAction.error.some_locked_another_user"));
      } else {
        MessageDialog.openError(Display.getDefault().getActiveShell(),
                Labels.getString("error"),
                Messages.getString("LockAction.error.locked_another_user"));
      }
    }
  }
}
