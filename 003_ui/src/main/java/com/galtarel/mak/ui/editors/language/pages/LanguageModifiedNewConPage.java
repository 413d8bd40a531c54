/*
 * A form page that adds one new language constant record to the modified-language editor, built
 * from either program input or field input depending on which radio button is selected. checkInput
 * validates the selected kind of input. commit then calls updateModel, which fills a
 * LanguageModifiedRecord, locks it through the editor, puts it at the top of the master table,
 * registers it as a delta in the model and selects it. The inherited flags m_isCommitted and
 * m_permanentDirty ensure that a page creates at most one record and that a successful creation
 * keeps the editor dirty.
 */
package com.galtarel.mak.ui.editors.language.pages;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.core.model.language.status.LanguageStatus;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.editors.language.util.LanguageUtils;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.util.MAKException;

import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

public final class LanguageModifiedNewConPage extends AbstractLanguageConPage {

    public LanguageModifiedNewConPage(final LanguageModifiedEditor anEditor) {
        super(anEditor);
    }

    @Override
    public void createContents(final Composite parent) {
        initialContents(parent);
    }

    @Override
    protected void doDrawRadioButtons(final Composite parent, final FormToolkit toolkit) {
        // The two radios decide which branch updateModel and checkInput take. Their listeners are
        // inherited fields, so they must exist before this method runs.
        m_optionProgram = LanguageUtils.createRadio(parent, toolkit, Labels
                .getString("LanguageModifiedNewConPage.radio_program"));
        m_optionProgram.addSelectionListener(m_selectProgram);
        m_optionField = LanguageUtils.createRadio(parent, toolkit, Labels.getString("LanguageModifiedNewConPage.radio_field"));
        m_optionField.addSelectionListener(m_selectField);
    }

    @Override
    public void selectionChanged(final IFormPart part, final ISelection selection) {
        initialSelection(selection);
    }

    // override from AbstractLanguageConPage
    @Override
    public void commit(final boolean onSave) {

        // Once setCommitted(true) has run in updateModel, later commits do nothing, so saving
        // again does not insert a second record.
        if (!m_isCommitted) {
            if (!m_permanentDirty) {
                // Update the model
                this.m_permanentDirty = updateModel();
                // Mark this form as "dirty"
                this.m_editor.setDirty(m_permanentDirty);
            } else {
                // After one successful update, the editor's dirty flag is no longer recomputed, so
                // a later false result cannot clear it.
                updateModel();
            }
        }
    }

    @Override
    protected boolean updateModel() {
        // The master page's viewer must be a TableViewer, otherwise this cast throws
        // ClassCastException.
        TableViewer viewer = (TableViewer) m_editor.getMasterPage().getViewer();
        LanguageModifiedRecord record = new LanguageModifiedRecord();

        record.setDirty(true);
        try {
            // If the selected option has empty input, neither branch runs and the method returns
            // false without touching the viewer or the model.
            if (m_optionProgram.getSelection() && !isProgramEmpty()) {
                updateProgramModel(viewer, record);
                // The lock is created only after the record has been filled, because the record is
                // what is passed to createLock.
                Lock lock = m_editor.createLock(record);
                lock.lock();
                // Stores the lock owner on the record together with the status value 1.
                record.setLockStatus(1, lock.getUser());
                record.setDisplayed(true);
                // The record is inserted into the table before it is added to the model deltas.
                viewer.insert(record, 0); // Add to the top of list
                m_editor.getModel().addDeltaRecord(record);
                // The Development status is set only when LPD is enabled.
                if (LPD.isEnabled()) {
                    m_editor.getEntity().updateStatus(record.getID(), LanguageStatus.Development, null);
                }
                // From here on, commit and checkInput return early for this page.
                setCommitted(true);
                viewer.setSelection(new StructuredSelection(record));
                return true;
            } else if (m_optionField.getSelection() && !isFieldEmpty()) {
                updateFieldModel(viewer, record);
                Lock lock = m_editor.createLock(record);
                lock.lock();
                record.setLockStatus(1, lock.getUser());
                record.setDisplayed(true);
                viewer.insert(record, 0); // Add to the top of list
                m_editor.getModel().addDeltaRecord(record);
                if (LPD.isEnabled()) {
                    m_editor.getEntity().updateStatus(record.getID(), LanguageStatus.Development, null);
                }
                setCommitted(true);
                viewer.setSelection(new StructuredSelection(record));
                return true;
            }
        } catch (MAKException e) {
            // Any MAKException raised in the try block lands here and shows the record's ID. Steps
            // completed before the throw are not rolled back.
            MessageDialog.openError(Display.getDefault().getActiveShell(), Labels.getString("error"), Messages.getString(
                    "LanguageModifiedNewConPage.error.already_locked", record.getID()));

        }
        return false;
    }

    @Override
    public boolean checkInput() {
        // An already committed page, or one whose selected input is empty, passes validation so it
        // does not block the save.
        if (!m_isCommitted) {
            if (m_optionProgram.getSelection() && !isProgramEmpty()) {
                return checkInputProgram();
            } else if (m_optionField.getSelection() && !isFieldEmpty()) {
                return checkInputField();

            }
        }
        return true;
    }

    @Override
    protected boolean checkPatternWarning() {
        // matches needs the whole text to fit: two or three capital letters, then four or five
        // digits. "AB1234" and "ABC12345" pass; "ab1234" and "ABCD1234" trigger the question.
        if (!m_textProgID.getText().matches("[A-Z]{2,3}\\d{4,5}")) {
            m_textProgID.setFocus();
            // The result is the user's answer, so confirming accepts an ID that does not follow
            // the pattern.
            return MessageDialog.openQuestion(m_textProgID.getShell(), Labels.getString("warning"), Messages.getString(
                    "LanguageModifiedNewConPage.warning.prod_id_unadvisable", m_textProgID.getText()));
        } else {
            return true;
        }
    }

    @Override
    protected boolean isDuplicate(final String id) {
        Map references = m_editor.getModel().getReferences();
        Map deltas = m_editor.getModel().getDeltas();
        // && binds tighter than ||, so any ID found in references counts as a duplicate. An ID
        // found only in deltas counts only while that delta is not marked deleted.
        return (references.containsKey(id)
                || deltas.containsKey(id) && !((LanguageModifiedRecord) deltas.get(id)).isDeleted());
    }

    @Override
    public void dispose() {
        initialDispose();
    }

    @Override
    public boolean checkFieldList() {
        // This page never rejects input on field-list grounds.
        return true;
    }

}
