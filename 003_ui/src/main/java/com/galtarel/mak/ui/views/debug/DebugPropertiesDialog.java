/*
 * Lets the user edit the debugger's auto-connect flag and an optional local port range. Initial
 * values are read from DebuggerSettings and written back only when OK is pressed. Both port fields
 * share one modify listener that re-runs validation and enables OK only when each value is blank
 * or within 1024–65535, and the range is either both blank or has min no greater than max. A
 * "Default" button refills the port fields from the default settings, which triggers the same
 * validation. Stored ports below 1 appear as blank fields, and blank fields are saved back as
 * zero.
 */
package com.galtarel.mak.ui.views.debug;

import com.galtarel.mak.ui.common.TextUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public final class DebugPropertiesDialog extends TitleAreaDialog {
	
	private Button m_autoConnect;
	private Text m_portMin;
	private Text m_portMax;

	public DebugPropertiesDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Id 11 is neither OK nor Cancel, so the base dialog's button handling leaves the dialog
		// open. Calling super afterwards places this button before the standard ones.
		Button button = createButton(parent, 11, "Default", false);
		button.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);				
			}
			public void widgetSelected(SelectionEvent e) {
				final Display display = PlatformUI.getWorkbench().getDisplay();
				display.asyncExec(new Runnable() {
					public void run() {
						setMinPort(DebuggerSettings.getDefaultMinPort());
						setMaxPort(DebuggerSettings.getDefaultMaxPort());
					}
				});
			}
		});
		super.createButtonsForButtonBar(parent);
	}
	
	/**
	 * Setting the text fires the shared modify listener, so updateStatus re-validates the new
	 * value.
	 */
	protected void setMinPort(int port) {
		m_portMin.setText(formatPort(port));
	}
	
	protected void setMaxPort(int port) {
		m_portMax.setText(formatPort(port));
	}

	
	@Override
	protected Control createDialogArea(Composite parent) {

		setTitle("MAK Debugger Settings");

		Composite area = new Composite(parent, SWT.NONE);

		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		FormLayout layout = new FormLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		layout.spacing = 5;
		area.setLayout(layout);
		
		createAutoConnectControls(area);
		createPortControls(area);
		
		return area;
	}
	
	private Control createAutoConnectControls(Composite parent) {

		// The empty FormData leaves the checkbox at the top-left of the area, and the port row is
		// attached below it.
		m_autoConnect = new Button(parent,SWT.CHECK);
		m_autoConnect.setText("Auto connect");
		m_autoConnect.setSelection(DebuggerSettings.isAutoConnect());
		FormData data = new FormData();
		m_autoConnect.setLayoutData(data);

		return m_autoConnect;
	}

	
	private void createPortControls(Composite parent) {
		
		Label label = new Label(parent, SWT.NONE);
		label.setText("Allowed port range:");
		
		m_portMin = new Text(parent,SWT.BORDER|SWT.RIGHT);
		m_portMin.setText(formatPort(DebuggerSettings.getMinPort()));
		// Set allowed characters
		TextUtil.applyAllowedInputFormat(m_portMin, "[0-9]*", 2);

		Label dash = new Label(parent, SWT.NONE);
		dash.setText(" - ");

		m_portMax = new Text(parent,SWT.BORDER|SWT.RIGHT);
		m_portMax.setText(formatPort(DebuggerSettings.getMaxPort()));
		// Set allowed characters
		TextUtil.applyAllowedInputFormat(m_portMax, "[0-9]*", 2);

		FormData data = new FormData();
		// The label has no left attachment, so it starts at the margin and is vertically centred
		// on the min field.
		data.top = new FormAttachment(m_portMin, 0, SWT.CENTER);
		label.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(label, 0, SWT.DEFAULT);
		// The min field sits on the row below the checkbox, immediately right of the label.
		data.top = new FormAttachment(m_autoConnect, 0, SWT.DEFAULT);
		data.width = 50;
		m_portMin.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(m_portMin, 0, SWT.DEFAULT);
		data.top = new FormAttachment(m_portMin, 0, SWT.CENTER);
		dash.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(dash, 0, SWT.DEFAULT);
		data.top = new FormAttachment(m_portMin, 0, SWT.CENTER);
		data.width = 50;
		m_portMax.setLayoutData(data);

		ModifyListener listener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateStatus();
			}
		};
		// The listeners are added after the initial setText calls, so no validation runs while the
		// dialog is being built.
		m_portMin.addModifyListener(listener);
		m_portMax.addModifyListener(listener);
	}

	/**
	 * Values below 1 become an empty field, for example 0 gives "" and 8000 gives "8000". This
	 * matches okPressed, which stores a blank field as 0.
	 */
	private String formatPort(int value) {
		if (value < 1) return "";
		return "" + value;
	}

	/**
	 * Update the status based on the non-UI aspects of the dialog.
	 */
	protected void updateStatus() {
		// setMessage(null) clears any earlier error. The checks then stop at the first failure, so
		// the shown message always describes the first problem found.
		boolean status = true;

		// Start with no message
		setMessage(null);
		
		if (!isPortValueOK(m_portMin)) {
			status = false;
		} 

		else if (!isPortValueOK(m_portMax)) {
			status = false;
		} 

		else if (!isPortRangeOK()) {
			status = false;
		}
		
		getButton(IDialogConstants.OK_ID).setEnabled(status);
	}
	
	private boolean isPortRangeOK()
	{
		if (isBlank(m_portMin) && isBlank(m_portMax))
		{
			setMessage("When no port values are provided, the MAK Debugger will try to use the first available port");
			return true;
		}
		
		// Exactly one field is blank, for example min "8000" with max "".
		if (isBlank(m_portMin) ^ isBlank(m_portMax))
		{
			setMessage("Either fill in both max and min port values or leave them both blank",IMessageProvider.ERROR);
			return false;
		}
		
		// Both fields passed isPortValueOK and neither is blank here, so both parse as integers.
		// For example, "9000 - 8000" is rejected.
		if(Integer.parseInt(m_portMin.getText()) > Integer.parseInt(m_portMax.getText()))
		{
			setMessage("Invalid port range. Range should be specified as \"Min - Max\"",IMessageProvider.ERROR);
			return false;
		}
		return true;
	}
	
	private boolean isBlank(Text text)
	{
		if(text.getText().trim().length()<1)
		{
			return true;
		}
		return false;
	}
	
	private boolean isPortValueOK(Text port) {
		
		if(port.getText().trim().length()<1)
		{
			// OK, this is the empty value
			return true;
		}
		
		int value = 0;
		
		try {
			value = Integer.parseInt(port.getText());
		} catch (NumberFormatException e) {
			setMessage("Invalid port number: " + port.getText(),IMessageProvider.ERROR);
			return false;
		}
		
		// A value of 80 is rejected and 8000 is accepted. Both ends of the range are inclusive.
		if (1024 <= value && 65535 >= value) {
			return true;
		}
		
		setMessage("Port range must be within 1024 - 65535",IMessageProvider.ERROR);
		return false;
	}
	
	@Override
	protected void okPressed() {
		DebuggerSettings.setAutoConnect(m_autoConnect.getSelection());
		// A blank field fails to parse, so it is stored as 0 and shown blank again the next time
		// by formatPort.
		DebuggerSettings.setMinPort(parseInt(m_portMin.getText()));
		DebuggerSettings.setMaxPort(parseInt(m_portMax.getText()));
		
		super.okPressed();
	}
	
	private int parseInt(String intValue)
	{
		try
		{
			return Integer.parseInt(intValue);
		}
		catch (NumberFormatException nfe)
		{
		}
		return 0;
	}
}
