/*
 * Shows and edits the DSField picked in the editor's table viewer. selectionChanged stores the
 * first selected field, and update copies its values into the widgets. Listeners are detached
 * during those programmatic writes, so loading a field never marks the editor dirty. A user edit
 * calls setDirty, which clears the commit flag and marks the editor dirty. commit validates the
 * input, writes the widgets back into the field, refreshes the viewer and sets the flag.
 * initialize must run before createContents because the toolkit comes from the managed form.
 */
package com.galtarel.mak.ui.editors.datastructure.pages;

import com.galtarel.mak.core.model.datastructure.DSType;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.datastructure.DataStructureEditor;
import com.galtarel.mak.ui.editors.datastructure.model.DSField;
import com.galtarel.mak.ui.editors.datastructure.model.DSModelManager;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.util.FormUtils;
import com.galtarel.mak.util.generators.TableDetails;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public final class DSFieldPage implements IDetailsPage, IValidatableDetails {

    protected TableDetails m_table;
    protected CCombo m_comboType;
    protected Text m_textLength;
    protected Text m_textDecimals;
    protected TableViewer m_viewer;
    /**
     * Field currently shown; set from the first selected element, or null when the selection is
     * empty.
     */
    protected DSField m_field;
    protected DataStructureEditor m_editor;
    protected DSModelManager m_model;
    protected IManagedForm m_mform;
    private GeneralModifyListener m_generalModifyListener;
    private TypeSelectionListener m_typeSelectionListener;
    private VerifyDecimalInputListener m_verifyDecimalInputListener;
    private Text m_textName;
    /**
     * True after a successful commit and false again after the next edit, so repeated commit calls
     * write the widgets back only once per round of edits.
     */
    private boolean m_isCommited;
    private Label m_labelDecimals;
    private CCombo m_comboMandatory;
    /**
     * Copied from the editor once and fixed for the page's life. When false, only the decimals
     * label and text exist; when true, only the mandatory, description and text controls exist.
     */
    private boolean m_isMI;
    private Text m_textDescription;
    private Text m_textFieldText;

    /**
     * The viewer is fetched here, so the editor must already have created it before this page is
     * built.
     */
    public DSFieldPage(DataStructureEditor editor) {
        this.m_editor = editor;
        this.m_viewer = m_editor.getViewer();
        this.m_isMI = m_editor.isMI();
    }

    /**
     * Initializes the details part.
     * 
     * @param form - the managed form the part should participate in
     * @see org.eclipse.ui.forms.IFormPart#initialize(org.eclipse.ui.forms.IManagedForm)
     */
    public void initialize(IManagedForm form) {
        this.m_mform = form;
    }

    /**
     * @see org.eclipse.ui.forms.IDetailsPage#createContents(org.eclipse.swt.widgets.Composite)
     */
    public void createContents(final Composite parent) {
        // Get the toolkit of the managed form.
        final FormToolkit toolkit = m_mform.getToolkit();

        // Create a nice client area with a nice decorated title.
        final Composite client = FormUtils.createDetailsClientArea(parent, toolkit, "Field Details");

        // Listeners that mark the page dirty, react to type changes and filter non-digit input.
        m_generalModifyListener = new GeneralModifyListener();
        // Each listener is created once so that the update methods can remove and re-add the same
        // instances.
        m_typeSelectionListener = new TypeSelectionListener();
        m_verifyDecimalInputListener = new VerifyDecimalInputListener();

        toolkit.createLabel(client, Labels.getString("name.colon"));
        m_textName = toolkit.createText(client, "", SWT.SINGLE);
        m_textName.setLayoutData(FormUtils.getTextData(3));
        // The pattern passed allows one to six characters from A to Z and 0 to 9, while checkName
        // separately demands at least four.
        TextUtil.applyAllowedInputFormat(m_textName, "[A-Z0-9]{1,6}", 0);

        toolkit.createLabel(client, Labels.getString("type.colon"));
        // Read-only, so the combo text is always one of the enum names added below, which
        // DSType.valueOf in updateType and updateObject relies on.
        m_comboType = new CCombo(client, SWT.FLAT | SWT.READ_ONLY);
        toolkit.adapt(m_comboType, true, true);
        m_comboType.setLayoutData(FormUtils.getTextData(3));
        m_comboType.add(DSType.String.name());
        m_comboType.add(DSType.Decimal.name());
        // Date is offered only for MI structures.
        if (m_isMI) {
            m_comboType.add(DSType.Date.name());
        }

        toolkit.createLabel(client, Labels.getString("DBIEditor.length.colon"));
        m_textLength = toolkit.createText(client, "", SWT.SINGLE);
        m_textLength.setLayoutData(FormUtils.getTextData(3));
        m_textLength.setEditable(true);

        // MI controls or decimals
        if (m_isMI) {
            addMIControls(toolkit, client);
        } else {
            // The label is kept in a field so that updateType can hide it together with the
            // decimals text.
            m_labelDecimals = toolkit
                    .createLabel(client, Labels.getString("DBIEditor.decimals.colon"));
            m_textDecimals = toolkit.createText(client, "", SWT.SINGLE);
            m_textDecimals.setLayoutData(FormUtils.getTextData(3));
        }

    }

    /**
     * Adds the mandatory, description and text controls used for MI data structures.
     * 
     * @param toolkit the form toolkit
     * @param client the parent composite
     */
    private void addMIControls(FormToolkit toolkit, final Composite client) {
        toolkit.createLabel(client, "Mandatory:");
        m_comboMandatory = new CCombo(client, SWT.FLAT | SWT.READ_ONLY);
        toolkit.adapt(m_comboMandatory, true, true);
        GridData layoutData = FormUtils.getTextData(3);
        layoutData.verticalAlignment = SWT.TOP;
        m_comboMandatory.setLayoutData(layoutData);
        // Items are Boolean.toString values, so updateMandatory can find them with indexOf and
        // updateObject can read them back with parseBoolean.
        m_comboMandatory.add(Boolean.FALSE.toString());
        m_comboMandatory.add(Boolean.TRUE.toString());

        toolkit.createLabel(client, "Description:");
        m_textDescription = toolkit.createText(client, "", SWT.SINGLE);
        m_textDescription.setLayoutData(FormUtils.getTextData(3));

        Label label = toolkit.createLabel(client, "Text:");
        layoutData = new GridData(SWT.LEFT, SWT.TOP, false, false);
        label.setLayoutData(layoutData);
        m_textFieldText = toolkit.createText(client, "", SWT.MULTI | SWT.WRAP);
        layoutData = FormUtils.getTextData(3);
        layoutData.heightHint = 100;
        m_textFieldText.setLayoutData(layoutData);
    }

    private void update() {
        updateName();
        // updateType runs before updateLength, so the "10" it writes for Date is then replaced by
        // the field's stored length.
        updateType();
        updateLength();
        if (m_isMI) {
            updateMandatory();
            updateDescription();
            updateFieldText();
        } else {
            updateDecimals();
        }
    }

    private void updateFieldText() {
        if (m_textFieldText == null) {
            return;
        }
        // Detached so that loading the field's text does not call setDirty.
        m_textFieldText.removeModifyListener(m_generalModifyListener);
        // Cleared first so that a null text leaves the box empty instead of holding the previous
        // field's text.
        m_textFieldText.setText("");
        if (m_field.getText() != null) {
            m_textFieldText.setText(m_field.getText());
        }
        m_textFieldText.addModifyListener(m_generalModifyListener);

    }

    private void updateDescription() {
        if (m_textDescription == null) {
            return;
        }
        m_textDescription.removeModifyListener(m_generalModifyListener);
        m_textDescription.setText("");
        if (m_field.getDescription() != null) {
            m_textDescription.setText(m_field.getDescription());
        }
        m_textDescription.addModifyListener(m_generalModifyListener);

    }

    private void updateMandatory() {
        if (m_comboMandatory == null) {
            return;
        }
        m_comboMandatory.removeModifyListener(m_generalModifyListener);
        m_comboMandatory.removeSelectionListener(m_typeSelectionListener);
        // The lookup is by "true" or "false"; if nothing is found, the combo keeps its earlier
        // selection.
        int index = m_comboMandatory.indexOf(Boolean.toString(m_field.isMandatory()));
        if (index >= 0) {
            m_comboMandatory.select(index);
        }
        m_comboMandatory.addModifyListener(m_generalModifyListener);
        m_comboMandatory.addSelectionListener(m_typeSelectionListener);
    }

    private void updateName() {
        m_textName.removeModifyListener(m_generalModifyListener);
        m_textName.setText(m_field.getFieldName());
        m_textName.addModifyListener(m_generalModifyListener);
    }

    private void updateType() {
        m_comboType.removeModifyListener(m_generalModifyListener);
        m_comboType.removeSelectionListener(m_typeSelectionListener);
        m_textLength.removeModifyListener(m_generalModifyListener);
        // Length and decimals listeners are detached as well, because updateType(String) may
        // rewrite those texts.
        m_textLength.removeVerifyListener(m_verifyDecimalInputListener);
        if (!m_isMI) {
            m_textDecimals.removeModifyListener(m_generalModifyListener);
            m_textDecimals.removeVerifyListener(m_verifyDecimalInputListener);
        }
        // This defaults to String when the field has no type or its type is not listed, such as
        // Date on a non-MI page. In that case updateType(String) is skipped, and the enabled and
        // visible states from the previous field remain.
        m_comboType.select(0);
        if (m_field.getFieldType() != null) {
            final int index = m_comboType.indexOf(m_field.getFieldType().name());
            if (index >= 0) {
                m_comboType.select(index);
                updateType(m_comboType.getItem(index));
            }
        }
        m_comboType.addModifyListener(m_generalModifyListener);
        m_comboType.addSelectionListener(m_typeSelectionListener);
        m_textLength.addModifyListener(m_generalModifyListener);
        m_textLength.addVerifyListener(m_verifyDecimalInputListener);
        if (!m_isMI) {
            m_textDecimals.addModifyListener(m_generalModifyListener);
            m_textDecimals.addVerifyListener(m_verifyDecimalInputListener);
        }

    }

    /**
     * @param selectedType the selected type
     */
    protected void updateType(String selectedType) {
        // valueOf throws IllegalArgumentException for text that is not an enum name; the combo
        // items are always names.
        DSType dsType = DSType.valueOf(selectedType);
        switch (dsType) {
        case String:
            if (!m_isMI) {
                m_textDecimals.setText("");
            }
            break;
        case Decimal:
            if (!m_isMI) {
                m_textDecimals.setText("");
            }
            break;
        case Date:
            // Date has a fixed length of 10, and the length box is disabled below.
            m_textLength.setText("10"); //$NON-NLS-1$
            if (!m_isMI) {
                m_textDecimals.setText("");
            }
            break;
        default:
            break;
        }
        // Example: Decimal on a non-MI page leaves length editable and shows decimals; String
        // hides and clears decimals.
        m_textLength.setEditable(!DSType.Date.equals(dsType));
        m_textLength.setEnabled(!DSType.Date.equals(dsType));
        if (!m_isMI) {
            m_textDecimals.setEditable(DSType.Decimal.equals(dsType));
            m_textDecimals.setEnabled(DSType.Decimal.equals(dsType));
            m_textDecimals.setVisible(DSType.Decimal.equals(dsType));
            m_labelDecimals.setVisible(DSType.Decimal.equals(dsType));
        }
    }

    private void updateLength() {
        m_textLength.removeModifyListener(m_generalModifyListener);
        m_textLength.removeVerifyListener(m_verifyDecimalInputListener);
        m_textLength.setText("");
        if (m_field.getFieldLength() != null) {
            m_textLength.setText(m_field.getFieldLength());
        }
        m_textLength.addModifyListener(m_generalModifyListener);
        m_textLength.addVerifyListener(m_verifyDecimalInputListener);
    }

    private void updateDecimals() {
        if (m_textDecimals == null) {
            return;
        }
        m_textDecimals.removeModifyListener(m_generalModifyListener);
        m_textDecimals.removeVerifyListener(m_verifyDecimalInputListener);
        m_textDecimals.setText("");
        // Decimals are loaded only for Decimal fields; other types keep the box empty, matching
        // updateType(String).
        if (!m_isMI && DSType.Decimal.equals(m_field.getFieldType())) {
            m_textDecimals.setText(m_field.getFieldDecimals());
        }
        m_textDecimals.addModifyListener(m_generalModifyListener);
        m_textDecimals.addVerifyListener(m_verifyDecimalInputListener);
    }

    // DetailsPart
    public void selectionChanged(IFormPart part, ISelection sel) {
        // The cast assumes a structured selection; for a multi-selection, only the first element
        // is shown.
        final IStructuredSelection ssel = (IStructuredSelection) sel;
        if (ssel.size() >= 1) {
            m_field = (DSField) ssel.getFirstElement();
        } else {
            m_field = null;
        }
        update();
    }

    @Override
    public void commit(final boolean onSave) {
        if (!m_isCommited) {
            // If validation fails, nothing is written and the flag stays false, so a later commit
            // tries again.
            if (checkInput()) {
                updateObject();
                // The refresh lets the table show the new name, type and length.
                this.m_viewer.refresh();
                this.m_isCommited = true;
            }
        }
    }

    @Override
    public boolean checkInput() {
        // The && short-circuits, so checkLength runs only after the name passes.
        final boolean inputOK = checkName() && checkLength();
        return inputOK;
    }

    private boolean checkName() {
        // Only the length is checked. Example: blank gives the blank error, "AB" gives the
        // too-short error, and "ABCD" passes.
        final String name = m_textName.getText().trim().toUpperCase();
        if (name.length() < 1) {
            MessageDialog.openError(m_textName.getShell(), "Error", "Field name can not be blank");
            return false;
        } else if (name.length() < 4) {
            MessageDialog.openError(m_textName.getShell(), "Error", "Field name '" + name
                    + "' is too short (min=4)");
            return false;
        }
        return true;
    }

    @Override
    public boolean checkFieldList() {

        // Counts, for each field, how many list entries share its name, including itself, and
        // fails on the second match. Example: names A, B, A fail at i=0, j=2 with an error dialog.
        int listSize = m_editor.getModelManager().getFields().size();
        List<DSField> fieldsList = m_editor.getModelManager().getFields();

        for (int i = 0; i < listSize; i++) {
            if (!fieldsList.isEmpty()) {
                DSField field1 = fieldsList.get(i);
                int count = 0;
                for (int j = 0; j < listSize; j++) {
                    if (!fieldsList.isEmpty()) {
                        DSField field2 = fieldsList.get(j);
                        if (field1.getFieldName().equals(field2.getFieldName())) {
                            count++;
                        }
                        if (count > 1) {
                            MessageDialog.openError(m_textName.getShell(), "Field Name Error Message",
                                    "Field " + field1.getFieldName() + " existing."
                                            + " \n Please create a new one.");
                            count = 0;
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    private boolean checkLength() {
        // -1 stands in for empty or unparsable text, so both count as below 1.
        int length = -1;
        try {
            length = Integer.parseInt(m_textLength.getText());
        } catch (final NumberFormatException e) {
            // Handled by if statement
        }

        if (length < 1) {
            // Any length below 1, such as "", "0" or "abc", is replaced by "1", so this check
            // never fails. The setText fires the modify listener, which clears m_isCommited;
            // commit then sets it again.
            m_textLength.setText("1");
        }

        return true;
    }

    private void updateObject() {
        // The name is stored trimmed but not uppercased.
        m_field.setFieldName(m_textName.getText().trim());
        m_field.setFieldType(DSType.valueOf(m_comboType.getText()));
        // Normalized, e.g. "007" becomes "7".
        m_field.setFieldLength(fixToInteger(m_textLength.getText().trim()));
        if (!m_isMI) {
            m_field.setFieldDecimals(this.fixToInteger(m_textDecimals.getText().trim()));
            // Non-MI fields are always non-mandatory; MI fields store empty decimals and take
            // mandatory, description and text from the MI controls.
            m_field.setMandatory(false);
        } else {
            m_field.setFieldDecimals("");
            m_field.setMandatory(Boolean.parseBoolean(m_comboMandatory.getText()));
            m_field.setDescription(m_textDescription.getText());
            m_field.setText(m_textFieldText.getText());
        }
        // Called after every setter, so the model manager sees the finished field.
        m_editor.getModelManager().updateFieldsList();
    }

    /**
     * Normalizes a digit string, e.g. removes leading zeros.
     * 
     * @param trim the trimmed text
     * @return the normalized number, or an empty string for empty input
     */
    private String fixToInteger(String trim) {
        // Empty or null input gives "", so an unset length or decimals value stays empty.
        if (trim == null || trim.length() == 0) {
            return "";
        }
        // The verify listener limits input to digits, but a digit string above Integer.MAX_VALUE
        // still throws NumberFormatException out of commit.
        int digits = Integer.parseInt(trim);
        return String.valueOf(digits);
    }

    public void setFocus() {
        this.m_textName.setFocus();
    }

    public void dispose() {
        // Nothing
    }

    public boolean isDirty() {
        // Dirty state lives in the editor, and the page only keeps its commit flag.
        return m_editor.isDirty();
    }

    protected void setDirty(boolean value) {
        this.m_isCommited = false;
        // Any edit re-arms commit and marks the editor dirty, whatever value is passed.
        m_editor.setDirty(true);
    }

    public boolean isStale() {
        // Never stale, and setFormInput accepts no input; the page gets its data only through
        // selectionChanged.
        return false;
    }

    public void refresh() {
        update();
    }

    public boolean setFormInput(Object input) {
        return false;
    }

    /**
     * Listener which marks the page dirty when the name text field changes
     */
    protected final class NameModifyListener implements ModifyListener {
        public void modifyText(final ModifyEvent e) {
            setDirty(true);
        }
    }

    /**
     * Listener which marks the page dirty when any field changes
     */
    protected final class GeneralModifyListener implements ModifyListener {
        public void modifyText(final ModifyEvent e) {
            setDirty(true);
        }
    }

    protected final class TypeSelectionListener implements SelectionListener {

        @Override
        public void widgetSelected(SelectionEvent event) {
            // Reads the type combo's current item and re-applies the length and decimals rules.
            // The reflow is needed because the decimals controls may appear or disappear.
            int selectionIndex = m_comboType.getSelectionIndex();
            updateType(m_comboType.getItem(selectionIndex));
            m_mform.reflow(true);
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent event) {
        }

    }

    protected final class VerifyDecimalInputListener implements VerifyListener {

        @Override
        public void verifyText(VerifyEvent e) {
            // Strips every non-digit from the inserted text. The i-- re-checks the position that a
            // removal shifted, e.g. pasting "1a2" inserts "12".
            for (int i = 0; i < e.text.length(); i++) {
                if (e.text.charAt(i) > '9' || e.text.charAt(i) < '0') {
                    e.text = e.text.substring(0, i) + e.text.substring(i + 1);
                    i--;
                }
            }

        }

    }

    public Object getObject() {
        // The field being edited, or null after an empty selection.
        return m_field;
    }
}
