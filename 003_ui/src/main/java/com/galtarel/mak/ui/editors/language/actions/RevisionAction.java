package com.galtarel.mak.ui.editors.language.actions;

import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.editors.language.pages.LanguageRevisionDialog;
import com.galtarel.mak.ui.text.Labels;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

/**
 * Prompts the user with a revision dialog
 */
public class RevisionAction extends Action {
  // Private
  private LanguageModifiedEditor m_editor;
  
  /**
   * Constructor
   * 
   * @param editor Actions's parent editor 
   */
  public RevisionAction(final LanguageModifiedEditor editor) {
    // The label text from resources doubles as the tooltip.
    super(Labels.getString("RevisionAction.button.revision"));
    setToolTipText(getText());
    m_editor = editor;
  }

  /** 
   * Opens the revision dialog
   */
  public final void run() {
    // A new dialog is built on each run, parented to the currently active shell. Its return value
    // is ignored.
    LanguageRevisionDialog dlg = new LanguageRevisionDialog(Display.getDefault().getActiveShell(), m_editor);
    dlg.open();
  }
}
