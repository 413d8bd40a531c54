/*
 * Combines a read-only single-line text box with a "..." button for picking a field from the
 * system's data dictionary. Pressing the button opens a DataDictionaryBrowser seeded with the
 * current text and the remembered table name. When it returns, the chosen table and column are
 * stored, the table name is updated and the column name is written into the text box. Modify
 * listeners, tooltip and focus all go to the text box. getTable and getColumn report the last
 * browse and stay null until one has run; setTableName can preset the table beforehand.
 */
package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.common.dialogs.datadictionary.DataDictionaryBrowser;
import com.galtarel.mak.util.generators.TableDetails;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Similar to the Path Selector. However, this is used for MOVEX field selection.
 * Browses by opening the data dictionary browser.
 */
public final class FieldSelector extends Composite {

  /**
   * A new wait cursor is created for each browse and disposed when that browse ends.
   */
  protected Cursor m_busy;
  /** The system that this form accesses. */
  protected MovexSystem m_system;
  /**
   * Passed, together with m_system, to every DataDictionaryBrowser this widget opens.
   */
  protected IProject m_configProject;
  private Text m_field;
  private Button m_browse;
  /** The current table name. */
  private String m_tableName;
  /** The current table details. */
  private TableDetails m_tableDetails;
  /** The field details. */
  private TableDetails.Column m_column;


  /**
   * Builds the widget inside parent, using toolkit for form-style colours and borders.
   */
  public FieldSelector(Composite parent, FormToolkit toolkit,
      IProject configProject, MovexSystem system) {
    super(parent, SWT.NONE);
    m_system = system;
    m_configProject = configProject;
    createContents(toolkit);
  }


  /**
   * Constructor.
   * @param project .
   * @param system .
   */
  public FieldSelector(IProject project, MovexSystem system) {
    // Parents the widget on the active shell of the default display, so a shell must be active
    // when this is called.
    super(Display.getDefault().getActiveShell(), SWT.NONE);
    m_system = system;
    m_configProject = project;
    // Creates its own FormToolkit on this widget's display.
    createContents(new FormToolkit(getDisplay()));
  }


  /**
   * Enables this widget.
   * 
   * @param enable boolean
   */
  @Override
  public void setEnabled(boolean enable) {
    m_browse.setEnabled(enable);
    m_field.setEnabled(enable);
  }


  /**
   * Enables or disables the text field.
   * 
   * @param editable
   */
  public void setEditable(boolean editable) {
    // Only the text box changes; the browse button keeps its state, and the text stays read-only
    // because editing is switched off at creation.
    m_field.setEnabled(editable);
  }


  /**
   * Create the widgets.
   */
  private void createContents(FormToolkit toolkit) {
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    GridLayout layout = new GridLayout();
    // Three columns: the text spans two and the button takes one, giving a single row.
    layout.numColumns = 3;
    layout.verticalSpacing = 0;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    this.setLayout(layout);

    m_field = toolkit.createText(this, "", SWT.SINGLE);
    // Read-only, so the value changes only through the browser or setText.
    m_field.setEditable(false);
    GridData textData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
    textData.verticalIndent = 0;
    textData.horizontalIndent = 1;
    textData.horizontalSpan = 2;
    m_field.setLayoutData(textData);
    // create the browse button
    m_browse = toolkit.createButton(this, "...", SWT.FLAT);
    GridData browseButtonData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
    // Fixed width for the "..." button.
    browseButtonData.widthHint = 24;
    browseButtonData.verticalIndent = 0;
    browseButtonData.horizontalSpan = 1;
    m_browse.setLayoutData(browseButtonData);
    // register listener
    m_browse.addSelectionListener(new SelectionListener() {
      // Default selection does nothing; only a normal click opens the browser.
      public void widgetDefaultSelected(SelectionEvent e) {
      }


      @Override
      public void widgetSelected(SelectionEvent e) {
        browseField();
      }
    });
  }


  /**
   * Exposes the inner text box rather than the composite.
   */
  public Control getControl() {
    return m_field;
  }


  /**
   * Launch the data dictionary browser.
   */
  protected void browseField() {
    m_busy = new Cursor(Display.getDefault(), SWT.CURSOR_WAIT);
    getShell().setCursor(m_busy);

    DataDictionaryBrowser ddb = new DataDictionaryBrowser(getShell(), m_system, m_configProject, 1);
    // Seeds the browser with the current text and the last table name; the results are read as
    // soon as open returns.
    ddb.open(m_field.getText(), m_tableName);

    m_tableDetails = ddb.getSelectedTable();
    m_column = ddb.getSelectedField();
    // m_tableDetails and m_column are replaced even when null, but m_tableName and the text keep
    // their old values when nothing was chosen.
    if (m_tableDetails != null) {
      m_tableName = m_tableDetails.getName();
    }
    if (m_column != null) {
      // Setting the text fires any listeners added through addModifyListener.
      this.setText(m_column.getName());
    }

    // Restores the default cursor before releasing the cursor and the browser.
    getShell().setCursor(null);
    m_busy.dispose();
    ddb.dispose();
  }


  public String getText() {
    return m_field.getText();
  }


  public void setText(String text) {
    m_field.setText(text);
  }


  public void addModifyListener(ModifyListener listener) {
    m_field.addModifyListener(listener);
  }


  public void removeModifyListener(ModifyListener listener) {
    m_field.removeModifyListener(listener);
  }


  /**
   * Only seeds the next browse; m_tableDetails is left unchanged.
   */
  public void setTableName(String tableName) {
    m_tableName = tableName;
  }


  public TableDetails getTable() {
    return m_tableDetails;
  }


  public TableDetails.Column getColumn() {
    return m_column;
  }


  @Override
  public void setToolTipText(String text) {
    m_field.setToolTipText(text);
  }


  @Override
  public boolean setFocus() {
    // Focus goes to the text box; returns whether it accepted focus.
    boolean focus = m_field.setFocus();
    return focus;
  }

}
