/*
 * Row of two filter text fields and a clear button. The fields are tagged "name" and "desc"
 * through setData, so one shared ModifyListener, such as ColumnsView.modifyText, can tell them
 * apart. The button shows its enabled icon while either field holds text, and clicking it empties
 * both fields, which fires their modify listeners. Both icons are created from plugin image
 * descriptors and released in dispose.
 */
package com.galtarel.mak.ui.common.dialogs.datadictionary;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.AutoCompleteText;
import com.galtarel.mak.ui.text.ToolTips;

import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FilterPanel extends Composite {

	protected Image m_clearIcon;
	protected Image m_clearDisabledIcon;
	protected Text m_textName;
	protected Text m_textDesc;
	protected Button m_clearButton;
	protected FieldDecoration m_decoration;
	
	/**
	 * Builds the children at once, so addModifyListener can be called straight after construction.
	 */
	public FilterPanel (Composite parent, int style) {
		super (parent, style);
		createPartControl (parent);
	}
	
	public final Composite createPartControl (Composite parent) {
		setLayout(new FormLayout());
		getImageDescriptors();
		// Switches the button icon: the disabled image only when both fields are empty, otherwise
		// the normal one.
		ModifyListener typeListener = new ModifyListener() {
			public void modifyText(@SuppressWarnings("unused") ModifyEvent e) {
				boolean isEmpty = m_textName.getText().length() == 0 &&
						m_textDesc.getText().length() == 0;
				if (isEmpty)
					m_clearButton.setImage (m_clearDisabledIcon);
				else {
					m_clearButton.setImage (m_clearIcon);
				}
			}
		};
		m_textName = new Text (this, SWT.SINGLE | SWT.BORDER);
		// Tag read by ColumnsView.modifyText; any tag other than "name" is treated as the
		// description field.
		m_textName.setData ("name");
		m_textName.addModifyListener (typeListener);
		FormData textData = new FormData ();
		// The name field sits at 1% from the left edge and 10 pixels down, and the description
		// field follows directly to its right.
		textData.left = new FormAttachment (1, 0);
		textData.top = new FormAttachment (0, 10);
		m_textName.setLayoutData(textData);
		
		m_textDesc = new Text (this, SWT.SINGLE | SWT.BORDER);
		m_textDesc.setData ("desc");
		m_textDesc.addModifyListener (typeListener);
		FormData textData2 = new FormData ();
		textData2.left = new FormAttachment (m_textName, 0);
		textData2.top = new FormAttachment (0, 10);
		m_textDesc.setLayoutData(textData2);

		m_clearButton = new Button (this, SWT.PUSH);
		// Starts with the disabled icon because both fields begin empty.
		m_clearButton.setImage (m_clearDisabledIcon);
		FormData buttonData = new FormData ();
		buttonData.left = new FormAttachment (m_textDesc, 5);
		buttonData.top = new FormAttachment (0, 10);
		// Fixed 20×20 button, 5 pixels to the right of the description field.
		buttonData.height = 20;
		buttonData.width = 20;
		m_clearButton.setLayoutData(buttonData);
		m_clearButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(@SuppressWarnings("unused") SelectionEvent e) {
			}
			public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
				// Setting the text fires every modify listener, so the filters and the icon update
				// without a separate call.
				m_textName.setText ("");
				m_textDesc.setText ("");
		}});
		m_clearButton.setToolTipText(ToolTips.getString ("DataDictionary.clear"));
		return this;
	}
	
	/**
	 * Adds the listener to both fields, after the icon listener registered during construction.
	 */
	public final void addModifyListener (ModifyListener listener) {
		m_textName.addModifyListener (listener);
		m_textDesc.addModifyListener (listener);
	}
	
	public final void setNameProposals (String [] proposals) {
		setupProposal (m_textName, proposals);
	}
	
	public final void setDescProposals (String [] proposals) {
		setupProposal (m_textDesc, proposals);
	}
	
	/**
	 * Attaches an AutoCompleteText to the field with the given proposals; the instance is not
	 * kept.
	 */
	private void setupProposal (Text textControl, String [] proposals) {
		new AutoCompleteText (textControl, proposals);
	}

	/**
	 * Both images are created here and owned by this panel, so dispose must release them.
	 */
	private void getImageDescriptors() {
		m_clearIcon =
				MAKUIPlugin.getImageDescriptor("icons/clear.gif").createImage();
		m_clearDisabledIcon =
				MAKUIPlugin.getImageDescriptor("icons/clear_disabled.gif").createImage();
	}
	
	/**
	 * Releases the two icon images and drops their references.
	 */
	public final void dispose() {
		m_clearIcon.dispose();
		m_clearIcon = null;
		m_clearDisabledIcon.dispose();
		m_clearDisabledIcon = null;
	}

}
