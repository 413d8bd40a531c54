package com.galtarel.mak.ui.editors.language.actions;

import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.text.Labels;

import org.eclipse.jface.action.Action;

/**
 * Shows a new master page
 */
public class NewAction extends Action {
  // Private
  private LanguageModifiedEditor m_editor; 

  /**
   * Constructor
   * 
   * @param editor Actions's parent editor 
   */
  public NewAction(final LanguageModifiedEditor editor) {
    // The label text also serves as the tooltip.
    super(Labels.getString("NewAction.button.new"));
    setToolTipText(getText());
    m_editor = editor;
  }

  /** 
   * Shows the editor page
   */
  public final void run() {
    // This only shows the editor page. No record is created here.
    m_editor.showPage();    
  }
}
