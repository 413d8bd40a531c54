/*
 * Builds an SWT panel for choosing entities of a project: a name field with Ctrl+Space content
 * proposals, a Browse button that opens a search dialog, a table of chosen entities with Remove
 * and Details buttons, and a row of type filter check boxes. The check boxes are stored in one map
 * keyed by type name, and that same map is handed to the proposal adapter, the browse dialog and
 * the list instruction of a name search. Accepted proposals and dialog results land in the table,
 * and every change re-runs the entry-count check. setProject must be called before browsing or
 * searching, and addSelectionListener before any entity is added or removed, because those paths
 * use the project and the page listener without null checks.
 */
package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.wizards.get.GetEntityData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class EntityBrowseWidget extends Composite {

  /**
   * Cap on table rows: once the table holds 20 items, checkEntryCount disables both the Browse
   * button and the name field until a row is removed.
   */
  public static final int MAXIMUM_ENTRY = 20;
  
    /** Family of the instances */
  protected static final Object LIST_FAMILY = "List&Update searchtable"; 
	
  private static final Logger LOGGER = Logger.getLogger(EntityBrowseWidget.class);
  
  /**
   * Handed to the identify instruction in doIdentifyEntity; it is only created at the end of
   * initComponents, so it is still null while the child controls are being built.
   */
  protected   List<EntityBrowseContentProposal> m_identifiedEntities;
  
  private Text m_entityName;
	private EntityBrowseSearchTable m_fileObjectsTable;
	private Button m_buttonBrowse;
	private Button m_buttonRemove;
	private Button m_buttonDetails;
	
	private EntityBrowseProposalAdapter m_entityProposalProvider;

	/**
	 * Read once, when the name label is built during construction, so setLabelWidthHint only
	 * matters for a label created after it is called.
	 */
	private int m_labelWidthHint = 73;
	
	private EntityBrowseDialog m_entityBrowseDialog;
	
	/**
	 * Set by addSelectionListener. It is invoked with a null event after each add or remove and
	 * passed to the browse dialog; it stays null until addSelectionListener is called.
	 */
	private SelectionListener m_updatePageStatusListener;

	private Project m_project;

	private ContentProposalAdapter m_adapter;
	
	// filter check boxes
	private Button m_outInterfaceCheck;
	private Button m_languageCheck;
	private Button m_programCheck;
	private Button m_viewDefCheck;
	private Button m_fieldHelpCheck;
	private Button m_dbiCheck;
	private Button m_datastructureCheck;
	
	private GetEntityData m_getEntityData;

  /**
   * Values are mixed: the seven type keys map to check box Buttons, while doIdentifyEntity also
   * stores the search text under "name". createFilter casts the type keys back to Button.
   */
  private Map<String,Object> m_filter;
	
	public EntityBrowseWidget(Composite parent, int style) {
	    this(parent, style, null);
	}

    /**
     * getEntityData may be null, and then every enabled type box starts checked. The filter map
     * must exist before initComponents, because the proposal adapter receives it and
     * createFilterDisplay fills it.
     */
    public EntityBrowseWidget(Composite parent, int style, GetEntityData getEntityData) {
        super(parent, style);

        m_getEntityData = getEntityData;
        m_filter = new HashMap<String, Object>();
        
        initComponents();
    }

    public final void setLabelWidthHint(int labelWidthHint) {
		m_labelWidthHint = labelWidthHint;
	}
	
	/**
	 * Builds a three-column grid row by row: Name label, text field and Browse button; Selected
	 * label, table and button column; Filter label and check boxes. The order matters, because
	 * createOtherButtons hooks the table made by createEntityList, and setSelectedType needs the
	 * check boxes from createFilterDisplay.
	 */
	private void initComponents() {
		// define the number of columns
    GridLayout layout = new GridLayout();
    layout.numColumns = 3;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    this.setLayout(layout);

    // define the look of the widget
    GridData layoutData = new GridData();
    layoutData.grabExcessHorizontalSpace = true;
    layoutData.horizontalAlignment = GridData.FILL;
    layoutData.verticalAlignment = GridData.BEGINNING;
    // Takes two columns in the parent's grid.
    layoutData.horizontalSpan = 2;
    this.setLayoutData(layoutData);
    
		createContentProposalText(this);
		createBrowseButton(this);
    createEntityList(this);
		createOtherButtons(this);
		createFilterDisplay(this);
		// Runs before any project is set, while every box still has SWT's default enabled state,
		// so the preset applies. updateTypeAccess may clear it later.
		setSelectedType(); 

		m_identifiedEntities = new ArrayList<EntityBrowseContentProposal>();
  }
	
  private void createBrowseButton(Composite subComposite) {
  	m_buttonBrowse = new Button(subComposite, SWT.NONE);
  	m_buttonBrowse.setText("Browse...");
    GridData layoutData = new GridData();
    layoutData.grabExcessHorizontalSpace = false;
    layoutData.verticalAlignment = GridData.BEGINNING; 
    layoutData.widthHint = 100;
    m_buttonBrowse.setLayoutData(layoutData);
    m_buttonBrowse.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				doOpenBrowse();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			});  	
	}
	
	/**
	 * Adds a one-column composite in the third cell of the second row. Remove and Details start
	 * disabled, and the table's selection listener turns them on.
	 */
	private void createOtherButtons(Composite composite) {
    Composite subComposite = new Composite(composite, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.horizontalSpacing = 0;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    subComposite.setLayout(layout);
    GridData compositeData = new GridData();
    compositeData.verticalIndent = 5;
    compositeData.verticalAlignment = GridData.BEGINNING;
    subComposite.setLayoutData(compositeData);
    
    // One GridData object is shared by both buttons, so editing it changes the layout of both.
    GridData layoutData = new GridData();
    layoutData.grabExcessHorizontalSpace = false;
    layoutData.verticalAlignment = GridData.BEGINNING; 
    layoutData.widthHint = 100;

    m_buttonRemove = new Button(subComposite, SWT.NONE);
    m_buttonRemove.setText("Remove");
    m_buttonRemove.setEnabled(false);
    m_buttonRemove.setLayoutData(layoutData);
    m_buttonRemove.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				doRemoveEntity();
			}
		});

    m_buttonDetails = new Button(subComposite, SWT.NONE);
    m_buttonDetails.setText("Details");
    m_buttonDetails.setEnabled(false);
    m_buttonDetails.setLayoutData(layoutData);
    m_buttonDetails.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				doDisplayANDetails();
			}
		});

    // Copied into final locals so that the anonymous listener below can capture them.
    final EntityBrowseSearchTable fileObjectsTable = m_fileObjectsTable;
    final Button buttonRemove = m_buttonRemove;
    final Button buttonDetails = m_buttonDetails;
    m_fileObjectsTable.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
			  StringBuffer tooltip = new StringBuffer();
			  
			  TableItem item = (TableItem) e.item;
			  // Remove is enabled whenever any row is selected.
			  boolean enabled = item.getParent().getSelectionCount() > 0;
				buttonRemove.setEnabled(enabled);
				
				if (item != null) {
        			EntityBrowseContentProposal fileObject = (EntityBrowseContentProposal) item.getData();
        			// Details needs exactly one selected row whose proposal has at least one
        			// connected action log. For example, two selected rows keep it disabled even
        			// if both have logs, since doDisplayANDetails reads only the first selection.
        			buttonDetails.setEnabled(fileObject.getConnectedActionIDS() != null &&
        						                     fileObject.getConnectedActionIDS().length >= 1 &&
                                     fileObjectsTable.getSelectionCount() == 1);

                    tooltip.append(fileObject.getActionNumberDescription());
                    // Only "Program" entries are cast to JavaFileObject. A non-empty program
                    // description is appended straight after the action-number text, with no
                    // separator.
                    if( fileObject.getType().equals("Program") ) {
                      String desc = ((JavaFileObject) fileObject.getFileObject()).getPgmDescription();
                      if (desc != null && desc.length() > 0)
                      {
                        tooltip.append(desc);                             
                      }
                    }
				    // The tooltip belongs to the whole table and shows the row from the latest
				    // selection event.
				    fileObjectsTable.setToolTipText(tooltip.toString());                    
				}
		  }
		});
	}
	
	/**
	 * The amount of records that can be selected is restricted
	 */
	protected final void checkEntryCount() {
	  if (m_fileObjectsTable.getItemCount() >= MAXIMUM_ENTRY) {
		  m_buttonBrowse.setEnabled(false);
		  m_entityName.setEnabled(false);
	  } else {
	    m_buttonBrowse.setEnabled(true);
	    m_entityName.setEnabled(true);
	  }
	}
	
	/**
	 * Puts the label in the first column and a three-column composite across the other two, so the
	 * seven boxes wrap as 3, 3 and 1. The map keys used here must match the keys read by
	 * createFilter and the type names passed to setEnabled.
	 */
	private void createFilterDisplay(Composite composite) {
    Label label = new Label(composite, SWT.NONE);
    label.setText("Entity Filter:");
    
    GridData labelData = new GridData();
    labelData.verticalAlignment = GridData.BEGINNING;
    label.setLayoutData(labelData);
    
    // create the composite
    Composite filter = new Composite(composite, SWT.NONE);

    // define the number of columns
    GridLayout layout = new GridLayout();
    layout.numColumns = 3;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    filter.setLayout(layout);

    // define the look of the filter composite
    GridData layoutData = new GridData();
    layoutData.grabExcessHorizontalSpace = true;
    layoutData.horizontalAlignment = GridData.FILL;
    layoutData.verticalAlignment = GridData.BEGINNING;
    layoutData.horizontalSpan = 2;
    filter.setLayoutData(layoutData);
    
    m_outInterfaceCheck = new Button(filter, SWT.CHECK);
    m_outInterfaceCheck.setText("Out interfaces");
    m_filter.put("OutInterface", m_outInterfaceCheck);
    
    m_languageCheck = new Button(filter, SWT.CHECK);
    m_languageCheck.setText("Language files");
    m_filter.put("Language", m_languageCheck);

    m_programCheck = new Button(filter, SWT.CHECK);
    m_programCheck.setText("Programs");
    m_filter.put("Program", m_programCheck);

    m_viewDefCheck = new Button(filter, SWT.CHECK);
    m_viewDefCheck.setText("View definitions");
    m_filter.put("ViewDefinition", m_viewDefCheck);

    m_fieldHelpCheck = new Button(filter, SWT.CHECK);
    m_fieldHelpCheck.setText("Field Helps");
    m_filter.put("FieldHelp", m_fieldHelpCheck);

    m_dbiCheck = new Button(filter, SWT.CHECK);
    m_dbiCheck.setText("Database interfaces");
    m_filter.put("DatabaseInterface", m_dbiCheck);

    m_datastructureCheck = new Button(filter, SWT.CHECK);
    m_datastructureCheck.setText("Data structures");
    m_filter.put("Datastructure", m_datastructureCheck);
  }
	
	/**
	 * Adds the label in column one and the table in column two, with a fixed height hint of 100
	 * pixels. The table is not grabbed for extra vertical space.
	 */
	private void createEntityList(Composite composite) {
	  Label label = new Label(composite, SWT.NONE);
	  label.setText("Selected:");
	  
	  GridData labelData = new GridData();
	  labelData.verticalIndent = 5;
	  labelData.verticalAlignment = GridData.BEGINNING;
	  label.setLayoutData(labelData);
	  
  	m_fileObjectsTable = new EntityBrowseSearchTable(composite);
    GridData layoutData = new GridData();
    layoutData.horizontalAlignment = GridData.FILL;
    layoutData.verticalAlignment = GridData.BEGINNING; 
    layoutData.heightHint = 100;
    m_fileObjectsTable.setLayoutData(layoutData);
	}
	
  @SuppressWarnings("deprecation")
  private void createContentProposalText(Composite composite) {
      Label label = new Label(composite, SWT.NONE);
      label.setText("Name:");

      GridData nameData = new GridData();
      nameData.widthHint = m_labelWidthHint;
      label.setLayoutData(nameData);
            
      m_entityName = new Text(composite, SWT.BORDER);

      GridData layoutData = new GridData();
      layoutData.grabExcessHorizontalSpace = true;
      layoutData.horizontalAlignment = GridData.FILL;
      layoutData.verticalAlignment = GridData.BEGINNING;
      m_entityName.setLayoutData(layoutData);
      
      ControlDecoration dec = new ControlDecoration(m_entityName, SWT.TOP | SWT.LEFT);
      
      Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL).getImage();
      dec.setShowOnlyOnFocus(true);
      dec.setImage(image);
      dec.setDescriptionText("Content Assist Available (Ctrl+Space)");
          
      KeyStroke keyStroke = null;
      try {
        keyStroke = KeyStroke.getInstance("Ctrl+Space");
      } catch (ParseException e) {
        LOGGER.error(e);
      }
  
      m_entityProposalProvider = new EntityBrowseProposalAdapter(m_filter);
      m_adapter = new ContentProposalAdapter(m_entityName, new TextContentAdapter(), m_entityProposalProvider, keyStroke, null);
      // An accepted proposal replaces the whole field text instead of being inserted at the caret.
      m_adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
      m_adapter.setPropagateKeys( true );
      
      m_adapter.setLabelProvider(new EntityBrowseLabelProvider());
      
      // Every accepted proposal goes straight into the table through doAddEntity.
      m_adapter.addContentProposalListener(new IContentProposalListener() {
        public void proposalAccepted(IContentProposal proposal) {
          doAddEntity(proposal);
        }  
      });
	}
	
	/**
	 * A null project only disables Browse and keeps the previous project and table rows. A
	 * non-null project clears the table, tooltip and both row buttons, passes the project to the
	 * proposal provider and table, and then re-derives which type boxes may be used.
	 */
	public final void setProject(Project project) {
		if (project == null) {
			m_buttonBrowse.setEnabled(false);
		} else {
			m_buttonBrowse.setEnabled(true);
			m_project = project;
			m_entityProposalProvider.setProject(project);
			
      m_fileObjectsTable.removeAll();
      m_fileObjectsTable.setToolTipText(null);
			m_fileObjectsTable.setProject(project);
			m_buttonRemove.setEnabled(false);
			m_buttonDetails.setEnabled(false);

		    updateTypeAccess(project.getMovexSystem());
		}
	}

    /**
     * When LPD.isEnabled() is true, the box keeps its current enabled state. Otherwise access is
     * checked per type, and "Program" is also allowed when debugging is allowed.
     */
    private void setEnabled(MovexSystem movexSystem, Button checkBox, String entityTypeName) {
        if (!LPD.isEnabled()) {
            if ("Program".equals(entityTypeName)) {
                checkBox.setEnabled(AccessControl.isAccessAllowed(movexSystem, "Program") || AccessControl.isDebuggingAllowed());
            } else {
                checkBox.setEnabled(AccessControl.isAccessAllowed(movexSystem, entityTypeName));
            }
        }
    }

	/**
	 * After each enablement update, a disabled box is also unchecked, while an enabled box keeps
	 * its previous check state. For example, a checked Language box whose access is denied ends up
	 * disabled and unchecked.
	 */
	private void updateTypeAccess(MovexSystem movexSystem) {
		setEnabled(movexSystem, m_outInterfaceCheck, "OutInterface");
		m_outInterfaceCheck.setSelection(m_outInterfaceCheck.isEnabled() && m_outInterfaceCheck.getSelection());
		setEnabled(movexSystem, m_languageCheck, "Language");
		m_languageCheck.setSelection(m_languageCheck.isEnabled() && m_languageCheck.getSelection());
		setEnabled(movexSystem, m_programCheck, "Program");
		m_programCheck.setSelection(m_programCheck.isEnabled() && m_programCheck.getSelection());
		setEnabled(movexSystem, m_viewDefCheck, "ViewDefinition");
		m_viewDefCheck.setSelection(m_viewDefCheck.isEnabled() && m_viewDefCheck.getSelection());
		setEnabled(movexSystem, m_fieldHelpCheck, "FieldHelp");
		m_fieldHelpCheck.setSelection(m_fieldHelpCheck.isEnabled() && m_fieldHelpCheck.getSelection());
		setEnabled(movexSystem, m_dbiCheck, "DatabaseInterface");
		m_dbiCheck.setSelection(m_dbiCheck.isEnabled() && m_dbiCheck.getSelection());
		setEnabled(movexSystem, m_datastructureCheck, "Datastructure");
		m_datastructureCheck.setSelection(m_datastructureCheck.isEnabled() && m_datastructureCheck.getSelection());
	}
	
	/**
	 * Ignores proposals of any other type. It shows the entity in the table, notifies the page
	 * listener and re-checks the row cap.
	 */
	protected final void doAddEntity(IContentProposal proposal) {
		if (proposal instanceof EntityBrowseContentProposal) {
			EntityBrowseContentProposal entityProposal = (EntityBrowseContentProposal) proposal;
			m_fileObjectsTable.display(entityProposal);
			
			// fire the selection
			m_updatePageStatusListener.widgetSelected(null);
			checkEntryCount();
		}
	}
	
	/**
	 * Removes every selected row at once. Remove is disabled only when the table becomes empty,
	 * and checkEntryCount re-enables input once the count drops below the cap.
	 */
	protected final void doRemoveEntity() {
		if (m_fileObjectsTable.getSelectionIndex() >= 0) {
		    m_fileObjectsTable.setToolTipText(null);
			m_fileObjectsTable.remove(m_fileObjectsTable.getSelectionIndices());
			m_buttonDetails.setEnabled(false);
			
			// fire the selection
			m_updatePageStatusListener.widgetSelected(null);
		}

		if (m_fileObjectsTable.getItemCount() == 0)	{
			m_buttonRemove.setEnabled(false);
		}
		checkEntryCount();
	}
	
	/**
	 * Shows one line per non-null action log in the form "id - status". It reads only the first
	 * selected row and relies on the Details button being enabled only for a single selection with
	 * at least one log.
	 */
	protected final void doDisplayANDetails() {
	  	  TableItem[] items = m_fileObjectsTable.getSelection();
	  	  
		  TableItem item = items[0];

		  EntityBrowseContentProposal detailsProposal = 
		    (EntityBrowseContentProposal) item.getData();

        ActionLog[] actionLogs = detailsProposal.getConnectedActionIDS();
		  
  		  // get all the action ids etc connected to the entity
		  StringBuffer sb = new StringBuffer();
		  
        for (int i = 0; i < actionLogs.length; ++i) {
          ActionLog actionLog = actionLogs[i];  
          if (actionLog != null) {
        	  String actionStatus = actionLog.getMakStatus();
        	  sb.append(actionLog.getId() + " - " + actionStatus).append("\n");
          }
        }
		  MessageDialog.openInformation(getShell(), "Entity Statuses", sb.toString());
	}
	
	/**
	 * Creates a new dialog on each click and gives it the live table, the page listener, a
	 * callback that re-runs checkEntryCount, the current field text and the shared filter map.
	 */
	protected final void doOpenBrowse() {
	  m_entityBrowseDialog =
	    new EntityBrowseDialog(getShell(), 
	                           m_project,
		                       m_fileObjectsTable,
	                           m_updatePageStatusListener, 
	                           new SelectionListener() {
  	                             public void widgetDefaultSelected(SelectionEvent e) {
  	                             }
  	                             public void widgetSelected(SelectionEvent e) {
  	                               checkEntryCount();
  	                             }
  	                           },
	                           m_entityName.getText(), m_filter);

	  m_entityBrowseDialog.open();
	}
	
	/**
	 * Perform the search and identification of the entity name
	 */
    protected final void doIdentifyEntity() {
        final String key = m_entityName.getText();
        if (key != null && key.length() > 0) {
            // create a processor with our own family
            Processor processor = ProcessorFactory.create(LIST_FAMILY);
            m_filter.put("name", key);

            // add the list instruction
            processor.add(new EntityBrowseListInstruction(m_project.getMovexSystem(), m_filter,
                                                          "Search for match", LIST_FAMILY));

            // add the specific entity browse identify processor
            processor.add(new EntityBrowseIdentifyInstruction(m_identifiedEntities, LIST_FAMILY));
            
            // now run the processor
            processor.run();
        }
    }
       
	
	/**
	 * After disposal these fields are nulled, so any later call on this widget that touches them
	 * throws NullPointerException.
	 */
	public final void dispose() {
		super.dispose();
		
		m_entityName.dispose();
		m_buttonBrowse.dispose();
		m_buttonRemove.dispose();
		
		m_fileObjectsTable.dispose();

		m_entityName = null;
		m_fileObjectsTable = null;
		m_buttonBrowse = null;
		m_buttonRemove = null;
		m_entityProposalProvider = null;
	}

	/**
	 * Only the latest listener is kept for add and remove notifications, but each call also
	 * registers the listener on the Remove button, so repeated calls add more listeners there.
	 */
	public final void addSelectionListener(SelectionListener selectionListener) {
		m_updatePageStatusListener = selectionListener;
		m_buttonRemove.addSelectionListener(m_updatePageStatusListener);
	}

	/**
	 * Delegates to the table, which produces the file objects for the rows it holds.
	 */
	public final List<FileObject> getSelectedList() {
		return m_fileObjectsTable.getSelectedList();
	}

    /**
     * Matches the lower-cased type name by prefix. For example, "Programs" becomes "programs",
     * which starts with "prog", so only Programs is checked and the other boxes keep their default
     * state. Database interfaces need the full "databaseinterface" prefix. A null or empty name
     * checks every enabled box.
     */
    private void setSelectedType() {
        String entity = m_getEntityData != null ? m_getEntityData.getEntityTypeName() : null;
        if (entity != null && entity.length() > 0) {
            String selection = entity.toLowerCase();
            if (selection.startsWith("out")) {
                m_outInterfaceCheck.setSelection(m_outInterfaceCheck.isEnabled());
            }
            if (selection.startsWith("lang")) {
                m_languageCheck.setSelection(m_languageCheck.isEnabled());
            }
            if (selection.startsWith("prog")) {
                m_programCheck.setSelection(m_programCheck.isEnabled());
            }
            if (selection.startsWith("view")) {
                m_viewDefCheck.setSelection(m_viewDefCheck.isEnabled());
            }
            if (selection.startsWith("field")) {
                m_fieldHelpCheck.setSelection(m_fieldHelpCheck.isEnabled());
            }
            if (selection.startsWith("databaseinterface")) {
                m_dbiCheck.setSelection(m_dbiCheck.isEnabled());
            }
            if (selection.startsWith("datastructure")) {
                m_datastructureCheck.setSelection(m_datastructureCheck.isEnabled());
            }
        } else {
            m_outInterfaceCheck.setSelection(m_outInterfaceCheck.isEnabled());
            m_languageCheck.setSelection(m_languageCheck.isEnabled());
            m_programCheck.setSelection(m_programCheck.isEnabled());
            m_viewDefCheck.setSelection(m_viewDefCheck.isEnabled());
            m_fieldHelpCheck.setSelection(m_fieldHelpCheck.isEnabled());
            m_dbiCheck.setSelection(m_dbiCheck.isEnabled());
            m_datastructureCheck.setSelection(m_datastructureCheck.isEnabled());
        }    
    }

    /**
     * Converts the check box map into strings: "name" maps to key, and each checked type maps to
     * "1", while unchecked types are left out. For example, only Programs checked and key "AB"
     * gives {name=AB, Program=1}. Each of the seven type keys must hold a Button, or the cast or
     * the getSelection call fails.
     */
    public static Map<String, String> createFilter(Map<String, Object> filter, String key) {
        Map<String, String> newFilter = new HashMap<String, String>();
        newFilter.put("name", key);
        if (((Button) filter.get("OutInterface")).getSelection()) {
            newFilter.put("OutInterface", "1");
        }
        if (((Button) filter.get("Language")).getSelection()) {
            newFilter.put("Language", "1");
        }
        if (((Button) filter.get("Program")).getSelection()) {
            newFilter.put("Program", "1");
        }
        if (((Button) filter.get("ViewDefinition")).getSelection()) {
            newFilter.put("ViewDefinition", "1");
        }
        if (((Button) filter.get("FieldHelp")).getSelection()) {
            newFilter.put("FieldHelp", "1");
        }
        if (((Button) filter.get("DatabaseInterface")).getSelection()) {
            newFilter.put("DatabaseInterface", "1");
        }
        if (((Button) filter.get("Datastructure")).getSelection()) {
            newFilter.put("Datastructure", "1");
        }
        return newFilter;
    }

    /**
     * Registers the listener on the proposal provider, which dispose nulls, so this must be called
     * before disposal.
     */
    public final void addEntityNotFoundListener(IEntityBrowseMessageListener listener) {
        m_entityProposalProvider.addEntityNotFoundListener(listener);
    }
}
