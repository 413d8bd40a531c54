/*
 * Shows and edits one page record format selected in an outbound interface editor's master list,
 * as an Eclipse Forms details page. selectionChanged stores the selected model object and calls
 * update, which copies its name, description and stream name into the widgets with this page's
 * listeners detached. User edits reach modifyText, which marks the editor dirty and, when the name
 * combo changes, copies the chosen record's stream name into the read-only stream field. commit
 * validates the widgets, writes them back into the model object and notifies the viewer's content
 * provider.
 */
package com.galtarel.mak.ui.editors.outinterface.pages;

import com.galtarel.mak.fom.xml.PageRecordFormatType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.outinterface.OutInterfaceEditor;
import com.galtarel.mak.ui.editors.outinterface.model.OutModelManager;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.text.ToolTips;
import com.galtarel.mak.ui.util.FormUtils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class PageRecordFormatDetails implements IDetailsPage, IValidatableDetails, ModifyListener
{

	/**
	 * Supplies the combo's record format names and resolves a name to its record, both for
	 * validation and for the stream lookup in modifyText.
	 */
	protected OutModelManager m_modelManager;
	private IManagedForm m_mform;
	private OutInterfaceEditor m_editor;
	private PageRecordFormatType m_pageRecordFormat;

	private CCombo m_comboName;
	private Text m_textDescription;
	private Text m_textStream;
	/**
	 * Set to false by any watched edit; commit writes back only while it is false and sets it to
	 * true again after a successful write.
	 */
	private boolean m_isCommited = true;

	public PageRecordFormatDetails(OutModelManager modelManager, OutInterfaceEditor editor)
	{
		m_editor = editor;
		m_modelManager = modelManager;
	}

	public final void initialize(IManagedForm mform)
	{
		m_mform = mform;
	}

	/**
	 * @see IDetailsPage#createContents
	 */
	public final void createContents(Composite parent)
	{
		FormToolkit toolkit = m_mform.getToolkit();
		Composite client = FormUtils.createDetailsClientArea(parent, toolkit, "Page Record Format Details");

		// Create Name, CCombo
		toolkit.createLabel(client, Labels.getString("name.colon"));
		// The combo is made non-editable below, so the user can only pick one of the names loaded
		// here.
		m_comboName = new CCombo(client, SWT.FLAT);
		toolkit.adapt(m_comboName, true, true);
		m_comboName.setToolTipText(ToolTips.getString("PageRecordFormatDialog.name"));
		m_comboName.setLayoutData(FormUtils.getTextData(3));
		m_comboName.addModifyListener(this);
		// The names are read only when the contents are created; update does not reload them.
		m_comboName.setItems(m_modelManager.getAvailableRecordFormats());
		m_comboName.setEditable(false);

		// Create Description Text
		toolkit.createLabel(client, Labels.getString("description.colon"));
		m_textDescription = toolkit.createText(client, "", SWT.SINGLE);
		m_textDescription.setToolTipText(ToolTips.getString("RecordFormatDialog.description"));
		m_textDescription.setLayoutData(FormUtils.getTextData(3));
		m_textDescription.addModifyListener(this);

		// Create Stream Name Text
		toolkit.createLabel(client, Labels.getString("RecordFormatDialog.stream"));
		// The stream field is disabled and not editable, and gets no listener here; its text comes
		// from update or from the record picked in the name combo.
		m_textStream = toolkit.createText(client, "", SWT.SINGLE);
		m_textStream.setToolTipText(ToolTips.getString("RecordFormatDialog.stream"));
		m_textStream.setLayoutData(FormUtils.getTextData(3));
		m_textStream.setEditable(false);
		m_textStream.setEnabled(false);
	}

	/**
	 * The listeners are detached while model values are loaded so that these programmatic setText
	 * calls do not mark the editor dirty through modifyText.
	 */
	private void update()
	{
		m_comboName.removeModifyListener(this);
		m_textDescription.removeModifyListener(this);
		m_textStream.removeModifyListener(this);
		if (m_pageRecordFormat.getName() != null) {
			// A stored name that is not among the combo items is still shown as plain text, and
			// checkInput then rejects it unless a record with that name exists.
			int index = m_comboName.indexOf(m_pageRecordFormat.getName());
			if (index >= 0) {
				m_comboName.select(index);
			}
			else {
				m_comboName.setText(m_pageRecordFormat.getName());
			}
		}
		if (m_pageRecordFormat.getDescription() != null) {
			m_textDescription.setText(m_pageRecordFormat.getDescription());
		}
		else {
			m_textDescription.setText("");
		}
		if (m_pageRecordFormat.getStreamName() != null) {
			m_textStream.setText(m_pageRecordFormat.getStreamName());
		}
		else {
			m_textStream.setText("");
		}
		m_comboName.addModifyListener(this);
		m_textDescription.addModifyListener(this);
		m_textStream.addModifyListener(this);
	}

	/**
	 * @see IDetailsPage#selectionChanged
	 */
	public final void selectionChanged(IFormPart part, ISelection selection)
	{
		IStructuredSelection ssel = (IStructuredSelection) selection;
		if (ssel.size() >= 1) {
			// Only the first selected element is edited; an empty selection clears the current
			// object.
			m_pageRecordFormat = (PageRecordFormatType) ssel.getFirstElement();
		}
		else {
			m_pageRecordFormat = null;
		}
		update();
	}

	public final void commit(boolean onSave)
	{
		// Nothing is written unless an edit happened since the last successful commit.
		if (!m_isCommited) {
			if (checkInput()) {
				updateObject();
				// The content provider is told that the model object is the new input, with null
				// as the old input, after the object has been updated.
				m_editor.getViewer().getContentProvider().inputChanged(m_editor.getViewer(), null, m_pageRecordFormat);
				m_isCommited = true;
			}
		}
	}

	public final boolean checkInput()
	{
		// The untrimmed combo text must resolve to a record; this is the first check, so an
		// unknown name is reported even when the stream is also empty.
		String recordFmt = m_comboName.getText();
		if (m_modelManager.getRecordByName(recordFmt) == null) {
			m_comboName.setFocus();
			MessageDialog.openError(m_comboName.getShell(), Labels.getString("error"), Messages.getString("RecordFormatDialog.error.select_a_recordformat"));
			return false;
		}

		// Stream text that is blank after trimming, for example when no known record was ever
		// picked, fails validation.
		String stream = m_textStream.getText().trim();
		// Stream
		if (stream.length() <= 0) {
			m_textStream.setFocus();
			MessageDialog.openError(m_textStream.getShell(), Labels.getString("error"), Messages.getString("RecordFormatDialog.error.stream_invalid"));
			return false;
		}
		return true;
	}

	private void updateObject()
	{
		// Values are trimmed here, while checkInput looked the name up untrimmed.
		m_pageRecordFormat.setName(m_comboName.getText().trim());
		m_pageRecordFormat.setDescription(m_textDescription.getText().trim());
		m_pageRecordFormat.setStreamName(m_textStream.getText().trim());
	}

	public final void setFocus()
	{
		m_comboName.setFocus();
	}

	public final void dispose()
	{
	}

	public final boolean isDirty()
	{
		return m_editor.isDirty();
	}

	private void setDirty(boolean dirty)
	{
		// Any call, whatever the argument, leaves the page uncommitted so the next commit writes
		// back.
		m_isCommited = false;
		m_editor.setDirty(dirty);
	}

	public final boolean isStale()
	{
		return false;
	}

	public final void refresh()
	{
		update();
	}

	public final boolean setFormInput(Object input)
	{
		return false;
	}

	public final void modifyText(ModifyEvent e)
	{

		// Every change to a watched widget marks the page dirty, including the stream text set
		// just below.
		setDirty(true);

		if (e.getSource() == m_comboName) {
			String recordFmt = m_comboName.getText();
			RecordFormatType record = m_modelManager.getRecordByName(recordFmt);
			if (record != null) {
				// Picking a name in the combo, for example a record whose stream name is ORDERS01,
				// fills the stream field with ORDERS01.
				m_textStream.setText(record.getStreamName());
			}

		}

	}

	/**
	 * @see com.galtarel.mak.ui.editors.IValidatableDetails#getObject()
	 */
	public final Object getObject()
	{
		return m_pageRecordFormat;
	}

	/**
	 * @see com.galtarel.mak.ui.editors.IValidatableDetails#checkFieldList()
	 */
	public final boolean checkFieldList()
	{
		return true;
	}

}
