/*
 * Lays out a "Show logfile:" label, a combo to its right and a bordered text box below them using
 * a FormLayout. The three-argument constructor attaches the widget to all four edges of its parent
 * and builds the children. The two-argument constructor leaves it empty with no layout.
 */
package com.galtarel.mak.ui.common.widgets;

import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A viewer for displaying the contents of a text file.
 *
 */
public final class LogFileViewer extends Composite {

  private Label m_label;
  private Combo m_logfileCombo;
  private Text m_logText;


  /**
   * Creates a bare composite with no layout and no children.
   */
  public LogFileViewer(Composite parent, int style) {
    super(parent, style);
  }


  /**
   * Constructor.
   *
   * @param parent Composite
   * @param folder The folder with log files.
   * @param filter The filter to use when selecting log files.
   */
  public LogFileViewer(Composite parent, IPath folder, String filter) {
    super(parent, SWT.NONE);


    // Set Layout Data and LayoutManager on itself.
    FormData data = new FormData();
    // Attaching the edges at 0% and 100% makes the widget fill its parent, which must use a
    // FormLayout.
    data.top = new FormAttachment(0, 0);
    data.left = new FormAttachment(0, 0);
    data.right = new FormAttachment(100, 0);
    data.bottom = new FormAttachment(100, 0);
    this.setLayoutData(data);
    // Calls the private no-argument setLayout, not Composite.setLayout(Layout).
    setLayout();


    // Create the contents.
    createLogFileCombo();
    createLogFileText();
    // Sizes the widget to its preferred size.
    this.pack();
  }


  private void createLogFileText() {
    m_logText = new Text(this, SWT.BORDER);
    m_logText.setText("text2");
    FormData data = new FormData();
    // The text lines up with the label's left edge, sits 5 pixels below the combo and stretches to
    // the right and bottom edges.
    data.left = new FormAttachment(m_label, 0, SWT.LEFT);
    data.right = new FormAttachment(100, 0);
    data.top = new FormAttachment(m_logfileCombo, 5, SWT.BOTTOM);
    data.bottom = new FormAttachment(100, 0);
    m_logText.setLayoutData(data);
  }


  private void setLayout() {
    FormLayout formLayout = new FormLayout();
    // Leaves a 5-pixel top margin and a 2-pixel bottom margin, with no side margins.
    formLayout.marginTop = 5;
    formLayout.marginLeft = 0;
    formLayout.marginBottom = 2;
    formLayout.marginRight = 0;
    this.setLayout(formLayout);
  }


  private void createLogFileCombo() {
    m_label = new Label(this, SWT.NONE);
    m_label.setText("Show logfile:");
    FormData data = new FormData();
    // An empty FormData places the label at the top-left, inside the margins.
    m_label.setLayoutData(data);

    m_logfileCombo = new Combo(this, SWT.NONE);
    m_logfileCombo.setItems(new String[] { "Item 1", "Item 2", "Item 2" });
    m_logfileCombo.setText("combo1");
    data = new FormData();
    // The combo starts 5 pixels to the right of the label and ends at 25% of the widget's width.
    data.left = new FormAttachment(m_label, 5, SWT.DEFAULT);
    data.right = new FormAttachment(25, 0);
    // Centres the combo vertically on the label, then shifts it down by 5 pixels.
    data.top = new FormAttachment(m_label, 5, SWT.CENTER);
    m_logfileCombo.setLayoutData(data);
  }

}
