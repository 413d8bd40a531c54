package com.galtarel.mak.ui.dialogs.license;

import com.galtarel.mak.core.util.License;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.text.ToolTips;

import java.io.IOException;
import java.net.InetAddress;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This Dialog is used to enter the License Key and the License Server.
 * 
 */
public class LicenseDialog extends Dialog implements ModifyListener {

	// main panel
	protected Button m_buttonOk;
	protected Button m_buttonCancel;
	private Shell m_shell;
	private SecurityEventHandler m_eventHandler; // event handler
	private static final int MARGIN = 10; // The distance between objects in the
											// dialog
	private int m_width = 350; // Width of the main panel.
	/**
	 * -1 marks "no accepted license yet"; only a 0 returned by License.setLicense makes checkOK()
	 * true.
	 */
	private int m_result = -1;

	// Controls
	private Text m_textAddress;
	private Text m_textKey;
	private Text m_textPort;
	private Text m_textLocalIP;

	/**
	 * Construct a dialog object.
	 * 
	 * @param parent
	 *            Parent window.
	 */
	public LicenseDialog(Shell parent) {
		super(parent);
	}

	/**
	 * This method displays the dialog
	 * 
	 */
	public final void open() {
		// Blocks the caller until the dialog shell is disposed, whether by a successful OK, by
		// Cancel or by the window's close button. Closing the window leaves m_result unchanged.
		Shell parent = getParent();
		Display display = parent.getDisplay();
		// The wait cursor shows on the parent only while the dialog is being built. It is reset
		// and disposed before the event loop starts.
		Cursor busy = new Cursor(display, SWT.CURSOR_WAIT);
		parent.setCursor(busy);
		m_shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		m_shell.setText(Labels.getString("LicenseDialog.title"));
		loadSettings(m_shell);
		createPanel(m_shell);
		m_shell.open();
		parent.setCursor(null);
		busy.dispose();

		// A local event loop makes open() modal for the caller, so checkOK() can be read right
		// after it returns.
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
		// The button panel is built first so the edit panel's bottom attachment can refer to it.
		dlg.setLayout(new FormLayout());

		// create objects
		m_eventHandler = new SecurityEventHandler();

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
		// OK is attached to the left of Cancel, so Cancel has to exist first.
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

		int bigWidth = 220;
		int smallWidth = 50;

		// Rows are chained: each row's top is attached MARGIN below the previous row, and the
		// first row is attached to the panel top.
		Composite row01 = getRowPanel(editPanel,
				Labels.getString("LicenseDialog.license_server"), null,
				bigWidth);
		m_textAddress = (Text) createControl(row01,
				ToolTips.getString("LicenseDialog.license_server"), bigWidth);

		Composite row02 = getRowPanel(editPanel,
				Labels.getString("LicenseDialog.license_server_port"), row01,
				smallWidth);
		m_textPort = (Text) createControl(row02,
				ToolTips.getString("LicenseDialog.license_server_port"),
				smallWidth);

		Composite row03 = getRowPanel(editPanel,
				Labels.getString("LicenseDialog.license_key"), row02, bigWidth);
		m_textKey = (Text) createControl(row03,
				ToolTips.getString("LicenseDialog.license_key"), bigWidth);

		Composite row04 = getRowPanel(editPanel,
				Labels.getString("LicenseDialog.local_ip"), row03, bigWidth);
		m_textLocalIP = (Text) createControl(row04,
				ToolTips.getString("LicenseDialog.local_ip"), bigWidth);
		// Read-only display of this machine's address.
		m_textLocalIP.setEnabled(false);
		// Find the local IP Address
		try {
			// UnknownHostException is an IOException, so a failed lookup shows the error text
			// instead of an address.
			InetAddress localAddr = InetAddress.getLocalHost();
			String localHostName = localAddr.getHostAddress();
			m_textLocalIP.setText(localHostName);
		} catch (IOException e) {
			m_textLocalIP.setText(Messages
					.getString("LicenseDialog.error.ip_not_found"));
		}

		// Initiate from security settings
		m_textAddress.setText(License.getLicenseServer());
		m_textPort.setText("" + License.getLicenseServerPort());

		// pack() sets the height; the width is then forced to m_width.
		m_shell.pack();
		dlg.setSize(m_width, m_shell.getSize().y);
	}

	/**
	 * Create a control.
	 * 
	 * @param panel
	 *            The composite.
	 * @param tooltip
	 *            The tool-tip-text.
	 * @param ctrlWidth
	 *            The width of the edit field.
	 * 
	 * @return The control.
	 */
	private Control createControl(Composite panel, String tooltip, int ctrlWidth) {
		// The row panel has no layout, so the field is placed by hand just right of the 100-pixel
		// label and is 20 pixels high.
		Control ctrl = new Text(panel, SWT.BORDER);
		((Text) ctrl).addModifyListener(this);
		ctrl.setToolTipText(tooltip);
		ctrl.setBounds(100, 0, ctrlWidth, 20);
		return ctrl;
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
		// With a null layout the label and field keep their setBounds positions.
		panel.setLayout(null);
		FormData dataPanel = new FormData();
		if (last == null)
			dataPanel.top = new FormAttachment(0, MARGIN);
		else
			dataPanel.top = new FormAttachment(last, MARGIN);
		dataPanel.left = new FormAttachment(0, MARGIN);
		// The row width is the label plus the field, e.g. 100 + 220 = 320. With the 10-pixel left
		// margin that fits inside the 350 width.
		dataPanel.width = 100 + ctrlWidth;
		panel.setLayoutData(dataPanel);

		Label label = new Label(panel, SWT.NONE);
		label.setText(labelText);
		label.setBounds(0, 0, 100, 20);
		return panel;
	}

	/**
	 * Ok was pressed.
	 */
	protected final void doOk() {
		// The port field must hold a decimal integer. Integer.valueOf throws NumberFormatException
		// on empty or non-numeric text before any license check runs.
		int port = (Integer.valueOf(m_textPort.getText())).intValue();
		// Try to check the license before terminating the dialog
		m_result = License.setLicense(m_textKey.getText(), m_textAddress
				.getText(), port);
		// 0 means the license was accepted: the dialog closes and the settings are saved. Any
		// other code is shown as a message and the dialog stays open for another try.
		if (m_result == 0) {
			m_shell.close();
			// save the values in preferences
			License.save();
		} else {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					"License Check", License.getLicenseMessage(m_result));
		}
	}

	/**
	 * Check the return value for the dialog
	 * 
	 * @return True OK was pressed and license key and license server is ok.
	 */
	public final boolean checkOK() {
		if (m_result == 0)
			return true;
		return false;
	}

	/**
	 * Cancel was pressed.
	 */
	protected final void doCancel() {
		// Any non-zero value makes checkOK() false.
		m_result = -1;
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
	// SecurityEventHandler class
	// =============================================================================

	/**
	 * Implements the <code>SelectionListener</code> interface for the security
	 * dialog.
	 * 
	 */
	class SecurityEventHandler implements SelectionListener {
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
