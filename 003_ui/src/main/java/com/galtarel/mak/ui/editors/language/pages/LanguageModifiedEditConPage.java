/*
 * Edits an existing language record in the detail area of the modified-entity editor. A reserved
 * ID picks the field layout (eight message variants); any other ID picks the program layout (one
 * heading text). On selectionChanged the page detaches the dirty listeners, loads the record into
 * the group that fits it, fills the read-only base-language reference texts through the model's
 * translate, and then reattaches the listeners, so loading alone never marks the editor dirty.
 * Editing, checkInput and commit all depend on lock status 1. The two base-language combos copy
 * each other's value, so both reference groups always show the same language.
 */
package com.galtarel.mak.ui.editors.language.pages;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.language.reader.LanguageConstants;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.editors.language.util.LanguageDirtyModifyListener;
import com.galtarel.mak.ui.editors.language.util.LanguageFocusListener;
import com.galtarel.mak.ui.editors.language.util.LanguageUtils;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.util.language.MvxLanguageException;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Part of Modified Entity page for Editor: Changing a record in the
 * Modified entity
 */
public final class LanguageModifiedEditConPage extends AbstractLanguageConPage
{
	//
	// Members
	//

	protected static final Logger LOGGER = Logger.getLogger(LanguageModifiedEditConPage.class);

	/**
	 * Base language combo - program
	 */
	protected CCombo m_baseLngProgram;

	/**
	 * Base language combo - field
	 */
	protected CCombo m_baseLngField;

	/**
	 * Translation - program
	 */
	protected Text m_baseTxt;

	/**
	 * Kept in a field so the program combo's listener can detach it while copying the language
	 * code across, and the same holds the other way round.
	 */
	protected ModifyListener m_baseLngFieldListener;

	protected ModifyListener m_baseLngProgramListener;

	/**
	 * Field initializers run after the superclass constructor returns, so this listener takes
	 * m_editor as that constructor left it.
	 */
	private ModifyListener m_listener = new LanguageDirtyModifyListener(m_editor);

	/**
	 * Read-only base-language copies of the eight field variants. updateBaseFieldTxt fills them
	 * with the same suffixes that the editable field texts use.
	 */
	private Text m_textBaseFieldAA;

	private Text m_textBaseField03;

	private Text m_textBaseField05;

	private Text m_textBaseField10;

	private Text m_textBaseField15;

	private Text m_textBaseFieldC0;

	private Text m_textBaseFieldC1;

	private Text m_textBaseFieldC2;

	/**
	 * Only one of these two groups is visible and included in the layout at a time;
	 * displayProgramRecord or displayFieldRecord chooses which.
	 */
	private Group m_groupTODProgram;

	private Group m_groupTODField;

	//
	// Constructor(s)
	//

	/**
	 * Creates the page with the specified canvas.
	 * @param anEditor language modified editor
	 */
	public LanguageModifiedEditConPage(LanguageModifiedEditor anEditor)
	{
		super(anEditor);
		// The title strings are overwritten only after the superclass constructor has finished.
		resetTitle();
	}


	//
	// Internal methods from 'AbstractLanguageConPage'
	//

	/* (non-Javadoc)
	 * @see AbstractLanguageConPage#createContents(Composite)
	 */
	public void createContents(Composite parent)
	{
		// This runs first because the groups built below are added to the parent of
		// m_groupProgram, so that group must already exist.
		initialContents(parent);

		m_groupTODProgram = doDrawTODProgramReference(parent, Labels.getString("LanguageModifiedMasterPage.base_section")); //$NON-NLS-1$
		// Both reference groups start hidden until selectionChanged shows the one that matches the
		// record.
		m_groupTODProgram.setVisible(false);
		m_groupTODField = doDrawTODFieldReference(parent, Labels.getString("LanguageModifiedMasterPage.base_section")); //$NON-NLS-1$
		m_groupTODField.setVisible(false);
		// The status group is created only when LPD is enabled, and every later use of
		// m_groupStatus in this class is guarded by the same check.
		if (LPD.isEnabled())
		{
			m_groupStatus = doDrawStatus(m_groupProgram.getParent(), m_mform.getToolkit());
			m_groupStatus.setVisible(false);
		}

		// The ID texts stay disabled on this page; only the message texts can become editable.
		resetEnabled();
	}


	//
	// Additional methods
	//

	/* (non-Javadoc)
	 * @see AbstractLanguageConPage#doDrawRadioButtons(Composite, FormToolkit)
	 */
	protected void doDrawRadioButtons(Composite parent, FormToolkit toolkit)
	{
	}

	/**
	 * Builds the program reference group: a read-only base-language combo that starts at GB, and a
	 * disabled text that shows the program ID translated into that language. The group is parented
	 * to the parent of m_groupProgram, not to the given parent.
	 */
	private Group doDrawTODProgramReference(Composite parent, String aTitle)
	{
		FormToolkit toolkit = m_mform.getToolkit();
		Group group = new Group(m_groupProgram.getParent(), SWT.NONE);
		group.setText(aTitle);
		group.setLayout(LanguageUtils.getToggableLayout());
		group.setLayoutData(LanguageUtils.getToggableLayoutData(4));
		toolkit.paintBordersFor(group);

		toolkit.createLabel(group,
				Labels.getString("LanguageModifiedMasterPage.base_xml"), SWT.FLAT); //$NON-NLS-1$
		m_baseLngProgram = new CCombo(group, SWT.FLAT);
		toolkit.adapt(m_baseLngProgram, true, false);
		m_baseLngProgram.setToolTipText(Labels.getString("LanguageModifiedMasterPage.base_xml")); //$NON-NLS-1$
		m_baseLngProgram.setLayoutData(new GridData(50, -1));
		((GridData) m_baseLngProgram.getLayoutData()).horizontalSpan = 3;
		m_baseLngProgram.addFocusListener(new LanguageFocusListener());
		m_baseLngProgram.setEditable(false);
		getAvailableBaseLanguages(m_baseLngProgram);

		m_baseTxt = LanguageUtils.createText(group, toolkit,
				Labels.getString("LanguageModifiedMasterPage.base_text"), -1, 250); //$NON-NLS-1$
		m_baseTxt.setEnabled(false);

		// GB is set before the listener is attached, so this starting value triggers no
		// translation lookup.
		m_baseLngProgram.setText("GB"); //$NON-NLS-1$
		m_baseLngProgramListener = new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				// The lookup runs only after a record has been loaded; before the first selection
				// there is no ID to translate.
				if (m_currentRecord != null)
				{
					String id = m_textProgID.getText();
					updateBaseProgramTxt(id);
				}
				// Copies the code into the field combo with that combo's listener detached, so the
				// change is not echoed back into this combo.
				if (m_baseLngField != null && m_baseLngFieldListener != null)
				{
					m_baseLngField.removeModifyListener(m_baseLngFieldListener);
					m_baseLngField.setText(m_baseLngProgram.getText());
					m_baseLngField.addModifyListener(m_baseLngFieldListener);
				}
			}
		};
		m_baseLngProgram.addModifyListener(m_baseLngProgramListener);
		
		return group;
	}


	/**
	 * Field counterpart of the program reference group: the same language combo plus eight
	 * disabled texts, one for each variant suffix AA, 03, 05, 10, 15, C0, C1 and C2.
	 */
	public Group doDrawTODFieldReference(Composite parent, String aTitle)
	{
		FormToolkit toolkit = m_mform.getToolkit();
		Group group = new Group(m_groupProgram.getParent(), SWT.NONE);
		group.setText(aTitle);
		group.setLayout(LanguageUtils.getToggableLayout());
		group.setLayoutData(LanguageUtils.getToggableLayoutData(4));
		toolkit.paintBordersFor(group);

		toolkit.createLabel(group,
			Labels.getString("LanguageModifiedMasterPage.base_xml"), SWT.FLAT); //$NON-NLS-1$
		m_baseLngField = new CCombo(group, SWT.FLAT);
		toolkit.adapt(m_baseLngField, true, false);
		m_baseLngField.setToolTipText(Labels.getString("LanguageModifiedMasterPage.base_xml")); //$NON-NLS-1$
		m_baseLngField.setLayoutData(new GridData(50, -1));
		((GridData) m_baseLngField.getLayoutData()).horizontalSpan = 3;
		m_baseLngField.addFocusListener(new LanguageFocusListener());
		m_baseLngField.setEditable(false);
		getAvailableBaseLanguages(m_baseLngField);

		m_textBaseFieldAA = LanguageUtils.createText(group, toolkit, Labels.getString(
			"LanguageModifiedNewConPage.text_aa"), 40, 250); //$NON-NLS-1$
		m_textBaseFieldAA.setEnabled(false);
		m_textBaseField03 = LanguageUtils.createText(group, toolkit, Labels.getString(
			"LanguageModifiedNewConPage.text_03"), 3, 30); //$NON-NLS-1$
		m_textBaseField03.setEnabled(false);
		m_textBaseField05 = LanguageUtils.createText(group, toolkit, Labels.getString(
			"LanguageModifiedNewConPage.text_05"), 5, 45); //$NON-NLS-1$
		m_textBaseField05.setEnabled(false);
		m_textBaseField10 = LanguageUtils.createText(group, toolkit, Labels.getString(
			"LanguageModifiedNewConPage.text_10"), 10, 90); //$NON-NLS-1$
		m_textBaseField10.setEnabled(false);
		m_textBaseField15 = LanguageUtils.createText(group, toolkit, Labels.getString(
			"LanguageModifiedNewConPage.text_15"), 15, 140); //$NON-NLS-1$
		m_textBaseField15.setEnabled(false);
		m_textBaseFieldC0 = LanguageUtils.createText(group, toolkit, Labels.getString(
			"LanguageModifiedNewConPage.text_c0"), 15, 140); //$NON-NLS-1$
		m_textBaseFieldC0.setEnabled(false);
		m_textBaseFieldC1 = LanguageUtils.createText(group, toolkit, Labels.getString(
			"LanguageModifiedNewConPage.text_c1"), 15, 140); //$NON-NLS-1$
		m_textBaseFieldC1.setEnabled(false);
		m_textBaseFieldC2 = LanguageUtils.createText(group, toolkit, Labels.getString(
			"LanguageModifiedNewConPage.text_c2"), 15, 140); //$NON-NLS-1$
		m_textBaseFieldC2.setEnabled(false);

		// As in the program group, the default is set before the listener exists, so no lookup
		// runs yet.
		m_baseLngField.setText("GB"); //$NON-NLS-1$
		m_baseLngFieldListener = new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				if (m_currentRecord != null)
				{
					String id = m_textFieldID.getText();
					updateBaseFieldTxt(id);
				}
				// Mirrors the program combo with its listener detached, so the two listeners do
				// not trigger each other.
				if (m_baseLngProgram != null && m_baseLngProgramListener != null)
				{
					m_baseLngProgram.removeModifyListener(m_baseLngProgramListener);
					m_baseLngProgram.setText(m_baseLngField.getText());
					m_baseLngProgram.addModifyListener(m_baseLngProgramListener);
				}
			}
		};
		m_baseLngField.addModifyListener(m_baseLngFieldListener);
		
		return group;
	}


	/**
	 * Each text shows the translation of the base ID plus a two-character suffix in the chosen
	 * language. For example, ID ABCDE looks up ABCDEAA, ABCDE03 and so on, and any null result is
	 * shown as an empty text.
	 */
	protected void updateBaseFieldTxt(String id)
	{
		m_textBaseFieldAA.setText(LanguageConstants.nvl(translate(id + "AA", m_baseLngField //$NON-NLS-1$
				.getText()), "")); //$NON-NLS-1$
		m_textBaseField03.setText(LanguageConstants.nvl(translate(id + "03", m_baseLngField //$NON-NLS-1$
				.getText()), "")); //$NON-NLS-1$
		m_textBaseField05.setText(LanguageConstants.nvl(translate(id + "05", m_baseLngField //$NON-NLS-1$
				.getText()), "")); //$NON-NLS-1$
		m_textBaseField10.setText(LanguageConstants.nvl(translate(id + "10", m_baseLngField //$NON-NLS-1$
				.getText()), "")); //$NON-NLS-1$
		m_textBaseField15.setText(LanguageConstants.nvl(translate(id + "15", m_baseLngField //$NON-NLS-1$
				.getText()), "")); //$NON-NLS-1$
		m_textBaseFieldC0.setText(LanguageConstants.nvl(translate(id + "C0", m_baseLngField //$NON-NLS-1$
				.getText()), "")); //$NON-NLS-1$
		m_textBaseFieldC1.setText(LanguageConstants.nvl(translate(id + "C1", m_baseLngField //$NON-NLS-1$
				.getText()), "")); //$NON-NLS-1$
		m_textBaseFieldC2.setText(LanguageConstants.nvl(translate(id + "C2", m_baseLngField //$NON-NLS-1$
				.getText()), "")); //$NON-NLS-1$
	}


	/**
	 * Same lookup for the unsuffixed program ID; a null translation clears the text.
	 */
	protected void updateBaseProgramTxt(String id)
	{
		String value = translate(id, m_baseLngProgram.getText());
		if (value != null)
		{
			m_baseTxt.setText(value);
		} else
		{
			m_baseTxt.setText(""); //$NON-NLS-1$
		}
	}


	/**
	 * Asks the model with false as the third argument. A MvxLanguageException is logged and turned
	 * into an empty string, so a caller gets null only if the model itself returns null.
	 */
	protected String translate(String id, String code)
	{
		try
		{
			return m_editor.getModel().translate(id, code, false);
		} catch (MvxLanguageException e)
		{
			LOGGER.error(e);
		}
		return ""; //$NON-NLS-1$
	}


	/*
	 * Get available all base languages
	 */
	private void getAvailableBaseLanguages(CCombo lng)
	{
		// Replaces every item in the combo with the base languages the model reports.
		lng.setItems(m_editor.getModel().getAvailableBaseLanguages(false));
	}


	/* (non-Javadoc)
	* @see AbstractLanguageConPage#selectionChanged(IFormPart, ISelection)
	*/
	public void selectionChanged(IFormPart part, ISelection selection)
	{
		// Listeners are detached so that filling the texts from the record does not mark the
		// editor dirty; they are reattached at the end.
		toggleDirtyStatusListeners(false);
		initialSelection(selection);
		
		// A reserved ID means a field record and any other ID means a program record; checkInput
		// and updateModel use the same test.
		if (LanguageConstants.isIdReserved(m_currentRecord.getID()))
		{
			displayFieldRecord(m_currentRecord);
		} else
		{
			displayProgramRecord(m_currentRecord);
		}

		// The master page buttons are recomputed from the editor and the new selection.
		setButtonStates((IStructuredSelection) selection);

		toggleDirtyStatusListeners(true);
	}


	/**
	 * Shows only the program group and marks the field group as excluded, so the grid layout gives
	 * it no space. The client is laid out again before the widgets are filled.
	 */
	private void displayProgramRecord(LanguageModifiedRecord record)
	{
		m_groupTODField.setVisible(false);
		m_groupTODProgram.setVisible(true);
		if (LPD.isEnabled())
		{
			m_groupStatus.setVisible(true);
		}
		((GridData) m_groupTODProgram.getLayoutData()).exclude = false;
		((GridData) m_groupTODField.getLayoutData()).exclude = true;
		if (LPD.isEnabled())
		{
			((GridData) m_groupStatus.getLayoutData()).exclude = false;
		}
		m_client.layout();
	
		// Calls the program selection handler directly with a null event, so that handler must not
		// read its event.
		m_selectProgram.widgetSelected(null);
		m_textProgID.setText(LanguageConstants.nvl(record.getID(), "")); //$NON-NLS-1$
		m_textProgHead.setText(LanguageConstants.nvl(record.getMessage(), "")); //$NON-NLS-1$
		// The heading is editable only with lock status 1, the status that the cell label provider
		// shows as the green lock.
		m_textProgHead.setEnabled(record.getLockStatus() == 1);

		updateBaseProgramTxt(m_textProgID.getText());
		initStatus(m_editor.getEntity());
	}


	private void displayFieldRecord(LanguageModifiedRecord record)
	{
		m_groupTODField.setVisible(true);
		m_groupTODProgram.setVisible(false);
		if (LPD.isEnabled())
		{
			m_groupStatus.setVisible(true);
		}
		((GridData) m_groupTODProgram.getLayoutData()).exclude = true;
		((GridData) m_groupTODField.getLayoutData()).exclude = false;
		if (LPD.isEnabled())
		{
			((GridData) m_groupStatus.getLayoutData()).exclude = false;
		}
		m_client.layout();
	
		String sId = LanguageConstants.nvl(record.getID(), ""); //$NON-NLS-1$
		// A 7-character ID is cut to its first 5 characters so that the base lookups can add their
		// own suffix; for example, ABCDEAA becomes ABCDE. IDs of any other length pass unchanged.
		if (sId.length() == 7)
		{
			sId = sId.substring(0, 5);
		}
		m_selectField.widgetSelected(null);
		m_textFieldID.setText(sId);
		m_textFieldAA.setText(LanguageConstants.nvl(record.getOtherMessages("AA"), "")); //$NON-NLS-1$
		m_textField03.setText(LanguageConstants.nvl(record.getOtherMessages("03"), "")); //$NON-NLS-1$
		m_textField05.setText(LanguageConstants.nvl(record.getOtherMessages("05"), "")); //$NON-NLS-1$
		m_textField10.setText(LanguageConstants.nvl(record.getOtherMessages("10"), "")); //$NON-NLS-1$
		m_textField15.setText(LanguageConstants.nvl(record.getOtherMessages("15"), "")); //$NON-NLS-1$
		m_textFieldC0.setText(LanguageConstants.nvl(record.getOtherMessages("C0"), "")); //$NON-NLS-1$
		m_textFieldC1.setText(LanguageConstants.nvl(record.getOtherMessages("C1"), "")); //$NON-NLS-1$
		m_textFieldC2.setText(LanguageConstants.nvl(record.getOtherMessages("C2"), "")); //$NON-NLS-1$
	
		// All eight variant texts are enabled together, only when the lock status is 1.
		boolean status = record.getLockStatus() == 1;
		m_textFieldAA.setEnabled(status);
		m_textField03.setEnabled(status);
		m_textField05.setEnabled(status);
		m_textField10.setEnabled(status);
		m_textField15.setEnabled(status);
		m_textFieldC0.setEnabled(status);
		m_textFieldC1.setEnabled(status);
		m_textFieldC2.setEnabled(status);
	
		// The base texts use the shortened ID, so the suffixes are not added twice.
		updateBaseFieldTxt(sId);
		initStatus(m_editor.getEntity());
	}


	/**
	 * Sets the section, program and field titles that this edit page uses.
	 */
	private void resetTitle()
	{
		m_titleSection = Labels.getString("LanguageModifiedEditConPage.title_section"); //$NON-NLS-1$
		m_titleProgram = Labels.getString("LanguageModifiedEditConPage.title_program"); //$NON-NLS-1$
		m_titleField = Labels.getString("LanguageModifiedEditConPage.title_field"); //$NON-NLS-1$
	}

	private void resetEnabled()
	{
		m_textProgID.setEnabled(false);
		m_textFieldID.setEnabled(false);
	}


	//
	// Methods
	//

	/* (non-Javadoc)
	 * @see AbstractLanguageConPage#checkInput()
	 */
	public boolean checkInput()
	{
		// A record without lock status 1 cannot be edited here, so it passes without any
		// validation.
		if (m_currentRecord.getLockStatus() == 1)
		{
			if (LanguageConstants.isIdReserved(m_currentRecord.getID()))
			{
				return checkInputField();
			}
	
			return checkInputProgram();
		}
		return true;
	}

	
	/* (non-Javadoc)
	 * @see AbstractLanguageConPage#commit(boolean)
	 */
	public void commit(boolean onSave)
	{
		// Writes to the model only for a loaded record with lock status 1 while the editor is
		// dirty. m_isCommitted keeps later commit calls from writing again.
		if (!m_isCommitted && m_currentRecord != null && m_editor.isDirty() && m_currentRecord.getLockStatus() == 1)
		{
			updateModel();
			m_isCommitted = true;
		}
	}


	/**
	 * Marks the record dirty, copies the form into it through the field or program update,
	 * refreshes its row in the master table and registers it as a delta record in the model.
	 * Always returns true.
	 */
	protected boolean updateModel()
	{
		TableViewer viewer = (TableViewer) m_editor.getMasterPage().getViewer();
		m_currentRecord.setDirty(true);
	
		// Check if field or program
		if (LanguageConstants.isIdReserved(m_currentRecord.getID()))
		{
			// Field data is open
			updateFieldModel(viewer, m_currentRecord);
	
		} else
		{
			// Program data is open
			updateProgramModel(viewer, m_currentRecord);
		}
	
		// Redraw table
		viewer.update(m_currentRecord, null);
	
		// Add Delta record
		m_editor.getModel().addDeltaRecord(m_currentRecord);
	
		return true;
	}


	/*
	 * Set the button states of the master page
	 */
	private void setButtonStates(IStructuredSelection selection)
	{
		// The editor computes the enabled state of each button; the master page only applies it.
		boolean[] statesDef = LanguageModifiedEditor.computeButtonStates(m_editor, selection);
		m_editor.getLanguageModifiedMasterPage().setButtonStates(statesDef);
	}


	/*
	 * Add/Remove the listener to enable the dirty status of editor
	 */
	private void toggleDirtyStatusListeners(boolean active)
	{
		// Adds or removes the same listener instance on the nine editable texts. Removal works by
		// identity, so m_listener must stay the same object between the two calls.
		if (active)
		{
			m_textProgHead.addModifyListener(m_listener);
			m_textFieldAA.addModifyListener(m_listener);
			m_textField03.addModifyListener(m_listener);
			m_textField05.addModifyListener(m_listener);
			m_textField10.addModifyListener(m_listener);
			m_textField15.addModifyListener(m_listener);
			m_textFieldC0.addModifyListener(m_listener);
			m_textFieldC1.addModifyListener(m_listener);
			m_textFieldC2.addModifyListener(m_listener);
		} else
		{
			m_textProgHead.removeModifyListener(m_listener);
			m_textFieldAA.removeModifyListener(m_listener);
			m_textField03.removeModifyListener(m_listener);
			m_textField05.removeModifyListener(m_listener);
			m_textField10.removeModifyListener(m_listener);
			m_textField15.removeModifyListener(m_listener);
			m_textFieldC0.removeModifyListener(m_listener);
			m_textFieldC1.removeModifyListener(m_listener);
			m_textFieldC2.removeModifyListener(m_listener);
		}
	}

	
	/* (non-Javadoc)
	 * @see AbstractLanguageConPage#dispose()
	 */
	public void dispose()
	{
		// m_listener is cleared after the superclass cleanup, so toggleDirtyStatusListeners must
		// not run after dispose.
		initialDispose();
		m_listener = null;
		
	}


	/**
	 * Always returns true for this edit page.
	 */
	public boolean checkFieldList()
	{
		return true;
	}


	/**
	 * Always returns true for this edit page.
	 */
	protected boolean checkPatternWarning()
	{
		return true;
	}


	/**
	 * No ID is ever reported as a duplicate on this edit page.
	 */
	protected boolean isDuplicate(String id)
	{
		return false;
	}
}
