package com.galtarel.mak.ui.editors.dbinterface.pages;

import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.ui.common.widgets.FieldHeadingSelector;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.DBIConst;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumn;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumns;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.FormUtils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The user can create a column in a table and define
 * its name, type, length, decimals and edit code.
 */
public class TableColumnDetails implements IDetailsPage, IValidatableDetails {

  /** Gives possibility to select field heading. */
  protected FieldHeadingSelector m_fieldHeadingSelector;
  /** Textfield- should be read-only. */
  protected Text                 m_textFieldHeading;
  /** Owner table for the column. */
  protected com.galtarel.mak.util.generators.TableDetails m_table;
  /** Column type combo. */
  protected CCombo               m_comboType;
  /** Length text. */
  protected Text                 m_textLength;
  /** Decimals text. */
  protected Text                 m_textDecimals;
  /** Edit code combo. */
  protected CCombo               m_comboEditCode;
  /** Tree viewer. */
  protected TreeViewer           m_viewer;
  /** TableColumn object. */
  protected TableColumn         m_tableColumn;
  /** The editor we are belonging to. */
  protected DatabaseInterfaceEditor           m_editor;
  /** Iform used by this class. */
  protected IManagedForm         m_mform;
  /** Listener that marks the editor dirty on modification. */
  private GeneralModifyListener  m_generalModifyListener;
  /** FieldHeading listener. */
  private FieldHeadingModifyListener m_fieldHeadingModifyListener;
  /** Type selection listener used If Char the decimals is disabled. */
  private TypeSelectionListener      m_typeSelectionListener;
  /** VerifyListener used for user input. */
  private VerifyDecimalInputListener m_verifyDecimalInputListener;
  /** ModifyListener for setting the columnName part of the whole column name. */
  private ModifyListener             m_nameModifyListener;
  /** Column name text. */
  private Text                       m_textName;
  /** Is this change applied. */
  private boolean m_isCommited;

  /**
   * Creates the details page for a table column.
   *
   * @param editor Parent editor.
   */
  public TableColumnDetails(DatabaseInterfaceEditor editor) {
    m_editor = editor;
    m_viewer = m_editor.getViewer();
  }

  /**
   * @see IFormPart#initialize(IManagedForm)
   */
  public final void initialize(IManagedForm mform) {
    m_mform = mform;
  }

  /**
   * @see IDetailsPage#createContents(Composite)
   */
  public final void createContents(final Composite parent) {
    FormToolkit toolkit = m_mform.getToolkit();

    final Composite client = FormUtils.createDetailsClientArea(parent, toolkit, Labels.getString("DBIEditor.heading.TableColumn"));
    
    // Each listener is created once and kept, so the same instance can be removed and re-added on
    // every update.
    m_generalModifyListener = new GeneralModifyListener();
    m_fieldHeadingModifyListener = new FieldHeadingModifyListener();
    m_typeSelectionListener = new TypeSelectionListener();
    m_verifyDecimalInputListener = new VerifyDecimalInputListener();

    toolkit.createLabel(client, Labels.getString("name.colon"));
    m_textName = toolkit.createText(client, "", SWT.SINGLE);
    m_textName.setLayoutData(FormUtils.getTextData(3));
    // Created here but attached only in updateName, after the first column has been loaded.
    m_nameModifyListener = new ColumnNameModifyListener(m_viewer,m_textName);

    toolkit.createLabel(client, Labels.getString("DBIEditor.fieldHeading.colon"));
    m_fieldHeadingSelector = new FieldHeadingSelector(client,toolkit,EditorUtils.getConfigProject(m_editor.getFile()),m_editor.getMovexSystem());
    m_fieldHeadingSelector.setLayoutData(FormUtils.getSelectorData());
    ((Text)m_fieldHeadingSelector.getControl()).setTextLimit(5);
    toolkit.createLabel(client, "");
    m_textFieldHeading = toolkit.createText(client, "", SWT.SINGLE);
    m_textFieldHeading.setLayoutData(FormUtils.getTextData(3));
    // Read-only output that the background translation lookup fills.
    m_textFieldHeading.setEnabled(false);
    m_textFieldHeading.setEditable(false);
    
    toolkit.createLabel(client, Labels.getString("type.colon"));
    m_comboType = new CCombo(client, SWT.FLAT | SWT.READ_ONLY);
    toolkit.adapt(m_comboType, true, false);
    m_comboType.setLayoutData(FormUtils.getTextData(3));
    m_comboType.setItems(DBIConst.TYPE_TEXTS);
    
    toolkit.createLabel(client, Labels.getString("DBIEditor.length.colon"));
    m_textLength = toolkit.createText(client, "", SWT.SINGLE);
    m_textLength.setLayoutData(FormUtils.getTextData(3));
    
    toolkit.createLabel(client, Labels.getString("DBIEditor.decimals.colon"));
    m_textDecimals = toolkit.createText(client, "", SWT.SINGLE);
    m_textDecimals.setLayoutData(FormUtils.getTextData(3));
    
    toolkit.createLabel(client, Labels.getString("DBIEditor.editCode.colon"));
    m_comboEditCode = new CCombo(client, SWT.FLAT | SWT.READ_ONLY);
    toolkit.adapt(m_comboEditCode, true, false);
    m_comboEditCode.setLayoutData(FormUtils.getTextData(3));
    m_comboEditCode.setItems(DBIConst.EDIT_CODE_TEXTS);
  }

  /**
   * Update the new detail selected object.
   */
  private void update() {
    // The order matters: updateDecimals and updateEditCode must follow updateType so stored values
    // win over the defaults updateType sets.
    updateName();
    updateFieldHeading();
    updateType();
    updateLength();
    updateDecimals();
    updateEditCode();
  }
  /**
   * Update name part of the column.
   */
  private void updateName() {
    // Both listeners are detached while the stored name is loaded, so the programmatic setText
    // neither marks the editor dirty nor writes the name back into the tree element.
    m_textName.removeModifyListener(m_generalModifyListener);
    m_textName.removeModifyListener(m_nameModifyListener);
    // Reset
    m_textName.setText("");
    m_textName.setEnabled(true);
    m_textName.setEditable(true);
    // Set column name
    if (m_tableColumn.getName() != null) {
      m_textName.setText(m_tableColumn.getName());
      // Disable editing if column is used by an index
      TableColumns tableColumns = (TableColumns)m_tableColumn.getParent();
      // This moves the selection inside TableColumns to this column, because
      // selectedColumnIsUsedByAnIndex reads that selection.
      tableColumns.selectColumn(tableColumns.getColNumber(m_tableColumn.getName()));
      // A column referenced by an index keeps its name, since renaming it here would not reach the
      // index.
      if (tableColumns.selectedColumnIsUsedByAnIndex()) {
        m_textName.setEnabled(false);
        m_textName.setEditable(false);
      }
    }
    // Listeners are re-attached only after loading, so only user edits trigger them.
    m_textName.addModifyListener(m_generalModifyListener);
    m_textName.addModifyListener(m_nameModifyListener);
  }
  /**
   * Update the field heading part of this column.
   */
  private void updateFieldHeading() {
    m_fieldHeadingSelector.removeModifyListener(m_fieldHeadingModifyListener);
    m_fieldHeadingSelector.setText("");
    if (m_tableColumn.getFieldHeading() != null) {
      m_fieldHeadingSelector.setText(m_tableColumn.getFieldHeading());
    }
    // The translation lookup runs while the heading listener is detached, so showing a stored
    // heading does not mark the editor dirty.
    setFieldHeadingText();
    m_fieldHeadingSelector.addModifyListener(m_fieldHeadingModifyListener);
  }
  /**
   * Update the type-part of this column.
   */
  private void updateType() {
    m_comboType.removeModifyListener(m_generalModifyListener);
    m_comboType.removeSelectionListener(m_typeSelectionListener);
    // The decimals and edit-code fields are silenced here too, because this method writes into
    // them.
    m_textDecimals.removeModifyListener(m_generalModifyListener);
    m_textDecimals.removeVerifyListener(m_verifyDecimalInputListener);
    m_comboEditCode.removeModifyListener(m_generalModifyListener);
    
    // The first type is the fallback when the stored type is null or has no matching combo entry.
    m_comboType.select(0);
    if (m_tableColumn.getType().getName() != null) {
      int index = m_comboType.indexOf(DBIConst.convertToTypeText(m_tableColumn.getType().getName()));
      if (index >= 0) {
        m_comboType.select(index);
        // If type is Char then decimals are not needed.
        if (m_comboType.getItem(index).equals(DBIConst.TYPE_TEXTS[0])) {
          m_textDecimals.setText("");
          m_textDecimals.setEditable(false);
          m_textDecimals.setEnabled(false);
          m_comboEditCode.select(0);
          m_comboEditCode.setEnabled(false);
        } else {
          // This "0" is provisional: update() runs updateDecimals afterwards, which replaces it
          // with the stored value, or with "" when none is stored.
          m_textDecimals.setText("0");
          m_textDecimals.setEditable(true);
          m_textDecimals.setEnabled(true);
          m_comboEditCode.setEnabled(true);
        }
      }
    }
    m_comboType.addModifyListener(m_generalModifyListener);
    m_comboType.addSelectionListener(m_typeSelectionListener);
    m_textDecimals.addModifyListener(m_generalModifyListener);
    m_textDecimals.addVerifyListener(m_verifyDecimalInputListener);
    m_comboEditCode.addModifyListener(m_generalModifyListener);
  }
  /**
   * Update length.
   */
  private void updateLength() {
    m_textLength.removeModifyListener(m_generalModifyListener);
    // SWT fires verify events on programmatic setText as well, so the digit filter is removed to
    // load the stored length unchanged.
    m_textLength.removeVerifyListener(m_verifyDecimalInputListener);
    m_textLength.setText("");
    if (m_tableColumn.getType().getLength() != null) {
      m_textLength.setText(m_tableColumn.getType().getLength());
    }
    m_textLength.addModifyListener(m_generalModifyListener);
    m_textLength.addVerifyListener(m_verifyDecimalInputListener);
  }
  /**
   * Update decimals.
   */
  private void updateDecimals() {
    m_textDecimals.removeModifyListener(m_generalModifyListener);
    m_textDecimals.removeVerifyListener(m_verifyDecimalInputListener);
    m_textDecimals.setText("");
    if (m_tableColumn.getType().getDecimals() != null) {
      m_textDecimals.setText(m_tableColumn.getType().getDecimals());
    }
    m_textDecimals.addModifyListener(m_generalModifyListener);
    m_textDecimals.addVerifyListener(m_verifyDecimalInputListener);
  }
  /**
   * Update editcode.
   */
  private void updateEditCode() {
    m_comboEditCode.removeModifyListener(m_generalModifyListener);
    // This runs after updateType, so a stored edit code overrides the first-entry default set
    // there.
    m_comboEditCode.select(0);
    if (m_tableColumn.getEditCode() != null) {
      int index = m_comboEditCode.indexOf(DBIConst.convertToEditCodeText(m_tableColumn.getEditCode()));
      if (index >= 0) {
        m_comboEditCode.select(index);
      }
    }
    m_comboEditCode.addModifyListener(m_generalModifyListener);
  }

  /**
   * @see IPartSelectionListener#selectionChanged(IFormPart, ISelection)
   */
  public final void selectionChanged(final IFormPart part, final ISelection selection) {
    IStructuredSelection ssel = (IStructuredSelection) selection;
    if (ssel.size() >= 1) {
      m_tableColumn = (TableColumn) ssel.getFirstElement();
    } else {
      m_tableColumn = null;
    }
    update();
  }

  /**
   * @see IFormPart#commit(boolean)
   */
  public final void commit(final boolean onSave) {
    // The model is written at most once per round of edits; setDirty clears m_isCommited so the
    // next commit validates again.
    if (!m_isCommited && checkInput()) {
      updateObject();
      m_viewer.refresh(m_tableColumn.getParent());
      m_isCommited = true;
    }
  }

  /**
   * The commited value for a column is correct.
   */
  public final boolean checkInput() {
    // The checks short-circuit, so only the first failing check shows a dialog, and any failure
    // blocks saving.
    boolean inputOK = checkName() && checkFieldHeadingSelector() && checkLength() && checkDecimal();
    if (!inputOK) {
      m_editor.setPerformSave(false);
    }
    return inputOK;
  }

  /**
   * The name of the column is not allowed if name allready exists or if name is too short.
   * @return true or false.
   */
  private boolean checkName() {
    // The comparison is case-insensitive only on this side: other names are matched as stored. For
    // example, " ab " becomes "AB", whose length 2 fails the minimum of 3.
    String name = m_textName.getText().trim().toUpperCase();
    TableColumns tableColumns = (TableColumns)m_tableColumn.getParent();
    TableColumn currentColumn = null;
    for (int colNo=0; colNo<tableColumns.getNumberOfColumns(); colNo++) {
      currentColumn = tableColumns.selectColumn(colNo);
      // Identity comparison skips the column being edited, so its own stored name never counts as
      // a duplicate.
      if ((currentColumn != m_tableColumn) && currentColumn.getName().equals(name)) {
        m_textName.setFocus();
        MessageDialog.openError(m_textName.getShell(), Labels.getString("error"),Messages.getString("DBIEditor.error.name_exists", name));        
        return false;
      }
    }
    // If the name is less than 3 characters long alert the user.
    if (name.length()<3) {
      MessageDialog.openError(m_textName.getShell(), Labels.getString("error"),Messages.getString("DBIEditor.error.name_length", name));
      return false;
    }
    return true;
  }
  /**
   * The fieldHeading for a column is not allowed if fixed length is not five.
   * @return true or false.
   */
  private boolean checkFieldHeadingSelector() {
    final String fieldHeading = m_fieldHeadingSelector.getText().toUpperCase();
    if (fieldHeading.length() != 0 && fieldHeading.length() != 5) {
      m_fieldHeadingSelector.setFocus();
      String length = String.valueOf(5);
      MessageDialog.openError(m_fieldHeadingSelector.getShell(), Labels.getString("error"),Messages.getString("DBIEditor.error.incorrect_field_heading_length", length));
      
      return false;
    }
    return true;
  }
  /**
   * The length of the column must be greater than
   * zero.
   * @return true or false.
   */
  private boolean checkLength() {
    try {
      // If the length it not valid it will throw an exception.
      if (Integer.parseInt(m_textLength.getText())==0) {throw new NumberFormatException();}
    }
    catch (NumberFormatException e) {
      MessageDialog.openError(m_textLength.getShell(), Labels.getString("error"),Messages.getString("DBIEditor.error.incorrect_length"));
      return false;
    }
    return true;
  }
  /**
   * The decimal of the column must be a valid number if
   * the second type is selected.
   * @return true or false.
   */
  private boolean checkDecimal() {
    try {
   // If the decimal it not valid it will throw an exception.
      if (DBIConst.TYPE_TEXTS[1].equals(m_comboType.getText())) {
        Integer.parseInt(m_textDecimals.getText());
      }
    }
    catch (NumberFormatException e) {
      MessageDialog.openError(m_textLength.getShell(), Labels.getString("error"),Messages.getString("DBIEditor.error.incorrect_decimal"));
      return false;
    }
    return true;
  }
  /**
   * Update column object with the new information.
   */
  private void updateObject() {
    // Trimmed but not upper-cased, so the stored name keeps the case the user typed.
    m_tableColumn.setName(m_textName.getText().trim());
    m_tableColumn.setFieldHeading(m_fieldHeadingSelector.getText());
    m_tableColumn.getType().setName(DBIConst.convertToTypeValue(m_comboType.getText()));
    m_tableColumn.getType().setLength(m_textLength.getText().trim());
    m_tableColumn.getType().setDecimals(m_textDecimals.getText().trim());
    m_tableColumn.setEditCode(DBIConst.convertToEditCodeValue(m_comboEditCode.getText()));
  }
  
  /**
   * Checks if the fieldList is dirty.
   */
  public final boolean checkFieldList() {
    // No dirty box for columns!
    return true;
  }

  /**
   * @see IFormPart#setFocus()
   */
  public final void setFocus() {
    m_textName.setFocus();
  }

  /** 
   * @see IFormPart#dispose()
   */
  public final void dispose() {}
  
  /**
   * @see IFormPart#isDirty()
   */
  public final boolean isDirty() {
    // Dirty state belongs to the whole editor, not to this page.
    return m_editor.isDirty();
  }  
  
  /**
   * Set the editor dirty
   */
  protected final void setDirty(boolean dirty) {
    // Any change invalidates the last commit, so commit validates and writes again.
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
  
  /**
   * Class used for listening if a document is being modified.
   */
  protected final class GeneralModifyListener implements ModifyListener {
    public void modifyText(final ModifyEvent e) {
      setDirty(true);
    }
  }
  
  /**
   * Listens to changes to the fieldHeading selector.
   */
  protected final class FieldHeadingModifyListener implements ModifyListener {
    public void modifyText(final ModifyEvent e) {
      setFieldHeadingText();
      setDirty(true);
    }
  }
  
  /**
   * Listens to changes to the column name.
   */
  protected final class ColumnNameModifyListener implements ModifyListener {
    private TreeViewer m_subViewer;
    private Text      m_subText;
    /**
     * Creates a new ColumnNameModifyListener specifying the TreeViewer 
     * to refresh and the text from which to get the information
     *
     */
    public ColumnNameModifyListener(TreeViewer viewer,Text text) {
      m_subViewer = viewer;
      m_subText = text;
    }

    public void modifyText(final ModifyEvent event) {
      IStructuredSelection selection = (IStructuredSelection)m_subViewer.getSelection();
      TableColumn column = (TableColumn)selection.getFirstElement();
      // Every keystroke writes the untrimmed name into the element selected in the tree, before
      // commit or validation.
      column.setName(m_subText.getText());
      // A null property list makes the viewer refresh this element's label.
      m_subViewer.update(column,null);
    }
  }
  
  /**
   * Used for getting the Movex-text from Description. Can be used by several threads at once.
   */
  private final class TranslationGet extends Thread {
    /** The text fieldHeading. */
    private final String m_text;
    /**
     * Creates a thread that looks up the translation of a field heading.
     * @param text Text to get fieldHeading for.
     */
    public TranslationGet(final String text) {
      m_text = text;
    }
    /**
     * Get the translation.
     */
    public void run() {
      // The lookup runs off the UI thread; its result is handed back through asyncExec because SWT
      // widgets may only be touched on the display thread.
      final String translation = LangUtils.getTranslation(m_text, EditorUtils.getConfigProject(m_editor.getFile()), m_editor.getMovexSystem());
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          // The page may have been disposed before the lookup finishes.
          if (!m_textFieldHeading.isDisposed()) {
            m_textFieldHeading.setText(translation);
          }
        }
      });
    }
  }
  
  /**
   * Set the fieldHeading-textfield.
   */
  protected final void setFieldHeadingText() {
    final String fieldHeading = m_fieldHeadingSelector.getText().toUpperCase();
    // Only a complete 5-character heading is looked up; any other length clears the translation.
    if (fieldHeading.length() == 5) {
      new TranslationGet(fieldHeading).start();
    }
    else {
      m_textFieldHeading.setText("");
    }
  }

  /**
   * Selection listener for the type combo box.
   *
   */
  protected final class TypeSelectionListener implements SelectionListener {
    /**
     * Nothing to implement here.
     */
    public void widgetDefaultSelected(final SelectionEvent e) {
     
    }
    /**
     * Set Decimals.
     */
    public void widgetSelected(final SelectionEvent e) {
      int selectionIndex = m_comboType.getSelectionIndex();
      if (m_comboType.getItem(selectionIndex).equals(DBIConst.TYPE_TEXTS[0])) {
        m_textDecimals.setEditable(false);
        m_textDecimals.setEnabled(false);
        m_comboEditCode.select(0);
        m_comboEditCode.setEnabled(false);
      } else {
        // Switching to a type with decimals discards any earlier decimals value and resets it to
        // "0".
        m_textDecimals.setText("0");
        m_textDecimals.setEditable(true);
        m_textDecimals.setEnabled(true);
        m_comboEditCode.setEnabled(true);
      }
      // Reflows the form after fields change their enabled state.
      m_mform.reflow(true);
    }  
  }
  /**
   * Verify Listener for the decimals-text so only numbers are allowed.
   */
  protected final class VerifyDecimalInputListener implements VerifyListener {
    /**
     * Cuts of all characters that are not digits.
     */
    public void verifyText(final VerifyEvent e) {
     // This listener is shared by the length and decimals fields, and also filters pasted text.
     // Only ASCII 0 to 9 survive; for example, "1a2" becomes "12".
     for (int i=0;i<e.text.length();i++) {
       //Do no accept anything but digits
       if (e.text.charAt(i) > '9' ||
           e.text.charAt(i) < '0') {
         e.text = e.text.substring(0,i) + e.text.substring(i+1);
         // The index steps back because removal shifts the next character into position i, and
         // that character must be checked too.
         i--;
       }
     }
    }  
  }

  public final Object getObject() {
    return m_tableColumn;
  }
}
