/*
 * Modal dialog that asks for a language code, pre-selected to a default, plus an "Apply to all"
 * flag. The OK button is enabled only while the selector widget holds a non-empty code. Through
 * LngCodeSelectionListener each selection change refreshes the button. The chosen code and flag
 * are copied out in okPressed, so they stay at null and false unless OK is pressed.
 */
package com.galtarel.mak.ui.common.dialogs;

import com.galtarel.mak.ui.common.AbstractMAKDialog;
import com.galtarel.mak.ui.common.widgets.LngCodeSelectionListener;
import com.galtarel.mak.ui.common.widgets.LngCodeSelectorWidget;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Show a modal dialog for selecting a language.
 */
public final class LngCodeSelectionDialog extends AbstractMAKDialog implements
    LngCodeSelectionListener {

  private LngCodeSelectorWidget m_lngCodeWidget;

  /**
   * Stays null unless OK was pressed.
   */
  private String m_selectedLngCode;

  private Button m_applyToAll;

  private boolean m_isApplyToAll;

  private String m_defaultLngCode;

  private String m_infoText;

  protected LngCodeSelectionDialog(Shell parentShell, String defaultLngCode,
      String infoText) {
    super(parentShell);
    m_defaultLngCode = defaultLngCode;
    m_infoText = infoText;
  }

  /**
   * Parents the dialog on the workbench display's active shell.
   */
  public LngCodeSelectionDialog(String defaultLngCode, String infoText) {
    this(PlatformUI.getWorkbench().getDisplay().getActiveShell(), defaultLngCode, infoText);
  }

  protected Control createDialogArea(Composite parent) {
    Composite panel = new Composite(parent, SWT.NONE);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    panel.setLayoutData(layoutData);
    FormLayout formLayout = new FormLayout();
    formLayout.marginWidth = 5;
    formLayout.marginHeight = 5;
    formLayout.spacing = 5;
    panel.setLayout(formLayout);

    Label label = new Label(panel, SWT.NONE);
    label.setText(m_infoText);
    FormData data = new FormData();
    label.setLayoutData(data);

    m_lngCodeWidget = new LngCodeSelectorWidget(panel);
    data = new FormData();
    // Attaches the selector's top edge to the label's bottom edge, placing it under the label.
    data.top = new FormAttachment(label, 0, -1);
    m_lngCodeWidget.setLayoutData(data);
    m_lngCodeWidget.setSelectedLngCode(m_defaultLngCode);

    m_applyToAll = new Button(panel, SWT.CHECK);
    m_applyToAll.setText("Apply to all");
    data = new FormData();
    // Puts the checkbox to the right of the selector, vertically centred on it.
    data.left = new FormAttachment(m_lngCodeWidget, 0, -1);
    data.top = new FormAttachment(m_lngCodeWidget, 0, SWT.CENTER);
    m_applyToAll.setLayoutData(data);

    // Registered after the default code is set and the checkbox exists.
    m_lngCodeWidget.addSelectionListener(this);

    panel.pack();

    return panel;
  }

  protected void createButtonsForButtonBar(Composite parent) {
    // Only an OK button is created, so the dialog has no Cancel button.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    // Sets OK's initial state from the default code; an empty or null default leaves it disabled.
    updateButtonStatus();
  }

  protected void okPressed() {
    // Both widgets are read before super.okPressed() closes the dialog and disposes them.
    m_selectedLngCode = m_lngCodeWidget.getSelection();
    m_isApplyToAll = m_applyToAll.getSelection();
    super.okPressed();
  }

  /**
   * Return the selected language code or <i>null</i> if dialog was cancelled.
   */
  public String getSelectedLngCode() {
    return m_selectedLngCode;
  }

  /**
   * Return <i>true</i> if the user checked the <i>Apply to all</i> widget.
   */
  public boolean isApplyToAll() {
    return m_isApplyToAll;
  }

  public void selectionChanged() {
    updateButtonStatus();
  }

  private void updateButtonStatus() {
    String selection = m_lngCodeWidget.getSelection();
    // Enabled only for a non-null, non-empty code.
    getButton(IDialogConstants.OK_ID).setEnabled(selection != null && selection.length() > 0);
  }

}
