/*
 * A dialog that lets the user type an entity name, lists the matching entities from the project's
 * system in a table, and copies the selected entries into the caller's EntityBrowseSearchTable.
 * Each text change that differs from the last handled text starts a processor. The processor runs
 * a list instruction and then a table-update instruction in the background. Selecting rows in the
 * result table enables Add and OK. Adding is capped so the target table holds at most 20 entries.
 * After each add attempt, the caller's two listeners are notified so the owning page can refresh
 * its status and count. The standard button bar is replaced by Add, OK and Cancel buttons inside
 * the dialog area.
 */
package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;

import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class EntityBrowseDialog extends Dialog {
  
//widget variables
  protected Table m_entityTable;
  protected Text m_entityName;
  /**
   * The last text for which a search was started, so a modify event with unchanged text does not
   * repeat the search.
   */
  protected String m_oldText;
  private Button m_buttonAdd;
  private Button m_buttonOK;
  private Button m_buttonCancel;

//domain variables
  private EntityBrowseSearchTable m_fileObjectsTable;
  private SelectionListener m_updatePageStatusListener;
  private SelectionListener m_countListener;
  private Project m_project;
  private String m_text;
  /**
   * The caller's map itself: doListEntities writes the "name" key into it, so the caller sees that
   * change.
   */
  private Map<String, Object> m_filter;
  
//constants
  protected static final Object LIST_FAMILY = "List&Update searchtable";


  
  protected EntityBrowseDialog(Shell parentShell, Project project, EntityBrowseSearchTable fileObjectsTable, SelectionListener updatePageStatusListener, SelectionListener countListener,  String text, Map<String, Object> filter) {
    
    super(parentShell);
    
    this.m_project                   = project;
    this.m_fileObjectsTable          = fileObjectsTable;
    this.m_updatePageStatusListener  = updatePageStatusListener;
    this.m_countListener             = countListener;
    this.m_text                      = text;
    this.m_filter                    = filter;
    
  }
  
  /**
   * The widgets must be built in this order. setText below fires the modify listener, and that
   * starts a search using m_entityTable, so the table must already exist. m_text must not be null,
   * since its length is read.
   */
  protected final Control createDialogArea(Composite parent) {
    
    // create composite
    Composite composite = new Composite(parent, SWT.NONE);
  
    // create layout
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    composite.setLayout(layout);
    
    // create layout data
    GridData data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.verticalAlignment = GridData.END;
    data.widthHint = 350;
    data.heightHint = 430;
    composite.setLayoutData(data);
    
    createEntityName(composite);
    createEntityList(composite);
    createButtons(composite);
    
    // A non-empty initial text starts a search at once through the modify listener.
    m_entityName.setText(m_text);
    // Places the caret at the end of the initial text.
    m_entityName.setSelection(m_text.length());
    
    return composite;
    
  }
  
  private void createEntityList(Composite composite) {
    
    // MULTI lets the user select several rows, which doAddEntity then adds together.
    m_entityTable = new Table(composite, SWT.BORDER|SWT.MULTI|SWT.FULL_SELECTION);
    GridData data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.verticalAlignment = GridData.BEGINNING;
    data.heightHint = 300;
    m_entityTable.setLayoutData(data);

    // Two columns: a narrow 20-pixel one and a 350-pixel one. The background update instruction
    // fills the rows.
    TableColumn tc = new TableColumn(m_entityTable, SWT.NONE);
    tc.setWidth(20);

    tc = new TableColumn(m_entityTable, SWT.NONE);
    tc.setWidth(350);

    m_entityTable.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      public void widgetSelected(SelectionEvent e) {
        doActivateButtons();
      }
    });
    
  }
  
  private void createEntityName(Composite composite) {
    
    // create label Entity
    Label fileLabel = new Label(composite, SWT.NONE);
    fileLabel.setText("Type an entity");
    GridData gd = new GridData();
    fileLabel.setLayoutData(gd);

    // create text where to enter entity
    m_entityName = new Text(composite, SWT.BORDER);
    gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = GridData.FILL;
    gd.verticalAlignment = GridData.BEGINNING;
    m_entityName.setLayoutData(gd);
    m_entityName.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // Skips text equal to the last handled value, so re-setting the same text does not search
        // again.
        if (m_entityName.getText().equals(m_oldText))
          return;
        doListEntities();
        m_oldText = m_entityName.getText();
      }
    });
    
  }
  
  /*
   * Lists entities based on filter
   */
  protected final void doListEntities()
    {
      String text = m_entityName.getText();
      
      // Empty text starts no search and leaves the current table rows as they are.
      if (text == null  || text.length() <= 0) {
        return;
      }
      
      // Create processor that runs the list and table update instructions in the background
      Processor processor = ProcessorFactory.create(LIST_FAMILY);
      // Must come before the list instruction is created, because that constructor reads "name"
      // from this map.
      m_filter.put("name", text);
      // Added first. Its run stores the result under FILE_OBJECTS and MOVEX_SYSTEM in the context,
      // which later instructions in the same processor can read. Both instructions share
      // LIST_FAMILY.
      processor.add(new EntityBrowseListInstruction(
                                m_project.getMovexSystem(), 
                                m_filter,
                                "List Entities", LIST_FAMILY));
      processor.add(new EntityBrowseUpdateTableInstruction(getShell(), 
                                m_entityTable, LIST_FAMILY));
      processor.run();
      
    }

  /**
   * Three right- and bottom-aligned buttons, each 60 pixels wide. Add and OK start disabled until
   * a row is selected.
   */
  private void createButtons(Composite parent) {
    
    final int BUTTON_WIDTH = 60;

    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout gl = new GridLayout();
    gl.numColumns = 3;
    gl.marginHeight = 5;
    gl.marginWidth = 0;
    composite.setLayout(gl);
    GridData gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.grabExcessVerticalSpace = true;
    gd.horizontalAlignment = GridData.END;
    gd.verticalAlignment = GridData.END;
    composite.setLayoutData(gd);

    m_buttonAdd = new Button(composite, SWT.PUSH);

    GridData bd = new GridData();
    bd.widthHint = BUTTON_WIDTH;

    m_buttonAdd.setLayoutData(bd);
    m_buttonAdd.setText("Add");
    m_buttonAdd.setEnabled(false);
    m_buttonAdd.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      public void widgetSelected(SelectionEvent e) {
        doAddEntity();
      }
    });

    m_buttonOK = new Button(composite, SWT.PUSH);

    bd = new GridData();
    bd.widthHint = BUTTON_WIDTH;

    m_buttonOK.setLayoutData(bd);
    m_buttonOK.setText("OK");
    m_buttonOK.setEnabled(false);
    m_buttonOK.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      public void widgetSelected(SelectionEvent e) {
        // Closes only if the add succeeded. If the limit is hit, the dialog stays open after the
        // error.
        if (doAddEntity())
          close();
      }
    });

    m_buttonCancel = new Button(composite, SWT.PUSH);

    bd = new GridData();
    bd.widthHint = BUTTON_WIDTH;

    m_buttonCancel.setLayoutData(bd);
    m_buttonCancel.setText("Cancel");
    m_buttonCancel.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      public void widgetSelected(SelectionEvent e) {
        close();
      }
    });
    
  }
  
  /*
   * Add entity
   */
  protected final boolean doAddEntity()
  {
    TableItem[] items = m_entityTable.getSelection();
    
    // Rejects the whole selection if it would push the target past 20 rows. With 17 rows present,
    // 5 selected gives 5 > 3, so an error is shown and nothing is added. With 3 selected, all 3
    // are added, making 20.
    if (items.length > 20 - m_fileObjectsTable.getItemCount()) {
      MessageDialog.openError(getShell(),
                          Labels.getString("error"), Messages.getString("GetWizard.max_entity_reached" , 
                              new String[] {String.valueOf(20), String.valueOf(m_fileObjectsTable.getItemCount())})); 
      // Listeners are called with a null event, so they must not rely on the event object.
      m_updatePageStatusListener.widgetSelected(null);
      m_countListener.widgetSelected(null);
      return false;
    }
    
    for (int i = 0; i < items.length; i++) {
      // Each row's data must be an EntityBrowseContentProposal, otherwise the cast throws.
      EntityBrowseContentProposal cp = (EntityBrowseContentProposal)items[i].getData();
        m_fileObjectsTable.display(cp);
    }
    
    m_countListener.widgetSelected(null);
    m_updatePageStatusListener.widgetSelected(null);
    
    return true;
  
  }
  
  /**
   * Returning null suppresses the standard OK and Cancel bar, because createButtons supplies the
   * buttons.
   */
  protected final Control createButtonBar(Composite parent) {
    
    return null;
    
  }
  
  protected final void doActivateButtons() {
    
    // Add and OK are enabled exactly when at least one row is selected.
    boolean status = m_entityTable.getSelectionCount() > 0;
    m_buttonOK.setEnabled(status);
    m_buttonAdd.setEnabled(status);
  
  }
  
}
