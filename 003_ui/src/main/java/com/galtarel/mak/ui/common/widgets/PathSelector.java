package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.ui.text.Labels;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * A text field with a browse button for selecting a file or directory.
 */
public final class PathSelector extends Composite {

  private Text m_pathText;
  private Button m_pathButton;


  /**
   * Constructor.
   * @param parent
   * @param style
   * @param isFile boolean
   */
  public PathSelector(Composite parent, int style, boolean isFile) {
    super(parent, style);

    // Set Layout on itself.
    GridLayout layout = new GridLayout();
    // Two columns: the text field grabs the spare width and the button sits at its natural size.
    layout.numColumns = 2;
    layout.verticalSpacing = 0;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    this.setLayout(layout);

    // Set Layout Data on itself.
    GridData layoutData = new GridData(SWT.FILL, SWT.NONE, true, false);
    this.setLayoutData(layoutData);

    // Create the contents.
    m_pathText = createText(this, true);
    m_pathButton = createBrowseButton(this, m_pathText, isFile);
  }


  /**
   * Create the text field.
   * 
   * @param parent Composite
   * @param border boolean
   * @return a text field
   */
  private Text createText(Composite parent, boolean border) {
    Text textArea = null;
    if (border) {
      textArea = new Text(parent, SWT.SINGLE | SWT.BORDER);
    } else {
      textArea = new Text(parent, SWT.SINGLE);
    }
    GridData layoutData = new GridData(SWT.FILL, SWT.NONE, true, false);
    textArea.setLayoutData(layoutData);
    return textArea;
  }


  /**
   * Create a browse button.
   * <p>
   * Sets the text field as the 'data' of the button.
   * 
   * @param parent the parent composite
   * @return the browse button
   */
  private Button createBrowseButton(Composite parent, Text editor, final boolean isFile) {
    Button browseButton = new Button(parent, SWT.PUSH);
    browseButton.setText(Labels.getString("browse.short"));
    // The listener finds its target through the button's data rather than a field. Changing the
    // data sends the result to another Text.
    browseButton.setData(editor);
    browseButton.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        selected(e);
      }


      public void widgetDefaultSelected(SelectionEvent e) {
        selected(e);
      }


      // Clicks and default selection go the same way. isFile, fixed at construction, chooses the
      // file or directory dialog.
      private void selected(SelectionEvent e) {
        Object button = e.getSource();
        if (button instanceof Button) {
          Object widget = ((Button)button).getData();
          if (widget instanceof Text) {
            if (isFile) {
              selectFile((Text)widget);
            } else {
              selectDirectory((Text)widget);
            }
          }
        }
      }
    });
    return browseButton;
  }


  /**
   * @return Returns the pathText.
   */
  public Text getText() {
    return m_pathText;
  }


  /**
   * @return Returns the pathButton.
   */
  public Button getBrowseButton() {
    return m_pathButton;
  }


  /**
   * Select a directory and put its path into the given text widget.
   */
  protected void selectDirectory(Text text) {
    DirectoryDialog dd = new DirectoryDialog(this.getShell());
    File dir = new File(text.getText());
    // Walks up to the nearest ancestor that exists. For C:\work\missing\a, the dialog opens in
    // C:\work if that exists. If no ancestor exists, the raw text is used.
    while (dir != null && !dir.exists()) {
      dir = dir.getParentFile();
    }
    if (dir != null) {
      dd.setFilterPath(dir.getAbsolutePath());
    }
    else {
      dd.setFilterPath(text.getText());
    }
    String selection = dd.open();
    // A null result means the dialog was cancelled, so the text keeps its value.
    if (selection != null) {
      text.setText(selection);
    }
  }


  protected void selectFile(Text text) {
    FileDialog fd = new FileDialog(this.getShell());
    File file = new File(text.getText());
    // Same walk as selectDirectory. A path that exists is passed to the dialog as is, even when it
    // names a file.
    while (file != null && !file.exists()) {
      file = file.getParentFile();
    }
    if (file != null) {
      fd.setFilterPath(file.getAbsolutePath());
    }
    else {
      fd.setFilterPath(text.getText());
    }
    String selection = fd.open();
    if (selection != null && text != null) {
      text.setText(selection);
    }
  }


  /**
   * Enabled this widget and its children.
   * 
   * @param enabled
   */
  @Override
  public void setEnabled(boolean enabled) {
    // Children are set explicitly and then the composite itself, so all three states match.
    m_pathText.setEnabled(enabled);
    m_pathButton.setEnabled(enabled);
    super.setEnabled(enabled);
  }


  public String getSelectedPath() {
    // After dispose this returns an empty string instead of touching the disposed text.
    if (!isDisposed()) {
      return m_pathText.getText();
    }
    return "";
  }


  public void setPath(String path) {
    // A null path clears the field instead of being passed to the Text.
    if (path == null) {
      m_pathText.setText("");
    } else {
      m_pathText.setText(path);
    }
  }


  public void setPath(IPath path) {
    if (path == null) {
      m_pathText.setText("");
    } else {
      // Shown with the platform's separators, for example backslashes on Windows.
      m_pathText.setText(path.toOSString());
    }
  }


  public void addPathModifyListener(ModifyListener listener) {
    m_pathText.addModifyListener(listener);
  }


  public void addPathFocusListener(FocusListener listener) {
    m_pathText.addFocusListener(listener);
  }


}
