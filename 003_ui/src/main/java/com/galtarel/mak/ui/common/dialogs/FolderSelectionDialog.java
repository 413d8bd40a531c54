/*
 * Lets the user pick a folder and an "Apply to all" flag, accepting a folder only when it has
 * m_relativePath beneath it on disk. Each edit in the PathSelector reaches modifyText, which
 * disables OK and runs a lazily created InputValidator. That validator drives the anonymous
 * InputValidation, which checks the path, posts a message, records the selected path and
 * re-enables OK only on success. Widget reads and writes go through syncExec on the workbench
 * display, so the validation callbacks can run on any thread. The checkbox state is copied out in
 * okPressed.
 */
package com.galtarel.mak.ui.common.dialogs;

import com.galtarel.mak.ui.common.InputValidation;
import com.galtarel.mak.ui.common.InputValidator;
import com.galtarel.mak.ui.common.widgets.PathSelector;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Shows a dialog that lets the user to select a folder. If the file does not
 * exists in the selected path the user is not allowed to enter that path. The
 * user is also allowed to select to apply the folder selected to all.
 */
public final class FolderSelectionDialog extends TitleAreaDialog implements ModifyListener {

  /**
   * Appended to the folder the user types; only the combined path has to exist, so the folder
   * alone need not contain anything else.
   */
  protected IPath m_relativePath;

  protected String m_infoText;

  private PathSelector m_selector;

  /**
   * Holds the last folder that passed validatePath; a failed check resets it to null through
   * setSelectedPath.
   */
  private IPath m_selectedPath;

  private Button m_applyToAll;

  /**
   * Filled only in okPressed, so it stays false when the dialog is cancelled.
   */
  private boolean m_applyToAllSelection;

  private InputValidator m_inputValidator;

  public FolderSelectionDialog(Shell parentShell, String infoText, IPath relativePath) {
    super(parentShell);
    m_infoText = infoText;
    m_relativePath = relativePath;
  }

  protected Control createDialogArea(Composite parent) {
    setMessage(m_infoText, IMessageProvider.INFORMATION);
    Composite panel = (Composite) super.createDialogArea(parent);
    panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    GridLayout layout = new GridLayout();
    panel.setLayout(layout);

    m_selector = new PathSelector(panel, SWT.NONE, false);
    m_selector.addPathModifyListener(this);

    m_applyToAll = new Button(panel, SWT.CHECK);
    m_applyToAll.setText("Apply to all");
    return panel;
  }

  protected void createButtonsForButtonBar(Composite parent) {
    super.createButtonsForButtonBar(parent);

    // disable the ok button to start with
    getButton(IDialogConstants.OK_ID).setEnabled(false);
  }

  /**
   * Every keystroke first disables OK and shows a neutral message, so a path that was valid a
   * moment ago cannot be confirmed while the new text is still being checked.
   */
  public void modifyText(ModifyEvent e) {
    setOKEnabled(false);
    setMessage("Validating...", IMessageProvider.NONE);

    // Built on the first edit and reused for later edits.
    if (m_inputValidator == null)
      m_inputValidator = new InputValidator(createInputValidation());
    
    m_inputValidator.validate();
  }

  protected Button getTheOKButton() {
    return getButton(IDialogConstants.OK_ID);
  }

  private InputValidation createInputValidation() {
    return new InputValidation() {

      // validatePath also stores the path when it exists, so m_selectedPath is set even before
      // validationAction runs.
      public boolean validationCheck() {
        return validatePath(getCurrentPathUI());
      }

      public void validationAction(boolean validationResult) {
        String path = getCurrentPathUI();

        if (validationResult) {
          // set the message - if any - to OK
          show("OK", IMessageProvider.NONE);
          setSelectedPath(new Path(path));
        } else {
          // An empty or missing path is treated as "not entered yet" and shows the original info
          // text rather than an error.
          if (path == null || path.length() == 0)
            show(m_infoText, IMessageProvider.INFORMATION);
          else {
            Path selectedPath = new Path(path);
            // For input C:\data and a relative path conf\app.xml, the message reads "Cannot find
            // C:\data\conf\app.xml", naming the full path that was checked.
            show("Cannot find " + selectedPath.append(m_relativePath).toOSString(),
                IMessageProvider.ERROR);
          }

          setSelectedPath(null);
        }

        setOKEnabled(validationResult);
      }
    };
  }

  protected String getCurrentPathUI() {
    // A holder object carries the path out of the Runnable, because the anonymous class can only
    // capture final locals and cannot assign to them.
    class Result {
      protected String m_path;
    }

    final Result result = new Result();
    // syncExec blocks until the read has run on the display thread, so result.m_path is filled
    // when returned.
    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
      public void run() {
        result.m_path = getCurrentPath();
      }
    });
    return result.m_path;
  }

  protected String getCurrentPath() {
    return m_selector.getSelectedPath();
  }

  protected void setOKEnabled(final boolean validationResult) {
    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
      public void run() {
        getTheOKButton().setEnabled(validationResult);
      }
    });
  }

  protected void show(final String message, final int type) {
    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
      public void run() {
        // The dialog may already be closed when a validation result arrives; setting a message on
        // a disposed shell would fail.
        if (!getShell().isDisposed())
          setMessage(message, type);
      }
    });
  }

  protected void setSelectedPath(IPath path) {
    m_selectedPath = path;
  }

  /**
   * Returns false for null. For "/home/u" with relative path "lib" it tests whether "/home/u/lib"
   * exists on the file system.
   */
  protected boolean validatePath(String selectedPath) {
    if (selectedPath != null) {
      IPath path = new Path(selectedPath);
      if (path.append(m_relativePath).toFile().exists()) {
        m_selectedPath = path;
        return true;
      }
    }
    return false;
  }

  /**
   * Return the path selected. The path returned is required to exist.
   * 
   * @return the selected path or null if the path entered does not exists.
   */
  public IPath getSelectedFolder() {
    return m_selectedPath;
  }

  /**
   * Return <i>true</i> if the user checked the <i>Apply to all</i> checkbox.
   */
  public boolean isApplyToAllSelected() {
    return m_applyToAllSelection;
  }

  protected void okPressed() {
    // Read before super.okPressed(), which closes the dialog and disposes the checkbox.
    m_applyToAllSelection = m_applyToAll.getSelection();
    super.okPressed();
  }
}
