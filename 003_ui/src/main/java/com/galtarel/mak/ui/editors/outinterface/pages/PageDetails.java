/*
 * Edits the name of a page node selected in the out interface tree. Selecting a page loads its
 * name into a text field without firing the modify listener. Each later edit marks the page
 * uncommitted and the editor dirty, and commit writes the trimmed text back to the model. The name
 * field is locked while the page has any record formats under it, and validation always passes.
 */
package com.galtarel.mak.ui.editors.outinterface.pages;

import com.galtarel.mak.fom.xml.PageType;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.outinterface.OutInterfaceEditor;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.ToolTips;
import com.galtarel.mak.ui.util.FormUtils;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This class represents details page for PageType Object 
 * of Out Interface model.
 */
public class PageDetails implements IDetailsPage, IValidatableDetails, ModifyListener
{
	private IManagedForm	m_mform;
	private OutInterfaceEditor	m_editor;
	private PageType		m_page;

	private Text		m_textName;

	/**
	 * Cleared by any text edit and set again only by commit, so commit writes to the model only
	 * after an actual edit.
	 */
	private boolean		m_isCommited = true;

	public PageDetails(OutInterfaceEditor editor)
	{
		m_editor = editor;
	}

	public final void initialize(IManagedForm mform)
	{
		m_mform = mform;
	}

	/**
	 * @see org.eclipse.ui.forms.IDetailsPage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	public final void createContents(Composite parent)
	{
		FormToolkit toolkit = m_mform.getToolkit();
		Composite client = FormUtils.createDetailsClientArea(parent, toolkit, "Page Details");

		toolkit.createLabel(client, Labels.getString("name.colon"));
		m_textName = toolkit.createText(client, "", SWT.SINGLE);
		m_textName.setToolTipText(ToolTips.getString("RecordFormatDialog.name"));
		m_textName.setLayoutData(FormUtils.getTextData(3));
		m_textName.addModifyListener(this);
		// Limits what can be typed to letters, digits and underscores.
		TextUtil.applyAllowedInputFormat(m_textName, "[A-Za-z_0-9]{0,}", 2);
	}

	private void update()
	{
		// Detaching first stops the setText calls from counting as user edits and marking the
		// editor dirty.
		m_textName.removeModifyListener(this);
		if (m_page.getName() != null)
		{
			m_textName.setText(m_page.getName());
		}
		else
		{
			m_textName.setText("");
		}
		// Renaming is blocked once the page holds at least one record format.
		boolean hasChildren = m_page.getPageRecordFormat().size() > 0;
		m_textName.setEditable(!hasChildren);
		m_textName.setEnabled(!hasChildren);
		m_textName.addModifyListener(this);
	}

	public final void selectionChanged(final IFormPart part, final ISelection selection)
	{
		IStructuredSelection ssel = (IStructuredSelection) selection;
		if (ssel.size() >= 1)
		{
			// Only the first element is used; the cast relies on this page being registered for
			// the page implementation class.
			m_page = (PageType) ssel.getFirstElement();
		}
		else
		{
			m_page = null;
		}
		update();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.forms.IFormPart#commit(boolean)
	 */
	public final void commit(boolean onSave)
	{
		if (!m_isCommited)
		{
			updateObject();
			// Update master page
			m_editor.getViewer().getContentProvider().inputChanged(m_editor.getViewer(), null, m_page);
			m_isCommited = true;
		}
	}

	private void updateObject()
	{
		// Surrounding whitespace is dropped before storing the name.
		m_page.setName(m_textName.getText().trim());
	}

	public final void setFocus()
	{
		m_textName.setFocus();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.forms.IFormPart#dispose()
	 */
	public final void dispose()
	{
	}

	/**
	 * @see org.eclipse.ui.forms.IFormPart#isDirty()
	 */
	public final boolean isDirty()
	{
		// Reflects the whole editor's dirty state, so the master listener may call commit with no
		// edit here; commit then does nothing.
		return m_editor.isDirty();
	}

	private void setDirty(boolean dirty)
	{
		// Any call marks the page uncommitted, whatever value is passed.
		m_isCommited = false;
		m_editor.setDirty(dirty);
	}

	/**
	 * @see org.eclipse.ui.forms.IFormPart#isStale()
	 */
	public final boolean isStale()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.forms.IFormPart#refresh()
	 */
	public final void refresh()
	{
		update();
	}

	/**
	 * @see org.eclipse.ui.forms.IFormPart#setFormInput(java.lang.Object)
	 */
	public final boolean setFormInput(Object input)
	{
		return false;
	}

	/**
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	public final void modifyText(ModifyEvent e)
	{
		setDirty(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galtarel.mak.ui.editors.IValidatableDetails#getObject()
	 */
	public final Object getObject()
	{
		return m_page;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galtarel.mak.ui.editors.IValidatableDetails#checkInput()
	 */
	public final boolean checkInput()
	{
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galtarel.mak.ui.editors.IValidatableDetails#checkFieldList()
	 */
	public final boolean checkFieldList()
	{
		// No fields in pages
		return true;
	}

}
