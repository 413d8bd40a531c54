/*
 * Shows and edits one record format of an outbound interface as an Eclipse Forms details page. The
 * user edits a name, a two-character suffix and a type, while the read-only stream name is built
 * from the output data's name plus the suffix. StreamSuffixModifyListener rebuilds that stream
 * whenever the suffix changes and copies it at once into every page record format with the same
 * name. commit validates the widgets and then writes the name, stream and type back into the
 * model. A rename also updates the record format name held by the record's child collections and
 * fields.
 */
package com.galtarel.mak.ui.editors.outinterface.pages;

import com.galtarel.mak.fom.xml.FieldType;
import com.galtarel.mak.fom.xml.PageRecordFormatType;
import com.galtarel.mak.fom.xml.PageType;
import com.galtarel.mak.fom.xml.PagesType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.outinterface.OutInterfaceEditor;
import com.galtarel.mak.ui.editors.outinterface.model.OutModelManager;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.text.ToolTips;
import com.galtarel.mak.ui.util.FormUtils;

import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class RecordFormatDetails implements IDetailsPage, ModifyListener, IValidatableDetails
{

	protected OutModelManager m_modelManager;
	// widgets
	protected Text m_textSuffix;
	protected Text m_textStream;
	protected Text m_textName;
	private IManagedForm m_mform;
	private OutInterfaceEditor m_editor;
	private RecordFormatType m_recordFormat;
	private CCombo m_comboType;
	/**
	 * Cleared by any watched edit; commit writes back only while it is false.
	 */
	private boolean m_isCommited = true;

	public RecordFormatDetails(OutInterfaceEditor editor)
	{
		m_editor = editor;
		m_modelManager = editor.getModelManager();
	}

	/**
	 * @see IDetailsPage#initialize
	 */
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
		Composite client = FormUtils.createDetailsClientArea(parent, toolkit, "Record Format Details");

		// Create Name Text
		toolkit.createLabel(client, Labels.getString("name.colon"));
		m_textName = toolkit.createText(client, "", SWT.SINGLE);
		m_textName.setToolTipText(ToolTips.getString("RecordFormatDialog.name"));
		m_textName.setLayoutData(FormUtils.getTextData(3));
		// The name may hold only letters, digits and underscores, and checkInput also requires
		// exactly eight characters.
		TextUtil.applyAllowedInputFormat(m_textName, "[A-Za-z_0-9]{1,}", 2);

		// Create Suffix text
		toolkit.createLabel(client, Labels.getString("RecordFormatDialog.suffix"));
		m_textSuffix = toolkit.createText(client, "", SWT.SINGLE);
		// Together with the minimum-length check in checkInput, the suffix must be exactly two
		// characters long.
		m_textSuffix.setTextLimit(2);
		m_textSuffix.setToolTipText(ToolTips.getString("RecordFormatDialog.suffix"));
		// This separate listener is not detached by update, so loading a suffix there also
		// rebuilds the stream name.
		m_textSuffix.addModifyListener(new StreamSuffixModifyListener());
		GridData textData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		textData.widthHint = 40;
		textData.verticalIndent = 3;
		textData.horizontalSpan = 1;
		m_textSuffix.setLayoutData(textData);
		TextUtil.applyAllowedInputFormat(m_textSuffix, "[A-Z0-9]{1,}", 0);

		// Create Stream Name Text
		toolkit.createLabel(client, Labels.getString("RecordFormatDialog.stream"));
		m_textStream = toolkit.createText(client, "", SWT.SINGLE);
		m_textStream.setToolTipText(ToolTips.getString("RecordFormatDialog.stream"));
		m_textStream.setEnabled(false);
		m_textStream.setLayoutData(FormUtils.getTextData(1));

		// Create Type, CCombo
		toolkit.createLabel(client, Labels.getString("type.colon"));
		// No listener is attached here; update adds this page as the type combo's listener.
		m_comboType = new CCombo(client, SWT.FLAT | SWT.READ_ONLY);
		m_comboType.setToolTipText(ToolTips.getString("RecordFormatDialog.type"));
		toolkit.adapt(m_comboType, true, true);
		m_comboType.setLayoutData(FormUtils.getComboData());
		m_comboType.setItems(new String[]{"Header", "Line"});
	}

	private void update()
	{
		// With no selection the widgets keep their previous values.
		if (m_recordFormat == null) {
			return;
		}
		m_comboType.removeModifyListener(this);
		m_textStream.removeModifyListener(this);
		m_textName.removeModifyListener(this);
		m_textSuffix.removeModifyListener(this);
		m_textName.setText("");
		if (m_recordFormat.getName() != null) {
			m_textName.setText(m_recordFormat.getName());
		}
		m_textStream.setText("");
		if (m_recordFormat.getStreamName() != null) {
			String stream = m_recordFormat.getStreamName();
			int length = stream.length();
			// The suffix is the last two characters of the stored stream, so OUTDAT01 gives 01,
			// which assumes a stream of at least two characters. Setting it fires
			// StreamSuffixModifyListener, which rebuilds the stream text cleared above.
			m_textSuffix.setText(stream.substring(length - 2, length));
		}
		// The type defaults to Line and is then replaced by the model's type when one is stored.
		m_comboType.select(m_comboType.indexOf("Line"));
		if (m_recordFormat.getRecordFormattype() != null) {
			m_comboType.select(m_comboType.indexOf(m_recordFormat.getRecordFormattype()));
		}
		m_comboType.addModifyListener(this);
		m_textStream.addModifyListener(this);
		m_textName.addModifyListener(this);
	}

	/**
	 * @see IDetailsPage#selectionChanged
	 */
	public final void selectionChanged(IFormPart part, ISelection selection)
	{
		IStructuredSelection ssel = (IStructuredSelection) selection;
		if (ssel.size() >= 1) {
			m_recordFormat = (RecordFormatType) ssel.getFirstElement();
		}
		else {
			m_recordFormat = null;
		}
		update();
	}

	public final void commit(boolean onSave)
	{
		if (!m_isCommited) {
			if (checkInput()) {
				updateObject();
				m_editor.getViewer().getContentProvider().inputChanged(m_editor.getViewer(), null, m_recordFormat);
				m_isCommited = true;
			}
		}
	}

	public final boolean checkInput()
	{
		String name = m_textName.getText().trim();

		// Name
		if (name.length() != 8) {
			m_textName.setFocus();
			MessageDialog.openError(m_textName.getShell(), Labels.getString("error"), Messages.getString("RecordFormatDialog.error.name_invalid"));
			return false;
		}
		// checkDup is given the record being edited together with the new name.
		if (m_modelManager.getModelValidator().checkDup(m_recordFormat, name)) {
			m_textName.setFocus();
			MessageDialog.openError(m_textName.getShell(), Labels.getString("error"), Messages.getString("RecordFormatDialog.error.name_exists", name));
			return false;
		}
		// The error dialog is parented on the name field's shell, but focus goes to the suffix
		// field.
		if (m_textSuffix.getText().length() < 2) {
			m_textSuffix.setFocus();
			MessageDialog.openError(m_textName.getShell(), Labels.getString("error"), Messages.getString("RecordFormatDialog.error.suffix_invalid"));
			return false;
		}
		return true;
	}

	private void updateObject()
	{
		String newName = m_textName.getText().trim();
		// References are rewritten only when the trimmed name actually changes.
		if (!newName.equals(m_recordFormat.getName())) {
			m_recordFormat.setName(newName);
			// Update references
			m_recordFormat.getFields().setRecordFormat(newName);
			m_recordFormat.getIndicators().setRecordFormat(newName);
			m_recordFormat.getProgramHeadings().setRecordFormat(newName);
			m_recordFormat.getFieldHeadings().setRecordFormat(newName);
			Iterator<?> it = m_recordFormat.getFields().getField().iterator();
			while (it.hasNext()) {
				FieldType field = (FieldType) it.next();
				field.setRecordFormat(newName);
			}
		}
		// The stream comes from the disabled field, which holds what StreamSuffixModifyListener
		// built from the suffix.
		m_recordFormat.setStreamName(m_textStream.getText().trim());
		m_recordFormat.setRecordFormattype(m_comboType.getText().trim());
	}

	public final void setFocus()
	{
		m_textName.setFocus();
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
		// Any call, whatever the argument, makes the next commit write back.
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
		// Every change to a watched widget marks the page dirty, with no per-widget handling.
		setDirty(true);
	}

	/**
	 * @see com.galtarel.mak.ui.editors.IValidatableDetails#getObject()
	 */
	public final Object getObject()
	{
		return m_recordFormat;
	}

	/**
	 * @see com.galtarel.mak.ui.editors.IValidatableDetails#checkFieldList()
	 */
	public final boolean checkFieldList()
	{
		return true;
	}

	/**
	 * Keeps the stream field in step with the suffix and writes the new stream straight into
	 * matching page record formats, without waiting for commit.
	 */
	public class StreamSuffixModifyListener implements ModifyListener
	{

		public final void modifyText(ModifyEvent e)
		{
			String name = m_modelManager.getBase().getOutDatas().getOutData().getName();
			// With an output data name of OUTDAT and the suffix 01, the stream becomes OUTDAT01.
			// Once update has attached this page to the stream field, that change also marks the
			// editor dirty.
			m_textStream.setText(name + m_textSuffix.getText());
			PagesType pages = m_modelManager.getBase().getOutDatas().getOutData().getPages();
			Iterator<?> iterPages = pages.getPage().iterator();
			while (iterPages.hasNext()) {
				PageType page = (PageType) iterPages.next();
				Iterator<?> iterPageRecordFormats = page.getPageRecordFormat().iterator();
				while (iterPageRecordFormats.hasNext()) {
					PageRecordFormatType pageRecordFormatType = (PageRecordFormatType) iterPageRecordFormats.next();
					// The comparison uses the untrimmed text of the name field, not the stored
					// model name, so it only hits page record formats whose name matches what is
					// currently typed.
					if (pageRecordFormatType.getName().equals(m_textName.getText())) {
						pageRecordFormatType.setStreamName(m_textStream.getText());
					}
				}
			}
		}
	}

}
