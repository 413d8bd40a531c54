package com.galtarel.mak.ui.editors.dbinterface.pages;

import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumns;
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
 * Container class for TableColumns used in presenting the details part for the tree 'DBITree'.
 */
public class TableColumnsDetails implements IDetailsPage, IValidatableDetails {
  /** Iform used by this class. */
  private IManagedForm  m_mform;
  /** The editor we are belonging to. */
  private DatabaseInterfaceEditor m_editor;
  /** Tree viewer. */
  private TreeViewer    m_viewer;
  /** Object to provide details for. */
  private TableColumns  m_tableColumns;
  /** The number of columns in the table. */
  private Text          m_textNumberOfColumns;
  /** Holds if update has been committed. */
  private boolean m_isCommited;
  /**
   * Constructs a new instance of this class given its editor.
   * @param editor Parent editor.
   */
  public TableColumnsDetails(final DatabaseInterfaceEditor editor) {
    m_editor = editor;
    m_viewer = m_editor.getViewer();
  }
  /**
   * @see IFormPart#initialize(IManagedForm)
   */
  public final void initialize(final IManagedForm mform) {
    m_mform = mform;
  }

  /**
   * @see IDetailsPage#createContents(Composite)
   */
  public final void createContents(final Composite parent) {
    FormToolkit toolkit = m_mform.getToolkit();

    Composite client = FormUtils.createDetailsClientArea(parent, toolkit, Labels.getString("DBIEditor.heading.TableColumns"));

    toolkit.createLabel(client, Labels.getString("DBIEditor.numberOfColumns.colon"));
    m_textNumberOfColumns = toolkit.createText(client, "", SWT.SINGLE);
    m_textNumberOfColumns.setLayoutData(FormUtils.getTextData(3));
    // Display only: the count comes from the model and cannot be typed.
    m_textNumberOfColumns.setEditable(false);
    m_textNumberOfColumns.setEnabled(false);
  }

  /**
   * Update the attributes modifiable in the section.
   */
  private void update() {
    updateNumberOfColumns();
  }

  /**
   * Update number of columns text area.
   */
  private void updateNumberOfColumns() {
    m_textNumberOfColumns.setText("");
    // The value is read from the selected container each time the page updates.
    m_textNumberOfColumns.setText(Integer.toString(m_tableColumns.getNumberOfColumns()));
  }

  /**
   * @see IPartSelectionListener#selectionChanged(IFormPart, ISelection)
   */
  public final void selectionChanged(final IFormPart part, final ISelection selection) {
    IStructuredSelection ssel = (IStructuredSelection) selection;
    if (ssel.size() >= 1) {
      m_tableColumns = (TableColumns) ssel.getFirstElement();
    } else {
      m_tableColumns = null;
    }
    update();
  }

  /**
   * @see IFormPart#commit(boolean)
   */
  public final void commit(final boolean onSave) {
    // Validation always passes, so commit only refreshes the parent node once per round of edits;
    // setDirty clears the flag again.
    if (!m_isCommited && checkInput()) {
      updateObject();
      m_viewer.refresh(m_tableColumns.getParent());
      m_isCommited = true;
    }    
  }

  /**
   * The commited value for the columns is always correct.
   */
  public final boolean checkInput() {
    // This page has no editable field, so there is nothing to reject.
    boolean inputOK = true;
    return inputOK;
  }

  /**
   * Nothing to update for the columns container.
   */
  private void updateObject() {
  }
  
  /**
   * Checks if the fieldList is dirty.
   */
  public final boolean checkFieldList() {
    // The container has no field list to check.
    return true;
  }

  /**
   * @see IFormPart#setFocus()
   */
  public final void setFocus() {
    m_textNumberOfColumns.setFocus();
  }

  /** 
   * @see IFormPart#dispose()
   */
  public final void dispose() {
  }

  /**
   * @see IFormPart#isDirty()
   */
  public final boolean isDirty() {
    // Dirty state is shared with the whole editor, so this reports edits made on any page.
    return m_editor.isDirty();
  }  

  /**
   * Set the editor dirty
   */
  protected final void setDirty(boolean dirty) {
    m_isCommited = false;
    m_editor.setDirty(dirty);
  }  

  /**
   * @see IFormPart#isStale()
   */
  public final boolean isStale() {
    return false;
  }

  /**
   * @see IFormPart#refresh()
   */
  public final void refresh() {
    update();
  }

  /**
   * @see IFormPart#setFormInput(Object)
   */
  public final boolean setFormInput(final Object input) {
    return false;
  }

  public final Object getObject() {
    return m_tableColumns;
  }
}
