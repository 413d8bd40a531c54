/*
 * A form page that adds one new message record to the modified-language editor, chosen between
 * info input and standard input by two radio buttons. checkInput validates whichever kind is
 * selected. commit runs updateModel, which fills a LanguageModifiedRecord, locks it through the
 * editor, inserts it at the top of the master table, records it as a model delta and selects it.
 * The inherited flags m_isCommitted and m_permanentDirty limit the page to one record and keep the
 * editor dirty after a success.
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

public final class LanguageModifiedNewMsgPage extends AbstractLanguageMsgPage {

    public LanguageModifiedNewMsgPage(final LanguageModifiedEditor anEditor) {
        super(anEditor);
    }

    @Override
    public void createContents(final Composite parent) {
        initialContents(parent);
    }

    @Override
    public void selectionChanged(final IFormPart part, final ISelection selection) {
        initialSelection(selection);
    }

    @Override
    protected void doDrawRadioButton(final Composite parent, final FormToolkit toolkit) {
        // The selected radio decides which branch checkInput and updateModel follow. The listeners
        // are inherited fields.
        m_optionInfo = LanguageUtils.createRadio(parent, toolkit, Labels.getString("LanguageModifiedNewMsgPage.radio_info"));
        m_optionInfo.addSelectionListener(m_selectInfo);
        m_optionStd = LanguageUtils.createRadio(parent, toolkit, Labels.getString("LanguageModifiedNewMsgPage.radio_std"));
        m_optionStd.addSelectionListener(m_selectStd);
    }

    @Override
    public boolean checkInput() {
        // Validation is skipped and passes when the page is already committed or the selected
        // input is empty.
        if (!m_isCommitted) {
            if (m_optionInfo.getSelection() && !isInfoEmpty()) {
                return checkInputInfo();
            } else if (m_optionStd.getSelection() && !isStdEmpty()) {
                return checkInputStd();
            }
        }
        return true;
    }

    @Override
    public void commit(final boolean onSave) {
        // A committed page ignores further commits, so repeated saves add no extra record.
        if (!m_isCommitted) {
            if (!m_permanentDirty) {
                // Update the model
                this.m_permanentDirty = updateModel();
                // Mark this form as "dirty"
                this.m_editor.setDirty(m_permanentDirty);
            } else {
                // After a success, the dirty flag is left as it is and not overwritten with this
                // call's result.
                updateModel();
            }
        }
    }

    @Override
    protected boolean updateModel() {
        // The master viewer is assumed to be a TableViewer; any other viewer makes this cast fail.
        TableViewer viewer = (TableViewer) m_editor.getMasterPage().getViewer();
        LanguageModifiedRecord record = new LanguageModifiedRecord();

        record.setDirty(true);
        try {
            // When the selected option's input is empty, no branch runs and false is returned with
            // the model unchanged.
            if (m_optionInfo.getSelection() && !isInfoEmpty()) {
                updateInfoModel(viewer, record);
                // The lock is taken on the already filled record, after updateInfoModel has run.
                Lock lock = m_editor.createLock(record);
                lock.lock();
                // The lock owner is stored on the record with status value 1.
                record.setLockStatus(1, lock.getUser());
                record.setDisplayed(true);
                viewer.insert(record, 0); // Add to the top of list
                m_editor.getModel().addDeltaRecord(record);
                // The status update happens only while LPD is enabled.
                if (LPD.isEnabled()) {
                    m_editor.getEntity().updateStatus(record.getID(), LanguageStatus.Development, null);
                }
                // Marking the page committed here makes later checkInput and commit calls no-ops.
                setCommitted(true);
                viewer.setSelection(new StructuredSelection(record));
                return true;
            } else if (m_optionStd.getSelection() && !isStdEmpty()) {
                // The standard branch mirrors the info branch; only the fill method differs.
                updateStdModel(viewer, record);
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
            // A MAKException from any step in the try block is reported with the record's ID.
            // Earlier steps stay in effect.
            MessageDialog.openError(Display.getDefault().getActiveShell(), Labels.getString("error"), Messages.getString(
                    "LanguageModifiedNewMsgPage.error.already_locked", record.getID()));

        }
        return false;
    }

    @Override
    protected boolean isDuplicate(final String id) {
        Map references = m_editor.getModel().getReferences();
        Map deltas = m_editor.getModel().getDeltas();
        // Because && binds before ||, an ID in references is always a duplicate, while a delta
        // with the same ID counts only if it is not deleted.
        return (references.containsKey(id)
                || deltas.containsKey(id) && !((LanguageModifiedRecord) deltas.get(id)).isDeleted());
    }

    @Override
    public void doDrawTODReference(final Composite parent, final String aTitle) {
        /* No reference to TOD in the modified page */
    }

    @Override
    public void dispose() {
        initialDispose();
    }

    @Override
    public boolean checkFieldList() {
        // Field-list validation never fails on this page.
        return true;
    }

}
