/*
 * Builds and validates a details page for creating a new language entry, either a program entry
 * with an ID and a heading or a field entry with an ID and a set of texts of fixed lengths. The
 * constructor stores the editor and creates two listeners that switch which group is shown.
 * Subclasses then call initialContents to draw both groups, initialSelection to take the selected
 * record, checkInputProgram or checkInputField to validate, and updateProgramModel or
 * updateFieldModel to copy widget text into a LanguageModifiedRecord. Typing in the long field
 * text fills the shorter field texts by truncation through modifyText. The widgets are created
 * only by doDrawPage, so drawing must come before any check, update or text listener runs.
 */
package com.galtarel.mak.ui.editors.language.pages;

import com.galtarel.mak.core.model.language.reader.LanguageConstants;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.editors.language.util.LanguageUtils;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Abstract details page. Subclasses supply the radio buttons, commit, model update, selection
 * handling, the duplicate lookup and the pattern warning, while the final methods here hold the
 * shared drawing, validation and model copying.
 */
public abstract class AbstractLanguageConPage extends AbstractLanguagePage
    implements IDetailsPage, ModifyListener, IValidatableDetails {

    /**
     * Contains all grouped controls of the new Program command.
     */
    protected Group m_groupProgram;

    /**
     * Contains all grouped controls of the new Field command.
     */
    protected Group m_groupField;

    /**
     * The whole control containing all grouped controls.
     */
    protected Composite m_client;

    // Labels for GroupBox.
    protected String m_titleSection;

    protected String m_titleProgram;

    protected String m_titleField;

    // Controls for new Program command.
    protected Text m_textProgID;

    /**
     * Heading text of a new program entry; its current length is shown in m_textProgHeadCounter.
     */
    protected Text m_textProgHead;

    protected Label m_textProgHeadCounter;

    // Controls for new Field command.
    protected Text m_textFieldID;

    /**
     * Long field text; every change to it rewrites the shorter texts below through modifyText.
     */
    protected Text m_textFieldAA;

    /**
     * Short forms filled from m_textFieldAA: 03, 05, 10 and 15 receive the first 3, 5, 10 and 15
     * characters.
     */
    protected Text m_textField03;

    protected Text m_textField05;

    protected Text m_textField10;

    protected Text m_textField15;

    /**
     * C0, C1 and C2 each receive the same first 15 characters of m_textFieldAA.
     */
    protected Text m_textFieldC0;

    protected Text m_textFieldC1;

    protected Text m_textFieldC2;

    // RadioButtons.
    protected Button m_optionProgram;

    protected Button m_optionField;

    /**
     * Shows the program group and hides the field group; created in initialize and harmless until
     * the groups exist.
     */
    protected SelectionListener m_selectProgram;

    protected SelectionListener m_selectField;

    protected LanguageModifiedEditor m_editor;

    /**
     * If true, the current entry has already been committed. If the user switches between different entries and decides not to save any changes, the entries, which had not been edited, have to be taken
     * to a committed state.
     */
    protected boolean m_isCommitted;

    protected IManagedForm m_mform;

    /**
     * Marks whether any changes had been made.
     */
    protected boolean m_permanentDirty;

    public AbstractLanguageConPage(LanguageModifiedEditor anEditor) {
        super();

        // initialize runs inside the constructor, so the editor must already return its managed
        // form here, before any contents are drawn.
        m_editor = anEditor;
        initialize(m_editor.getManagedForm());

        // GroupBox titles.
        m_titleSection = Labels.getString("LanguageModifiedNewConPage.title_section");
        m_titleProgram = Labels.getString("LanguageModifiedNewConPage.title_program");
        m_titleField = Labels.getString("LanguageModifiedNewConPage.title_field");
    }

    public final void initialize(final IManagedForm aManagedForm) {
        m_mform = aManagedForm;
        m_selectProgram = new SelectionListener() {

            public void widgetSelected(SelectionEvent anEvent) {
                // The listeners are built before doDrawPage creates the groups, so the null check
                // skips a click that comes early; the visibility check skips the relayout when
                // this group is already shown.
                if (m_groupProgram != null && !m_groupProgram.isVisible()) {
                    m_groupProgram.setVisible(true);
                    m_groupField.setVisible(false);
                    ((GridData) m_groupProgram.getLayoutData()).exclude = false;
                    ((GridData) m_groupField.getLayoutData()).exclude = true;
                    // Setting exclude alongside visibility keeps the hidden group from taking any
                    // space; the layout call applies both changes.
                    m_client.layout();
                }
            }

            public void widgetDefaultSelected(SelectionEvent anEvent) {
            }

        };
        m_selectField = new SelectionListener() {

            public void widgetSelected(SelectionEvent anEvent) {
                // Only m_groupField is null-checked because doDrawPage assigns both groups one
                // after the other.
                if (m_groupField != null && !m_groupField.isVisible()) {
                    m_groupProgram.setVisible(false);
                    m_groupField.setVisible(true);
                    ((GridData) m_groupProgram.getLayoutData()).exclude = true;
                    ((GridData) m_groupField.getLayoutData()).exclude = false;
                    m_client.layout();
                }
            }

            public void widgetDefaultSelected(SelectionEvent anEvent) {
            }

        };
    }

    public abstract void createContents(Composite parent);

    /**
     * Draws the page, then sets the master page's button states, then marks the entry as not yet
     * committed.
     */
    protected final void initialContents(Composite parent) {
        final FormToolkit toolkit = m_mform.getToolkit();
        doDrawPage(parent, toolkit, m_titleSection);
        setButtonStates();
        setCommitted(false);
    }

    public abstract void selectionChanged(IFormPart part, ISelection selection);

    /**
     * Expects a structured selection; the first selected element becomes the current record, and
     * an empty selection clears it to null.
     */
    protected final void initialSelection(ISelection selection) {
        IStructuredSelection ssel = (IStructuredSelection) selection;

        if (ssel.size() >= 1) {
            m_currentRecord = (LanguageModifiedRecord) ssel.getFirstElement();
        } else {
            m_currentRecord = null;
        }
    }

    public abstract void commit(boolean onSave);

    protected abstract boolean updateModel();

    /**
     * Copies the program widgets into the record: the ID as typed, level "0", the language code of
     * the editor's model, and the heading as the message.
     */
    protected final void updateProgramModel(TableViewer viewer, LanguageModifiedRecord record) {
        String sId = m_textProgID.getText();

        record.setID(sId);
        record.setLevel("0");
        record.setLanguageCode(m_editor.getModel().getLanguageCode());
        record.setMessage(m_textProgHead.getText());
    }

    protected final void updateFieldModel(TableViewer viewer, LanguageModifiedRecord record) {
        // Field records are stored under the typed ID plus "AA", e.g. "WABCD" becomes "WABCDAA";
        // checkInputField checks duplicates with the same suffix.
        String sId = new StringBuilder(m_textFieldID.getText()).append("AA").toString();

        record.setID(sId);
        record.setLevel("0");
        record.setLanguageCode(m_editor.getModel().getLanguageCode());
        record.setOtherMessages("AA", m_textFieldAA.getText());
        record.setOtherMessages("03", m_textField03.getText());
        record.setOtherMessages("05", m_textField05.getText());
        record.setOtherMessages("10", m_textField10.getText());
        record.setOtherMessages("15", m_textField15.getText());
        record.setOtherMessages("C0", m_textFieldC0.getText());
        record.setOtherMessages("C1", m_textFieldC1.getText());
        record.setOtherMessages("C2", m_textFieldC2.getText());
        // CA and CF take the texts of the 10- and 15-character fields, so they always equal those
        // values when the record is written.
        record.setOtherMessages("CA", m_textField10.getText());
        record.setOtherMessages("CF", m_textField15.getText());
    }

    /**
     * This section is part of an <code>IDetailsPage</code>.
     * Needs to be implemented in this class.
     *
     * @see org.eclipse.ui.forms.IFormPart#setFocus()
     */
    public final void setFocus() {
        // Do nothing.
    }

    /**
     * This section is part of an <code>IDetailsPage</code>.
     * Needs to be implemented in this class.
     *
     * @see org.eclipse.ui.forms.IFormPart#isDirty()
     */
    public final boolean isDirty() {
        // Return the dirty state of the languageModifiedEditor.
        return m_editor.isDirty();
    }

    public final boolean isStale() {
        // Do nothing.
        return false;
    }

    /**
     * This section is part of an <code>IDetailsPage</code>.
     * Needs to be implemented in this class.
     *
     * @see org.eclipse.ui.forms.IFormPart#refresh()
     */
    public final void refresh() {
        // Do nothing.
    }

    public final boolean setFormInput(Object anInput) {
        // Do nothing.
        return false;
    }

    /**
     * SWT's getText(start, end) includes the end index, so getText(0, 2) gives the first 3
     * characters: with "customer name" in AA, 03 becomes "Cus" (after firstCharUpper), 05 "Custo",
     * 10 "Customer n" and 15 and C0 to C2 "Customer name".
     */
    public final void modifyText(ModifyEvent e) {
        m_textField03.setText(LanguageUtils.firstCharUpper(m_textFieldAA.getText(0, 2)));
        m_textField05.setText(LanguageUtils.firstCharUpper(m_textFieldAA.getText(0, 4)));
        m_textField10.setText(LanguageUtils.firstCharUpper(m_textFieldAA.getText(0, 9)));
        m_textField15.setText(LanguageUtils.firstCharUpper(m_textFieldAA.getText(0, 14)));
        m_textFieldC0.setText(LanguageUtils.firstCharUpper(m_textFieldAA.getText(0, 14)));
        m_textFieldC1.setText(LanguageUtils.firstCharUpper(m_textFieldAA.getText(0, 14)));
        m_textFieldC2.setText(LanguageUtils.firstCharUpper(m_textFieldAA.getText(0, 14)));
    }

    public final void doDrawPage(Composite parent, FormToolkit toolkit, String aTitle) {
        // The program and field groups go into the client area built from parent, after the radio
        // buttons drawn by the subclass.
        Composite client = LanguageUtils.createDetailsClientArea(parent, toolkit, aTitle);

        // Draw the RadioButtons first...
        doDrawRadioButtons(client, toolkit);

        m_groupProgram = doDrawNewProgramGroup(client, toolkit);
        m_groupField = doDrawNewFieldGroup(client, toolkit);

        // m_client is the parent, not the client area, so both the radio relayout and
        // initialDispose act on the parent composite.
        m_client = parent;
        m_client.layout();
    }

    protected abstract void doDrawRadioButtons(Composite parent, FormToolkit toolkit);

    /**
     * Builds the program group hidden; it only appears when the program radio listener makes it
     * visible.
     */
    protected final Group doDrawNewProgramGroup(Composite parent, FormToolkit toolkit) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(m_titleProgram);
        group.setLayout(LanguageUtils.getToggableLayout());
        group.setLayoutData(LanguageUtils.getToggableLayoutData(4));
        group.setVisible(false);
        toolkit.paintBordersFor(group);

        m_textProgID =
            LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewConPage.text_id"), 7, 70);
        // Limits the program ID to upper-case letters, digits and underscores, 1 to 7 characters.
        TextUtil.applyAllowedInputFormat(m_textProgID, "[A-Z0-9_]{1,7}", 0);

        m_textProgHead =
            LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewConPage.text_prog"), 128, 250);
        ((GridData) m_textProgHead.getLayoutData()).horizontalSpan = 1;

        // Counter label beside the heading, starting at "0" and spanning the remaining two
        // columns.
        m_textProgHeadCounter =
            toolkit.createLabel(group, Labels.getString("LanguageModifiedConPage.counter", "0"));
        m_textProgHeadCounter.setLayoutData(new GridData());
        m_textProgHeadCounter.setEnabled(false);
        ((GridData) m_textProgHeadCounter.getLayoutData()).horizontalSpan = 2;

        m_textProgHead.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // Rewrites the counter with the heading's length on each change; pack resizes the
                // label so longer numbers are not cut off.
                m_textProgHeadCounter.setText(Labels.getString(
                    "LanguageModifiedConPage.counter", String.valueOf(m_textProgHead.getText()
                        .length())));
                m_textProgHeadCounter.pack();
            }

        });

        return group;
    }

    /**
     * Builds the field group hidden, with an ID of up to 5 allowed characters, the long AA text
     * and the seven derived texts.
     */
    protected final Group doDrawNewFieldGroup(Composite parent, FormToolkit toolkit) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(m_titleField);
        group.setLayout(LanguageUtils.getToggableLayout());
        group.setLayoutData(LanguageUtils.getToggableLayoutData(4));
        group.setVisible(false);
        toolkit.paintBordersFor(group);

        m_textFieldID =
            LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewConPage.text_id"), 5, 70);
        TextUtil.applyAllowedInputFormat(m_textFieldID, "[A-Z0-9_]{1,5}", 0);
        // Starts the ID with the "W" prefix that checkInputField requires; isFieldEmpty treats
        // this bare prefix as empty.
        m_textFieldID.setText("W");

        m_textFieldAA =
            LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewConPage.text_aa"), 40, 250);
        // Registers this page's modifyText, so editing AA overwrites all derived texts, including
        // any manual edits to them.
        m_textFieldAA.addModifyListener(this);

        m_textField03 =
            LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewConPage.text_03"), 3, 30);
        m_textField05 =
            LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewConPage.text_05"), 5, 45);
        m_textField10 =
            LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewConPage.text_10"), 10, 90);
        m_textField15 =
            LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewConPage.text_15"), 15, 140);

        m_textFieldC0 =
            LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewConPage.text_c0"), 15, 140);
        m_textFieldC1 =
            LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewConPage.text_c1"), 15, 140);
        m_textFieldC2 =
            LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewConPage.text_c2"), 15, 140);

        return group;
    }

    public abstract boolean checkInput();

    /**
     * Runs the checks in a fixed order: length, reserved ID, duplicate, then the subclass's
     * pattern warning. The first failing check focuses the ID text, shows an error dialog and
     * returns false.
     */
    protected final boolean checkInputProgram() {
        // Is Program-ID correct?
        if (m_textProgID.getText().length() < 7) {
            m_textProgID.setFocus();
            MessageDialog.openError(m_textProgID.getShell(), Labels.getString("error"),
                Messages.getString("LanguageModifiedNewConPage.error.prog_id_short", String
                    .valueOf(7)));
            return false;
        }

        // Is this a reserved ID?
        if (LanguageConstants.isIdReserved(m_textProgID.getText())) {
            m_textProgID.setFocus();
            MessageDialog.openError(m_textProgID.getShell(), Labels.getString("error"), Messages
                .getString("LanguageModifiedNewConPage.error.standard_msg_id",
                    m_textProgID.getText()));
            return false;
        }

        // Does this Program-ID already exist?
        if (isDuplicate(m_textProgID.getText())) {
            m_textProgID.setFocus();
            MessageDialog.openError(m_textProgID.getShell(), Labels.getString("error"), Messages
                .getString("LanguageEditor.error.ID_exists", m_textProgID.getText()));
            return false;
        }

        // The subclass's warning may still stop the entry after all hard checks pass.
        if (!checkPatternWarning()) {
            return false;
        }

        return true;
    }

    protected abstract boolean checkPatternWarning();

    /**
     * Checks the field ID for full length, the "W" prefix and an existing "AA" record, focusing
     * the ID and showing an error on the first failure.
     */
    protected final boolean checkInputField() {
        // Is ID correct?
        if (m_textFieldID.getText().length() < 5) {
            m_textFieldID.setFocus();
            MessageDialog.openError(m_textFieldID.getShell(), Labels.getString("error"), Messages
                .getString("LanguageModifiedNewConPage.error.field_id_short", String.valueOf(5)));
            return false;
        }

        // Does ID starts with "W"?
        if (!m_textFieldID.getText().startsWith("W")) {
            m_textFieldID.setFocus();
            MessageDialog.openError(m_textFieldID.getShell(), Labels.getString("error"), Messages
                .getString("LanguageModifiedNewConPage.error.w_prefix"));
            return false;
        }

        // Does this ID already exist?
        if (isDuplicate(new StringBuilder(m_textFieldID.getText()).append("AA").toString())) {
            m_textFieldID.setFocus();
            MessageDialog.openError(m_textFieldID.getShell(), Labels.getString("error"), Messages
                .getString("LanguageEditor.error.ID_exists", new StringBuilder(m_textFieldID
                    .getText()).append("AA").toString()));
            return false;
        }

        return true;
    }

    protected abstract boolean isDuplicate(String id);

    /**
     * The field group counts as empty when the ID is blank or only the default "W" and every text
     * is blank.
     */
    protected final boolean isFieldEmpty() {
        // Check if the Field Table is empty.
        if ((m_textFieldID.getText().length() == 0 || "W".equals(m_textFieldID.getText()))
            && m_textFieldAA.getText().length() == 0 && m_textField03.getText().length() == 0
            && m_textField05.getText().length() == 0 && m_textField10.getText().length() == 0
            && m_textField15.getText().length() == 0 && m_textFieldC0.getText().length() == 0
            && m_textFieldC1.getText().length() == 0 && m_textFieldC2.getText().length() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns the first empty field text in display order, ID first, or null when all are filled;
     * a bare "W" ID counts as filled here.
     */
    protected final Text getMissingField() {
        Text control = null;

        if (m_textFieldID.getText().length() == 0) {
            control = m_textFieldID;
        } else if (m_textFieldAA.getText().length() == 0) {
            control = m_textFieldAA;
        } else if (m_textField03.getText().length() == 0) {
            control = m_textField03;
        } else if (m_textField05.getText().length() == 0) {
            control = m_textField05;
        } else if (m_textField10.getText().length() == 0) {
            control = m_textField10;
        } else if (m_textField15.getText().length() == 0) {
            control = m_textField15;
        } else if (m_textFieldC0.getText().length() == 0) {
            control = m_textFieldC0;
        } else if (m_textFieldC1.getText().length() == 0) {
            control = m_textFieldC1;
        } else if (m_textFieldC2.getText().length() == 0) {
            control = m_textFieldC2;
        }

        return control;
    }

    /**
     * The program group counts as empty only when both the ID and the heading are blank.
     */
    protected final boolean isProgramEmpty() {
        // Check if the Program Table is empty.
        if (m_textProgID.getText().length() == 0 && m_textProgHead.getText().length() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns the currently selected record.
     */
    public final Object getObject() {
        return m_currentRecord;
    }

    protected final void setButtonStates() {
        // Passes six false flags to the master page's button states.
        boolean[] states = new boolean[6];
        m_editor.getLanguageModifiedMasterPage().setButtonStates(states);
    }

    /**
     * Set the committed state of this entry.
     * If <code>true</code>, the changes in this entry have already been committed by hitting the commit button or has moved to a committed state because changes were canceled or committed, and another
     * entry was selected afterwards. If <code>false</code>, there are changes that are not committed and should be canceled, if another entry should be selected.
     */
    public final void setCommitted(boolean committed) {
        m_isCommitted = committed;
    }

    /**
     * This section is part of an <code>IDetailsPage</code>.
     * Needs to be implemented in this class.
     *
     * @see org.eclipse.ui.forms.IFormPart#dispose()
     */
    public abstract void dispose();

    /**
     * Disposes the drawn composite if still alive, then drops titles, radio listeners and the
     * current record.
     */
    protected final void initialDispose() {
        if (m_client != null && !m_client.isDisposed()) {
            m_client.dispose();
        }

        m_titleSection = null;
        m_titleProgram = null;
        m_titleField = null;

        m_selectProgram = null;
        m_selectField = null;
        m_currentRecord = null;
    }

}
