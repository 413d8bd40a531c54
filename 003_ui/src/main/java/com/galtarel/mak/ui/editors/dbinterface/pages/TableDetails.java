/*
 * Shows the TableData element selected in the editor's tree viewer and writes user edits back into
 * it. createContents builds the widgets, adding four program and function fields only when
 * MAKUtil.isVersion1412Higher holds for the editor's system. selectionChanged and refresh call
 * update, which fills every widget with its shared modify listener detached, so loading values
 * never marks the editor dirty. A user edit fires that listener, which clears the committed flag
 * and sets the editor dirty; commit then copies the widget values into the TableData and refreshes
 * its viewer entry. initialize must run before createContents, and createContents before any
 * selection or refresh, because each step uses fields the earlier one sets.
 */
package com.galtarel.mak.ui.editors.dbinterface.pages;

import com.galtarel.mak.core.MAKUtil;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.DBIConst;
import com.galtarel.mak.ui.editors.dbinterface.model.TableData;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.util.FormUtils;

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
 *
 * A detail page for the details part of the Masterdetails Block master list.
 *
 */
public class TableDetails implements IDetailsPage, IValidatableDetails {
    private IManagedForm m_mform;
    private DatabaseInterfaceEditor m_editor;
    private TreeViewer m_viewer;
    private TableData m_tableData;
    private GeneralModifyListener m_generalModifyListener;
    private Text m_textName;
    private Text m_textDescription;
    private CCombo m_comboFileType;
    private CCombo m_comboTableSpace;
    private Text m_textComment;
    /**
     * Starts false, becomes false after every user edit and true after a successful commit, so
     * repeated commit calls between edits write the model only once.
     */
    private boolean m_isCommited;
    /**
     * These four widgets stay null unless the version check passed in createContents, so update
     * and updateObject repeat the same check before touching them.
     */
    private Text m_textProgramHeading;
    private Text m_textMassDeleteFunc;
    private Text m_textArchiveFunc;
    private Text m_textMaintProgram;

    /**
     * Constructor.
     *
     * @param editor the editor
     */

    public TableDetails(DatabaseInterfaceEditor editor) {
        m_editor = editor;
        // The viewer is captured once here; commit refreshes the edited element through it so the
        // tree label shows the new values.
        m_viewer = m_editor.getViewer();
    }

    /**
     * Initializes the details page.
     * @param mform the IManagedForm
     */
    public final void initialize(IManagedForm mform) {
        m_mform = mform;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#createContents(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public final void createContents(Composite parent) {
        FormToolkit toolkit = m_mform.getToolkit();
        Composite client =
                FormUtils.createDetailsClientArea(parent,
                                                  toolkit,
                                                  Labels.getString("DBIEditor.heading.TableData"));

        // A single instance is shared by all editable widgets, so the update methods can detach
        // and reattach it by identity around programmatic setText and select calls.
        m_generalModifyListener = new GeneralModifyListener();

        toolkit.createLabel(client, Labels.getString("name.colon"));
        m_textName = toolkit.createText(client, "", SWT.SINGLE);
        m_textName.setLayoutData(FormUtils.getTextData(3));
        // The name is display-only: no listener is attached and updateObject never writes it back.
        m_textName.setEditable(false);
        m_textName.setEnabled(false);

        toolkit.createLabel(client, Labels.getString("description.colon"));
        m_textDescription = toolkit.createText(client, "", SWT.SINGLE);
        m_textDescription.setLayoutData(FormUtils.getTextData(3));

        toolkit.createLabel(client, Labels.getString("DBIEditor.fileType.colon"));
        // READ_ONLY means the combo text is always one of the DBIConst item texts, which
        // updateObject converts back into a stored value.
        m_comboFileType = new CCombo(client, SWT.FLAT | SWT.READ_ONLY);
        toolkit.adapt(m_comboFileType, true, false);
        m_comboFileType.setLayoutData(FormUtils.getTextData(3));
        m_comboFileType.setItems(DBIConst.FILE_TYPE_TEXTS);

        toolkit.createLabel(client, Labels.getString("DBIEditor.tableSpace.colon"));
        m_comboTableSpace = new CCombo(client, SWT.FLAT | SWT.READ_ONLY);
        toolkit.adapt(m_comboTableSpace, true, false);
        m_comboTableSpace.setLayoutData(FormUtils.getTextData(3));
        m_comboTableSpace.setItems(DBIConst.TABLE_SPACE_TEXTS);
        if (MAKUtil.isVersion1412Higher(m_editor.getMovexSystem())) {
            toolkit.createLabel(client, Labels.getString("DBIEditor.maintprogram.colon"));
            m_textMaintProgram = toolkit.createText(client, "", SWT.SINGLE);
            m_textMaintProgram.setLayoutData(FormUtils.getTextData(3));
            // Maintenance program, archive and mass delete function fields take at most 30
            // characters, with TextUtil given a pattern of upper-case letters, digits and
            // underscore.
            m_textMaintProgram.setTextLimit(30);
            TextUtil.applyAllowedInputFormat(m_textMaintProgram, "[A-Z0-9_]*", SWT.NULL);
            toolkit.createLabel(client, Labels.getString("DBIEditor.archivefunc.colon"));
            m_textArchiveFunc = toolkit.createText(client, "", SWT.SINGLE);
            m_textArchiveFunc.setLayoutData(FormUtils.getTextData(3));
            m_textArchiveFunc.setTextLimit(30);
            TextUtil.applyAllowedInputFormat(m_textArchiveFunc, "[A-Z0-9_]*", SWT.NULL);

            toolkit.createLabel(client, Labels.getString("DBIEditor.massdeletefunc.colon"));
            m_textMassDeleteFunc = toolkit.createText(client, "", SWT.SINGLE);
            m_textMassDeleteFunc.setLayoutData(FormUtils.getTextData(3));
            m_textMassDeleteFunc.setTextLimit(30);
            TextUtil.applyAllowedInputFormat(m_textMassDeleteFunc, "[A-Z0-9_]*", SWT.NULL);

            toolkit.createLabel(client, Labels.getString("DBIEditor.programheading.colon"));
            m_textProgramHeading = toolkit.createText(client, "", SWT.SINGLE);
            m_textProgramHeading.setLayoutData(FormUtils.getTextData(3));
            // The program heading is limited to 7 characters, and its pattern also admits a
            // hyphen.
            m_textProgramHeading.setTextLimit(7);
            TextUtil.applyAllowedInputFormat(m_textProgramHeading, "[A-Z0-9_-]*", SWT.NULL);
        }

        toolkit.createLabel(client, Labels.getString("DBIEditor.comment.colon"));
        m_textComment = toolkit.createText(client, "", SWT.SINGLE);
        m_textComment.setLayoutData(FormUtils.getTextData(3));
        // The pattern matches any text without a backslash or a double quote character.
        TextUtil.applyAllowedInputFormat(m_textComment, "[^\\\\\"]*", SWT.NULL);
    }

    /**
     * The version check here must match createContents; if it were true here but false there, the
     * four optional widgets would be null.
     */
    private void update() {
        updateName();
        updateDescription();
        updateFileType();
        updateTableSpace();
        if (MAKUtil.isVersion1412Higher(m_editor.getMovexSystem())) {
            updateMaintProgram();
            updateArchivingFunc();
            updateMassDeleteFunc();
            updateProgramHeading();
        }
        updateComment();
    }

    private void updateName() {
      // Clearing first keeps a null name from leaving the previous table's name on screen.
      m_textName.setText("");
      if (m_tableData.getName() != null) {
          m_textName.setText(m_tableData.getName());
      }
    }

    private void updateDescription() {
        // Detaching the listener before setText keeps the load from calling setDirty; reattaching
        // afterwards restores change tracking for user edits.
        m_textDescription.removeModifyListener(m_generalModifyListener);
        m_textDescription.setText("");
        if (m_tableData.getFileDescription() != null) {
            m_textDescription.setText(m_tableData.getFileDescription());
        }

        m_textDescription.addModifyListener(m_generalModifyListener);
    }

    private void updateFileType() {
        m_comboFileType.removeModifyListener(m_generalModifyListener);
        // The first item is the fallback: if the file type is null, or its converted text is not
        // among the combo items (indexOf returns -1), item 0 stays selected, and a later commit
        // stores that item's value.
        m_comboFileType.select(0);
        if (m_tableData.getFileType() != null) {
            int index = m_comboFileType.indexOf(DBIConst.convertToFileTypeText(m_tableData.getFileType()));
            if (index >= 0) {
                m_comboFileType.select(index);
            }
        }
        m_comboFileType.addModifyListener(m_generalModifyListener);
    }

    private void updateTableSpace() {
        m_comboTableSpace.removeModifyListener(m_generalModifyListener);
        // Same fallback as the file type combo, with item 0 kept when the table space is null or
        // its text is not found.
        m_comboTableSpace.select(0);
        if (m_tableData.getTableSpace() != null) {
            int index = m_comboTableSpace.indexOf(DBIConst.convertToTableSpaceText(m_tableData.getTableSpace()));
            if (index >= 0) {
                m_comboTableSpace.select(index);
            }
        }
        m_comboTableSpace.addModifyListener(m_generalModifyListener);
    }

    private void updateMaintProgram() {
        m_textMaintProgram.removeModifyListener(m_generalModifyListener);
        m_textMaintProgram.setText("");
        if (m_tableData.getMaintProgram() != null) {
            m_textMaintProgram.setText(m_tableData.getMaintProgram());
        }
        m_textMaintProgram.addModifyListener(m_generalModifyListener);
    }

    private void updateArchivingFunc() {
        m_textArchiveFunc.removeModifyListener(m_generalModifyListener);
        m_textArchiveFunc.setText("");
        if (m_tableData.getArchivingFunc() != null) {
            m_textArchiveFunc.setText(m_tableData.getArchivingFunc());
        }
        m_textArchiveFunc.addModifyListener(m_generalModifyListener);
    }

    private void updateMassDeleteFunc() {
        m_textMassDeleteFunc.removeModifyListener(m_generalModifyListener);
        m_textMassDeleteFunc.setText("");
        if (m_tableData.getMassDeleteFunc() != null) {
            m_textMassDeleteFunc.setText(m_tableData.getMassDeleteFunc());
        }
        m_textMassDeleteFunc.addModifyListener(m_generalModifyListener);
    }

    private void updateProgramHeading() {
        m_textProgramHeading.removeModifyListener(m_generalModifyListener);
        m_textProgramHeading.setText("");
        if (m_tableData.getProgramHeading() != null) {
            m_textProgramHeading.setText(m_tableData.getProgramHeading());
        }
        m_textProgramHeading.addModifyListener(m_generalModifyListener);
    }


    private void updateComment() {
        m_textComment.removeModifyListener(m_generalModifyListener);
        m_textComment.setText("");
        if (m_tableData.getComment() != null) {
            m_textComment.setText(m_tableData.getComment());
        }
        m_textComment.addModifyListener(m_generalModifyListener);
    }


    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#selectionChanged(
     *      org.eclipse.ui.forms.IFormPart,
     *      org.eclipse.jface.viewers.ISelection)
     */
    public final void selectionChanged(IFormPart part, ISelection selection) {
        // Only the first element is shown when several are selected, and the cast requires it to
        // be a TableData.
        IStructuredSelection ssel = (IStructuredSelection) selection;
        if (ssel.size() >= 1) {
            m_tableData = (TableData) ssel.getFirstElement();
        } else {
            m_tableData = null;
        }
        update();

    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.forms.IFormPart#commit(boolean)
     */
    @Override
    public final void commit(boolean onSave) {
        // checkInput always returns true, so only m_isCommited gates the write; onSave is not
        // used, so saving and other commits behave the same.
        if (!m_isCommited && checkInput()) {
            updateObject();
            // Refreshing only the edited element updates its label without rebuilding the whole
            // tree.
            m_viewer.refresh(m_tableData);
            m_isCommited = true;
        }
    }

    @Override
    public final boolean checkInput() {
        // No field validation is done; every input counts as valid.
        boolean inputOK = true;
        return inputOK;
    }

    private void updateObject() {
        // Description and comment are trimmed before storing, while the four program fields are
        // stored exactly as typed.
        m_tableData.setFileDescription(m_textDescription.getText().trim());
        m_tableData.setFileType(DBIConst.convertToFileTypeValue(m_comboFileType.getText()));
        m_tableData.setTableSpace(DBIConst.convertToTableSpaceValue(m_comboTableSpace.getText()));
        if (MAKUtil.isVersion1412Higher(m_editor.getMovexSystem())) {
            m_tableData.setMaintProgram(m_textMaintProgram.getText());
            m_tableData.setArchivingFunc(m_textArchiveFunc.getText());
            m_tableData.setMassDeleteFunc(m_textMassDeleteFunc.getText());
            m_tableData.setProgramHeading(m_textProgramHeading.getText());
        }
        m_tableData.setComment(m_textComment.getText().trim());
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#setFocus()
     */
    public final void setFocus() {
        m_textDescription.setFocus();
    }

    @Override
    public final void dispose() {
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#isDirty()
     */
    public final boolean isDirty() {
        // The page has no dirty flag of its own; it reports the editor's shared state.
        return m_editor.isDirty();
    }

    /**
     * Sets the dirty state of the editor and marks the page as not committed.
     *
     * @param dirty the dirty state
     */
    protected final void setDirty(boolean dirty) {
        // Clearing the flag before marking the editor dirty ensures the next commit writes the new
        // widget values into the model.
        m_isCommited = false;
        m_editor.setDirty(dirty);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.forms.IDetailsPage#isStale()
     */
    public final boolean isStale() {
        // Always false, so the form never refreshes this page on its own; values reload only
        // through selectionChanged or refresh.
        return false;
    }

    @Override
    public final void refresh() {
        // Reloads every widget from the current TableData, discarding uncommitted widget text.
        update();
    }

    @Override
    public final boolean setFormInput(Object input) {
        // Returning false tells the form this page does not use form input.
        return false;
    }

    /**
     * Modify listener marking the page dirty on any modification.
     *
     */
    protected final class GeneralModifyListener implements ModifyListener {

        /**
         * Fires for every text or selection change the user makes in an attached widget, so even
         * retyping the same value marks the page uncommitted and the editor dirty.
         */
        public void modifyText(ModifyEvent e) {
            setDirty(true);
        }
    }

    @Override
    public final Object getObject() {
        // Returns the TableData from the last selection change, or null if none has been selected.
        return m_tableData;
    }

    @Override
    public final boolean checkFieldList() {
        // No field list checks apply to table details, so this always passes.
        return true;
    }

}
