package com.galtarel.mak.ui.dialogs.license;

import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.License;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This Dialog is used to enter the password when accessing the system.
 * 
 */
public class LogonDialog extends Dialog implements ModifyListener {

	// main panel
	protected Button m_buttonOk;
	protected Button m_buttonCancel;
	private Shell m_shell;
	private LogonEventHandler m_eventHandler; // event handler
	private static final int MARGIN = 10; // The distance between objects in the
											// dialog
	private int m_width = 300; // Width of the main panel.
	/**
	 * Stays false unless the password check or the license dialog succeeds; isPasswordOK() reports
	 * it.
	 */
	private boolean m_ok;

	// Controls
	private Text m_textPassword;

	/**
	 * Construct a dialog object.
	 * 
	 * @param parent
	 *            Parent window.
	 */
	public LogonDialog(Shell parent) {
		super(parent);
	}

	/**
	 * This method displays the dialog
	 * 
	 */
	public final void open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();
		Cursor busy = new Cursor(display, SWT.CURSOR_WAIT);
		parent.setCursor(busy);

		// Check the license
		int result = License.check();
		// With password use off, the result is forced to 4, which takes the message-only path
		// below.
		if (!License.getUsePW())
			result = 4;
		// Codes 3 and 4 show a message and return without asking for a password, so m_ok stays
		// false.
		if (result == 3 || result == 4) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					"Access Control", License.getLicenseMessage(result));
			// Every early return has to reset and dispose the busy cursor itself.
			parent.setCursor(null);
			busy.dispose();
			return;
		} else if (result != 0) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					"Access Control", Messages
							.getString("LogonDialog.error.invalid_key"));
			LicenseDialog ld = new LicenseDialog(this.getParent());
			ld.open();
			m_ok = ld.checkOK();
			parent.setCursor(null);
			busy.dispose();
			return;
		}

		m_shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		m_shell.setText(Labels.getString("LogonDialog.title"));
		loadSettings(m_shell);
		createPanel(m_shell);
		m_shell.open();
		// Focus is set after open() so typing goes straight into the password field.
		m_textPassword.setFocus();
		parent.setCursor(null);
		busy.dispose();

		while (!m_shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	// =============================================================================
	// support methods
	// =============================================================================

	/**
	 * Hook for loading user settings; currently does nothing.
	 * 
	 * @param shell
	 *            Dialog window.
	 */
	private void loadSettings(Shell shell) {
	}

	/**
	 * Create a panel holding an array of controls.
	 * 
	 * @param dlg
	 *            Dialog window.
	 */
	private void createPanel(Composite dlg) {
		dlg.setLayout(new FormLayout());

		// create objects
		m_eventHandler = new LogonEventHandler();

		// composites
		Composite buttonPanel = new Composite(dlg, SWT.NONE);
		buttonPanel.setLayout(new FormLayout());
		FormData dataButtonPanel = new FormData();
		dataButtonPanel.height = 44;
		dataButtonPanel.right = new FormAttachment(100, 0);
		dataButtonPanel.left = new FormAttachment(0, 0);
		dataButtonPanel.bottom = new FormAttachment(100, 0);
		buttonPanel.setLayoutData(dataButtonPanel);

		// ok cancel
		m_buttonCancel = new Button(buttonPanel, SWT.PUSH);
		m_buttonCancel.setText(Labels.getString("cancel.mnemonic"));
		m_buttonCancel.addSelectionListener(m_eventHandler);
		FormData dataCan = new FormData();
		dataCan.height = 24;
		dataCan.width = 80;
		dataCan.right = new FormAttachment(100, -MARGIN);
		dataCan.top = new FormAttachment(0, MARGIN);
		m_buttonCancel.setLayoutData(dataCan);

		m_buttonOk = new Button(buttonPanel, SWT.PUSH);
		m_buttonOk.setText(Labels.getString("ok.mnemonic"));
		m_buttonOk.addSelectionListener(m_eventHandler);
		FormData dataOk = new FormData();
		dataOk.height = 24;
		dataOk.width = 80;
		dataOk.right = new FormAttachment(m_buttonCancel, -MARGIN);
		dataOk.top = new FormAttachment(0, MARGIN);
		m_buttonOk.setLayoutData(dataOk);

		// Main panel
		Composite editPanel = new Composite(dlg, SWT.NONE);
		editPanel.setLayout(new FormLayout());
		FormData dataEditPanel = new FormData();
		dataEditPanel.left = new FormAttachment(0, 0);
		dataEditPanel.right = new FormAttachment(100, 0);
		dataEditPanel.top = new FormAttachment(0, 0);
		dataEditPanel.bottom = new FormAttachment(buttonPanel, 0);
		editPanel.setLayoutData(dataEditPanel);

		int textWidth = 150;
		// Row width is 100 + 150 = 250, which fits inside the 300 width.
		Composite row01 = getRowPanel(editPanel, Labels
				.getString("password.colon"), null, textWidth);
		// SWT.PASSWORD masks the typed characters.
		m_textPassword = new Text(row01, SWT.BORDER | SWT.PASSWORD);
		m_textPassword.addModifyListener(this);
		m_textPassword.setBounds(100, 0, textWidth, 20);
		m_textPassword.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent k) {
				// Key code 13 is carriage return, so pressing Enter in the field acts like the OK
				// button.
				if (k.keyCode == 13)
					doOk();
			}

			public void keyReleased(KeyEvent k) {
			}
		});

		m_shell.pack();
		dlg.setSize(m_width, m_shell.getSize().y);
	}

	/**
	 * Create a row.
	 * 
	 * @param parent
	 *            Parent control.
	 * @param labelText
	 *            The text inside the label.
	 * @param last
	 *            The last row.
	 * @param ctrlWidth
	 *            The width of the edit field.
	 * @return Row panel.
	 */
	private Composite getRowPanel(Composite parent, String labelText,
			Composite last, int ctrlWidth) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(null);
		FormData dataPanel = new FormData();
		if (last == null)
			dataPanel.top = new FormAttachment(0, MARGIN);
		else
			dataPanel.top = new FormAttachment(last, MARGIN);
		dataPanel.left = new FormAttachment(0, MARGIN);
		dataPanel.width = 100 + ctrlWidth;
		panel.setLayoutData(dataPanel);

		Label label = new Label(panel, SWT.NONE);
		label.setText(labelText);
		label.setBounds(0, 0, 100, 20);
		return panel;
	}

	/**
	 * Ok or Enter was pressed.
	 */
	protected final void doOk() {
		// On success the current user is registered with AccessControl before closing. On failure
		// the dialog stays open for another attempt.
		m_ok = License.checkPassword(m_textPassword.getText());
		if (m_ok) {
			AccessControl.addUser(MAKPreferences.getUser());
			m_shell.close();
		} else {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					"Access Denied", Messages
							.getString("LogonDialog.info.access_denied"));
		}
	}

	/**
	 * Check if the password is valid
	 * 
	 * @return True if the password is valid
	 */
	public final boolean isPasswordOK() {
		return m_ok;
	}

	/**
	 * Cancel was pressed.
	 */
	protected final void doCancel() {
		m_ok = false;
		// Cancel removes the current user from AccessControl.
		AccessControl.removeUser(MAKPreferences.getUser());
		m_shell.close();
	}

	/**
	 * Event handler if text was modified.
	 * 
	 * @param e
	 *            The event sent to this method.
	 */
	public void modifyText(ModifyEvent e) {
	}

	// =============================================================================
	// LogonEventHandler class
	// =============================================================================

	/**
	 * Implements the <code>SelectionListener</code> interface for the logon
	 * dialog.
	 * 
	 */
	class LogonEventHandler implements SelectionListener {
		/**
		 * Default selection.
		 * 
		 * @param e
		 *            SelectionEvent
		 */
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		/**
		 * Selection was made.
		 * 
		 * @param e
		 *            SelectionEvent
		 */
		public void widgetSelected(SelectionEvent e) {
			// Both buttons share this handler, so the action is chosen by comparing the event
			// source.
			if (e.getSource() == m_buttonOk) {
				doOk();
			} else if (e.getSource() == m_buttonCancel) {
				doCancel();
			}
		}
	}
}
