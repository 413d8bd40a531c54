/*
 * Edits one FieldType, chosen in the out-interface editor's master list, through an Eclipse Forms
 * details page built from SWT widgets. selectionChanged and refresh store the field and copy its
 * values into the widgets. User edits reach modify listeners that mark the page and editor dirty,
 * and picking a reference field fills length, decimals, type, edit code and heading from the
 * matching column of that reference table. On a save-time commit, checkInput validates the widgets
 * and updateObject writes them into the field, and on request into every other model field with
 * the same name; the name combo and the editor's viewer are then refreshed. Listeners are detached
 * whenever the code fills widgets itself, and heading translations are looked up on a background
 * thread and posted back to the UI thread.
 */
package com.galtarel.mak.ui.editors.outinterface.pages;

import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.fom.xml.FieldType;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.common.widgets.FieldHeadingSelector;
import com.galtarel.mak.ui.common.widgets.FieldSelector;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.outinterface.OutInterfaceEditor;
import com.galtarel.mak.ui.editors.outinterface.model.OutModelManager;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.text.ToolTips;
import com.galtarel.mak.ui.util.FormUtils;
import com.galtarel.mak.util.generators.TableDetails;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The form calls the IDetailsPage lifecycle in order: initialize supplies the managed form,
 * createContents builds the widgets, selectionChanged or refresh loads a field, and commit saves
 * it.
 */
public class FieldDetails implements IDetailsPage, IValidatableDetails {
    /**
     * Static, so every FieldDetails page shares it; once checkIndicators has shown the
     * invisible-indicator warning, FieldEventHandler stops calling it for the rest of the run.
     */
    protected static boolean invisibleIndicatorWarningShown = false;
    protected OutModelManager m_modelManager;
    protected FieldSelector m_referenceFieldSelector;
    protected FieldHeadingSelector m_fieldHeadingSelector;
    protected Text m_textFieldHeadingTranslation;
    protected Text m_textReferenceFile;
    protected CCombo m_comboFieldName;
    /**
     * Column source for the current reference field; set by FieldEventHandler when the reference
     * selector changes and null until then, which disables setFieldProperties(String, String,
     * boolean) and leaves the reference file untouched in updateObject.
     */
    protected TableDetails m_table;
    protected OutInterfaceEditor m_editor;
    protected Text m_textInvisibleIndicators;
    /**
     * Set in initialize; createContents reads its toolkit, so initialize must run first.
     */
    private IManagedForm m_mform;
    /**
     * Field being edited; selectionChanged sets it to null when the selection is empty.
     */
    private FieldType m_field;
    private Text m_textLength;
    private Text m_textDecimal;
    private Text m_textVisibleIndicators;
    private CCombo m_comboType;
    private CCombo m_comboEditCode;
    private Label m_labelRecordFormats;
    private FieldEventHandler m_eventHandler;
    /**
     * Kept apart from m_eventHandler because the heading selector uses its own listener, yet it is
     * detached and re-attached together with the others.
     */
    private ModifyListener m_fieldHeadingModListener;
    /**
     * Cleared by every setDirty call and set again at the end of a successful commit; commit
     * writes nothing back while it is true.
     */
    private boolean m_isCommited = true;
    /**
     * Created on the default display when the page is constructed and released in dispose; it
     * gives the edit-code combo a fixed-width font.
     */
    private Font m_fixedFont = new Font(Display.getDefault(), "lucida console", 9, SWT.NORMAL);
    /**
     * Stored edit-code values, index-aligned with m_examples (18 entries each): the combo shows
     * m_examples, the selected index picks the code written to the field, and m_codes.indexOf maps
     * a stored code back to a combo index.
     */
    private final List m_codes = Arrays.asList(new String[] {"",
                                                             "1",
                                                             "2",
                                                             "3",
                                                             "4",
                                                             "",
                                                             "",
                                                             "",
                                                             "",
                                                             "",
                                                             "",
                                                             "",
                                                             "",
                                                             "",
                                                             "",
                                                             "",
                                                             "",
                                                             ""});

    /**
     * Combo items for the edit code, in the same order as m_codes.
     */
    private final String[] m_examples = new String[] {"",
                                                       "",
                                                       "",
                                                       "",
                                                       "",
                                                       "",
                                                       "",
                                                       "",
                                                       "",
                                                       "",
                                                       "",
                                                       "",
                                                       "",
                                                       "",
                                                       "",
                                                       "",
                                                       "",
                                                       ""};

    /**
     * The model manager is taken from the editor once and reused for field lists, duplicate checks
     * and copies.
     */
    public FieldDetails(OutInterfaceEditor editor) {
        m_editor = editor;
        m_modelManager = editor.getModelManager();
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#initialize(org.eclipse.ui.forms.IManagedForm)
     */
    public final void initialize(final IManagedForm mform) {
        this.m_mform = mform;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#createContents(org.eclipse.swt.widgets.Composite)
     */
    public final void createContents(final Composite parent) {
        // Requires m_mform, so initialize must have been called.
        FormToolkit toolkit = m_mform.getToolkit();
        Composite client = FormUtils.createDetailsClientArea(parent, toolkit, "Field Details");

        // Created here, before any listener is added; addModListeners and removeModListeners do
        // nothing while it is still null.
        m_eventHandler = new FieldEventHandler();

        toolkit.createLabel(client, Labels.getString("FieldDialog.field_name"));
        m_comboFieldName = new CCombo(client, SWT.FLAT);
        m_comboFieldName.setToolTipText(ToolTips.getString("FieldDialog.field_name"));
        toolkit.adapt(m_comboFieldName, true, true);
        m_comboFieldName.setLayoutData(FormUtils.getComboData());
        // Offered names are the fields the model manager reports as available; commit reloads this
        // list after saving.
        m_comboFieldName.setItems(m_modelManager.getAvailableFields());
        // Typing is limited to uppercase letters and digits plus the NUL, backspace and delete
        // control characters, so editing keys keep working in the combo.
        TextUtil.applyAllowedInputFormat(m_comboFieldName, "[A-Z0-9\\x00\\x08\\x7f]");

        // Reference field-name-label
        toolkit.createLabel(client, Labels.getString("FieldDialog.reference_field"));
        // The selector looks fields up in the configuration project of the editor's file and in
        // the editor's system.
        m_referenceFieldSelector = new FieldSelector(client, toolkit, EditorUtils.getConfigProject(m_editor.getFile()),
                                                     m_editor.getMovexSystem());
        m_referenceFieldSelector.setToolTipText(ToolTips.getString("FieldDialog.reference_field"));
        m_referenceFieldSelector.setLayoutData(FormUtils.getSelectorData());

        // Reference File label
        toolkit.createLabel(client, Labels.getString("FieldDialog.reference_file"));
        m_textReferenceFile = toolkit.createText(client, "", SWT.SINGLE);
        m_textReferenceFile.setToolTipText(ToolTips.getString("FieldDialog.reference_file"));
        m_textReferenceFile.setLayoutData(FormUtils.getTextData(3));
        // Display only: filled from the field's reference file or from the table of a chosen
        // reference field.
        m_textReferenceFile.setEnabled(false);
        m_textReferenceFile.setEditable(false);

        // Field Type
        toolkit.createLabel(client, Labels.getString("FieldDialog.type"));
        m_comboType = new CCombo(client, SWT.FLAT | SWT.READ_ONLY);
        m_comboType.setToolTipText(ToolTips.getString("FieldDialog.type"));
        toolkit.adapt(m_comboType, true, true);
        m_comboType.setLayoutData(FormUtils.getComboData());
        // Item names are compared literally in checkLength, updateObject and setType, and the
        // index 1 selected below makes Char the default.
        m_comboType.setItems(new String[]
                             {"Blob", "Char", "Decimal"});
        m_comboType.select(1);

        // Total digits - label
        toolkit.createLabel(client, Labels.getString("FieldDialog.length"));
        m_textLength = toolkit.createText(client, "", SWT.SINGLE);
        m_textLength.setToolTipText(ToolTips.getString("FieldDialog.length"));
        m_textLength.setLayoutData(FormUtils.getTextData(3));

        // Decimal digits - label
        toolkit.createLabel(client, Labels.getString("FieldDialog.decimal"));
        m_textDecimal = toolkit.createText(client, "", SWT.SINGLE);
        m_textDecimal.setToolTipText(ToolTips.getString("FieldDialog.decimal"));
        m_textDecimal.setLayoutData(FormUtils.getTextData(3));

        // Field Heading
        toolkit.createLabel(client, Labels.getString("FieldDialog.field_heading"));
        m_fieldHeadingSelector = new FieldHeadingSelector(client, toolkit, EditorUtils.getConfigProject(m_editor.getFile()),
                                                          m_editor.getMovexSystem());
        m_fieldHeadingSelector.setToolTipText(ToolTips.getString("FieldDialog.field_heading"));
        ((Text) m_fieldHeadingSelector.getControl()).setTextLimit(7);

        // Typing "ABCDE" (5 characters) starts a lookup, a sixth character clears the translation,
        // and a seventh starts a new lookup; every change marks the page dirty.
        m_fieldHeadingModListener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                int length = m_fieldHeadingSelector.getText().length();
                if (length == 5 || length == 7) {
                    getTranslation();
                } else {
                    m_textFieldHeadingTranslation.setText("");
                }
                setDirty(true);
            }
        };

        m_fieldHeadingSelector.addModifyListener(m_fieldHeadingModListener);
        m_fieldHeadingSelector.setLayoutData(FormUtils.getSelectorData());

        // Field heading translation
        toolkit.createLabel(client, "");
        m_textFieldHeadingTranslation = toolkit.createText(client, "", SWT.SINGLE);
        m_textFieldHeadingTranslation.setToolTipText(ToolTips.getString("FieldDialog.field_heading_text"));
        m_textFieldHeadingTranslation.setLayoutData(FormUtils.getTextData(3));
        m_textFieldHeadingTranslation.setEnabled(false);
        m_textFieldHeadingTranslation.setEditable(false);

        // Edit code
        toolkit.createLabel(client, Labels.getString("FieldDialog.edit_code"));
        m_comboEditCode = new CCombo(client, SWT.FLAT | SWT.READ_ONLY);
        m_comboEditCode.setToolTipText(ToolTips.getString("FieldDialog.edit_code"));
        toolkit.adapt(m_comboEditCode, true, true);
        m_comboEditCode.setLayoutData(FormUtils.getComboData());
        m_comboEditCode.setItems(m_examples);
        m_comboEditCode.select(0);
        // Uses the fixed-width font created with the page.
        m_comboEditCode.setFont(m_fixedFont);

        // Indicators label
        toolkit.createLabel(client, Labels.getString("FieldDialog.visible_indicators"));
        m_textVisibleIndicators = toolkit.createText(client, "", SWT.SINGLE);
        m_textVisibleIndicators.setToolTipText(ToolTips.getString("FieldDialog.visible_indicators"));
        m_textVisibleIndicators.setLayoutData(FormUtils.getTextData(3));

        // Indicators label
        toolkit.createLabel(client, Labels.getString("FieldDialog.invisible_indicators"));
        m_textInvisibleIndicators = toolkit.createText(client, "", SWT.SINGLE);
        m_textInvisibleIndicators.setToolTipText(ToolTips.getString("FieldDialog.invisible_indicators"));
        m_textInvisibleIndicators.setLayoutData(FormUtils.getTextData(3));

        toolkit.createLabel(client, Labels.getString("FieldDialog.record_format_origin"));
        // Filled by setRecordFormats each time a field is loaded.
        m_labelRecordFormats = toolkit.createLabel(client, "");
        m_labelRecordFormats.setLayoutData(FormUtils.getTextData(3));
    }

    /**
     * Reloads every widget from m_field.
     */
    private void update() {
        setFieldProperties(m_field);
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#selectionChanged(org.eclipse.ui.forms.IFormPart,
     * org.eclipse.jface.viewers.ISelection)
     */
    public final void selectionChanged(final IFormPart part, final ISelection selection) {
        // Assumes a structured selection; with several selected elements only the first one is
        // edited.
        IStructuredSelection ssel = (IStructuredSelection) selection;
        if (ssel.size() >= 1) {
            m_field = (FieldType) ssel.getFirstElement();
        } else {
            m_field = null;
        }
        update();

    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#commit(boolean)
     */
    public final void commit(final boolean onSave) {
        // Java evaluates these left to right and stops at the first false one, so validation and
        // its dialogs run only when something changed, and they run before onSave is checked; a
        // non-save commit therefore validates but writes nothing.
        if ( 
                (!m_isCommited) && checkInput() && onSave
                ) {
            boolean updateAll = false;
            // Every model field carrying the typed name; setRecordFormats lists the same set by
            // record format.
            List allCopies = m_modelManager.getFields(m_comboFieldName.getText());
            // With more than one copy the user confirms whether the copies are updated too; with
            // one or none, updateAll stays true and only needs a non-null list.
            if (allCopies != null && allCopies.size() > 1) {
                updateAll = MessageDialog.openConfirm(m_comboFieldName.getShell(), Messages
                        .getString("FieldDialog.confirm_update_heading")
                                                      + " Field: "
                                                      + m_comboFieldName.getText(), Messages
                        .getString("FieldDialog.confirm_update_all"));
            } else {
                updateAll = true;
            }
            // The selected field gets the full update, including heading, edit code and
            // indicators, while copies only get name, reference, length, decimals and data type.
            updateObject(m_field, true);
            if (updateAll && allCopies != null) {
                updateAll(allCopies);
            }
            // Listeners are detached so that replacing the items and selection does not re-enter
            // FieldEventHandler and mark the page dirty again.
            removeModListeners();
            m_comboFieldName.setItems(m_modelManager.getAvailableFields());
            m_comboFieldName.select(m_comboFieldName.indexOf(m_field.getName()));
            addModListeners();
            // Passing the edited field as the new input makes the viewer's content provider pick
            // up the changed name and values.
            m_editor.getViewer().getContentProvider().inputChanged(m_editor.getViewer(), null, m_field);
            m_isCommited = true;
        }

    }

    /**
     * Applies the partial update (updateEverything false) to each field in the list.
     */
    private void updateAll(List allCopies) {
        Iterator iter = allCopies.iterator();
        while (iter.hasNext()) {
            updateObject((FieldType) iter.next(), false);
        }

    }

    /* (non-Javadoc)
     * @see com.galtarel.mak.ui.editors.IValidatableDetails#checkInput()
     */
    public final boolean checkInput() {
        // check that all the needed fields has been filled in.
        if (checkFieldName() && checkReferenceField() && checkLength() && checkGeneralWord()) {
            // Checks run in the order name, reference field, length, heading and stop at the first
            // failure, so one call shows at most one error dialog; checkIndicators is not part of
            // this chain.
            return true;
        } else {
            return false;
        }

    }

    private boolean checkGeneralWord() {
        // After trimming, the first character cannot be a space, so any inner space fails: "AB CD"
        // gives index 2 and an error, while a blank heading passes.
        if (!m_fieldHeadingSelector.getText().trim().equals("") &&
            m_fieldHeadingSelector.getText().trim().indexOf(' ') > 0) {
            m_fieldHeadingSelector.setFocus();
            MessageDialog.openError(m_comboFieldName.getShell(), Labels.getString("error"), Messages
                    .getString("FieldDialog.error.field_heading_invalid"));
            return false;
        }
        return true;
    }

    private boolean checkFieldName() {
        String fName = m_comboFieldName.getText().trim();
        // The name must have 5 or 6 characters and start with a letter: "AB1" fails on length,
        // "1ABCD" on its first character.
        if (fName.length() < 5 || fName.length() > 6 || !Character.isLetter(fName.charAt(0))) {
            m_comboFieldName.setFocus();
            MessageDialog.openError(m_comboFieldName.getShell(), Labels.getString("error"), Messages
                    .getString("FieldDialog.error.field_name_invalid"));
            return false;
        } else if (m_modelManager.getModelValidator().checkDup(m_field, fName)) {
            // Reached only for a name of the right shape; the model validator decides, given the
            // edited field and the name, whether it clashes with an existing field.
            m_comboFieldName.setFocus();
            MessageDialog.openError(m_comboFieldName.getShell(), Labels.getString("error"), Messages.getString(
                    "FieldDialog.error.field_name_exists", fName));
            return false;

        } else if (!fName.matches("[A-Z0-9]+")) {
            // Last check: only uppercase letters and digits, so "abcde" passes the letter test
            // above but fails here.
            m_comboFieldName.setFocus();
            MessageDialog.openError(m_comboFieldName.getShell(), Labels.getString("error"), Messages.getString(
                    "FieldDialog.error.field_name_invalid_char", fName));
            return false;
        }
        return true;
    }

    private boolean checkReferenceField() {
        // Java binds && tighter than ||, so the test fails for a non-blank reference shorter than
        // 3 characters or for any text longer than 6: "AB" and "ABCDEFG" fail, while "" and "ABC"
        // pass.
        if (!m_referenceFieldSelector.getText().trim().equals("") &&
            m_referenceFieldSelector.getText().trim().length() < 3 ||
            m_referenceFieldSelector.getText().trim().length() > 6) {
            m_referenceFieldSelector.setFocus();
            MessageDialog.openError(m_comboFieldName.getShell(), Labels.getString("error"), Messages
                    .getString("FieldDialog.error.reference_field_invalid"));
            return false;
        }
        return true;
    }

    private boolean checkLength() {
        int length = 0;
        try {
            // Blank or non-numeric text fails here, before isLengthValid could accept a zero
            // length for a reference field.
            length = Integer.parseInt(m_textLength.getText().trim());
        } catch (NumberFormatException e) {
            m_textLength.setFocus();
            MessageDialog.openError(m_comboFieldName.getShell(), Labels.getString("error"), Messages.getString(
                    "FieldDialog.error.length_invalid"));
            return false;
        }

        // Decimal goes through checkDecimal, which ends with the same range check; Blob and Char
        // check the range only; any other item would pass unchecked.
        String type = m_comboType.getItem(m_comboType.getSelectionIndex());
        if (type.equals("Decimal")) {
            if (!checkDecimal(length)) {
                return false;
            }
        } else if (type.equals("Blob") || type.equals("Char")) {
            return isLengthValid(length);
        }
        return true;

    }

    /**
     * Decimals must parse and lie between 0 and the length: length 7 with 2 decimals passes, 8
     * decimals fails; the length range is checked afterwards.
     */
    private boolean checkDecimal(int length) {
        int decimal = 0;
        try {
            decimal = Integer.parseInt(m_textDecimal.getText().trim());
            if (decimal > length || decimal < 0) {
                MessageDialog.openError(m_comboFieldName.getShell(), Labels.getString("error"), Messages.getString(
                        "FieldDialog.error.decimal_invalid"));
                return false;
            }
        } catch (NumberFormatException e) {
            m_textDecimal.setFocus();
            MessageDialog.openError(m_comboFieldName.getShell(), Labels.getString("error"), Messages.getString(
                    "FieldDialog.error.decimal_invalid"));
            return false;
        }
        return isLengthValid(length);
    }

    /**
     * Warns only and always returns true; it also sets the shared flag so FieldEventHandler shows
     * the warning once.
     */
    protected final boolean checkIndicators() {

        if (m_textInvisibleIndicators.getText().trim().length() > 0) {
            m_textDecimal.setFocus();
            MessageDialog.openError(m_comboFieldName.getShell(), Labels.getString("warning"), Messages.getString(
                    "FieldDialog.error.invisibleindicator"));
            invisibleIndicatorWarningShown = true;
        }
        return true;
    }

    private boolean isLengthValid(int length) {
        // The accepted range is 1 to 2000; 0 is still accepted while the reference selector holds
        // any text, so 0 with "ABC" passes, while -1 or 2001 fails.
        if (length < 1 || length > 2000) {
            if (length == 0 && m_referenceFieldSelector.getText().length() > 0) {
                // A zero length is accepted when a reference field is given.
                return true;
            }
            m_textLength.setFocus();
            MessageDialog.openError(m_comboFieldName.getShell(), Labels.getString("error"), Messages.getString(
                    "FieldDialog.error.length_invalid"));
            return false;
        }
        return true;
    }

    /**
     * Writes widget values into the given field; updateEverything adds heading, edit code and
     * indicators, which only the selected field receives.
     */
    private void updateObject(FieldType field, boolean updateEverything) {

        // The trimmed, uppercased name is stored as both the name and the overridden name.
        String newName = m_comboFieldName.getText().trim().toUpperCase();
        field.setName(newName);
        field.setOverriddenName(newName);
        // Because reference-field does not have to be filled in...
        // no need to validate it.
        if (m_referenceFieldSelector.getText().trim().length() > 0) {
            // A blank reference selector leaves the field's existing reference untouched; the
            // reference file is written only once m_table has been set by choosing a reference
            // field.
            field.setReferenceField(m_referenceFieldSelector.getText().trim().toUpperCase());
            if (m_table != null) {
                field.setReferenceFile(m_table.getName().toUpperCase());
            }
        }
        // already validated
        if (m_textLength.getText().trim().length() > 0) {
            // Blank length text leaves the stored length as it was; checkInput has already
            // rejected non-numeric text on the commit path.
            field.setLength(new BigInteger(m_textLength.getText().trim()));
        }
        // If decimals haven't been filled in default to 0 decimals
        String decimals = m_textDecimal.getText().trim();
        // Decimals are forced to 0 when left blank or when the type is not Decimal, so a Char
        // field with "2" typed stores 0.
        if (decimals.equals("") || !m_comboType.getItem(m_comboType.getSelectionIndex()).equals("Decimal")) { // If the type isn't
                                                                                                              // decimal we do
                                                                                                              // not need
            // decimals.
            decimals = "0";
        }
        field.setDecimals(new BigInteger(decimals));

        if (updateEverything) {
            // General word does not have to be filled in...
            // no need to validate it.
            field.setGeneralWord(m_fieldHeadingSelector.getText().trim().toUpperCase());

            // in the edit code select box.
            // Members of Codes and Examples
            // should have the same index.
            int editCodeIndex = m_comboEditCode.getSelectionIndex();

            // With no selection the index is -1, and using 0 keeps m_codes.get from throwing.
            if (editCodeIndex == -1) {
                editCodeIndex = 0;
            }
            // Relies on m_codes and m_examples sharing indices.
            field.setEditCode((String) m_codes.get(editCodeIndex));

            // Indicators does not have to be filled in...
            // no need to validate it.
            field.setVisibilityIndicators(m_textVisibleIndicators.getText().trim().toUpperCase());
            field.setInvisibilityIndicators(m_textInvisibleIndicators.getText().trim().toUpperCase());
        }
        // The data type is written on both paths, copies included.
        field.setDatatype(m_comboType.getItem(m_comboType.getSelectionIndex()));

    }

    public final void setFocus() {
        m_comboFieldName.setFocus();

    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#dispose()
     */
    public final void dispose() {
        // Only the font is released here; the widgets belong to the parent composite.
        m_fixedFont.dispose();

    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#isDirty()
     */
    public final boolean isDirty() {
        // Delegates to the editor, so the page reports the dirty state of the whole editor.
        return m_editor.isDirty();
    }

    /**
     * Sets the dirty flag.
     * 
     * @param dirty
     */
    protected final void setDirty(final boolean dirty) {
        // Cleared whatever the argument is, so even setDirty(false) makes the next commit write
        // back.
        m_isCommited = false;

        m_editor.setDirty(dirty);
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#isStale()
     */
    public final boolean isStale() {

        // Returning false means the form never refreshes this page as stale.
        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#refresh()
     */
    public final void refresh() {

        update();
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#setFormInput(java.lang.Object)
     */
    public final boolean setFormInput(final Object input) {

        // The page does not take form input; it gets its field through selectionChanged.
        return false;
    }

    /**
     * Turns off the widgets whose values come from a reference column; the name combo and
     * reference selector stay usable, and reflow re-lays the form afterwards.
     */
    private void enableComponents(boolean enable) {
        m_textLength.setEnabled(enable);
        m_comboEditCode.setEnabled(enable);
        m_textDecimal.setEnabled(enable);
        m_comboType.setEnabled(enable);
        m_fieldHeadingSelector.setEnabled(enable);
        m_textVisibleIndicators.setEnabled(enable);
        m_textInvisibleIndicators.setEnabled(enable);
        m_mform.reflow(true);
    }

    /**
     * Fetches a translation for the field heading in a background thread.
     */
    protected final void getTranslation() {

        // The heading is read now, so the thread works on the value at the time of the call.
        final String text = m_fieldHeadingSelector.getText();

        m_textFieldHeadingTranslation.setText("");
        // Headings shorter than 5 characters get no lookup and keep the cleared translation.
        if (text == null || text.length() < 5) {
            return;
        }

        // Each call starts a new thread for its lookup.
        new TranslationGet(text).start();

    }

    /**
     * Helper class fetching the translation in a dedicated thread and showing it in the UI thread.
     */
    private final class TranslationGet extends Thread {
        /**
         * The heading text to translate, fixed when the thread is created.
         */
        private final String m_text;

        public TranslationGet(final String text) {
            this.m_text = text;
        }

        @Override
        public void run() {
            // The lookup runs off the UI thread and uses the same configuration project and system
            // as the selectors.
            final String translation = LangUtils.getTranslation(m_text,
                                                                EditorUtils.getConfigProject(m_editor.getFile()),
                                                                m_editor.getMovexSystem());
            // SWT widgets may only be touched on the UI thread, so the result is posted there with
            // asyncExec.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    // The page may have been closed before the lookup finished.
                    if (!m_textFieldHeadingTranslation.isDisposed()) {
                        m_textFieldHeadingTranslation.setText(translation);
                    }
                }
            });
        }
    }

    /**
     * Listeners are detached for the whole load so that filling widgets does not count as an edit;
     * a name missing from the combo items is typed in as text instead of selected.
     */
    protected final void setFieldProperties(FieldType field) {
        removeModListeners();
        if (field.getName() != null) {
            int index = m_comboFieldName.indexOf(field.getName());
            if (index >= 0) {
                m_comboFieldName.select(index);
            } else {
                m_comboFieldName.setText(field.getName());
            }

        }

        // Runs before the remaining widgets are filled and sets which of them are enabled.
        conditionalEnableComponents(field);
        if (field.getDatatype() != null) {
            // The stored data type must match one of the combo items to be selected.
            m_comboType.select(m_comboType.indexOf(field.getDatatype()));
        }
        setTextFields(field);
        setRecordFormats(field);
        addModListeners();

    }

    private void setTextFields(FieldType field) {
        setFieldSize(field);
        setIndicators(field);
        m_textFieldHeadingTranslation.setText(""); // So that we know when we get a new translation.
        if (field.getGeneralWord() != null) {
            m_fieldHeadingSelector.setText(field.getGeneralWord());
            getTranslation();
        } else {
            m_fieldHeadingSelector.setText("");
        }
        if (field.getEditCode() != null) {
            // Maps the stored code back to its combo index through m_codes.
            m_comboEditCode.select(m_codes.indexOf(field.getEditCode()));
        } else {
            m_comboEditCode.select(0);
        }
    }

    /**
     * Joins the record formats of every field sharing the name, dropping the first 6 characters of
     * each: formats "ABCDEFR1" and "ABCDEFR2" give "R1, R2".
     */
    private void setRecordFormats(FieldType field) {
        List allCopies = m_modelManager.getFields(m_comboFieldName.getText());
        // The flag puts the separator only between entries.
        boolean first = true;
        StringBuffer recordFormats = new StringBuffer();
        for (Iterator iter = allCopies.iterator(); iter.hasNext();) {
            if (!first) {
                recordFormats.append(", ");
            } else {
                first = false;
            }
            FieldType aField = (FieldType) iter.next();
            // Skip the 6 character prefix of the record format name.
            recordFormats.append(aField.getRecordFormat().substring(6));
        }
        m_labelRecordFormats.setText(recordFormats.toString());

    }

    private void setFieldSize(FieldType field) {
        if (field.getLength() != null) {
            // BigInteger values are shown as decimal text; a null length or decimals value shows
            // blank.
            m_textLength.setText(field.getLength() + "");
        } else {
            m_textLength.setText("");
        }
        if (field.getDecimals() != null) {
            m_textDecimal.setText(field.getDecimals() + "");
        } else {
            m_textDecimal.setText("");
        }
    }

    /**
     * Null indicators show as empty text.
     */
    private void setIndicators(FieldType field) {
        if (field.getVisibilityIndicators() != null) {
            m_textVisibleIndicators.setText(field.getVisibilityIndicators());
        } else {
            m_textVisibleIndicators.setText("");
        }
        if (field.getInvisibilityIndicators() != null) {
            m_textInvisibleIndicators.setText(field.getInvisibilityIndicators());
        } else {
            m_textInvisibleIndicators.setText("");
        }
    }

    /**
     * A non-empty reference field fills the reference selector and file and disables the dependent
     * widgets; otherwise both are cleared and the widgets are enabled.
     */
    private void conditionalEnableComponents(FieldType field) {
        if ((field.getReferenceField() != null) && field.getReferenceField().length() > 0) {
            m_referenceFieldSelector.setText(field.getReferenceField());
            // The table name comes from the field's stored reference file and is passed on even
            // when empty.
            m_referenceFieldSelector.setTableName(field.getReferenceFile());
            if (field.getReferenceFile() != null && field.getReferenceFile().length() > 0) {
                m_textReferenceFile.setText(field.getReferenceFile());
            } else {
                m_textReferenceFile.setText("");
            }
            enableComponents(false);
        } else {
            m_referenceFieldSelector.setText("");
            m_referenceFieldSelector.setTableName("");
            m_textReferenceFile.setText("");
            enableComponents(true);
        }
    }

    /**
     * Fills the components from the matching column of the reference table.
     */
    protected final void setFieldProperties(String field, String table, boolean referenceField) {
        // Does nothing until a reference table has been chosen; field is the column name to look
        // up, table is the name shown as reference file, and referenceField decides whether the
        // dependent widgets end up disabled.
        if (m_table != null) {
            removeModListeners();
            TableDetails.Column foundCol = getColumnForField(field);
            // Without a matching column, nothing changes apart from the listeners being
            // re-attached.
            if (foundCol != null) {
                conditionalSetField(field, referenceField, table);
                if (foundCol.getEditCode() != null) {
                    m_comboEditCode.select(m_codes.indexOf(foundCol.getEditCode()));
                } else {
                    m_comboEditCode.select(0);
                }
                setFieldSize(foundCol);

                if (foundCol.getFieldHeading() != null) {
                    m_fieldHeadingSelector.setText(foundCol.getFieldHeading());
                    getTranslation();
                } else {
                    m_fieldHeadingSelector.setText("");
                }
                setType(foundCol);
            }
            addModListeners();
        }
    }

    /**
     * Total digits win over max length when both are present: a decimal column with total digits
     * "9" and fraction digits "2" gives length 9 and 2 decimals, while a string column with max
     * length "30" gives length 30.
     */
    private void setFieldSize(TableDetails.Column foundCol) {
        if (foundCol.getFractionDigits() != null) {
            m_textDecimal.setText(foundCol.getFractionDigits());
        } else {
            m_textDecimal.setText("");
        }

        if (foundCol.getTotalDigits() != null && foundCol.getTotalDigits().length() > 0) {
            m_textLength.setText(foundCol.getTotalDigits());
        } else if (foundCol.getMaxLength() != null) {
            m_textLength.setText(foundCol.getMaxLength());
        } else {
            m_textLength.setText("");
        }
    }

    /**
     * With a reference, the field and table names are shown and the dependent widgets disabled;
     * without one, both are cleared and the widgets enabled.
     */
    private void conditionalSetField(String field, boolean referenceField, String table) {
        if (referenceField) {
            m_referenceFieldSelector.setText(field);
            m_textReferenceFile.setText(table);
        } else {
            m_referenceFieldSelector.setText("");
            m_textReferenceFile.setText("");
        }
        enableComponents(!referenceField);
    }

    /**
     * Column type "string" maps to Char, "decimal" to Decimal, and any other type to Blob.
     */
    private void setType(TableDetails.Column foundCol) {
        String type;
        if (foundCol.getType().equals("string")) {
            type = "Char";
        } else if (foundCol.getType().equals("decimal")) {
            type = "Decimal";
        } else {
            type = "Blob";
        }
        m_comboType.select(m_comboType.indexOf(type));
    }

    /**
     * Exact, case-sensitive match on the column name; the first match is returned, or null when
     * none exists.
     */
    private TableDetails.Column getColumnForField(final String field) {
        TableDetails.Column foundCol = null;
        TableDetails.Column[] columns = m_table.getColumns();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equals(field)) {
                foundCol = columns[i];
                break;
            }

        }
        return foundCol;
    }

    /**
     * Mirrors removeModListeners: one shared handler goes on eight widgets, and the heading
     * selector gets its own listener.
     */
    private void addModListeners() {
        if (m_eventHandler != null) {
            m_comboType.addModifyListener(m_eventHandler);
            m_comboFieldName.addModifyListener(m_eventHandler);
            m_textDecimal.addModifyListener(m_eventHandler);
            m_textInvisibleIndicators.addModifyListener(m_eventHandler);
            m_textVisibleIndicators.addModifyListener(m_eventHandler);
            m_textLength.addModifyListener(m_eventHandler);
            m_referenceFieldSelector.addModifyListener(m_eventHandler);
            m_comboEditCode.addModifyListener(m_eventHandler);
            m_fieldHeadingSelector.addModifyListener(m_fieldHeadingModListener);
        }
    }

    private void removeModListeners() {
        if (m_eventHandler != null) {
            m_comboFieldName.removeModifyListener(m_eventHandler);
            m_referenceFieldSelector.removeModifyListener(m_eventHandler);
            m_comboEditCode.removeModifyListener(m_eventHandler);
            m_comboType.removeModifyListener(m_eventHandler);
            m_textDecimal.removeModifyListener(m_eventHandler);
            m_textInvisibleIndicators.removeModifyListener(m_eventHandler);
            m_textVisibleIndicators.removeModifyListener(m_eventHandler);
            m_textLength.removeModifyListener(m_eventHandler);
            m_fieldHeadingSelector.removeModifyListener(m_fieldHeadingModListener);

        }
    }

    /**
     * A single handler serves several widgets and dispatches on the event source.
     */
    protected final class FieldEventHandler implements ModifyListener {

        public void modifyText(ModifyEvent e) {
            // Only reference text of up to 6 characters triggers the column lookup; longer text
            // still marks the page dirty below.
            if (e.getSource() == m_referenceFieldSelector.getControl() &&
                m_referenceFieldSelector.getText().length() <= 6) {
                // The selector's table is stored before the lookup because
                // setFieldProperties(String, String, boolean) reads m_table.
                m_table = m_referenceFieldSelector.getTable();

                setFieldProperties(m_referenceFieldSelector.getText(), m_referenceFieldSelector.getTable().getName(),
                                   true);
            } else if (e.getSource() == m_comboFieldName) {
                // Choosing or typing a name that already exists loads that field's values.
                setFieldPropertiesIfAvailable();
            } else if (e.getSource() == m_textInvisibleIndicators && !invisibleIndicatorWarningShown) {
                checkIndicators();
            }
            // Every event marks the page dirty, including changes that only loaded reference
            // values.
            setDirty(true);
        }

        private void setFieldPropertiesIfAvailable() {
            // Only the first field with the name is loaded; when none exists, the widgets keep
            // their current values.
            List fields = m_modelManager.getFields(m_comboFieldName.getText());
            if (fields != null && fields.size() > 0) {
                FieldType f = (FieldType) fields.get(0);
                setFieldProperties(f);

            }
        }
    }

    /**
     * Returns the field being edited, or null when nothing is selected.
     */
    public final Object getObject() {
        return m_field;
    }

    /**
     * Always reports the field list as valid.
     */
    public final boolean checkFieldList() {
        return true;
    }
}
