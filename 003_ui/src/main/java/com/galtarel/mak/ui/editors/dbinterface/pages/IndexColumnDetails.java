package com.galtarel.mak.ui.editors.dbinterface.pages;

import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.DBIConst;
import com.galtarel.mak.ui.editors.dbinterface.model.IndexColumn;
import com.galtarel.mak.ui.editors.dbinterface.model.IndexColumns;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumns;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.FormUtils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Details for an index column
 */
public class IndexColumnDetails implements IDetailsPage, IValidatableDetails {
	// Current form
	private IManagedForm m_mform;
	// Editor
	private DatabaseInterfaceEditor m_editor;
	// Master view
	private TreeViewer m_viewer;
	// Array with columns names
	private String[] m_tableColumnNames;
	// Currently selected index column
	private IndexColumn m_indexColumn;
	// Info above all table columns (might be dirty)
	private TableColumns m_tableColumns;
	// General modify listener for applying dirty status
	private GeneralModifyListener m_generalModifyListener;
	// GUI components:
	private CCombo m_comboName;
	private CCombo m_comboOrder;
	// Flag used to indicate if input has been commited or not
	private boolean m_isCommited;

	/**
	 * Constructor
	 * @param editor	database interface editor
	 */
	public IndexColumnDetails(DatabaseInterfaceEditor editor) {
		// The editor supplies the viewer and the table column list once, here; commit later
		// redraws both of them.
		m_editor = editor;
		m_viewer = m_editor.getViewer();
		m_tableColumns = m_editor.getDBIModel().getTableData().getTableColumns();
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
		Composite client = FormUtils.createDetailsClientArea(parent, toolkit, Labels.getString("DBIEditor.heading.IndexColumn"));
		m_generalModifyListener = new GeneralModifyListener();

		GridData gridDataText = null;
		
		toolkit.createLabel(client, Labels.getString("name.colon"));   //$NON-NLS-1$
		
		m_comboName = new CCombo(client, SWT.FLAT);
		toolkit.adapt(m_comboName, true, false);
		gridDataText = FormUtils.getTextData(3);
		m_comboName.setLayoutData(gridDataText);

		toolkit.createLabel(client, Labels.getString("DBIEditor.order.colon"));
		
		m_comboOrder = new CCombo(client, SWT.FLAT | SWT.READ_ONLY);
		toolkit.adapt(m_comboOrder, true, false);
		gridDataText = FormUtils.getTextData(3);
		m_comboOrder.setLayoutData(gridDataText);
		m_comboOrder.setItems(DBIConst.ORDER_TEXTS);
	}
	
	/**
	 * Update GUI with data
	 */
	private void update() {
		// Column names are read again on every update, so the name combo lists columns added since
		// the page was built. checkName compares against this array, which is as of the last
		// update, not as of the commit.
		m_tableColumnNames = m_editor.getDBIModel().getTableData().getTableColumns().getColumnNames();
		// Update fields
		updateName();
		updateOrder();
	}
	
	/**
	 * Update name
	 */
	private void updateName() {
		// The listener is detached while the combo is filled, so loading a model value never
		// counts as an edit and never clears the committed flag. It is attached again at the end.
		m_comboName.removeModifyListener(m_generalModifyListener);

		m_comboName.setItems(m_tableColumnNames);
		// The first column is the default when the index column has no name.
		m_comboName.select(0);
		if (m_indexColumn.getName() != null) {
			int index = m_comboName.indexOf(m_indexColumn.getName());
			if (index >= 0) {
				m_comboName.select(index);
			}
			else {
				// A stored name that is not among the table columns is shown as free text instead
				// of being replaced by another column. checkName will then reject it on commit.
				m_comboName.setText(m_indexColumn.getName());
			}
		}		
		m_comboName.addModifyListener(m_generalModifyListener);
	}
	
	/**
	 * Update order
	 */
	private void updateOrder() {
		m_comboOrder.removeModifyListener(m_generalModifyListener);
		
		// The order combo is read-only, so only DBIConst.ORDER_TEXTS entries can be chosen. A
		// stored order whose text is not in that list shows as the first entry.
		m_comboOrder.select(0);
		if (m_indexColumn.getOrder() != null) {
			int index = m_comboOrder.indexOf(DBIConst.convertToOrderText(m_indexColumn.getOrder()));
			if (index >= 0) {
				m_comboOrder.select(index);
			}
		}
		
		m_comboOrder.addModifyListener(m_generalModifyListener);
	}
	
	/**
	 * @see org.eclipse.ui.forms.IDetailsPage#selectionChanged(org.eclipse.ui.forms.IFormPart, org.eclipse.jface.viewers.ISelection)
	 */
	public final void selectionChanged(IFormPart part, ISelection selection) {
		IStructuredSelection ssel = (IStructuredSelection) selection;

		// With several nodes selected, only the first one is edited.
		if (ssel.size() >= 1) {
			// Something is selected so set the correct model for the details page
			m_indexColumn = (IndexColumn)ssel.getFirstElement();
		} else {
			// Nothing is selected so no model selected
			m_indexColumn = null;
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
			m_viewer.refresh(m_indexColumn.getParent());
			// The table column node is redrawn as well as the index's own column list.
			m_viewer.refresh(m_tableColumns);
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
		// Only a failure touches the save flag; this page never sets it back to true.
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
		// The checks use the trimmed, uppercased text, e.g. " cust_id " is checked as "CUST_ID".
		// Stored names and table column names are compared exactly as they are.
		String name = (m_comboName.getText()).trim().toUpperCase();
		IndexColumns indexColumns = (IndexColumns)m_indexColumn.getParent();
		IndexColumn currentColumn = null;
		for (int colNo = 0; colNo < indexColumns.getNumberOfColumns(); colNo++) {
			currentColumn = indexColumns.selectColumn(colNo);
			// The column being edited is skipped by identity, so keeping its own name is not a
			// duplicate.
			if (currentColumn != m_indexColumn) {
		   		if (currentColumn.getName().equals(name)) {
		   			m_comboName.setFocus();
		   			MessageDialog.openError(m_comboName.getShell(), Labels.getString("error"), 
		   					Messages.getString("DBIEditor.error.name_exists", name));
		   			return false;
		   		}
			}
		}
		boolean nameIsPresent = false;
		// The second rule is that the name must be one of the table's columns.
		for (int i = 0; i < m_tableColumnNames.length; i++) {
			if (name.equals(m_tableColumnNames[i])) {
				nameIsPresent = true;
				break;
			}
		}
		if (!nameIsPresent) {
   			m_comboName.setFocus();
   			MessageDialog.openError(m_comboName.getShell(), Labels.getString("error"), 
   					Messages.getString("DBIEditor.error.name_is_not_column", name));
   			return false;
		}
		return true;
	}
	
	/**
	 * Update model from GUI. All information that might have changed is updated!
	 */
	private void updateObject() {
		m_indexColumn.setName(m_comboName.getText());
		m_indexColumn.setOrder(DBIConst.convertToOrderValue(m_comboOrder.getText()));
	}
	
	/**
	 * @see org.eclipse.ui.forms.IFormPart#setFocus()
	 */
	public final void setFocus() {
		m_comboName.setFocus();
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
		// This page takes no form input; its model comes only through selectionChanged.
		return false;
	}
	
	/**
	 * Private class for handling changes to fields
	 */
	protected final class GeneralModifyListener implements ModifyListener {
		/**
		 * This fires for typed text and for picks from either combo alike.
		 */
		public void modifyText(ModifyEvent e) {
            // Set the dirty status
            setDirty(true);
		}
	}

	/**
	 * @see com.galtarel.mak.ui.editors.IValidatableDetails#getObject()
	 */
	@Override
	public final Object getObject() {
		return m_indexColumn;
	}
	
	@Override
	public final boolean checkFieldList() {
		return true;
	}
}
