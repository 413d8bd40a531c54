/*
 * A modal dialog for picking one action log ID from a table. The table's rows come from an
 * IActionLogContentProvider, and the dialog adds its own IActionLogFilter to that provider when
 * the viewer is built and removes it again in close. While the dialog is open, the provider's
 * element list holds only logs matching the two text fields. Typing in either field refreshes the
 * viewer and switches the clear button's icon. open(String) sets the start text that
 * createDialogArea puts in the ID field, and okPressed records the single selected row's ActionID
 * for getSelectedActionLog.
 */
package com.galtarel.mak.ui.common.widgets.actionlog;

import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.AbstractMAKDialog;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.text.Labels;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * The Class ActionNumberChooser.
 */
public final class ActionNumberChooser extends AbstractMAKDialog implements
                ITableLabelProvider {

  /** The m_button search. */
  protected Button m_buttonSearch;

  /** The m_button stop. */
  protected Button m_buttonStop;

  /** The m_text action log. */
  protected Text m_textActionLog;

  /** The m_text description. */
  protected Text m_textDescription;

  /** The m_viewer. */
  protected TableViewer m_viewer;

  /** The m_clear button. */
  private Button m_clearButton;

  /** The m_clear disabled icon. */
  private Image m_clearDisabledIcon;

  /** The m_clear icon. */
  private Image m_clearIcon;

  /** The m_action log content provider. */
  private IActionLogContentProvider m_actionLogContentProvider;

  /** The m_filter. */
  private IActionLogFilter m_filter;

  /** The m_selected action log. */
  private ActionID m_selectedActionLog;

  /** The m_start text. */
  private String m_startText;

  /**
   * Instantiates a new action number chooser.
   * 
   * @param parentShell
   *          the parent shell
   * @param actionLogContentProvider
   *          the action log content provider
   */
  public ActionNumberChooser(Shell parentShell,
                  IActionLogContentProvider actionLogContentProvider) {
    super(parentShell);

    // The provider is shared with the caller; this dialog adds and removes its filter on it rather
    // than owning a private copy.
    m_actionLogContentProvider = actionLogContentProvider;

    // Both clear-button images are created here, before any widget exists, so updateClearButton
    // can swap them from the first modify event onwards.
    getImageDescriptors();
  }

  /**
   * Creates the clear button images.
   */
  private void getImageDescriptors() {
    ImageDescriptor clearIcon =
                    MAKUIPlugin.getImageDescriptor("icons/clear.gif");
    m_clearIcon = clearIcon.createImage();

    ImageDescriptor clearDisabledIcon =
                    MAKUIPlugin.getImageDescriptor("icons/clear_disabled.gif");
    m_clearDisabledIcon = clearDisabledIcon.createImage();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
   * .Composite)
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    parent.getShell().setText("Selection Action Number");
    Composite dialogArea = (Composite) super.createDialogArea(parent);
    createFilters(dialogArea);
    createViewer(dialogArea);

    // setText fires the ID field's modify listener, which updates the clear button and queues a
    // viewer refresh; this is why it has to run after createViewer has set m_viewer.
    m_textActionLog.setText(m_startText);
    // Places the caret after the start text so typing continues it.
    m_textActionLog.setSelection(m_startText.length());

    return dialogArea;
  }

  /**
   * Creates the filters.
   * 
   * @param parent
   *          the parent
   */
  private void createFilters(Composite parent) {
    Composite c = new Composite(parent, SWT.NONE);
    c.setLayout(new FormLayout());

    m_textActionLog = new Text(c, SWT.BORDER | SWT.SINGLE);
    m_textActionLog.setData("name");
    // The ID field accepts only upper-case letters, digits, hyphens and spaces, from one to
    // fourteen characters.
    TextUtil.applyAllowedInputFormat(m_textActionLog, "[A-Z0-9\\- ]{1,14}",
                    0);

    FormData actionLogData = new FormData();
    actionLogData.left = new FormAttachment(1, 0);
    actionLogData.top = new FormAttachment(0, 10);
    actionLogData.width = 100;
    m_textActionLog.setLayoutData(actionLogData);
    // The refresh is posted to run after the modify event returns. It is skipped if the table has
    // already been disposed, for example when the dialog closed first.
    m_textActionLog.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        updateClearButton();

        Display d = PlatformUI.getWorkbench().getDisplay();
        d.asyncExec(new Runnable() {

          @Override
          public void run() {
            if (m_viewer.getControl().isDisposed()) {
              return;
            }

            m_viewer.refresh();
          }
        });
      }
    });

    m_textDescription = new Text(c, SWT.BORDER | SWT.SINGLE);
    m_textDescription.setData("desc");
    FormData descData = new FormData();
    descData.left = new FormAttachment(m_textActionLog, 2);
    descData.top = new FormAttachment(0, 10);
    descData.width = 170;
    m_textDescription.setLayoutData(descData);
    // Unlike the ID field, a description edit refreshes the viewer at once instead of posting the
    // refresh.
    m_textDescription.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        updateClearButton();
        m_viewer.refresh();
      }
    });

    m_clearButton = new Button(c, SWT.PUSH);
    m_clearButton.setImage(m_clearDisabledIcon);

    FormData clearButtonData = new FormData();
    clearButtonData.left = new FormAttachment(m_textDescription, 5);
    clearButtonData.top = new FormAttachment(0, 10);
    clearButtonData.height = 20;
    clearButtonData.width = 20;
    m_clearButton.setLayoutData(clearButtonData);
    m_clearButton.setEnabled(false);
    // Clearing both fields fires both modify listeners, so the button disables itself and the
    // table shows every log again without extra code here.
    m_clearButton.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        m_textActionLog.setText("");
        m_textDescription.setText("");

      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {

      }
    });
  }

  /**
   * Update clear button.
   */
  protected void updateClearButton() {
    // The button is enabled when at least one field has text, and its icon is swapped to match.
    if (!(m_textActionLog.getText().length() > 0)
                    && !(m_textDescription.getText().length() > 0)) {
      m_clearButton.setEnabled(false);
      m_clearButton.setImage(m_clearDisabledIcon);
    } else {
      m_clearButton.setEnabled(true);
      m_clearButton.setImage(m_clearIcon);
    }

  }

  /**
   * Creates the viewer.
   * 
   * @param parent
   *          the parent
   */
  private void createViewer(Composite parent) {
    Composite c = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 0;
    c.setLayout(layout);
    c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // SWT.VIRTUAL lets the table create rows as they become visible, so label lookups happen per
    // shown row.
    m_viewer =
                    new TableViewer(c, SWT.BORDER | SWT.FULL_SELECTION
                                    | SWT.VIRTUAL);
    m_viewer.setContentProvider(m_actionLogContentProvider);
    m_viewer.setLabelProvider(this);

    m_viewer.getTable().setHeaderVisible(true);
    m_viewer.getTable().setLinesVisible(true);

    TableColumn task = new TableColumn(m_viewer.getTable(), SWT.NONE);
    task.setText(Labels.getString("action_number.id"));
    task.setWidth(114);

    TableColumn desc = new TableColumn(m_viewer.getTable(), SWT.NONE);
    desc.setText(Labels.getString("action_number.desc"));
    desc.setWidth(210);

    m_viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                    true));

    // A double-click with the first mouse button acts like OK, taking the double-clicked row as
    // the selection.
    m_viewer.getTable().addListener(SWT.MouseDoubleClick, new Listener() {

      @Override
      public void handleEvent(Event event) {
        if (event.button == 1) {
          okPressed();
        }
      }
    });

    // The first setInput is posted to run later. The provider's getElements ignores its argument,
    // so the empty string only starts the first fetch.
    Display d = PlatformUI.getWorkbench().getDisplay();
    d.asyncExec(new Runnable() {

      @Override
      public void run() {
        m_viewer.setInput("");
      }
    });

    // Matches every log when both fields are empty. Otherwise the log ID must start with the ID
    // text and the description must contain the description text, both case-sensitively. With ID
    // text "AB" and an empty description, "AB-12" matches because every string contains "", while
    // "XAB-1" does not.
    m_filter = new IActionLogFilter() {

      @Override
      public boolean match(final ActionLog log) {
        // A holder object carries the result out of the Runnable, because the inner class cannot
        // assign to a local variable of match.
        class Result {
          private Boolean m_value;

          public Result() {
            m_value = false;
          }

          public void setValue(boolean b) {
            m_value = b;
          }

          public boolean getValue() {
            return m_value;
          }
        }
        // Starts as false, so a log is rejected if the runnable returns early.
        final Result result = new Result();

        // The text widgets may only be read on the UI thread
        d.syncExec(new Runnable() {

          @Override
          public void run() {
            // Once the dialog's widgets are disposed, the result stays false and every log is
            // filtered out.
            if (m_textActionLog.isDisposed()) {
              return;
            }
            String idText = m_textActionLog.getText();

            if (idText.length() == 0
                            && m_textDescription.getText().length() == 0) {
              result.setValue(true);
              return;
            }

            result.setValue(log.getId().startsWith(idText)
                            && log.getDescription().contains(
                                            m_textDescription.getText()));
          }
        });

        return result.getValue();
      }
    };
    m_actionLogContentProvider.addActionLogFilter(m_filter);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.window.Window#getInitialSize()
   */
  @Override
  protected Point getInitialSize() {
    return new Point(360, 380);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java
   * .lang.Object, int)
   */
  @Override
  public Image getColumnImage(Object element, int columnIndex) {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.
   * lang.Object, int)
   */
  @Override
  public String getColumnText(Object element, int columnIndex) {
    // Column 0 shows the ActionID's own text and column 1 the description of its cached log. Any
    // other column or element type gets no text.
    if (element instanceof ActionID) {
      ActionID log = (ActionID) element;
      switch (columnIndex) {
        case 0:
          return log.toString();
        case 1:
          // Goes through the provider's cache, so rows already fetched for filtering are not
          // loaded again.
          return getLog(log.getActionLogIDString()).getDescription();
      }
    }
    return null;
  }

  /**
   * Gets the log.
   * 
   * @param id
   *          the id
   * @return the log
   */
  private ActionLog getLog(String id) {
    return m_actionLogContentProvider.getCachedActionLog(id);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.jface.viewers.ILabelProvider#addListener(org.eclipse.jface
   * .viewers.ILabelProviderListener)
   */
  @Override
  public void addListener(ILabelProviderListener listener) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
   */
  @Override
  public void dispose() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.jface.viewers.ILabelProvider#isLabelProperty(java.lang.Object
   * , java.lang.String)
   */
  @Override
  public boolean isLabelProperty(Object element, String property) {
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.jface.viewers.ILabelProvider#removeListener(org.eclipse.jface
   * .viewers.ILabelProviderListener)
   */
  @Override
  public void removeListener(ILabelProviderListener listener) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.window.Window#close()
   */
  @Override
  public boolean close() {
    // Removing the filter first means the shared provider stops reading this dialog's text widgets
    // once they are gone.
    m_actionLogContentProvider.removeActionLogFilter(m_filter);

    return super.close();
  }

  @Override
  public void okPressed() {
    // A row's data is the ActionID element the viewer placed there. The value is stored only when
    // exactly one row is selected; otherwise the earlier value, null after open, is kept.
    TableItem[] item = m_viewer.getTable().getSelection();
    if (item != null && item.length == 1) {
      m_selectedActionLog = (ActionID) item[0].getData();
    }
    super.okPressed();
  }

  /**
   * Gets the selected action log.
   * 
   * @return the selected action log
   */
  public ActionID getSelectedActionLog() {
    return m_selectedActionLog;
  }

  /**
   * Open.
   * 
   * @param text
   *          the text
   */
  public void open(String text) {
    m_startText = text;
    // Resets any choice from an earlier opening, so getSelectedActionLog returns null if the user
    // cancels or selects nothing.
    m_selectedActionLog = null;

    super.open();
  }

}
