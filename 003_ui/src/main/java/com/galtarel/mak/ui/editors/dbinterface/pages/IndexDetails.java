package com.galtarel.mak.ui.editors.dbinterface.pages;

import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.Index;
import com.galtarel.mak.ui.editors.dbinterface.model.TableData;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.FormUtils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 *	Details for an index
 */
public class IndexDetails implements IDetailsPage, IValidatableDetails {
	// Current form
	private IManagedForm m_mform;
	// Editor
	private DatabaseInterfaceEditor m_editor;
	// Master view
	private TreeViewer m_viewer;
	// Currently selected index
	private Index m_index;
	// General info about table
	private TableData m_tableData;
	// General modify listener for applying dirty status
	private GeneralModifyListener m_generalModifyListener;
	// General selection listener for applying dirty status
	private GeneralSelectionListener m_generalSelectionListener;
	// GUI components:
	private Text m_textName;
	private Button m_checkBoxUnique;
	// Flag used to indicate if input has been commited or not
	private boolean m_isCommited;

	/**
	 * Constructor
	 * @param editor	database interface editor
	 */
	public IndexDetails(DatabaseInterfaceEditor editor) {
		m_editor = editor;
		m_viewer = m_editor.getViewer();
		// The table data is used to look up the other indexes, to check the name format against
		// the table name, and to apply changes.
		m_tableData = m_editor.getDBIModel().getTableData();
	}
	
	/**
	 * @see org.eclipse.ui.forms.IPartSelectionListener#initialize(org.eclipse.ui.forms.IManagedForm)
	 */
	public final void initialize(IManagedForm mform) {
		m_mform = mform;
	}
	
	/**
	 * @see org.eclipse.ui.forms.IDetailsPage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public final void createContents(Composite parent) {
		FormToolkit toolkit = m_mform.getToolkit();
		Composite client = FormUtils.createDetailsClientArea(parent, toolkit, Labels.getString("DBIEditor.heading.Index"));
		m_generalModifyListener = new GeneralModifyListener();
		m_generalSelectionListener = new GeneralSelectionListener();
		
		GridData gridDataText = null;

		toolkit.createLabel(client, Labels.getString("name.colon"));   //$NON-NLS-1$
		m_textName = toolkit.createText(client, "", SWT.SINGLE);
		gridDataText = FormUtils.getTextData(3);
		m_textName.setLayoutData(gridDataText);

		// The empty label fills the label cell, so the checkbox lines up under the name field.
		toolkit.createLabel(client, "");
		m_checkBoxUnique = toolkit.createButton(client, Labels.getString("DBIEditor.unique"), SWT.CHECK);
		m_checkBoxUnique.setEnabled(true);
		gridDataText = FormUtils.getTextData(3);
		m_checkBoxUnique.setLayoutData(gridDataText);
	}
	
	/**
	 * Update GUI with data
	 */
	private void update() {
		// Update fields
		updateName();
		updateIsUnique();
	}
	
	/**
	 * Update name
	 */
	private void updateName() {
		// The listener is detached while loading, so this is not taken as an edit. Clearing first
		// makes a null name show as empty instead of keeping the previous index's name.
		m_textName.removeModifyListener(m_generalModifyListener);
		m_textName.setText("");
		if (m_index.getName() != null) {
			m_textName.setText(m_index.getName());
		}		
		m_textName.addModifyListener(m_generalModifyListener);
	}
	
	/**
	 * Update is unique
	 */
	private void updateIsUnique() {
		// The selection listener is detached while the model value is loaded, the same as the name
		// field, so loading never counts as an edit.
		m_checkBoxUnique.removeSelectionListener(m_generalSelectionListener);
		m_checkBoxUnique.setSelection(m_index.isUnique());
		m_checkBoxUnique.addSelectionListener(m_generalSelectionListener);
	}
	
	/**
	 * @see org.eclipse.ui.forms.IDetailsPage#selectionChanged(org.eclipse.ui.forms.IFormPart, org.eclipse.jface.viewers.ISelection)
	 */
	public final void selectionChanged(IFormPart part, ISelection selection) {
		IStructuredSelection ssel = (IStructuredSelection) selection;

		if (ssel.size() >= 1) {
			// Something is selected so set the correct model for the details page
			m_index = (Index)ssel.getFirstElement();
		} else {
			// Nothing is selected so no model selected
			m_index = null;
		}
		update();
	}

	/**
	 * @see org.eclipse.ui.forms.IFormPart#commit(boolean)
	 */
	@Override
	public final void commit(boolean onSave) {
		// Only commit when not already committed and the input is valid
		if (!m_isCommited && checkInput()) {
			// Save data from GUI to model
			updateObject();
			// Change has ocurred so refresh parent in Master view
			m_viewer.refresh(m_index.getParent());
			// Indicate that this is committed
			m_isCommited = true;
		}
	}
	
	/**
	 * @see com.galtarel.mak.ui.editors.IValidatableDetails#checkInput()
	 */
	@Override
	public final boolean checkInput() {
		// Checks if the input data is correct. If not, the user is informed and
		// the editor is told not to perform the save.
		boolean inputOK = checkName();
		if (!inputOK) {
			m_editor.setPerformSave(false);
		}
		return inputOK;
	}
	
	/**
	 * Check name
	 * @return	true if input is ok
	 */
	private boolean checkName() {
		// Both checks see the trimmed, uppercased name. The duplicate check runs first, so a
		// duplicate name gets only the duplicate message.
		String name = m_textName.getText().trim().toUpperCase();
		if (checkDuplicateName(name) && checkNameFormat(name)) {
			return true;
		}
		return false;
	}

	/**
	 * Check for duplicate name
	 * @param name	name to check
	 * @return	true if OK (shall not be error)
	 */
	private boolean checkDuplicateName(String name) {
		String[] indexNames = m_tableData.getIndexNames();
		Index currentIndex = null;
		// Only the first getNumberOfIndexes entries of the name array are visited. The index being
		// edited is skipped by identity.
		for (int indexNo = 0; indexNo < m_tableData.getNumberOfIndexes(); indexNo++) {
			currentIndex = m_tableData.selectIndex(indexNames[indexNo]);
			if (currentIndex != m_index) {
		   		if (currentIndex.getName().equals(name)) {
		   			m_textName.setFocus();
		   			MessageDialog.openError(m_textName.getShell(), Labels.getString("error"), 
		   					Messages.getString("DBIEditor.error.index_name_exists", name));
		   			return false;
		   		}
			}
		}
		return true;		
	}
	
	/**
	 * Check for length and correct format
	 * @param name	name to check
	 * @return	true if OK (shall not be error)
	 */
	private boolean checkNameFormat(String name) {
		// Must be 2 longer than table name
		// Name must start with table name and end with two letters or numbers
		// If there are join conditions, the second last letter of the index name must be J
		boolean formatOK = true;
		String validSuffixChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The name must be exactly two characters longer than the table name. For example, table
		// "CUST" allows "CUST01" or "CUSTAB", and with join conditions "CUSTJ1".
		if (name.length() != m_tableData.getName().length() + 2) {
			formatOK = false;
		}
		else {
			char suffixChar1 = name.charAt(name.length() - 2);
			char suffixChar2 = name.charAt(name.length() - 1);
			// Each suffix character must be a digit or A to Z. Because the name was uppercased,
			// typed lowercase letters also pass.
			if (stringContainsChar(validSuffixChars, suffixChar1) && stringContainsChar(validSuffixChars, suffixChar2)) {
				if (!name.startsWith(m_tableData.getName())) {
					formatOK = false;
				}
				else {
					// The 'J' rule applies only when the index has join conditions; an index
					// without them may still use 'J'.
					if (m_index.getJoinConditions().getNumberOfJoinConditions() > 0) {
						if (suffixChar1 != 'J') {
							formatOK = false;
						}
					}
				}
			}
			else {
				formatOK = false;
			}
		}
		// Every format failure gives the same message, with no detail about which rule failed.
		if (!formatOK) {
   			m_textName.setFocus();
   			MessageDialog.openError(m_textName.getShell(), Labels.getString("error"), 
   					Messages.getString("DBIEditor.error.incorrect_format"));
   			return false;
		}
		return true;
	}
	
	/**
	 * Update model from GUI. All information that might have changed is updated
	 */
	private void updateObject() {
		// The model is changed only when an index still exists under its currently stored name.
		// The new name stored is the trimmed text as typed; the uppercase form is used only for
		// the checks.
		if (m_tableData.indexExists(m_index.getName())) {
			m_tableData.selectIndex(m_index.getName());
			// The index is selected under its old name first, because this call takes only the new
			// name and the unique flag, not the index.
			m_tableData.changeSelectedIndex(m_textName.getText().trim(), m_checkBoxUnique.getSelection());
		}
	}
	
	/**
	 * @see org.eclipse.ui.forms.IFormPart#setFocus()
	 */
	public final void setFocus() {
		m_textName.setFocus();
	}
	
	/**
	 * @see org.eclipse.ui.forms.IPartSelectionListener#dispose()
	 */
	@Override
	public final void dispose() {
	}
	
	/**
	 * @see org.eclipse.ui.forms.IFormPart#isDirty()
	 * 
	 * The dirty status is kept by the editor and shared by all parts of the form,
	 * hence isDirty returns the editor's dirty status.
	 */
	public final boolean isDirty() {
		return m_editor.isDirty();
	}
	
	/**
	 * @see org.eclipse.ui.forms.IFormPart#setDirty(boolean)
	 * 
	 * Set the editor's dirty state. Also set the isCommited to false since this
	 * will ensure that when saving the editor, it will perform the commit operation.
	 */
	protected final void setDirty(boolean dirty) {
		m_isCommited = false;
		m_editor.setDirty(dirty);
	}
	
	/**
	 * @see org.eclipse.ui.forms.IFormPart#isStale()
	 */
	public final boolean isStale() {
		return false;
	}
	
	/**
	 * @see org.eclipse.ui.forms.IFormPart#refresh()
	 */
	public final void refresh() {
		update();
	}
	
	/**
	 * @see org.eclipse.ui.forms.IFormPart#setFormInput(java.lang.Object)
	 */
	public final boolean setFormInput(Object input) {
		return false;
	}
	
	/**
	 * Private class for handling changes to fields
	 */
	protected final class GeneralModifyListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
            // Set the dirty status
            setDirty(true);
		}
	}

	/**
	 * Private class for handling changes to checkbox fields
	 */
	protected final class GeneralSelectionListener implements SelectionListener {
		/**
		 * A default selection, such as pressing Enter, does not mark the editor dirty; only
		 * toggling the checkbox does.
		 */
		public void widgetDefaultSelected(SelectionEvent e) {
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {	
            // Set the dirty status
            setDirty(true);
		}
	}
	/**
	 * Check if string contains the specified char among its own
	 * @param string
	 * @param ch
	 * @return	true if string contains char
	 */
	private boolean stringContainsChar(String string, char ch) {
		// A plain character scan, used here to test suffix characters against the 36 allowed ones.
		for (int index = 0; index < string.length(); index++) {
			if (string.charAt(index) == ch) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @see com.galtarel.mak.ui.editors.IValidatableDetails#getObject()
	 */
	@Override
	public final Object getObject() {
		// The index being edited, or null when nothing is selected.
		return m_index;
	}
	
	@Override
	public final boolean checkFieldList() {
		return true;
	}
}
