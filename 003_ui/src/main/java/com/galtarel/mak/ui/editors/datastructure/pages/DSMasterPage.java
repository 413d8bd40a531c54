/*
 * Builds the master side of a master/details form for a data structure editor: a titled section
 * with a version label, a table of fields and a vertical toolbar of field actions.
 * createMasterPart creates the table viewer over the editor's model manager and hands it to the
 * editor. On each selection change the current details page is asked to validate first. If
 * validation fails, the selection is put back on the object being edited; otherwise pending edits
 * are committed and the selection is passed on to the managed form. Action enablement depends only
 * on whether the selection is empty, and the form toolbar switches the sash between horizontal and
 * vertical layouts.
 */
package com.galtarel.mak.ui.editors.datastructure.pages;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.IMasterViewer;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.datastructure.DataStructureEditor;
import com.galtarel.mak.ui.editors.datastructure.actions.AddAction;
import com.galtarel.mak.ui.editors.datastructure.actions.DeleteAction;
import com.galtarel.mak.ui.editors.datastructure.actions.DownAction;
import com.galtarel.mak.ui.editors.datastructure.actions.ImportAction;
import com.galtarel.mak.ui.editors.datastructure.actions.PrefixAction;
import com.galtarel.mak.ui.editors.datastructure.actions.UpAction;
import com.galtarel.mak.ui.editors.datastructure.model.DSField;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class DSMasterPage extends MasterDetailsBlock implements IMasterViewer
{
  /**
   * Null until createViewer runs inside createMasterPart, so every method that touches the viewer
   * depends on that call having happened.
   */
  protected TableViewer m_viewer;
  protected DataStructureEditor m_editor;
  /**
   * Kept in a field so the same listener instance can be detached and re-attached around selection
   * changes made by code.
   */
  private ISelectionChangedListener m_viewerSelectionChangedListener;
  
  private DeleteAction m_deleteAction;
  private AddAction m_addAction;
  private ImportAction m_importAction;
  private UpAction m_upAction;
  private DownAction m_downAction;
  private PrefixAction m_prefixAction;
 
  /**
   * Read once in the constructor. It chooses the sixth table column and is passed to the label
   * provider, so the columns and labels follow the same mode.
   */
  private boolean m_isMI;
  
  public DSMasterPage(DataStructureEditor editor)
  {
    m_editor = editor;
    m_isMI = m_editor.isMI();
  }
  
  /**
   * Order matters here: the viewer must exist before it is given to the editor, and makeActions
   * must run before the toolbar is built, because addActions wraps the action fields and would
   * otherwise wrap nulls.
   */
  protected final void createMasterPart(final IManagedForm managedForm, Composite parent)
  {
    final FormToolkit toolkit = managedForm.getToolkit();
    
    final Section section = toolkit.createSection(parent, Section.TITLE_BAR);
    section.setText("Fields");
    section.marginWidth = 10;
    section.marginHeight = 5;
    GridData gdSection = new GridData();
    gdSection.minimumWidth = 400;
    section.setLayoutData(gdSection);
 
    final Composite client = toolkit.createComposite(section, SWT.WRAP);
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    layout.marginWidth = 2;
    layout.marginHeight = 2;
    client.setLayout(layout);
    toolkit.paintBordersFor(client);
   
    Composite versionComp = toolkit.createComposite(client, SWT.WRAP);
    GridLayout versionLayout = new GridLayout();
    versionLayout.numColumns = 2;
    versionLayout.marginWidth = 2;
    versionLayout.marginHeight = 2;
    versionComp.setLayout(versionLayout); 
    GridData gd = new GridData();
    gd.horizontalSpan = 2;
    versionComp.setLayoutData(gd);
    
    String version = m_editor.getModelManager().getClassVersion();
    final Label versionLabel = toolkit.createLabel(versionComp, "Version:");
    final Label versionText = toolkit.createLabel(versionComp, version, SWT.WRAP);
    final GridData labelData = new GridData();
    // Starting width only; the resize listener below replaces it as soon as the section is
    // resized.
    labelData.widthHint=230;
    versionText.setLayoutData(labelData);
    section.addControlListener(new ControlAdapter()
    {
      @Override
      public void controlResized(ControlEvent e)
      {
        //Resize the label to follow the section width
        labelData.widthHint= section.getSize().x - 90;
        versionText.setLayoutData(labelData);
        // Lays the section out again so the changed width hint takes effect at once.
        section.layout(true);        
      }
    });
    
    toolkit.paintBordersFor(versionComp);
    versionLabel.setFont(section.getFont());
    
    Table table = createTable(client, toolkit);
    createViewer(table);
    // Called after createViewer so the editor receives the viewer that was just built, not null.
    m_editor.setViewer(m_viewer);
    
    Composite buttons = toolkit.createComposite(client, SWT.WRAP);
    gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
    gd.heightHint=200;
    buttons.setLayoutData(gd);
    GridLayout buttonLayout = new GridLayout();
    buttonLayout.numColumns = 1;
    buttonLayout.marginWidth = 2;
    buttonLayout.marginHeight = 2;
    buttons.setLayout(buttonLayout);
    makeActions();
    createInFormToolBarManager(buttons, toolkit, (SWT.FLAT | SWT.VERTICAL));
       
    section.setClient(client);
    final SectionPart sectionPart = new SectionPart(section);
    managedForm.addPart(sectionPart);
    
    m_viewerSelectionChangedListener = new ISelectionChangedListener()
    {
      public void selectionChanged(SelectionChangedEvent event)
      {
        DetailsPart part = getCurrentDetailsPart();
        boolean inputOk = true;
        // Only details pages that implement IValidatableDetails are checked; any other page counts
        // as valid input.
        if(part.getCurrentPage() instanceof IValidatableDetails)
        {
          IValidatableDetails details = (IValidatableDetails)part.getCurrentPage();          
          inputOk = details.checkInput();
          if(inputOk == false)
          {
            Object editedObject = details.getObject();
            if(editedObject != null)
            {
              // Detaching first keeps the setSelection call below from re-entering this listener
              // and running validation again; the listener is re-attached right after. If the
              // edited object is null, the new selection stays in place but nothing is committed
              // or forwarded.
              removeViewerSelectionChangedListener();
              m_viewer.setSelection(new StructuredSelection(editedObject));
              addViewerSelectionChangedListener();
            }            
          }           
        }
        
        if(inputOk == true)
        {
          // Commits the edits of the previously shown object before fireSelectionChanged lets the
          // details part switch to the new selection.
          if (part.isDirty()) 
          {
      	    part.commit(true);
          }
          managedForm.fireSelectionChanged(sectionPart, event.getSelection());
          // Uses the viewer's current selection rather than the event's, so action states match
          // what the table actually shows.
          updateActionStates((IStructuredSelection)m_viewer.getSelection());
        }
      }
    };
    m_viewer.addSelectionChangedListener(m_viewerSelectionChangedListener);
  }
  
  private Table createTable(Composite parent, FormToolkit toolkit)
  {
    // MULTI allows several rows to be selected at once; updateActionStates enables the row actions
    // for any non-empty selection, whatever its size.
    int style = SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL;
    Table table = toolkit.createTable(parent, style); 
    GridData gridData = new GridData(GridData.FILL_BOTH);
    gridData.grabExcessHorizontalSpace = true;
    gridData.widthHint = 250;
    table.setLayoutData(gridData);
    table.setHeaderVisible(true);
    table.setLinesVisible(true);

    TableColumn nameCol = new TableColumn(table, 0);
    nameCol.setText("Name");
    nameCol.setWidth(70);

    TableColumn typeCol = new TableColumn(table, 0);
    typeCol.setText("Type");
    typeCol.setWidth(50);
    TableColumn lengthCol = new TableColumn(table, 0);
    lengthCol.setText("Length");
    lengthCol.setWidth(50);
    TableColumn fromCol = new TableColumn(table, 0);
    fromCol.setText("From");
    fromCol.setWidth(50);
    TableColumn toCol = new TableColumn(table, 0);
    toCol.setText("To");
    toCol.setWidth(50);
    // The sixth column depends on the mode: a narrow untitled 20-pixel column when m_isMI is set,
    // otherwise a 60-pixel Decimals column.
    if(m_isMI)
    {
      TableColumn mandCol = new TableColumn(table, 0);
      mandCol.setText("");
      mandCol.setWidth(20);
    }
    else
    {
      TableColumn decCol = new TableColumn(table, 0);
      decCol.setText("Decimals");
      decCol.setWidth(60);
    }
    
    table.pack();

    return table;
  }
  
  /**
   * Must be paired with addViewerSelectionChangedListener so that selection handling resumes
   * afterwards.
   */
  public final void removeViewerSelectionChangedListener()
  {
    m_viewer.removeSelectionChangedListener(m_viewerSelectionChangedListener);     
  }
  
  public final void addViewerSelectionChangedListener()
  {
    m_viewer.addSelectionChangedListener(m_viewerSelectionChangedListener);     
  }

  /**
   * Returns the detailsPart field inherited from MasterDetailsBlock, which the block creates along
   * with its content.
   */
  public final DetailsPart getCurrentDetailsPart()
  {
    return detailsPart;
  }
  
  private void addActions(ToolBarManager manager)
  {
    // Buttons appear top to bottom as Add, Import, Prefix, Delete, Up, Down, which is not the
    // order the actions are created in.
    manager.add(new ActionContributionItem(m_addAction));
    manager.add(new ActionContributionItem(m_importAction));
    manager.add(new ActionContributionItem(m_prefixAction));
    manager.add(new ActionContributionItem(m_deleteAction));
    manager.add(new ActionContributionItem(m_upAction));
    manager.add(new ActionContributionItem(m_downAction));
  }
  
  protected final ToolBarManager createInFormToolBarManager(Composite parent, FormToolkit toolkit, int style)
  {
    ToolBarManager manager = new ToolBarManager(style);
    addActions(manager);
    ToolBar tb = manager.createControl(parent);
    toolkit.adapt(tb);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
    tb.setLayoutData(gd);
    return manager;
  }
  
  /**
   * Add and Import start enabled. Delete, Up, Down and Prefix start disabled because no row is
   * selected yet, and updateActionStates changes them later.
   */
  private void makeActions()
  {
    m_addAction = new AddAction(m_editor, "add");
    m_addAction.setText("Add");
    m_addAction.setToolTipText("Add");
    m_addAction.setEnabled(true);
    
    m_importAction = new ImportAction(m_editor, "Import");
    m_importAction.setToolTipText("Import");
    m_importAction.setEnabled(true);
    
    m_deleteAction = new DeleteAction(m_editor, "delete");
    m_deleteAction.setText("Delete");
    m_deleteAction.setToolTipText("Delete");
    m_deleteAction.setEnabled(false);
    
    m_upAction = new UpAction(m_editor, "up");
    m_upAction.setText("Up");
    m_upAction.setToolTipText("Up");
    m_upAction.setEnabled(false);

    m_downAction = new DownAction(m_editor, "down");
    m_downAction.setText("Down");
    m_downAction.setToolTipText("Down");
    m_downAction.setEnabled(false);
 
    m_prefixAction = new PrefixAction(m_editor, "prefix");
    m_prefixAction.setText("Prefix");
    m_prefixAction.setToolTipText("Change prefix");
    m_prefixAction.setEnabled(false);
  }

  public final Viewer getViewer()
  {
    return m_viewer;
  }
  
  protected final TableViewer createViewer(Table table)
  {
    m_viewer = new TableViewer(table);
    // Hash lookup maps elements to table items through a hash table, so the elements' equals and
    // hashCode must stay consistent while they are shown.
    m_viewer.setUseHashlookup(true);
    m_viewer.setContentProvider(new DSContentProvider());
    m_viewer.setLabelProvider(new DSLabelProvider(m_isMI));
    // The model manager is the input; DSContentProvider turns it into table rows.
    m_viewer.setInput(m_editor.getModelManager());
    return m_viewer;
  }
  
  /**
   * Records only whether a selection was empty when it was built; it holds no reference to the
   * selected elements.
   */
  private class SelectionInfo
  {
    private final boolean m_isEmpty;

    SelectionInfo(IStructuredSelection selection)
    {
      m_isEmpty = selection.isEmpty();
    }

    boolean isEmpty()
    {
      return m_isEmpty;
    }
  }

  /**
   * For example, selecting two rows enables all six actions, and clearing the selection leaves
   * only Add and Import enabled.
   */
  protected final void updateActionStates(IStructuredSelection selection)
  {
    SelectionInfo selectInfo = new SelectionInfo(selection);
    m_addAction.setEnabled(true);
    m_importAction.setEnabled(true);
    m_upAction.setEnabled(getAllowDelete(selectInfo));
    m_downAction.setEnabled(getAllowDelete(selectInfo));    
    m_deleteAction.setEnabled(getAllowDelete(selectInfo));
    m_prefixAction.setEnabled(getAllowDelete(selectInfo));
  }
  
  /**
   * Also decides Up, Down and Prefix, so all four row actions are enabled or disabled together.
   */
  private boolean getAllowDelete(SelectionInfo info)
  {
    return !info.isEmpty();
  }
  
  protected final void createToolBarActions(IManagedForm managedForm)
  {
    // sashForm is inherited from MasterDetailsBlock; it is copied into a final local so the
    // anonymous actions can use it.
    final SashForm sash = sashForm;
    final ScrolledForm form = managedForm.getForm();

    // The two radio actions act as a pair. Horizontal starts checked, and each one reflows the
    // form after changing the sash orientation so the panes are laid out again.
    Action haction = new Action("hor", Action.AS_RADIO_BUTTON) {
      public void run()
      {
        sash.setOrientation(SWT.HORIZONTAL);
        form.reflow(true);
      }
    };
    haction.setChecked(true);
    haction.setToolTipText("Horizontal orientation");
    haction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/th_horizontal.gif"));

    Action vaction = new Action("ver", Action.AS_RADIO_BUTTON) {
      public void run()
      {
        sash.setOrientation(SWT.VERTICAL);
        form.reflow(true);
      }
    };
    vaction.setChecked(false);
    vaction.setToolTipText("Vertical orientation");
    vaction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/th_vertical.gif"));
    form.getToolBarManager().add(haction);
    form.getToolBarManager().add(vaction);
  }

  protected final void registerPages(DetailsPart details)
  {
    // A selected DSField shows a DSFieldPage; no page is registered here for any other element
    // type.
    details.registerPage(DSField.class, new DSFieldPage(m_editor));
  }

}
