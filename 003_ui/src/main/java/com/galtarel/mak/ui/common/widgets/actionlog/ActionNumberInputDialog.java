/*
 * Shows a modal dialog where the user types a new action number and an optional description, and
 * creates that action log in the given Movex system when OK is pressed. The OK button starts
 * disabled and a modify listener on the number field enables it only while the text matches the
 * allowed pattern. Pressing OK first calls the create method and then closes the dialog. Callers
 * read the created number through getValue after open returns.
 */
package com.galtarel.mak.ui.common.widgets.actionlog;

import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.util.MAKException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ActionNumberInputDialog extends IconAndMessageDialog {

	protected Text m_id;

	/**
	 * Stays the empty string unless the create call returns without throwing, so getValue returns
	 * "" after a failed creation.
	 */
	private String m_newId = "";

	private Text m_description;

	private MovexSystem m_movexSystem;

	public ActionNumberInputDialog(final Shell shell, final MovexSystem movexSystem) {
		super(shell);
		// With an empty message, getImage shows the question icon rather than the error icon.
		message = "";
		m_movexSystem = movexSystem;
	}

	@Override
	protected final Image getImage() {
		// A null or empty message selects the question image; any other text selects the error
		// image.
		if ((message != null) && (message.length() > 0)) {
			return Dialog.getImage(Dialog.DLG_IMG_MESSAGE_ERROR);
		}
		return getQuestionImage();
	}

	@Override
	protected final Control createDialogArea(final Composite parent) {
		parent.getShell().setText("New Action Number");
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		parent.setLayout(layout);

		// The parent has two columns so the icon and message label from the base class sit side by
		// side, and the input composite below spans both columns.
		createMessageArea(parent);

		final Composite composite = (Composite) super.createDialogArea(parent);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 2;
		composite.setLayoutData(gridData);

		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 1;
		composite.setLayout(layout2);

		Label label = new Label(composite, SWT.NONE);
		label.setText("Action Number:");

		m_id = new Text(composite, SWT.BORDER);
		m_id.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		// Fourteen is the same upper bound as the pattern checked below, so the field cannot hold
		// more than a valid number allows.
		m_id.setTextLimit(14);
		TextUtil.applyAllowedInputFormat(m_id, "[A-Z0-9\\-]{1,14}", 0);
		m_id.addModifyListener(new ModifyListener() {
			// [A-Z0-9-]{1,14}
			private final Pattern m_p = Pattern.compile("[A-Z0-9\\-]{1,14}");

			@Override
			public void modifyText(final ModifyEvent e) {
				// The whole text must match: "AB-12" enables OK, while "" (needs at least one
				// character) and "ab-12" (lowercase) disable it.
				final Matcher m = m_p.matcher(m_id.getText());
				setOkButtonStatus(m.matches());
			}
		});

		label = new Label(composite, SWT.NONE);
		label.setText("Description:");

		m_description = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 100;
		m_description.setLayoutData(data);

		return composite;
	}

	@Override
	protected final Control createButtonBar(final Composite parent) {
		final Control ctrl = super.createButtonBar(parent);
		// The field is empty when the dialog opens, so OK starts disabled until the modify
		// listener sees a matching number.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		return ctrl;
	}

	protected final void setOkButtonStatus(final boolean enable) {
		getButton(IDialogConstants.OK_ID).setEnabled(enable);
	}

	@Override
	protected final void okPressed() {
		// The action log is created before the base class closes the dialog with the OK return
		// code.
		createActionNumber();
		super.okPressed();
	}

	private void createActionNumber() {
		try {
			ActionLogManager.createNewActionLog(m_movexSystem, m_id.getText(), m_description.getText());
			// Recorded only after the create call returned, so a thrown exception leaves the
			// previous empty value.
			m_newId = m_id.getText();
		} catch (MAKException e) {
			MAKUIPlugin.getDefault().showError("Failed to create new action number", e);
		}
		messageLabel.setText(message);
		messageLabel.pack();
		imageLabel.setImage(getImage());
		m_id.setFocus();
		// Selects the whole number so the user can retype it at once.
		m_id.setSelection(0, m_id.getText().length());
	}

	/**
	 * Gets the created action number.
	 * 
	 * @return the action number if a new one has been created, and an empty string otherwise.
	 */
	public final String getValue() {
		return m_newId;
	}

}
