package com.galtarel.mak.ui.editors.dbinterface.pages;

import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.Condition;
import com.galtarel.mak.ui.editors.dbinterface.model.Conditions;
import com.galtarel.mak.ui.editors.dbinterface.model.DBIConst;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * 
 *         Details page for <code>Condition</code> element,
 *         from the <code>Database Interface Editor</code>.
 *
 *
 */
public class ConditionDetails implements IDetailsPage,
                                         IValidatableDetails
{
  /** <code>IManagedForm</code> that this page is in. */
  private IManagedForm m_mform;

  /** Reference to owner editor. */
  private DatabaseInterfaceEditor m_editor;

  /** Reference to the viewer. */
  private TreeViewer m_viewer;
  
  /** 
   * <tt>String</tt> array containing the names of the columns in the
   * current <tt>Table</tt> element. */
  private String[] m_tableColumnNames;
  
  /** The <tt>Condition</tt> object shown on this page. */
  private Condition m_condition;
  
  /**
   * Data object for the columns in the current table.
   */
  private TableColumns m_tableColumns;

  /**
   * <tt>ModifyListener</tt> shared by all controls on this page.
   */
  private GeneralModifyListener m_generalModifyListener;

  /** <code>CCombo</code> for selecting the property. */
  private CCombo m_comboProperty;

  /** <code>CCombo</code> for selecting the table column name. */
  private CCombo m_comboName;

  /** <code>CCombo</code> for selecting the operator. */
  private CCombo m_comboOperator;

  /** <code>Text</code> for selecting the value. */
  private Text m_textValue;

	/**
	 * Set after a successful commit so that repeated commits do nothing. Any edit clears it again
	 * through setDirty.
	 */
	private boolean m_isCommited;

  /**
   * Constructor.
   * 
   * @param editor The owner editor.
   */
  public ConditionDetails(final DatabaseInterfaceEditor editor)
  {
    m_editor = editor;
    m_viewer = m_editor.getViewer();
    // Column data is taken once, at construction. It is refreshed in the viewer after every
    // commit.
    m_tableColumns = m_editor.getDBIModel().getTableData().getTableColumns();
  }

  /**
   * @see org.eclipse.ui.forms.IPartSelectionListener#initialize(IManagedForm)
   */
  public final void initialize(final IManagedForm mform)
  {
    m_mform = mform;
  }

  /**
   * @see org.eclipse.ui.forms.IDetailsPart#createContents(Composite)
   */
  public final void createContents(final Composite parent)
  {
    FormToolkit toolkit = m_mform.getToolkit();
    Composite client = FormUtils.createDetailsClientArea(parent, toolkit,
    		Labels.getString("DBIEditor.heading.Condition"));

    // Add general modify listener.
    m_generalModifyListener = new GeneralModifyListener();

    // Create label for the property name.
    toolkit.createLabel(client, Labels.getString("DBIEditor.property.colon"));
    
    // Create combo for property.
    m_comboProperty = new CCombo(client, SWT.READ_ONLY | SWT.FLAT);
    toolkit.adapt(m_comboProperty, true, false);
    m_comboProperty.setLayoutData(FormUtils.getTextData(3));
    
    // Create label for the NAME.
    toolkit.createLabel(client, Labels.getString("name.colon"));
    
    // Create <code>CCombo</code> on the right.
    m_comboName = new CCombo(client, SWT.FLAT);
    toolkit.adapt(m_comboName, true, false);
    m_comboName.setLayoutData(FormUtils.getTextData(3));


    // Create label for the OPERATOR.
    toolkit.createLabel(client, Labels.getString("DBIEditor.operator.colon"));
    
    // Create combo for operator.
    m_comboOperator = new CCombo(client, SWT.READ_ONLY | SWT.FLAT);
    toolkit.adapt(m_comboOperator, true, false);
    m_comboOperator.setLayoutData(FormUtils.getTextData(3));
    // The last entry of OPERATOR_VALUES is left out, so with N values only the first N-1 are
    // offered. If OPERATOR_VALUES were empty, the array size would be -1 and creating it would
    // throw NegativeArraySizeException.
    String[] operatorItems = new String[DBIConst.OPERATOR_VALUES.length - 1];
    for (int itemNo = 0; itemNo < operatorItems.length; itemNo++) {
      operatorItems[itemNo] = DBIConst.OPERATOR_VALUES[itemNo];
    }
    m_comboOperator.setItems(operatorItems);

    // Create label for the VALUE.
    toolkit.createLabel(client, Labels.getString("DBIEditor.value.colon"));
    
    // Create text for Value.
    m_textValue = toolkit.createText(client, "", SWT.SINGLE);
    m_textValue.setLayoutData(FormUtils.getTextData(3));
    // The pattern admits one or more characters, none of them a double or a single quote.
    TextUtil.applyAllowedInputFormat(m_textValue, "[^\"']{1,}", 2);
  }
  
  /**
   * Update controls with data from <tt>Condition</tt> element.
   */
  private void update()
  {
	// Each update step detaches the shared listener while it fills its control. Loading a
	// condition therefore does not mark the editor dirty.
	updateProperty();
    
    // Column names are read again on every update, so the name combo and checkName both use the
    // table's current columns.
    m_tableColumnNames = m_editor.getDBIModel().getTableData()
                              .getTableColumns().getColumnNames();

    m_comboName.setItems(m_tableColumnNames);
    
    updateName();
    updateOperator();
    updateValue();
  }
  
  /**
   * Update property name.
   */
  private void updateProperty() {
    m_comboProperty.removeModifyListener(m_generalModifyListener);

    // The first condition (number 0) takes no property. Its combo holds one empty item and is
    // disabled, so updateObject stores an empty property for it.
    if (((Conditions) m_condition.getParent()).getConditionNumber(m_condition) == 0) {
      m_comboProperty.setItems(new String[]{""});
      m_comboProperty.setEnabled(false);
    }
    else {
      m_comboProperty.setItems(DBIConst.PROPERTY_VALUES);
      m_comboProperty.setEnabled(true);
    }

    // Defaults to the first entry. A stored property that is not in PROPERTY_VALUES is not shown.
    m_comboProperty.select(0);
    
    if (((Conditions) m_condition.getParent()).getConditionNumber(m_condition) != 0
        && m_condition.getProperty() != null)
    {
      int index = m_comboProperty.indexOf(m_condition.getProperty());
      if (index >= 0)
      {
        m_comboProperty.select(index);
      }
    }

    m_comboProperty.addModifyListener(m_generalModifyListener);
  }


  /**
   * Update the column name.
   */
  private void updateName()
  {
    m_comboName.removeModifyListener(m_generalModifyListener);

    // Default selection:
    m_comboName.select(0);
    
    if (m_condition.getName() != null)
    {
      // The name combo is editable, so a name that is not among the columns is still shown as
      // text. checkName rejects it at commit.
      int index = m_comboName.indexOf(m_condition.getName());
      if (index >= 0)
      {
        m_comboName.select(index);
      }
      else
      {
        // Put in the value given.
        m_comboName.setText(m_condition.getName());
      }
    }

    m_comboName.addModifyListener(m_generalModifyListener);
  }

  /**
   * Update the operator.
   */
  private void updateOperator()
  {
    m_comboOperator.removeModifyListener(m_generalModifyListener);

    // Default selection:
    m_comboOperator.select(0);
    
    if (m_condition.getOperator() != null)
    {
      // A stored operator not in the combo falls back to the first item. This includes the last
      // OPERATOR_VALUES entry, which is never offered.
      int index = m_comboOperator.indexOf(m_condition.getOperator());
      if (index >= 0)
      {
        m_comboOperator.select(index);
      }
    }

    m_comboOperator.addModifyListener(m_generalModifyListener);
  }

  /**
   * Update the value.
   */
  private void updateValue()
  {
    m_textValue.removeModifyListener(m_generalModifyListener);

    m_textValue.setText("");
    // Typed input is capped at 25 characters.
    m_textValue.setTextLimit(25);
    if (m_condition.getValue() != null)
    {
      m_textValue.setText(m_condition.getValue());
    }
    
    m_textValue.addModifyListener(m_generalModifyListener);
  }

  /**
   * @see org.eclipse.ui.forms.IPartSelectionListener#selectionChanged(IFormPart, ISelection)
   */
  public final void selectionChanged(final IFormPart part,
                                     final ISelection selection)
  {
    IStructuredSelection ssel = (IStructuredSelection) selection;
    
    if (ssel.size() >= 1)
    {
      m_condition = (Condition) ssel.getFirstElement();
    }
    else
    {
      m_condition = null;
    }

    update();
  }

  /**
   * @see com.galtarel.mak.ui.editors.IValidatableDetails#commit(boolean)
   */
  public final void commit(boolean onSave)
  {
    // A failed check leaves the flag false, so the next commit validates again.
    if(!m_isCommited && checkInput()){
      // Update the condition object.
      updateObject();
      // Both the parent and the table columns are refreshed, so their tree labels show the new
      // values.
      m_viewer.refresh(m_condition.getParent());
      m_viewer.refresh(m_tableColumns);
      m_isCommited = true;
    }
  }

  public final boolean checkInput()
  {
  	boolean isOk = checkName();
  	
  	if(!isOk){
  		// A rejected name also blocks the pending save.
  		m_editor.setPerformSave(false);
  	}
  	
  	return isOk;
  }


/**
 * Checks whether the column name is 
 * one of the columns of the current table.
 */
private boolean checkName()
{
  // The text is trimmed and upper-cased before comparing, so a column name containing lower case
  // never matches. For example, " id " is compared as "ID".
  String name = m_comboName.getText().trim().toUpperCase();

  boolean nameIsPresent = false;
  for (int i=0; i<m_tableColumnNames.length; i++)
  {
    if (name.equals(m_tableColumnNames[i]))
    {
      nameIsPresent = true;
      break;
    }
  }

  if (!nameIsPresent)
  {
    // Focus goes back to the name combo so the user can correct it after the dialog closes.
    m_comboName.setFocus();
    MessageDialog.openError(m_comboName.getShell(),
                            Labels.getString("error"),
                            Messages.getString("DBIEditor.error.name_is_not_column", name));
    return false;
  }
  
  return true;
}

  /**
   * Update the Condition object with data from the controls.
   */
  private void updateObject()
  {
    // The name is stored as typed, without trimming or upper-casing. Only the value is trimmed.
    m_condition.setProperty(m_comboProperty.getText());
    m_condition.setName(m_comboName.getText());
    m_condition.setOperator(m_comboOperator.getText());
    m_condition.setValue(m_textValue.getText().trim());
  }

  /**
   * @see IPart#setFocus()
   */
  public final void setFocus()
  {
    m_comboName.setFocus();
  }

  /**
   * @see org.eclipse.ui.forms.IPart#dispose()
   */
  public final void dispose()
  {

  }

  /**
   * @see com.galtarel.mak.ui.editors.IValidatableDetails#isDirty()
   */
  public final boolean isDirty()
  {
    // Dirty state belongs to the whole editor, not to this page.
    return m_editor.isDirty();
  }


  /** @param dirty ..*/
  protected final void setDirty(boolean dirty)
  {
  	// Any edit clears the committed flag so that the next commit runs again.
  	m_isCommited = false;
    m_editor.setDirty(dirty);
  }

  

  /**
   * @see org.eclipse.ui.forms.IPart#isStale()
   */
  public final boolean isStale()
  {
    return false;
  }

  /**
   * @see org.eclipse.ui.forms.IPart#refresh()
   */
  public final void refresh()
  {
    update();
  }

  /**
   * @see org.eclipse.ui.forms.IPart#setFormInput(Object)
   */
  public final boolean setFormInput(final Object input)
  {
    return false;
  }

  /**
   * Listener for when changes are made on the page.
   */
  protected final class GeneralModifyListener implements ModifyListener
  {
    /**
     * @see ModifyListener#modifyText(ModifyEvent)
     */
    public void modifyText(final ModifyEvent e)
    {
      setDirty(true);
    }
  }
  public final Object getObject(){
  	return m_condition;
  }
  /**
   * Nothing to check
   */
  public final boolean checkFieldList() {
	return true;
  }

}
