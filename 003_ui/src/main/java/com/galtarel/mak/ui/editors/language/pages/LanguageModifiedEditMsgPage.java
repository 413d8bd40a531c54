/*
 * Shows and edits one selected language record in one of two layouts: an information message with
 * up to four &1..&4 variables, or a standard record with a reserved ID and AA, 01..05 texts. Each
 * layout has a read-only reference group that shows the same ID translated into a base language
 * picked from a combo, and the two combos are kept on the same value. On a selection change the
 * shared dirty listener is detached while the fields are filled, then attached again, so filling
 * fields from code does not mark the editor dirty. Commit writes the fields back only for records
 * whose lock status is 1, then registers the record as a delta with the model.
 */
package com.galtarel.mak.ui.editors.language.pages;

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
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

public final class LanguageModifiedEditMsgPage extends AbstractLanguageMsgPage {
	protected static final Logger LOGGER = Logger.getLogger(LanguageModifiedEditMsgPage.class);

	protected CCombo m_baseLngInformation;
	protected CCombo m_baseLngStandard;
	private ModifyListener m_listener;
	protected ModifyListener m_baseLngInformationListener;
	protected ModifyListener m_baseLngStandardListener;

	protected Text m_baseTxt;
	private Group m_groupTODInformation;
	private Group m_groupTODStandard;
	private Text m_textBaseStdAA;
	private Text m_textBaseStd01;

	private Text m_textBaseStd02;

	private Text m_textBaseStd03;

	private Text m_textBaseStd04;
	private Text m_textBaseStd05;

	public LanguageModifiedEditMsgPage(LanguageModifiedEditor anEditor) {
		super(anEditor);
		// One listener instance is shared by every editable field, so toggleDirtyStatusListeners
		// can add and remove it as a unit.
		m_listener = new LanguageDirtyModifyListener(m_editor);
		// Titles are set in the constructor, so they are ready before createContents draws
		// anything.
		resetTitle();
	}

	public void createContents(Composite parent) {
		initialContents(parent);
		// Runs after initialContents has built the ID fields. IDs are shown on this page but
		// cannot be changed.
		resetEnabled();
	}

	@Override
	public void doDrawTODReference(Composite parent, String aTitle) {
		// Both groups start hidden. selectionChanged later shows one of them and excludes the
		// other from the layout.
		m_groupTODInformation = doDrawTODInformationReference(parent, aTitle);
		m_groupTODInformation.setVisible(false);
		m_groupTODStandard = doDrawTODStandardReference(parent, aTitle);
		m_groupTODStandard.setVisible(false);
	}

	public Group doDrawTODInformationReference(Composite parent, final String aTitle) {
		FormToolkit toolkit = m_mform.getToolkit();
		// The group is created as a sibling of m_groupStd, so m_groupStd must already exist when
		// this runs.
		Group group = new Group(m_groupStd.getParent(), SWT.NONE);
		group.setText(aTitle);
		GridLayout layout = LanguageUtils.getToggableLayout();
		group.setLayout(layout);

		GridData gridData = LanguageUtils.getToggableLayoutData(4);
		group.setLayoutData(gridData);

		toolkit.paintBordersFor(group);
		toolkit.createLabel(group, Labels.getString("LanguageModifiedMasterPage.base_xml"), SWT.FLAT);
		m_baseLngInformation = new CCombo(group, SWT.FLAT);
		toolkit.adapt(m_baseLngInformation, true, false);
		m_baseLngInformation.setToolTipText(Labels.getString("LanguageModifiedMasterPage.base_xml"));
		gridData = new GridData(50, -1);
		m_baseLngInformation.setLayoutData(gridData);

		((GridData) m_baseLngInformation.getLayoutData()).horizontalSpan = 3;
		m_baseLngInformation.addFocusListener(new LanguageFocusListener());
		// Not editable, so the only possible values are the ones getAvailableBaseLanguages puts in
		// the list.
		m_baseLngInformation.setEditable(false);
		getAvailableBaseLanguages(m_baseLngInformation);

		m_baseTxt = LanguageUtils.createText(group, toolkit, Labels.getString("LanguageModifiedMasterPage.base_text"), -1, 250);
		m_baseTxt.setEnabled(false);

		// "GB" is set before the modify listener is attached below, so this initial value does not
		// trigger a translation lookup.
		m_baseLngInformation.setText("GB");
		m_baseLngInformationListener = new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// There is no record before the first selection, so there is no ID to translate
				// yet.
				if (m_currentRecord != null) {
					String id = m_textInfoID.getText();
					updateBaseInformationTxt(id);
				}

				// keep the standard base language combo in sync without re-triggering this listener
				if (m_baseLngStandard != null && m_baseLngStandardListener != null) {
					// Only the visible group's texts are refreshed here. The hidden group is
					// refreshed when displayInfoRecord or displayStdRecord next runs.
					m_baseLngStandard.removeModifyListener(m_baseLngStandardListener);
					m_baseLngStandard.setText(m_baseLngInformation.getText());
					m_baseLngStandard.addModifyListener(m_baseLngStandardListener);
				}
			}
		};
		m_baseLngInformation.addModifyListener(m_baseLngInformationListener);
		return group;
	}

	public Group doDrawTODStandardReference(Composite parent, final String aTitle) {
		FormToolkit toolkit = m_mform.getToolkit();
		Group group = new Group(m_groupStd.getParent(), SWT.NONE);
		group.setText(aTitle);
		GridLayout layout = LanguageUtils.getToggableLayout();
		group.setLayout(layout);

		GridData gridData = LanguageUtils.getToggableLayoutData(4);
		group.setLayoutData(gridData);

		toolkit.paintBordersFor(group);
		toolkit.createLabel(group, Labels.getString("LanguageModifiedMasterPage.base_xml"), SWT.FLAT);
		m_baseLngStandard = new CCombo(group, SWT.FLAT);
		toolkit.adapt(m_baseLngStandard, true, false);
		m_baseLngStandard.setToolTipText(Labels.getString("LanguageModifiedMasterPage.base_xml"));
		gridData = new GridData(50, -1);
		m_baseLngStandard.setLayoutData(gridData);

		((GridData) m_baseLngStandard.getLayoutData()).horizontalSpan = 3;
		m_baseLngStandard.addFocusListener(new LanguageFocusListener());
		m_baseLngStandard.setEditable(false);
		getAvailableBaseLanguages(m_baseLngStandard);

		m_textBaseStdAA = LanguageUtils.createText(group, toolkit, Labels.getString("LanguageModifiedNewMsgPage.text_aa"), 40, 250);
		m_textBaseStdAA.setEnabled(false);

		m_textBaseStd01 = LanguageUtils.createText(group, toolkit, Labels.getString("LanguageModifiedNewMsgPage.text_01"), 99, 250);
		m_textBaseStd01.setEnabled(false);

		m_textBaseStd02 = LanguageUtils.createText(group, toolkit, Labels.getString("LanguageModifiedNewMsgPage.text_02"), 99, 250);
		m_textBaseStd02.setEnabled(false);

		m_textBaseStd03 = LanguageUtils.createText(group, toolkit, Labels.getString("LanguageModifiedNewMsgPage.text_03"), 99, 250);
		m_textBaseStd03.setEnabled(false);

		m_textBaseStd04 = LanguageUtils.createText(group, toolkit, Labels.getString("LanguageModifiedNewMsgPage.text_04"), 99, 250);
		m_textBaseStd04.setEnabled(false);

		m_textBaseStd05 = LanguageUtils.createText(group, toolkit, Labels.getString("LanguageModifiedNewMsgPage.text_05"), 99, 250);
		m_textBaseStd05.setEnabled(false);

		// As in the information group, the default is set before the listener exists, so no lookup
		// runs here.
		m_baseLngStandard.setText("GB");

		m_baseLngStandardListener = new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (m_currentRecord != null) {
					String id = m_textStdID.getText();
					updateBaseStandardTxt(id);
				}

				// keep the information base language combo in sync without re-triggering this listener
				if (m_baseLngInformation != null && m_baseLngInformationListener != null) {
					m_baseLngInformation.removeModifyListener(m_baseLngInformationListener);
					m_baseLngInformation.setText(m_baseLngStandard.getText());
					m_baseLngInformation.addModifyListener(m_baseLngInformationListener);
				}
			}
		};
		m_baseLngStandard.addModifyListener(m_baseLngStandardListener);
		return group;
	}

	/**
	 * Each field key is the trimmed standard ID plus a fixed suffix. For example, "XYZ12" looks up
	 * "XYZ12AA" and "XYZ1201" through "XYZ1205" in the chosen base language. Null results become
	 * empty text.
	 */
	protected void updateBaseStandardTxt(String id) {
		m_textBaseStdAA.setText(LanguageConstants.nvl(translate(id + "AA", m_baseLngStandard.getText()), ""));
		m_textBaseStd01.setText(LanguageConstants.nvl(translate(id + "01", m_baseLngStandard.getText()), ""));
		m_textBaseStd02.setText(LanguageConstants.nvl(translate(id + "02", m_baseLngStandard.getText()), ""));
		m_textBaseStd03.setText(LanguageConstants.nvl(translate(id + "03", m_baseLngStandard.getText()), ""));
		m_textBaseStd04.setText(LanguageConstants.nvl(translate(id + "04", m_baseLngStandard.getText()), ""));
		m_textBaseStd05.setText(LanguageConstants.nvl(translate(id + "05", m_baseLngStandard.getText()), ""));

	}

	/**
	 * A null or empty translation both leave the reference text blank.
	 */
	protected void updateBaseInformationTxt(String id) {
		String value = translate(id, m_baseLngInformation.getText());
		if (value != null && value.length() > 0) {
			m_baseTxt.setText(value);
		} else {
			m_baseTxt.setText("");
		}

	}

	/**
	 * A lookup failure is logged and turned into an empty string, so callers always get a value to
	 * display.
	 */
	protected String translate(String id, String code) {
		try {
			return m_editor.getModel().translate(id, code, true);
		} catch (MvxLanguageException e) {
			LOGGER.error(e);
			return "";
		}
	}

	/**
	 * Both base combos are filled from the same model list.
	 */
	private void getAvailableBaseLanguages(CCombo lng) {
		lng.setItems(m_editor.getModel().getAvailableBaseLanguages(true));
	}

	/**
	 * Listeners come off before initialSelection and the display calls and go back on at the end,
	 * so these programmatic edits do not set the dirty flag. Reserved IDs take the standard
	 * layout. All other IDs take the information layout.
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
		toggleDirtyStatusListeners(false);
		initialSelection(selection);

		if (LanguageConstants.isIdReserved(m_currentRecord.getID())) {
			displayStdRecord(m_currentRecord);
			// Called directly with a null event, after the standard fields are filled.
			m_selectButtons.widgetSelected(null);
		} else {
			displayInfoRecord(m_currentRecord);
		}
		setButtonStates((IStructuredSelection) selection);
		toggleDirtyStatusListeners(true);
	}

	/**
	 * Row indices 1 to 4 hold the four information variables. Index 0 belongs to the standard
	 * layout.
	 */
	private void displayInfoRecord(LanguageModifiedRecord record) {
		m_groupTODInformation.setVisible(true);
		m_groupTODStandard.setVisible(false);

		((GridData) m_groupTODStandard.getLayoutData()).exclude = true;
		((GridData) m_groupTODInformation.getLayoutData()).exclude = false;

		m_client.layout();
		m_selectInfo.widgetSelected(null);

		m_textInfoID.setText(LanguageConstants.nvl(record.getID(), ""));

		m_textInfoMsg.setText(LanguageConstants.nvl(record.getMessage(), ""));

		// A missing type falls back to the first combo type, not to an empty value.
		m_comboType[1].setText(LanguageConstants.nvl(record.getType1(), LanguageUtils.COMBO_TYPES[0]));
		m_textLength[1].setText(LanguageConstants.nvl(record.getLength1(), ""));
		m_textDecimal[1].setText(LanguageConstants.nvl(record.getDecimal1(), ""));

		m_comboType[2].setText(LanguageConstants.nvl(record.getType2(), LanguageUtils.COMBO_TYPES[0]));
		m_textLength[2].setText(LanguageConstants.nvl(record.getLength2(), ""));
		m_textDecimal[2].setText(LanguageConstants.nvl(record.getDecimal2(), ""));

		m_comboType[3].setText(LanguageConstants.nvl(record.getType3(), LanguageUtils.COMBO_TYPES[0]));
		m_textLength[3].setText(LanguageConstants.nvl(record.getLength3(), ""));
		m_textDecimal[3].setText(LanguageConstants.nvl(record.getDecimal3(), ""));

		m_comboType[4].setText(LanguageConstants.nvl(record.getType4(), LanguageUtils.COMBO_TYPES[0]));
		m_textLength[4].setText(LanguageConstants.nvl(record.getLength4(), ""));
		m_textDecimal[4].setText(LanguageConstants.nvl(record.getDecimal4(), ""));

		// Only lock status 1 makes the record editable. Any other value shows it read-only.
		boolean status = record.getLockStatus() == 1;
		m_textInfoMsg.setEnabled(status);

		// This check reads the message text set above, so it must run after that. For "Order &1 of
		// &2", rows 1 and 2 are enabled and rows 3 and 4 are disabled. The decimal field also
		// needs the second combo type.
		for (int i = 1; i < 5; i++) {
			boolean variable = m_textInfoMsg.getText().indexOf("&" + i) != -1;
			m_comboType[i].setEnabled(status && variable);
			m_textLength[i].setEnabled(status && variable);
			m_textDecimal[i].setEnabled(status && variable && m_comboType[i].getText().equals(LanguageUtils.COMBO_TYPES[1]));
		}

		// Runs last, so the ID field already holds the record's ID.
		updateBaseInformationTxt(m_textInfoID.getText());

	}

	private void displayStdRecord(LanguageModifiedRecord record) {
		m_groupTODInformation.setVisible(false);
		m_groupTODStandard.setVisible(true);

		((GridData) m_groupTODStandard.getLayoutData()).exclude = false;
		((GridData) m_groupTODInformation.getLayoutData()).exclude = true;

		m_client.layout();
		// A seven-character ID is cut to its first five characters, so "XYZ12AA" becomes "XYZ12".
		// IDs of any other length are kept as they are.
		String sId = LanguageConstants.nvl(record.getID(), "");
		if (sId.length() == 7) {
			sId = sId.substring(0, 5);
		}
		m_selectStd.widgetSelected(null);

		m_textStdID.setText(sId);

		// Unlike the information layout, a missing type shows as empty here.
		m_comboType[0].setText(LanguageConstants.nvl(record.getType1(), ""));
		m_textLength[0].setText(LanguageConstants.nvl(record.getLength1(), ""));
		m_textDecimal[0].setText(LanguageConstants.nvl(record.getDecimal1(), ""));

		m_textStdAA.setText(LanguageConstants.nvl(record.getOtherMessages("AA"), ""));
		m_textStd01.setText(LanguageConstants.nvl(record.getOtherMessages("01"), ""));
		m_textStd02.setText(LanguageConstants.nvl(record.getOtherMessages("02"), ""));
		m_textStd03.setText(LanguageConstants.nvl(record.getOtherMessages("03"), ""));
		m_textStd04.setText(LanguageConstants.nvl(record.getOtherMessages("04"), ""));
		m_textStd05.setText(LanguageConstants.nvl(record.getOtherMessages("05"), ""));

		boolean status = record.getLockStatus() == 1;
		m_comboType[0].setEnabled(status);
		m_textLength[0].setEnabled(status);
		// Decimals can only be edited when the type is the second combo type.
		m_textDecimal[0].setEnabled(status && m_comboType[0].getText().equals(LanguageUtils.COMBO_TYPES[1]));

		m_textStdAA.setEnabled(status);
		m_textStd01.setEnabled(status);
		m_textStd02.setEnabled(status);
		m_textStd03.setEnabled(status);
		m_textStd04.setEnabled(status);
		m_textStd05.setEnabled(status);
		m_buttonTemplate.setEnabled(status);

		// Uses the trimmed ID so that the suffixes can be appended in updateBaseStandardTxt.
		updateBaseStandardTxt(sId);
	}

	/**
	 * Left empty: this page draws no radio buttons.
	 */
	@Override
	protected void doDrawRadioButton(Composite parent, FormToolkit toolkit) {
	}

	private void resetTitle() {
		m_titleSection = Labels.getString("LanguageModifiedEditMsgPage.title_section");
		m_titleInfo = Labels.getString("LanguageModifiedEditMsgPage.title_info");
		m_titleStd = Labels.getString("LanguageModifiedEditMsgPage.title_std");
	}

	private void resetEnabled() {
		m_textInfoID.setEnabled(false);
		m_textStdID.setEnabled(false);
	}

	/**
	 * The states are computed from the editor and the current selection, then pushed to the master
	 * page's buttons.
	 */
	private void setButtonStates(IStructuredSelection selection) {
		boolean[] statesDef = LanguageModifiedEditor.computeButtonStates(m_editor, selection);
		m_editor.getLanguageModifiedMasterPage().setButtonStates(statesDef);
	}

	public boolean checkInput() {
		// Records with a lock status other than 1 are read-only here, so they pass without any
		// field checks.
		if (m_currentRecord.getLockStatus() == 1) {
			if (LanguageConstants.isIdReserved(m_currentRecord.getID())) {
				return checkInputStd();
			}
			return checkInputInfo();
		}
		return true;
	}

	/**
	 * The ID of an existing record cannot be edited on this page, so a duplicate check does not
	 * apply.
	 */
	@Override
	protected boolean isDuplicate(String id) {
		return false;
	}

	public void commit(boolean onSave) {
		// Does nothing once m_isCommitted is set, when no record is selected, or when the editor
		// is not dirty. Locked records are never written back.
		if (!m_isCommitted && m_currentRecord != null && m_editor.isDirty()) {
			if (m_currentRecord.getLockStatus() == 1) {
				updateModel();
				m_isCommitted = true;
			}
		}
	}

	protected boolean updateModel() {
		TableViewer viewer = (TableViewer) m_editor.getMasterPage().getViewer();
		// The dirty flag is set before the viewer update, so the row's dirty column shows "*"
		// right away.
		m_currentRecord.setDirty(true);
		if (LanguageConstants.isIdReserved(m_currentRecord.getID())) {
			updateStdModel(viewer, m_currentRecord);
		} else {
			updateInfoModel(viewer, m_currentRecord);
		}
		viewer.update(m_currentRecord, null);
		// The record is registered with the model as a delta after its fields have been copied
		// into it.
		m_editor.getModel().addDeltaRecord(m_currentRecord);
		return true;
	}

	public boolean checkFieldList() {
		return true;
	}

	/**
	 * Adds or removes the same listener on the fields of both layouts. Calls must come in pairs,
	 * as selectionChanged makes them, so the listener is never left attached twice or missing.
	 */
	private void toggleDirtyStatusListeners(boolean active) {
		if (active) {
			m_textInfoMsg.addModifyListener(m_listener);
			for (int i = 1; i < 5; i++) {
				m_comboType[i].addModifyListener(m_listener);
				m_textLength[i].addModifyListener(m_listener);
				m_textDecimal[i].addModifyListener(m_listener);
			}
			m_comboType[0].addModifyListener(m_listener);
			m_textLength[0].addModifyListener(m_listener);
			m_textDecimal[0].addModifyListener(m_listener);

			m_textStdAA.addModifyListener(m_listener);
			m_textStd01.addModifyListener(m_listener);
			m_textStd02.addModifyListener(m_listener);
			m_textStd03.addModifyListener(m_listener);
			m_textStd04.addModifyListener(m_listener);
			m_textStd05.addModifyListener(m_listener);
		} else {
			m_textInfoMsg.removeModifyListener(m_listener);
			for (int i = 1; i < 5; i++) {
				m_comboType[i].removeModifyListener(m_listener);
				m_textLength[i].removeModifyListener(m_listener);
				m_textDecimal[i].removeModifyListener(m_listener);
			}
			m_comboType[0].removeModifyListener(m_listener);
			m_textLength[0].removeModifyListener(m_listener);
			m_textDecimal[0].removeModifyListener(m_listener);

			m_textStdAA.removeModifyListener(m_listener);
			m_textStd01.removeModifyListener(m_listener);
			m_textStd02.removeModifyListener(m_listener);
			m_textStd03.removeModifyListener(m_listener);
			m_textStd04.removeModifyListener(m_listener);
			m_textStd05.removeModifyListener(m_listener);
		}
	}

	/**
	 * The shared listener is cleared after initialDispose, so it is no longer referenced once the
	 * page is disposed.
	 */
	public void dispose() {
		initialDispose();
		m_listener = null;
	}
}
