package com.galtarel.mak.ui.common.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates a dialog of type QUESTION that let the user to select the checkbox
 * with the text <i>rememberText</i>. If a question is answered by the user and
 * the checkbox is selected, then the answer is kept locally in this dialog.
 * The dialog will then not ask again.
 */
public final class ConfirmAndRememberDialog {

  protected boolean m_rememberAnswer;

  protected boolean m_lastAnswer;

  protected String m_title;

  protected String m_rememberText;

  protected String[] m_buttons;

  public ConfirmAndRememberDialog(String title, String rememberText) {
    this(title, rememberText, new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL });
  }

  public ConfirmAndRememberDialog(String title, String rememberText, String[] buttons) {
    m_title = title;
    m_rememberText = rememberText;
    m_buttons = buttons;
  }

  /**
   * Ask the user weather to proceed with the current action. The method does
   * only ask the user if he/she has not already checked the checkbox since
   * this dialog was created. This method also make sure the dialog is shown
   * from the correct thread.
   * 
   * @return true if the user has accepted to go on
   */
  public boolean isConfirmed(final String message) {
    // Once the box was ticked on any earlier answer, that answer is returned and the dialog is not
    // shown again. No shown code resets the flag.
    if (m_rememberAnswer)
      return m_lastAnswer;

    return askUser(message);
  }

  /*
   * Put the question to the <i>message</i> to the current user.
   */
  private boolean askUser(final String message) {
    Display display = Display.getDefault();
    // syncExec runs the dialog on the UI thread and blocks the caller until it closes. That makes
    // the fields set inside readable right after it returns, from any thread.
    display.syncExec(new Runnable() {
      public void run() {
        XDialog dialog = new XDialog(display.getActiveShell(), m_title, null,
            message, MessageDialog.QUESTION, m_buttons, 0);
        // Only the first button (OK by default) counts as yes. Any other button, or closing the
        // window, is no.
        m_lastAnswer = (dialog.open() == 0);
        // The answer is remembered whether it was yes or no.
        m_rememberAnswer = dialog.isRememberChecked();
      }
    });

    return m_lastAnswer;
  }

  private class XDialog extends MessageDialog {

    protected boolean m_rememberChecked;

    public XDialog(Shell parentShell, String dialogTitle,
        Image dialogTitleImage, String dialogMessage, int dialogImageType,
        String[] dialogButtonLabels, int defaultIndex) {
      super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
          dialogImageType, dialogButtonLabels, defaultIndex);
    }

    protected Control createCustomArea(Composite parent) {
      Composite customArea = new Composite(parent, SWT.NONE);
      GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
      customArea.setLayoutData(layoutData);
      GridLayout layout = new GridLayout(1, true);
      customArea.setLayout(layout);

      final Button rememberCheckbox = new Button(customArea, SWT.CHECK);
      rememberCheckbox.setText(m_rememberText);
      // This is always false here, because isConfirmed returns before showing the dialog once an
      // answer is remembered.
      rememberCheckbox.setSelection(m_rememberAnswer);
      rememberCheckbox.addSelectionListener(new SelectionListener() {
        public void widgetDefaultSelected(SelectionEvent e) {
          // Default selection is handled like a normal click, so m_rememberChecked tracks the box
          // either way.
          widgetSelected(e);
        }

        public void widgetSelected(SelectionEvent e) {
          m_rememberChecked = rememberCheckbox.getSelection();
        }
      });

      return customArea;
    }

    public boolean isRememberChecked() {
      return m_rememberChecked;
    }
  }

  public boolean isLastConfirmed() {
    return m_lastAnswer;
  }

  public boolean isRememberAnswer() {
    return m_rememberAnswer;
  }
}
