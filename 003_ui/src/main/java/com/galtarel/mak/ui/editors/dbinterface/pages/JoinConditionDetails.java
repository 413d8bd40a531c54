package com.galtarel.mak.ui.editors.dbinterface.pages;

import com.galtarel.mak.ui.common.widgets.FieldSelector;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.JoinCondition;
import com.galtarel.mak.ui.editors.dbinterface.model.JoinConditions;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumns;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.FormUtils;
import com.galtarel.mak.util.generators.TableDetails;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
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

/**
 * Details page for a single join condition.
 */
public class JoinConditionDetails implements IDetailsPage, IValidatableDetails {

    // --------------------------------
    // INSTANCE VARIABLES
    // --------------------------------
    protected FieldSelector m_fieldSelector;

    protected TableDetails m_table;

    protected Text m_textTable;

    private IManagedForm m_mform;

    private DatabaseInterfaceEditor m_editor;

    private TreeViewer m_viewer;

    private String[] m_tableColumnNames;

    private JoinCondition m_condition;

    private TableColumns m_tableColumns;

    private GeneralModifyListener m_generalModifyListener;

    private FieldSelectorModifyListener m_fieldSelectorModifyListener;

    private CCombo m_comboFrom;

    private boolean m_isCommited;


    // --------------------------------
    // CONSTRUCTORS
    // --------------------------------
    /**
     * Creates.
     *
     * @param editor the editor
     */
    public JoinConditionDetails(DatabaseInterfaceEditor editor) {
        m_editor = editor;
        m_viewer = m_editor.getViewer();
        m_tableColumns = m_editor.getDBIModel().getTableData().getTableColumns();
    }


    // --------------------------------
    // PUBLIC METHODS
    // --------------------------------
    /**
     * Method declared on IDetailsPage.
     *
     * @param mform the managed form
     * @see org.eclipse.ui.forms.IDetailsPage#initialize(org.eclipse.ui.forms.IManagedForm)
     */
    public final void initialize(IManagedForm mform) {
        this.m_mform = mform;
    }


    /**
     * Method declared on IDetailsPage.
     *
     * @param parent the parent
     * @see org.eclipse.ui.forms.IDetailsPart#createContents(org.eclipse.swt.widgets.Composite)
     */
    public final void createContents(Composite parent) {
        FormToolkit toolkit = m_mform.getToolkit();
        Composite client = FormUtils.createDetailsClientArea(parent, toolkit, Labels.getString("DBIEditor.heading.JoinCondition"));
        // Each listener is created once and reused, so every remove call detaches the same
        // instance that was added.
        m_generalModifyListener = new GeneralModifyListener();

        m_fieldSelectorModifyListener = new FieldSelectorModifyListener();
        toolkit.createLabel(client, Labels.getString("from.colon"));
        m_comboFrom = new CCombo(client, SWT.FLAT);
        toolkit.adapt(m_comboFrom, true, false);
        m_comboFrom.setLayoutData(FormUtils.getTextData(3));
        toolkit.createLabel(client, Labels.getString("to.colon"));
        m_fieldSelector = new FieldSelector(client, toolkit, m_editor.getFile().getProject(), m_editor.getMovexSystem());
        m_fieldSelector.setLayoutData(FormUtils.getSelectorData());
        toolkit.createLabel(client, Labels.getString("DBIEditor.table.colon"));
        m_textTable = toolkit.createText(client, "", SWT.SINGLE);
        m_textTable.setLayoutData(FormUtils.getTextData(3));
        m_textTable.setEditable(false);
        m_textTable.setEnabled(false);
    }


    /**
     * Update.
     */
    private void update() {
        // Column names are re-read on every update, so the combo and checkValidFrom follow the
        // current table columns.
        m_tableColumnNames = m_editor.getDBIModel().getTableData().getTableColumns().getColumnNames();

        updateFrom();

        updateTo();

        updateTable();
    }


    /**
     * Update from.
     */
    private void updateFrom() {
        // The listener is detached while the combo is refilled, so setItems, select and setText do
        // not mark the editor dirty or clear the commit flag just because a condition was shown.
        m_comboFrom.removeModifyListener(m_generalModifyListener);
        m_comboFrom.setItems(m_tableColumnNames);
        // Defaults to the first column. A condition with no from field therefore shows the first
        // column rather than an empty combo.
        m_comboFrom.select(0);

        if (m_condition.getFromField() != null) {
            int index = m_comboFrom.indexOf(m_condition.getFromField());
            if (index >= 0) {
                m_comboFrom.select(index);
            } else {
                // A stored from field that is not among the current columns is shown as text, not
                // dropped. It stays visible, and checkValidFrom rejects it on commit.
                m_comboFrom.setText(m_condition.getFromField());
            }
        }
        m_comboFrom.addModifyListener(m_generalModifyListener);
    }


    /**
     * Update to.
     */
    private void updateTo() {
        // Detached for the same reason as the from combo. It also stops the listener from
        // overwriting the table text with the selector's table while the stored value is loaded.
        m_fieldSelector.removeModifyListener(m_fieldSelectorModifyListener);
        m_fieldSelector.setText("");
        if (m_condition.getToField() != null) {
            m_fieldSelector.setText(m_condition.getToField());
        }
        m_fieldSelector.addModifyListener(m_fieldSelectorModifyListener);
    }


    /**
     * Update table.
     */
    private void updateTable() {
        // Cleared first, so a condition without a join table does not keep showing the previous
        // condition's table.
        m_textTable.setText("");
        if (m_condition.getJoinTable() != null) {
            m_textTable.setText(m_condition.getJoinTable());
        }
    }


    /**
     * Method declared on IDetailsPage.
     *
     * @param part the part
     * @param selection the selection
     * @see org.eclipse.ui.forms.IDetailsPart#selectionChanged(org.eclipse.ui.forms.IFormPart, org.eclipse.jface.viewers.ISelection)
     */
    public final void selectionChanged(IFormPart part, ISelection selection) {
        IStructuredSelection ssel = (IStructuredSelection) selection;

        if (ssel.size() >= 1) {
            m_condition = (JoinCondition) ssel.getFirstElement();
        } else {
            m_condition = null;
        }
        update();
    }


    /**
     * Method declared on IValidatableDetails.
     *
     * @param onSave the on save
     * @see com.galtarel.mak.ui.editors.IValidatableDetails#commit(boolean)
     */
    public final void commit(boolean onSave) {
        // Commits at most once per edit. The flag is cleared by setDirty, which every modify
        // listener calls, so repeated commit calls do not rewrite the model or refresh the viewer
        // again. Both the parent node and the table columns node are refreshed so the tree shows
        // the new values.
        if (!m_isCommited && checkInput()) {
            updateObject();
            m_viewer.refresh(m_condition.getParent());
            m_viewer.refresh(m_tableColumns);
            m_isCommited = true;
        }
    }


    /**
     * Method declared on IValidatableDetails.
     *
     * @return true, if check input
     * @see com.galtarel.mak.ui.editors.IValidatableDetails#checkInput()
     */
    public final boolean checkInput() {
        // The && short-circuits: the field selector is checked only if the from checks pass, so at
        // most one error dialog appears. Any failure also stops the editor from saving.
        boolean inputOK = checkFrom() && checkFieldSelector();
        if (!inputOK) {
            m_editor.setPerformSave(false);
        }
        return inputOK;
    }


    /**
     * Check from.
     *
     * @return true, if check from
     */
    private boolean checkFrom() {
        // All three values are trimmed and upper-cased before comparing, so " abc " is checked as
        // "ABC".
        String table = m_textTable.getText().trim().toUpperCase();
        String from = m_comboFrom.getText().trim().toUpperCase();
        String to = m_fieldSelector.getText().trim().toUpperCase();
        
        // The duplicate check runs first, so a duplicate row is reported before an unknown column.
        if (checkDuplicateFrom(table, from, to) && checkValidFrom(from)) {
            return true;
        }
        return false;
    }


    /**
     * Check duplicate from.
     *
     * @param table the table
     * @param from the from
     * @param to the to
     * @return true, if check duplicate from
     */
    private boolean checkDuplicateFrom(String table, String from, String to) {
        JoinConditions joinConditions = (JoinConditions) m_condition.getParent();
        JoinCondition currentCondition = null;
        for (int colNo = 0; colNo < joinConditions.getNumberOfJoinConditions(); colNo++) {
            currentCondition = joinConditions.selectJoinCondition(colNo);
            // Compared by identity, so the condition being edited is never reported as its own
            // duplicate.
            if (currentCondition != m_condition) {
                // Only a condition matching on all three of table, from and to counts as a
                // duplicate; a match on two of them is allowed.
                if (currentCondition.getJoinTable().equals(table) && 
                    currentCondition.getFromField().equals(from) &&
                    currentCondition.getToField().equals(to)) {
                    m_comboFrom.setFocus();
                    MessageDialog.openError(m_comboFrom.getShell(), Labels.getString("error"), Messages.getString("DBIEditor.error.name_exists", from + " " + to + " " + table));
                    return false;
                } 
            }
        }
        return true;
    }


    /**
     * Check valid from.
     *
     * @param from the from
     * @return true, if check valid from
     */
    private boolean checkValidFrom(String from) {
        boolean nameIsPresent = false;
        for (int i = 0; i < m_tableColumnNames.length; i++) {
            // An exact, case-sensitive match against the column names cached by the last update.
            if (from.equals(m_tableColumnNames[i])) {
                nameIsPresent = true;
                break;
            }
        }
        if (!nameIsPresent) {
            m_comboFrom.setFocus();
            MessageDialog.openError(m_comboFrom.getShell(), Labels.getString("error"), Messages.getString("DBIEditor.error.name_is_not_column", from));
            return false;
        } 
        return true;
    }


    /**
     * Check field selector.
     *
     * @return true, if check field selector
     */
    private boolean checkFieldSelector() {
        String selectedFieldName = m_fieldSelector.getText();
        
        // Only an empty string is rejected; the text is not trimmed here.
        if (selectedFieldName.length() < 1) {
            m_fieldSelector.setFocus();
            MessageDialog.openError(m_fieldSelector.getShell(), Labels.getString("error"), Messages.getString("DBIEditor.error.field_empty"));
            return false;
        }
        return true;
    }


    /**
     * Update object.
     */
    private void updateObject() {
        // Stores the text as typed, not the trimmed, upper-cased form used by the checks.
        m_condition.setFromField(m_comboFrom.getText());
        m_condition.setToField(m_fieldSelector.getText());
        m_condition.setJoinTable(m_textTable.getText());
    }


    /**
     * Method declared on IFormPart.
     *
     * @see org.eclipse.ui.forms.IFormPart#setFocus()
     */
    public final void setFocus() {
        m_comboFrom.setFocus();
    }


    /**
     * Method declared on IFormPart.
     *
     * @see org.eclipse.ui.forms.IPart#dispose()
     */
    public final void dispose() {
    // Nothing to do.
    }


    /**
     * Method declared on IFormPart.
     *
     * @return true, if is dirty
     * @see org.eclipse.ui.forms.IPart#isDirty()
     */
    public final boolean isDirty() {
        // The dirty state belongs to the whole editor, not to this page.
        return m_editor.isDirty();
    }


    /**
     * Sets the dirty.
     *
     * @param dirty the new dirty
     */
    protected final void setDirty(boolean dirty) {
        // Any edit clears the commit flag, so the next commit writes the widgets back.
        this.m_isCommited = false;
        this.m_editor.setDirty(dirty);
    }


    /**
     * Method declared on IFormPart.
     *
     * @return true, if is stale
     * @see org.eclipse.ui.forms.IPart#isStale()
     */
    public final boolean isStale() {
        // Never reports itself stale; contents reload only through selectionChanged or refresh.
        return false;
    }


    /**
     * Method declared on IFormPart.
     *
     * @see org.eclipse.ui.forms.IPart#refresh()
     */
    public final void refresh() {
        update();
    }


    /**
     * Method declared on IFormPart.
     *
     * @param input the input
     * @return true, if sets the form input
     * @see org.eclipse.ui.forms.IPartSelectionListener#setFormInput(java.lang.Object)
     */
    public final boolean setFormInput(Object input) {
        // Ignores form input; the condition arrives only through selectionChanged.
        return false;
    }


    /**
     * Marks the page dirty when the from field is modified.
     */
    protected final class GeneralModifyListener implements ModifyListener {

        /**
         * Method declared on ModifyListener.
         *
         * @param e the e
         * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
         */
        public void modifyText(ModifyEvent e) {
            setDirty(true);
        }
    }

    /**
     * Shows the table of the selected field.
     */
    protected final class FieldSelectorModifyListener implements ModifyListener {

        /**
         * Method declared on ModifyListener.
         *
         * @param e the e
         * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
         */
        public void modifyText(ModifyEvent e) {
            // The table field follows the selected field; it has no other source, since it is
            // neither editable nor enabled.
            m_table = m_fieldSelector.getTable();
            m_textTable.setText(m_table.getName());
            setDirty(true);
        }
    }

    /**
     * Returns the object.
     *
     * @return the object
     */
    public final Object getObject() {
        return m_condition;
    }
    
    /**
     * Checks the field list.
     *
     * @return always true
     */
    public final boolean checkFieldList() {
        //none
        return true;
    }
}
