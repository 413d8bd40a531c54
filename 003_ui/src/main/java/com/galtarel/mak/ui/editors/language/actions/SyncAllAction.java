package com.galtarel.mak.ui.editors.language.actions;

import com.galtarel.mak.core.model.AbstractEntity;
import com.galtarel.mak.core.util.ResourceUtil;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Synchronizes all objects from server version
 */
public class SyncAllAction extends Action {
  // Private
  private LanguageModifiedEditor m_editor;

  // Logger
  private static final Logger LOGGER = Logger.getLogger(AbstractEntity.class);
  
  /**
   * Constructor
   * 
   * @param editor Actions's parent editor 
   */
  public SyncAllAction(final LanguageModifiedEditor editor) {
    super(Labels.getString("SyncAllAction.button.sync_all"));
    setToolTipText(getText());
    m_editor = editor;
  }

  /** 
   * Synchronizes all records unless the local copy is already in sync
   */
  public final void run() {
    Shell shell = Display.getDefault().getActiveShell();
    // Check timestamp from last sync on the server
    long timestampStored = m_editor.getModel().getStoredTimestamp();
    long timestampServer = m_editor.getModel().getServerMasterXMLTimestamp();
    // Any difference between the stored and server timestamps triggers a full sync, whichever is
    // newer.
    if (timestampStored == timestampServer) {
      // Inform that all is in sync
      MessageDialog.openInformation(shell,
                                    Labels.getString("information"),
                                    Messages.getString("SyncAllAction.info.in_sync"));              
    } else {
      // Proceed with sync 
      syncAll();
    }
  }

  /**
   * Copy master xml file from server to local workspace
   */
  private void syncAll() {
    // Source is master xml file on server
    IPath xmlServer = m_editor.getModel().getServerMasterXML();
    // The server file is the source and the editor's workspace file the target.
    IFile xmlLocal = m_editor.getFile();
    try {
      // Create the file resource
      ResourceUtil.createResource(xmlServer.toFile(),
                                  xmlLocal,
                                  new NullProgressMonitor());
      // Update timestamp
      m_editor.getModel().setStoredTimestamp();
      // Update table 
      m_editor.getLanguageModifiedMasterPage().startSearch(true);
    } catch (CoreException e) {
      // The failure is only logged, and no dialog is shown.
      LOGGER.error("Failed to sync all", e);
    }
  }
}
