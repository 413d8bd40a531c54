/*
 * Lists every project from ProjectRoot and lets the user pick one or, with multiSelection,
 * several. Each list selection event copies the viewer's selection into m_selectedProjects and
 * re-evaluates the OK button, which stays disabled while the selection is empty. createContents
 * runs that same check once the button bar exists, so OK starts disabled.
 */
package com.galtarel.mak.ui.common.dialogs;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.util.MAKException;

import java.util.Iterator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * A list dialog showing all the projects.
 */
public final class ProjectSelectionDialog extends Dialog {

  /**
   * Fixed width in pixels shared by the label and the list so both line up.
   */
  private final static int DLG_WIDTH = 400;

  /**
   * Starts as an empty array, so updateButtonStatus can read its length before any selection.
   */
  protected Project[] m_selectedProjects;

  protected ListViewer m_projectSelector;

  private boolean m_multiSelection;

  private String m_title;

  public ProjectSelectionDialog(Shell parentShell, String title, boolean multiSelection) {
    super(parentShell);
    m_title = title;
    m_multiSelection = multiSelection;
    // Initialised here so the selection array is never null, even if the user never touches the
    // list.
    m_selectedProjects = new Project[0];
  }

  public ProjectSelectionDialog(IShellProvider parentShell, String title, boolean multiSelection) {
    super(parentShell);
    m_title = title;
    m_multiSelection = multiSelection;
    m_selectedProjects = new Project[0];
  }

  protected Control createDialogArea(Composite parent) {
    getShell().setImage(MAKUIPlugin.getImage("icons/logo.gif"));
    Composite composite = (Composite) super.createDialogArea(parent);
    FormLayout layout = new FormLayout();
    layout.marginHeight = 5;
    layout.marginWidth = 5;
    composite.setLayout(layout);

    Control ctrl = createLabel(composite);
    createList(composite, ctrl);

    return composite;
  }

  private Control createLabel(Composite composite) {
    Label label = new Label(composite, SWT.WRAP);
    label.setText(m_title);
    FormData layoutData = new FormData();
    layoutData.width = DLG_WIDTH;
    label.setLayoutData(layoutData);
    return label;
  }

  private void createList(Composite composite, Control sibling) {
    int style = SWT.BORDER;
    // Without SWT.MULTI the list allows only one selected entry.
    if (m_multiSelection)
      style |= SWT.MULTI;
    
    List list = new List(composite, style);
    FormData layoutData = new FormData();
    // Attaches the list's top to the label's bottom with a 5-pixel gap; the height is fixed at 150
    // pixels.
    layoutData.top = new FormAttachment(sibling, 5, -1);
    layoutData.height = 150;
    layoutData.width = DLG_WIDTH;
    list.setLayoutData(layoutData);

    m_projectSelector = new ListViewer(list);

    try {
      // If loading fails an error is shown and the dialog still opens with whatever was added
      // before the failure, possibly nothing.
      java.util.List projects = ProjectRoot.getInstance().getProjects();
      for (Iterator iter = projects.iterator(); iter.hasNext();) {
        // No label provider is set, so the viewer shows each project through its toString().
        m_projectSelector.add(iter.next());
      }
    } catch (MAKException e) {
      MAKUIPlugin.getDefault().showError("Failed to list projects", e);
    }

    list.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }

      public void widgetSelected(SelectionEvent e) {
        IStructuredSelection selection = (IStructuredSelection) m_projectSelector
          .getSelection();
        // The typed target array means every selected element must be a Project, or toArray
        // throws.
        m_selectedProjects = (Project[]) selection.toList().toArray(
            new Project[selection.size()]);
        updateButtonStatus();
      }
    });
  }

    /**
     * Return the selected projects.
     * 
     * @return the projects selected.
     */
  public Project[] getSelectedProjects() {
    return m_selectedProjects;
  }

  protected Control createContents(Composite parent) {
    Control ctrl = super.createContents(parent);
    // The button bar only exists after super.createContents, so the initial check has to run here.
    updateButtonStatus();
    return ctrl;
  }

  protected void updateButtonStatus() {
    // Enables OK when at least one project is selected.
    getButton(IDialogConstants.OK_ID).setEnabled(m_selectedProjects.length > 0);
  }

}
