package com.galtarel.mak.ui.editors.dbinterface.pages;

import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.IndexColumns;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.util.FormUtils;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Details for an index's column list
 */
public class IndexColumnsDetails implements IDetailsPage, IValidatableDetails {
	// Current form
	private IManagedForm m_mform;
	// Editor
	private DatabaseInterfaceEditor m_editor;
	// Master view
	private TreeViewer m_viewer;
	// Currently selected list
	private IndexColumns m_indexColumns;
	// GUI components:
	private Text m_textNumberOfColumns;
	// Flag used to indicate if input has been commited or not
	private boolean m_isCommited;

	/**
	 * Constructor
	 * @param editor	database interface editor
	 */
	public IndexColumnsDetails(DatabaseInterfaceEditor editor) {
		m_editor = editor;
		// The page keeps the viewer so commit can redraw the parent node.
		m_viewer = m_editor.getViewer();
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
		Composite client = FormUtils.createDetailsClientArea(parent, toolkit, Labels.getString("DBIEditor.heading.IndexColumns"));

		GridData gridDataText = null;
		
		toolkit.createLabel(client, Labels.getString("DBIEditor.numberOfKeys.colon"));
		m_textNumberOfColumns = toolkit.createText(client, "", SWT.SINGLE); //$NON-NLS-1$
		gridDataText = FormUtils.getTextData(3);
		m_textNumberOfColumns.setLayoutData(gridDataText);
		// The count is display only: the field is neither editable nor enabled, and no listener is
		// attached, so this page never marks the editor dirty itself.
		m_textNumberOfColumns.setEditable(false);
		m_textNumberOfColumns.setEnabled(false);
	}
	
	/**
	 * Update GUI with data
	 */
	private void update() {
		// Update fields
		updateNumberOfColumns();
	}
	
	/**
	 * Update numberOfColumns
	 */
	private void updateNumberOfColumns() {
		m_textNumberOfColumns.setText("");
		// The count is taken from the selected list on every update, e.g. a list with 3 columns
		// shows "3".
		m_textNumberOfColumns.setText(Integer.toString(m_indexColumns.getNumberOfColumns()));
	}
	
	/**
	 * @see org.eclipse.ui.forms.IDetailsPage#selectionChanged(org.eclipse.ui.forms.IFormPart, org.eclipse.jface.viewers.ISelection)
	 */
	public final void selectionChanged(IFormPart part, ISelection selection) {
		IStructuredSelection ssel = (IStructuredSelection) selection;

		// With several nodes selected, only the first one is shown.
		if (ssel.size() >= 1) {
			// Something is selected so set the correct model for the details page
			m_indexColumns = (IndexColumns)ssel.getFirstElement();
		} else {
			// Nothing is selected so no model selected
			m_indexColumns = null;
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
			m_viewer.refresh(m_indexColumns.getParent());
			// Indicate that this is committed
			m_isCommited = true;
		}
	}
	
	/**
	 * @see com.galtarel.mak.ui.editors.IValidatableDetails#checkInput()
	 */
	@Override
	public final boolean checkInput() {
		// Nothing on this page can be edited, so the input is always correct
		boolean inputOK = true;
		// Because this always passes, commit runs whenever the committed flag is false. That is on
		// the first commit and again after any setDirty call.
		return inputOK;
	}
	
	/**
	 * Update model from GUI. Nothing on this page can be edited.
	 */
	private void updateObject() {
	}
	
	/**
	 * @see org.eclipse.ui.forms.IFormPart#setFocus()
	 */
	public final void setFocus() {
		m_textNumberOfColumns.setFocus();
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
		// The page is never reported stale, so it is only redrawn through refresh or a selection
		// change.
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
	 * @see com.galtarel.mak.ui.editors.IValidatableDetails#getObject()
	 */
	@Override
	public final Object getObject() {
		return m_indexColumns;
	}
	
	@Override
	public final boolean checkFieldList() {
		// There is no field list on this page to validate.
		return true;
	}
}
