package com.galtarel.mak.ui.editors.dbinterface.pages;

import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.JoinConditions;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.util.FormUtils;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Details page for the join conditions node.
 */
public class JoinConditionsDetails implements IDetailsPage, IValidatableDetails {

    // --------------------------------
    // INSTANCE VARIABLES
    // --------------------------------
    private IManagedForm m_mform;

    private DatabaseInterfaceEditor m_editor;

    private TreeViewer m_viewer;

    private JoinConditions m_conditions;

    private Text m_textNumberOfConditions;

    private boolean m_isCommited;


    // --------------------------------
    // CONSTRUCTORS
    // --------------------------------
    /**
     * Creates.
     *
     * @param editor the editor
     */
    public JoinConditionsDetails(DatabaseInterfaceEditor editor) {
        m_editor = editor;
        m_viewer = m_editor.getViewer();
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
        Composite client = FormUtils.createDetailsClientArea(parent, toolkit, Labels.getString("DBIEditor.heading.JoinConditions"));

        toolkit.createLabel(client, Labels.getString("DBIEditor.numberOfJoinConditions.colon"));
        m_textNumberOfConditions = toolkit.createText(client, "", SWT.SINGLE);
        m_textNumberOfConditions.setLayoutData(FormUtils.getTextData(3));
        // Display only: the count comes from the model and cannot be typed over.
        m_textNumberOfConditions.setEditable(false);
        m_textNumberOfConditions.setEnabled(false);
    }


    /**
     * Update.
     */
    private void update() {
        updateNumberOfConditions();
    }


    /**
     * Update number of conditions.
     */
    private void updateNumberOfConditions() {
        // Cleared first, then set to the number of conditions in the selected node; for example,
        // three child conditions show "3".
        m_textNumberOfConditions.setText("");
        m_textNumberOfConditions.setText(Integer.toString(m_conditions.getNumberOfJoinConditions()));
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
            m_conditions = (JoinConditions) ssel.getFirstElement();
        } else {
            m_conditions = null;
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
        // Runs at most once per edit. Only setDirty clears the flag again.
        if (!m_isCommited && checkInput()) {
            updateObject();
            // The parent node is refreshed so the tree reflects this node; nothing else is
            // written, since updateObject does nothing.
            m_viewer.refresh(m_conditions.getParent());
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
        // The page has nothing to validate, because its only field is read-only. It never fails
        // and so never blocks the editor's save.
        boolean inputOK = true;
        return inputOK;
    }


    /**
     * Update object.
     */
    private void updateObject() {
    }


    /**
     * Method declared on IFormPart.
     *
     * @see org.eclipse.ui.forms.IFormPart#setFocus()
     */
    public final void setFocus() {
        m_textNumberOfConditions.setFocus();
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
        // Clears the commit flag so that the next commit runs again.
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
        // Never reports itself stale; the count reloads only through selectionChanged or refresh.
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
        // Ignores form input; the node arrives only through selectionChanged.
        return false;
    }

    /**
     * Returns the object.
     *
     * @return the object
     */
    public final Object getObject() {
        return m_conditions;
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
