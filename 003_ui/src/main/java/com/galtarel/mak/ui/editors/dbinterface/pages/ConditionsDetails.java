package com.galtarel.mak.ui.editors.dbinterface.pages;

import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.model.Conditions;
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
 * 
 *         Details page for <code>Conditions</code> element,
 *         from the <code>Database Interface Editor</code>.
 *
 *
 */
public class ConditionsDetails implements IDetailsPage,
                                          IValidatableDetails
{
  /** <code>IManagedForm</code> that this page is in. */
  private IManagedForm m_mform;

  /** Reference to owner editor. */
  private DatabaseInterfaceEditor m_editor;

  /** Reference to the viewer. */
  private TreeViewer m_viewer;
  
  /** The <tt>Conditions</tt> object. */
  private Conditions m_conditions;
  
  /** <code>Text</code> for number of conditions. */
  private Text m_textNumberOfConditions;

	/**
	 * Starts false. Only a successful commit sets it, and only setDirty clears it.
	 */
	private boolean m_isCommited;

  /**
   * Constructor.
   * 
   * @param editor The owner editor.
   */
  public ConditionsDetails(final DatabaseInterfaceEditor editor)
  {
    m_editor = editor;
    m_viewer = m_editor.getViewer();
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
    		Labels.getString("DBIEditor.heading.Conditions"));

    // Create label for the number of conditions.
    toolkit.createLabel(client, Labels.getString("DBIEditor.numberOfConditions.colon"));
    
    // Create read-only text for the number of conditions.
    m_textNumberOfConditions = toolkit.createText(client, "", SWT.SINGLE);
    m_textNumberOfConditions.setLayoutData(FormUtils.getTextData(3));
    // The count is for display only: it is neither editable nor enabled, and no modify listener is
    // attached to it.
    m_textNumberOfConditions.setEditable(false);
    m_textNumberOfConditions.setEnabled(false);
  }
  
  /**
   * Update controls with data from <tt>Conditions</tt> element.
   */
  private void update()
  {
    updateNumberOfConditions();
  }
  
  
  /**
   * Update number of conditions.
   */
  private void updateNumberOfConditions()
  {
  	// Cleared first, so a failing count lookup leaves the field empty instead of showing the
  	// previous element's count.
  	m_textNumberOfConditions.setText("");
  	
    int numberOfConditions = m_conditions.getNumberOfConditions(); 
    m_textNumberOfConditions.setText(Integer.toString(numberOfConditions));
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
      m_conditions = (Conditions) ssel.getFirstElement();
    }
    else
    {
      m_conditions = null;
    }

    update();
  }

  /**
   * @see com.galtarel.mak.ui.editors.IValidatableDetails#commit(boolean)
   */
  public final void commit(boolean onSave)
  {
  	// After the first commit, later commits are skipped until setDirty is called.
  	if(!m_isCommited && checkInput()){
      // Update the conditions object.
      updateObject();
      // The parent is refreshed so its tree label reflects this element.
      m_viewer.refresh(m_conditions.getParent());
      m_isCommited = true;
    }
  }

  public final boolean checkInput()
  {
    // No field on this page can be edited, so the input always passes.
    boolean inputOK = true;
    
    return inputOK;
  }


  /**
   * Update the <tt>Conditions</tt> object with data from the controls.
   */
  private void updateObject()
  {
  }

  /**
   * @see IPart#setFocus()
   */
  public final void setFocus()
  {
    m_textNumberOfConditions.setFocus();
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

  public final Object getObject(){
  	return m_conditions;
  }
  /**
   * Nothing to check
   */
  public final boolean checkFieldList() {
	return true;
  }
}
