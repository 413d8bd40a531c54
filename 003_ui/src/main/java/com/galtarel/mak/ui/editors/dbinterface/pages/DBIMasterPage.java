/*
 * Builds the master side of a master/details form for the database-interface editor: a tree of the
 * editor's model next to a vertical toolbar of editing actions, with one details page registered
 * per model class. When the tree selection changes, the current details page is asked to validate
 * first. If validation fails, the tree is forced back to the object being edited, with the
 * listener detached so it does not fire again. If it passes, a dirty details part is committed,
 * the form is told of the new selection, and each action's enabled state is recomputed from a
 * SelectionInfo summary of the selection.
 */
package com.galtarel.mak.ui.editors.dbinterface.pages;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor;
import com.galtarel.mak.ui.editors.dbinterface.actions.AddAction;
import com.galtarel.mak.ui.editors.dbinterface.actions.CopyAction;
import com.galtarel.mak.ui.editors.dbinterface.actions.CutAction;
import com.galtarel.mak.ui.editors.dbinterface.actions.DeleteAction;
import com.galtarel.mak.ui.editors.dbinterface.actions.DownAction;
import com.galtarel.mak.ui.editors.dbinterface.actions.ImportAction;
import com.galtarel.mak.ui.editors.dbinterface.actions.PasteAction;
import com.galtarel.mak.ui.editors.dbinterface.actions.UpAction;
import com.galtarel.mak.ui.editors.dbinterface.model.Condition;
import com.galtarel.mak.ui.editors.dbinterface.model.Conditions;
import com.galtarel.mak.ui.editors.dbinterface.model.Index;
import com.galtarel.mak.ui.editors.dbinterface.model.IndexColumn;
import com.galtarel.mak.ui.editors.dbinterface.model.IndexColumns;
import com.galtarel.mak.ui.editors.dbinterface.model.JoinCondition;
import com.galtarel.mak.ui.editors.dbinterface.model.JoinConditions;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumn;
import com.galtarel.mak.ui.editors.dbinterface.model.TableColumns;
import com.galtarel.mak.ui.editors.dbinterface.model.TableData;
import com.galtarel.mak.ui.text.Labels;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.ScrolledPageBook;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Master block whose tree, actions and clipboard live for as long as the page does; the inherited
 * sashForm and detailsPart are used once the block has been created.
 */
public class DBIMasterPage extends MasterDetailsBlock {
    
    /**
     * Set by createViewer and handed to the editor in createMasterPart; protected so subclasses
     * can reach the same viewer.
     */
    protected TreeViewer m_viewer;
    protected DatabaseInterfaceEditor m_editor;
    /**
     * Kept in a field so that removeViewerSelectionChangedListener and
     * addViewerSelectionChangedListener detach and re-attach this same instance.
     */
    private ISelectionChangedListener m_viewerSelectionChangedListener;
    /**
     * Created once per page in the constructor; paste is only enabled while it holds at least one
     * item.
     */
    private DBIClipBoard m_clipBoard;
    
    /**
     * Each action starts disabled in makeActions and is switched on or off only by
     * updateActionStates.
     */
    private DeleteAction     m_deleteAction;
    private AddAction        m_addAction;
    private CopyAction       m_copyAction;
    private CutAction        m_cutAction;
    private PasteAction      m_pasteAction;
    private UpAction         m_upAction;
    private DownAction       m_downAction;
    private ImportAction     m_importAction;
    
    
    public DBIMasterPage(DatabaseInterfaceEditor editor) {
        m_editor = editor;
        m_clipBoard = new DBIClipBoard();
    }
    
    /**
     * The order of steps matters: the viewer must exist before it is passed to the editor, and
     * makeActions must run before the toolbar is built, because addActions wraps the action
     * fields, which are null until then.
     */
    protected final void createMasterPart(final IManagedForm managedForm, Composite parent) {
        FormToolkit toolkit = managedForm.getToolkit();
        Section section = toolkit.createSection(parent, Section.TITLE_BAR);
        section.setText(Labels.getString("DBIEditor.heading.masterPage"));
        section.marginWidth = 10;
        section.marginHeight = 5;
        Composite client = toolkit.createComposite(section, 64);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 2;
        layout.marginHeight = 2;
        client.setLayout(layout);
        // SWT.MULTI allows several nodes to be selected, which the multi-select and same-type
        // checks in SelectionInfo rely on.
        Tree tree = toolkit.createTree(client, SWT.MULTI | SWT.V_SCROLL  | SWT.H_SCROLL); 
        GridData gd = new GridData(GridData.FILL_BOTH);
        // Small hints give the tree a small preferred size; FILL_BOTH then lets it grow to the
        // space the section gets.
        gd.heightHint = 20;
        gd.widthHint = 100;
        tree.setLayoutData(gd);
        toolkit.paintBordersFor(client);
        Composite buttons = toolkit.createComposite(client, 64);
        gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
        buttons.setLayoutData(gd);
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.numColumns = 1;
        buttonLayout.marginWidth = 2;
        buttonLayout.marginHeight = 2;
        buttons.setLayout(buttonLayout);  
        // Creates the viewer and points it at the editor's model before any listener or action
        // depends on it.
        createViewer(tree);
        m_editor.setViewer(m_viewer);
        makeActions();
        createInFormToolBarManager(buttons, toolkit, SWT.FLAT | SWT.VERTICAL);
        section.setClient(client);
        // The section is registered as a form part so that fireSelectionChanged below has a source
        // part to report.
        final SectionPart sectionPart = new SectionPart(section);
        managedForm.addPart(sectionPart);
        // Validates before letting the selection move, so an invalid entry in the details page
        // cannot be left behind silently.
        m_viewerSelectionChangedListener = new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                DetailsPart part = getCurrentDetailsPart();
                boolean inputOk = true;
                if(part.getCurrentPage() instanceof IValidatableDetails) {
                    IValidatableDetails details = (IValidatableDetails) part.getCurrentPage();
                    inputOk = details.checkInput();
                    if(!inputOk) {
                        Object editedObject = details.getObject();
                        if(editedObject != null) {
                            // The listener is detached because setSelection would otherwise fire
                            // it again and repeat the validation on the reverted selection.
                            removeViewerSelectionChangedListener();                  
                            m_viewer.setSelection(new StructuredSelection(editedObject));
                            addViewerSelectionChangedListener();
                        }
                    }
                }
                // On failed input nothing is committed, no selection event reaches the form and
                // the action states stay as they were, so the details page keeps showing the
                // object being edited.
                if(inputOk) {
                    // Pending edits of the page being left are written to the model before the
                    // details part switches to the new selection.
                    if(part.isDirty())
                        part.commit(true);                
                    managedForm.fireSelectionChanged(sectionPart, event.getSelection());     
                    // The cast holds because a TreeViewer reports a structured selection.
                    updateActionStates((IStructuredSelection) m_viewer.getSelection());
                }
            }
        };
        m_viewer.addSelectionChangedListener(m_viewerSelectionChangedListener);
    }

    /**
     * Blanks every ScrolledPageBook found among the sash children, which shows no details page
     * without changing the tree selection.
     */
    public final void showEmptyPage() {
        ScrolledPageBook page = null;
        Control[] controls = sashForm.getChildren();
        for (int i = 0; i < controls.length; i++) {
            if (controls[i] instanceof ScrolledPageBook) {
                page = (ScrolledPageBook) controls[i];
                page.showEmptyPage();
            }            
        }        
    }

    /**
     * Removes the selection listener from the <code>m_viewer</code>, so the
     * selection can be changed without triggering it.
     */
    public final void removeViewerSelectionChangedListener() {
        m_viewer.removeSelectionChangedListener(m_viewerSelectionChangedListener);
    }

    /**
     * Counterpart of removeViewerSelectionChangedListener; callers pair the two around a
     * programmatic setSelection, as the listener itself does.
     */
    public final void addViewerSelectionChangedListener() {
        m_viewer.addSelectionChangedListener(m_viewerSelectionChangedListener);
    }
    
    /**
     * Exposes the inherited detailsPart so the listener can reach its current page and commit it.
     */
    protected final DetailsPart getCurrentDetailsPart() {
        return detailsPart;
    }

    /**
     * Adds MAK specific actions to the toolBarManager
     * @param manager The ToolBarManager, cannot be null
     */
    private void addActions(ToolBarManager manager) {
        //ADD
        manager.add(new ActionContributionItem(m_addAction));
        //IMPORT
        manager.add(new ActionContributionItem(m_importAction));
        //COPY
        manager.add(new ActionContributionItem(m_copyAction));
        //CUT
        manager.add(new ActionContributionItem(m_cutAction));
        //Paste
        manager.add(new ActionContributionItem(m_pasteAction));
        //DELETE
        manager.add(new ActionContributionItem(m_deleteAction));
        //UP
        manager.add(new ActionContributionItem(m_upAction));
        //DOWN
        manager.add(new ActionContributionItem(m_downAction));
    }
    
    /**
     * Button order comes from addActions, not from the order in which makeActions creates the
     * actions.
     */
    protected final ToolBarManager createInFormToolBarManager(Composite parent, FormToolkit toolkit, int style)
    {
        ToolBarManager manager = new ToolBarManager(style);
        
        addActions(manager);
        
        ToolBar tb = manager.createControl(parent);
        // Adapting the toolbar gives it the form toolkit's colours so it blends into the section.
        toolkit.adapt(tb);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        tb.setLayoutData(gd);
        return manager;
    }
    
    /**
     * Every action is built disabled, so nothing can run until the first selection has passed
     * through updateActionStates; copy, cut, paste and delete also receive this page.
     */
    private void makeActions() {
        //ADD
        m_addAction = new AddAction(m_editor, "add");
        m_addAction.setText("Add");
        m_addAction.setToolTipText("Add");
        m_addAction.setEnabled(false);
        //COPY
        m_copyAction = new CopyAction(m_editor, this, "copy");
        m_copyAction.setText("Copy");
        m_copyAction.setToolTipText("Copy");
        m_copyAction.setEnabled(false);
        //CUT
        m_cutAction = new CutAction(m_editor, this, "cut");
        m_cutAction.setText("Cut");
        m_cutAction.setToolTipText("Cut");
        m_cutAction.setEnabled(false);
        //Paste
        m_pasteAction = new PasteAction(m_editor, this, "paste");
        m_pasteAction.setText("Paste");
        m_pasteAction.setToolTipText("Paste");
        m_pasteAction.setEnabled(false);
        //DELETE
        m_deleteAction = new DeleteAction(m_editor, this, "delete");
        m_deleteAction.setText("Delete");
        m_deleteAction.setToolTipText("Delete");
        m_deleteAction.setEnabled(false);
        //UP
        m_upAction = new UpAction(m_editor, "up");
        m_upAction.setText("Up");
        m_upAction.setToolTipText("Up");
        m_upAction.setEnabled(false);
        //DOWN
        m_downAction = new DownAction(m_editor, "down");
        m_downAction.setText("Down");
        m_downAction.setToolTipText("Down");
        m_downAction.setEnabled(false);
        //Import
        m_importAction = new ImportAction(m_editor, "Import");
        // Import gets only a tooltip here and no text.
        m_importAction.setToolTipText("Import");
        m_importAction.setEnabled(false);
    }
    
    /**
     * Hash lookup speeds up finding tree items for model elements, which means the elements'
     * equals and hashCode must stay stable while they are shown.
     */
    protected final TreeViewer createViewer(Tree tree) {
        m_viewer = new TreeViewer(tree);
        m_viewer.setUseHashlookup(true);
        m_viewer.setContentProvider( new DBIContentProvider());
        m_viewer.setLabelProvider( new DBILabelProvider());
        m_viewer.setInput(m_editor.getDBIModel());
        return m_viewer;
    }
    
    /**
     * Class holding information about a selection.
     * Nice to have as it only reads the selection once.
     */
    private class SelectionInfo {
        /**
         * Set once in the constructor; the flags below are ORed over every selected node, so a
         * mixed selection can set several of them.
         */
        private final boolean m_isMultiSelect;
        private final boolean m_isEmpty;
        private final boolean m_isIdenticalType;
        private boolean m_containsTableData;
        private boolean m_containsTableColumns;
        private boolean m_containsIndex;
        private boolean m_containsIndexColumns;
        private boolean m_containsConditions;
        private boolean m_containsJoinConditions;
        private boolean m_containsTableColumn;
        private boolean m_containsIndexColumn;
        private boolean m_containsCondition;
        private boolean m_containsJoinCondition;
        /**
         * True if any selected TableColumn is reported by its parent as being used by an index; it
         * blocks delete.
         */
        private boolean m_selectedColumnIsUsedByAnIndex;
        /**
         * Taken from an IndexColumns node; if several are selected, the last one iterated wins.
         */
        private int m_numberOfIndexColumns;
        
        
        /**
         * Reads the size, emptiness and type mix once, then lets each node set its own flag.
         */
        SelectionInfo(IStructuredSelection selection) {           
            m_isMultiSelect = selection.size() > 1;
            m_isEmpty = selection.isEmpty();
            m_isIdenticalType = isIdenticalType(selection);
            //Defaults
            m_containsTableData = false;
            m_containsTableColumns = false;
            m_containsIndex = false;
            m_containsIndexColumns = false;
            m_containsConditions = false;
            m_containsJoinConditions = false;
            m_containsTableColumn = false;
            m_containsIndexColumn = false;
            m_containsCondition = false;
            m_containsJoinCondition = false;
            m_selectedColumnIsUsedByAnIndex = false;
            m_numberOfIndexColumns = 0;
            //Reads selection info
            for(Iterator nodes = selection.iterator(); nodes.hasNext(); ) {
                Object node = nodes.next();
                setInfo(node);
            }
        }
        
        boolean isMultiSelect() {
            return m_isMultiSelect;
        }
        boolean isEmpty() {
            return m_isEmpty;
        }    
        boolean isIdenticalType() {
            return m_isIdenticalType;
        }
        boolean containsTableData() {
            return m_containsTableData;
        }    
        boolean containsTableColumns() {
            return m_containsTableColumns;
        }
        boolean containsIndex() {
            return m_containsIndex;
        }
        boolean containsIndexColumns() {
            return m_containsIndexColumns;
        }
        boolean containsConditions() {
            return m_containsConditions;
        }
        boolean containsJoinConditions() {
            return m_containsJoinConditions;
        }
        
        boolean containsTableColumn() {
            return m_containsTableColumn;
        }
        boolean containsIndexColumn() {
            return m_containsIndexColumn;
        }
        boolean containsCondition() {
            return m_containsCondition;
        }
        boolean containsJoinCondition() {
            return m_containsJoinCondition;
        }
        boolean selectedColumnIsUsedByAnIndex() {
            return m_selectedColumnIsUsedByAnIndex;
        }
        
        int numberOfIndexColumns() {
            return m_numberOfIndexColumns;
        }

        
       /**
        * Compares exact runtime classes rather than using instanceof, so a subclass counts as a
        * different type. For example, two TableColumn nodes give true, while a TableColumn with an
        * IndexColumn gives false. The loop starts at index 0, so the first element is harmlessly
        * compared with itself.
        */
       private boolean isIdenticalType(IStructuredSelection selection) {
           if(selection != null && selection.size() > 0) {
                Object[] objects = selection.toArray();
                Object obj1 = objects[0];
                for(int i=0; i<objects.length; i++) {
                    Object obj2 = objects[i];
                    if(!obj1.getClass().equals(obj2.getClass())) {
                        return false; //2 dissimilar objects are not the same
                    }
                }
                return true;
            }
            // An empty selection counts as not identical, which by itself disables copy, cut and
            // delete.
            return false; //Null or empty selection
       }
       
       /**
        * Container nodes are matched here in an else-if chain, and only the first matching type
        * applies; anything else falls through to setInfo2 for the leaf types.
        */
       private void setInfo(Object node) {
           if(node instanceof TableData) m_containsTableData=true;
           else if(node instanceof TableColumns) m_containsTableColumns=true;
           else if(node instanceof Index) m_containsIndex=true;
           else if(node instanceof IndexColumns) {
               m_containsIndexColumns=true;
               // Stores the current column count, which getAllowAdd compares against its upper
               // limit.
               m_numberOfIndexColumns=((IndexColumns)node).getNumberOfColumns();
           }
           else if(node instanceof Conditions) m_containsConditions=true;
           else if(node instanceof JoinConditions) m_containsJoinConditions=true;
           else setInfo2(node);
       }
       
       private void setInfo2(Object node) {
           // For a column, the parent is asked whether this column is used by an index; the parent
           // is assumed to be a TableColumns.
           if(node instanceof TableColumn) {
               m_containsTableColumn=true;
               TableColumn tableColumn = (TableColumn)node;
               TableColumns tableColumns = (TableColumns) tableColumn.getParent();
               int colNo = tableColumns.getColNumber(tableColumn.getName());
               // Selecting the column changes state in the parent TableColumns, so computing the
               // action states also moves that model selection.
               tableColumns.selectColumn(colNo);
               if(tableColumns.selectedColumnIsUsedByAnIndex()) {
                   m_selectedColumnIsUsedByAnIndex=true;
               }
           }               
           else if(node instanceof IndexColumn) m_containsIndexColumn=true;
           else if(node instanceof Condition) m_containsCondition=true;
           else if(node instanceof JoinCondition) m_containsJoinCondition=true;
       }
    } 

    /**
     * Called by the tree listener after each accepted selection change, so every action reflects
     * the current tree selection.
     */
    protected final void updateActionStates(IStructuredSelection selection) {
        
        //READ SELECTION-INFO
        SelectionInfo selectInfo = new SelectionInfo(selection);
        m_addAction.setEnabled(getAllowAdd(selectInfo));
        // Import also needs the first element not to be a TableData, in addition to the
        // single-TableColumns rule in getAllowImport.
        m_importAction.setEnabled(!(selection.getFirstElement() instanceof TableData) && getAllowImport(selectInfo));
        m_copyAction.setEnabled(getAllowCopy(selectInfo));
        m_cutAction.setEnabled(getAllowCut(selectInfo));
        m_pasteAction.setEnabled(getAllowPaste(selectInfo));
        m_deleteAction.setEnabled(getAllowDelete(selectInfo));
        m_upAction.setEnabled(getAllowUp(selectInfo));
        m_downAction.setEnabled(getAllowDown(selectInfo));
    }


    /**
     * Add needs exactly one selected container node. IndexColumns is capped: with 49 columns add
     * is enabled, with 50 it is not.
     */
    private boolean getAllowAdd(SelectionInfo info) {
        if(info.isEmpty()|| info.isMultiSelect()) return false;
        else if(info.containsTableData()) return true;
        else if(info.containsTableColumns()) return true;
        else if(info.containsIndexColumns() && info.numberOfIndexColumns() < 50) return true;
        else if(info.containsConditions()) return true;
        else if(info.containsJoinConditions()) return true;
        else 
        return false;
    }

    /**
     * Import is enabled only for a single selected TableColumns node.
     */
    private boolean getAllowImport(SelectionInfo info) {
        if(info.isEmpty() || info.isMultiSelect()) return false;
        else if(info.containsTableColumns()) return true;
        else
        return false;
    }
    
    /**
     * Copy allows several nodes as long as they all share one class and are table columns, index
     * columns or indexes.
     */
    private boolean getAllowCopy(SelectionInfo info) {
        if(info.isEmpty() || !info.isIdenticalType()) return false;
        else if(info.containsTableColumn()) return true;
        else if(info.containsIndexColumn()) return true;
        else if(info.containsIndex()) return true;
        else
        return false;
    }

    /**
     * Cut works only on a same-class selection of index columns.
     */
    private boolean getAllowCut(SelectionInfo info) {
        if(!info.isEmpty() && info.isIdenticalType() && info.containsIndexColumn()) return true;
        else
        return false;
    }
    
    /**
     * Paste needs one selected target and a non-empty clipboard, then a matching target and
     * clipboard pair. For example, one IndexColumns node with a clipboard holding only TableColumn
     * items enables it.
     */
    private boolean getAllowPaste(SelectionInfo info) {
        if(info.isEmpty() || info.isMultiSelect() || m_clipBoard.size() <= 0) return false;
        else if(pasteFromTableColumnToIndexColumns(info)) return true;
        else if(pasteFromIndexColumnToIndexColumns(info)) return true;
        else if(pasteFromTableColumnToTableColumns(info)) return true;
        else if(pasteFromIndexToTableData(info)) return true;
        else
        return false;
    }
    
    /**
     * Table columns may be pasted into an index's column list.
     */
    private boolean pasteFromTableColumnToIndexColumns(SelectionInfo info) {
        if(info.containsIndexColumns() && m_clipBoard.allItemsAreOfClass(TableColumn.class)) return true;
        else
        return false;
    }
    
    /**
     * Index columns may be pasted into an index's column list.
     */
    private boolean pasteFromIndexColumnToIndexColumns(SelectionInfo info) {
        if(info.containsIndexColumns() && m_clipBoard.allItemsAreOfClass(IndexColumn.class)) return true;
        else
        return false;
    }

    /**
     * Table columns may be pasted into a table's column list.
     */
    private boolean pasteFromTableColumnToTableColumns(SelectionInfo info) {
        if(info.containsTableColumns() && m_clipBoard.allItemsAreOfClass(TableColumn.class)) return true;
        else
        return false;
    }
    
    /**
     * Indexes may be pasted onto a table node.
     */
    private boolean pasteFromIndexToTableData(SelectionInfo info) {
        if(info.containsTableData() && m_clipBoard.allItemsAreOfClass(Index.class)) return true;
        else
        return false;
    }
    
    /**
     * Deleting table columns is blocked if any selected column is used by an index; for example,
     * with two columns selected and one of them indexed, delete is disabled.
     */
    private boolean getAllowDelete(SelectionInfo info) {
        if(info.isEmpty() || !info.isIdenticalType()) return false;
        else if(info.containsTableColumn() && !info.selectedColumnIsUsedByAnIndex()) return true;
        else if(info.containsIndex()) return true;
        else if(info.containsIndexColumn()) return true;
        else if(info.containsCondition()) return true;
        else if(info.containsJoinCondition()) return true;
        else
        return false;
    }

    /**
     * Unlike copy or delete, there is no same-type or single-item check: any selection that
     * contains a table column or an index column enables up.
     */
    private boolean getAllowUp(SelectionInfo info) {
        if(info.isEmpty()) return false;
        else if(info.containsTableColumn()) return true;
        else if(info.containsIndexColumn()) return true;
        else
        return false;
    }

    /**
     * Same rule as getAllowUp, so up and down are always enabled together.
     */
    private boolean getAllowDown(SelectionInfo info) {
        if(info.isEmpty()) return false;
        else if(info.containsTableColumn()) return true;
        else if(info.containsIndexColumn()) return true;
        else
        return false;
    }
    
    /**
     * Adds two radio actions to the form toolbar that switch the sash between horizontal and
     * vertical layout and reflow the form; horizontal starts checked.
     */
    protected final void createToolBarActions(final IManagedForm managedForm) {
        final SashForm sash = sashForm;
        final ScrolledForm form = managedForm.getForm();
        Action haction = new Action("hor", Action.AS_RADIO_BUTTON) {
            public void run() {
                sash.setOrientation(SWT.HORIZONTAL);
                form.reflow(true);
            }
        };
        haction.setChecked(true);
        haction.setToolTipText("Horizontal orientation");
        haction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/th_horizontal.gif"));
        Action vaction = new Action("ver", Action.AS_RADIO_BUTTON) {
            public void run() {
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
    
    /**
     * The details part picks a page by the selected object's class, so every model type shown in
     * the tree needs its own entry here or no page is shown for it.
     */
    protected final void registerPages(DetailsPart details) {
        details.registerPage(TableData.class, new TableDetails(m_editor));
        details.registerPage(TableColumns.class, new TableColumnsDetails(m_editor));
        details.registerPage(TableColumn.class, new TableColumnDetails(m_editor));
        details.registerPage(Index.class, new IndexDetails(m_editor));
        details.registerPage(IndexColumns.class, new IndexColumnsDetails(m_editor));
        details.registerPage(IndexColumn.class, new IndexColumnDetails(m_editor));
        details.registerPage(Conditions.class, new ConditionsDetails(m_editor));
        details.registerPage(Condition.class, new ConditionDetails(m_editor));
        details.registerPage(JoinConditions.class, new JoinConditionsDetails(m_editor));
        details.registerPage(JoinCondition.class, new JoinConditionDetails(m_editor));
    }
    
    /**
     * @return Returns the m_clipBoard.
     */
    public final DBIClipBoard getClipBoard() {
        // Returns the same clipboard instance for the page's whole life; getAllowPaste reads its
        // size and item classes.
        return m_clipBoard;
    }
    
}
