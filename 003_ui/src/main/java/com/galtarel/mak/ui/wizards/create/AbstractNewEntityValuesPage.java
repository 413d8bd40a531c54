package com.galtarel.mak.ui.wizards.create;

import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.common.widgets.NavigationSearchTable;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.DialogSettings;
import com.galtarel.mak.ui.wizards.common.ListInstruction;
import com.galtarel.mak.ui.wizards.common.UpdateTableInstruction;
import com.galtarel.mak.ui.wizards.create.validators.EntityValidator;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Abstract WizardPage implementation class definitions for the 
 * {@link com.galtarel.mak.ui.wizards.create.NewEntityWizard NewEntityWizard}.
 *
 */
public abstract class AbstractNewEntityValuesPage extends WizardPage
	implements IWizardPage {
	
	/** List&Update searchtable family object */
	protected final static Object LIST_FAMILY = "List&Update searchtable";
	
	/** Logger */
	protected final static Logger LOG = 
		Logger.getLogger(AbstractNewEntityValuesPage.class);
	
	/** Object encapsulating data for new entity being created */
	protected final NewEntityData m_newEntityData;
	
	/** Combo widget to select component in which to create new entity */
	protected Combo m_component;
	
	/** Text field for source name */
	protected Text m_sourceName;
	
	/** Text field for the new name */
	protected Text m_newName;
	
	/** Search results table */
	protected NavigationSearchTable m_fileObjects;
	
	/** EntityValidator implementation to use, may be null */
	protected EntityValidator m_validator;
	
	/** List of fileObjects loaded into the search table */
	protected FileObject[] m_fileObjectList;
	
	/**
	 * Create a AbstractNewEntityValuesPage, setting the given data
	 * object for the new entity 
	 * @param newEntityData
	 * 		{@link com.galtarel.mak.ui.wizards.create.NewEntityData NewEntityData} 
	 * 		object
	 * @param pageName
	 * 		Name of the wizard page
	 * @param title
	 * 		Description of the wizard page
	 */
	public AbstractNewEntityValuesPage(NewEntityData newEntityData, 
										final String pageName,
										final String title) {
		super(pageName, title, null);
		m_newEntityData = newEntityData;
	}
	
	/**
	 * Create a Text widget for entering the "source name"
	 * Source name is the name of the entity to use as template
	 * for the new entity to create.
	 * 
	 * @param parent
	 * 		Composite on which widgets will be created
	 */
	protected final void createNameSelector(Composite parent) {
		new Label(parent, SWT.NONE).setText("Name:         ");
		m_sourceName = new Text(parent, SWT.BORDER);
		
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.CENTER;
        m_sourceName.setLayoutData(gridData);
        
        // Every keystroke in the source name reruns the search. updateTable also clears the
        // current source selection.
        m_sourceName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				updateTable();
			}
        });
        
	}
	
	/**
	 * We never flip to the next page in this wizard.
	 * 
	 * @return false always
	 */
	public final boolean canFlipToNextPage() {
		return false;
	}
	
	/**
	 * Create Text widget for getting the name of the new entity.
	 * Combined with {@link #createNewNameTextBox(Composite)} and
	 * {@link #createNewNameTextBox(Composite, int)} that can be 
	 * used to set different amount of allowed chars.
	 * 
	 * @param parent
	 * 		Composite on which the widgets are created
	 * @param textLimit
	 * 		Maximum number of chars allowed
	 */
	protected final void createNewNameTextBox(Composite parent, int textLimit) {
		createNewNameTextBoxInternal(parent, textLimit);
	}
	
	/**
	 * Create Text widget for getting the name of the new entity.
	 * Combined with {@link #createNewNameTextBox(Composite, int)}  
	 * and a default value to be used instead we don't want to care
	 * about it. 
	 * 
	 * @param parent
	 * 		Composite on which the widgets are created
	 */
	protected final void createNewNameTextBox(Composite parent) {
		// -1 is the sentinel that createNewNameTextBoxInternal replaces with its default of 20
		// characters.
		final int unset = -1;
		createNewNameTextBoxInternal(parent, unset);
	}
	
	/**
	 * Returns true only when the lock lookup succeeds and the entity is not locked. On failure it
	 * sets an error message on this page, so callers should not overwrite the message afterwards.
	 */
	protected final boolean checkLock(MovexSystem movexSystem, String entityName,
			 						  String component, String entityId) {
		Lock lock = null;
		try {
			lock = LockManagerFactory.getInstance().getLockFor(movexSystem,
									 entityName,
									 component,
									 entityId);
		} catch (MAKException e) {
			setMessage(Messages.getString("error.mak_lock_lookup_failed"),
								   WizardPage.ERROR);
			return false;
		}
		
		if (lock.isLocked()) {
			String lockedBy = lock.getUser();
			setMessage("'"+lock.getEntityName()+"' is locked by "+lockedBy+". Please enter a new name",
					WizardPage.ERROR);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Internal method called by {@link #createNewNameTextBox(Composite)}
	 * and {@link #createNewNameTextBox(Composite, int)} to create a Text
	 * widget for getting the new entity name.
	 * 
	 * @param parent
	 * 		Composite on which to create the widget
	 * @param textLimit
	 * 		Number of chars allowed for entity name
	 */
	private void createNewNameTextBoxInternal(Composite parent, int textLimit) {
		final int DEFAULT = 20;
		new Label(parent, SWT.NONE).setText("Name:");
		m_newName = new Text(parent, SWT.BORDER);
		
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.CENTER;
        
        m_newName.setLayoutData(gridData);
        
        // Only -1 maps to the default. Any other value goes straight to setTextLimit, so callers
        // must not pass zero, which SWT rejects.
        if (textLimit == -1) {
        	textLimit = DEFAULT;
        }
        
		m_newName.setTextLimit(textLimit); // Limit the number of chars
        	
		// Each edit of the new name recomputes whether the page is complete.
		m_newName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				updatePageStatus();
			}
        });
	}
	
	/**
	 * Create combo widgets in which to select component for the new
	 * entity.
	 * Combined with {@link #updateCompontentCombo()} and 
	 * {@link #setComponentListener(String)}
	 * 
	 * @param parent
	 * 		Composite on which to place combo
	 */
	final void createComponentCombo(Composite parent) {
		new Label(parent, SWT.NONE).setText("Component:");
		m_component = new Combo(parent, SWT.READ_ONLY);
	}
	
	/**
	 * Fill the component Combo widget with the components
	 * of the project.
	 * Combined with {@link #createComponentCombo(Composite)} and
	 * {@link #setComponentListener(String)}
	 * 
	 */
	final void updateCompontentCombo() {
		// Does nothing until createComponentCombo has run. removeAll first keeps repeated calls,
		// one per setVisible, from duplicating entries.
		if (m_component != null) {
			m_component.removeAll();
			// The toString of each component is the item text that setSelectedComponent later
			// matches with indexOf.
			Object[] componentNames = m_newEntityData.getProject().getComponents();
	    	for (int i = 0; i < componentNames.length; i++) {
	    		String componentName = componentNames[i].toString();
				m_component.add(componentName);
			}
		}
	}
	
	/**
	 * Create a searchtable to list entities to be selected as source.
	 * 
	 * @param composite
	 * 		Composite on which to place widget
	 */
	final void createSearchResultTable(Composite composite) {
        m_fileObjects = new NavigationSearchTable(composite);
        
        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.CENTER;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalSpan = 2;
        gridData.heightHint = 70;
        m_fileObjects.setLayoutData(gridData);
            
        // Selecting a row makes its FileObject the remote source. The tooltip changes only for a
        // JavaFileObject with a non-empty description, so otherwise the previous tooltip stays.
        m_fileObjects.addSelectionListener(new SelectionListener()  {
        	public void widgetDefaultSelected(SelectionEvent e) {
        		// Do nothing.
        	}

        	public void widgetSelected(SelectionEvent e) {
        		// The cast assumes every row's data holds a FileObject.
        		TableItem item = (TableItem) e.item;
        		FileObject fileObject = (FileObject) item.getData();
				m_newEntityData.setRemoteSource(fileObject); 
						    
        		if (fileObject instanceof JavaFileObject) {
        			JavaFileObject javaFileObject = (JavaFileObject) fileObject;
        			String desc = javaFileObject.getPgmDescription();
        			if (desc != null && desc.length() > 0) {
        				m_fileObjects.setToolTipText(desc);
        			}
        		}

        		updatePageStatus();
        	}
        });
	}
	
	/**
	 * Update list of entities for table
	 * 
	 */
	final void updateTable() {
		String name = m_sourceName.getText();
		
		Project project = m_newEntityData.getProject();
		// The table and the selected source are cleared before any early return, so a changed
		// search text never leaves a stale selection.
		m_fileObjects.removeAll();
		m_newEntityData.setRemoteSource(null); // reset selected item
		
		// Clears any error left from the previous search or lock check.
		setMessage(null, WizardPage.ERROR);
		
		if ("".equals(name)) {
			return;
		}
		
		if (project == null) {
			return;
		}

		// Searching starts only at four or more characters. For example, "ABC" leaves the table
		// empty and "ABCD" runs the listing.
		if (name.length() > 3) {
			String entityType = m_newEntityData.getEntityTypeName();
			// Both instructions carry LIST_FAMILY, the same family the processor is created with.
			Processor processor = ProcessorFactory.create(LIST_FAMILY);
	        processor.add(new ListInstruction(project,
	        								  entityType,
								              name,
								              LIST_FAMILY));
	        processor.add(new UpdateTableInstruction(m_fileObjects, LIST_FAMILY));
	        processor.run();
		}
	}
	
	/**
	 * Get name of "source name" text box 
	 * 
	 * @return
	 * 		Name of source entity of entity to be created
	 */
	final String getSourceName() {
		// Returns "" rather than null before the widget exists, so callers can use length()
		// directly.
		if (m_sourceName != null) {
			return m_sourceName.getText();
		} else {
			return "";
		}
	}
	
	/**
	 * Get name of "new name" text box
	 * 
	 * @return
	 * 		New name for entity
	 */
	final String getNewName() {
		if (m_newName != null) {
			return m_newName.getText();
		} else {
			return "";
		}
	}

	/**
	 * Apply a regexp filter on the new entity name.
	 * 
	 * @see com.galtarel.mak.ui.common.TextUtil#applyAllowedInputFormat(Text, String, int)
	 * 
	 * @param allowedPattern
	 * 		Regexp pattern defining allowed chars 
	 * @param allowedCase
	 * 		Defines whether upper and/or lower case are
	 * 		allowed
	 */
	final  void applyPatternOnNewName(String allowedPattern, int allowedCase) {
		TextUtil.applyAllowedInputFormat(m_newName, allowedPattern, allowedCase);
	}
	
	/**
	 * Add listener to component combo that gets the selected
	 * component, updates the personal settings, sets the component
	 * of the data structure object and the page status.
	 * Combined with {@link #createComponentCombo(Composite)} and
	 * {@link #updateCompontentCombo()}
	 * 
	 * @param sectionKey
	 * 		String defining section in personal settings to use
	 * 		for current wizard          
	 */
	final void setComponentListener(final String sectionKey) {
		// Must run after createComponentCombo. The component is stored as "recent" in the section
		// and written to the entity data before updatePageStatus runs, because subclasses read the
		// data there.
		m_component.addModifyListener(
		    	new ModifyListener() {
					public void modifyText(ModifyEvent arg0) {
					    DialogSettings.put(sectionKey, "recent", m_component.getText());
					    m_newEntityData.setComponent(m_component.getText());
					    updatePageStatus();  
					}
		    	});
	}

	/**
	 * Update message field text and other status parameters
	 * depending on the current state of the page.
	 * This methods should take care of adding a new entity
	 * to the wizard data object.
	 * All extending implementation must override this method
	 */
	public void updatePageStatus() {
		// Overridden in child class
	}
			
	/**
	 * Extend visibility of page by setting selected component
	 * ({@link #updateCompontentCombo()}, 
	 * {@link #setSelectedComponent()}) and resetting
	 * remote source for the new entity data
	 * 
	 * @param visible
	 * 		Visible (true) or inivisible (false)
	 */
	public final void setVisible(boolean visible) {
		// Runs on every show or hide. The combo is refilled before setSelectedComponent so indexOf
		// can find the stored component.
		m_newEntityData.setRemoteSource(null);
		updateCompontentCombo();
		setSelectedComponent();
		super.setVisible(visible);
	}
	
	/**
	 * Set the selected component in the component combo based
	 * on the current entity data object component value
	 * 
	 * @see #updateCompontentCombo()
	 */
	public final void setSelectedComponent() {
		String component = m_newEntityData.getComponent();
		if (component != null && component.length() > 0) {
			// If the component is not listed, indexOf gives -1, which SWT ignores, leaving the
			// selection unchanged.
			m_component.select(m_component.indexOf(component));
		}
	}
	
	/**
	 * Set the validator implementation to use
	 * 
	 * @param validator 
	 * 		The EntityValidator to use
	 */
	final void setValidator(EntityValidator validator) {
		m_validator = validator;
	}
	
	/**
	 * @see IWizardPage#getPreviousPage()
	 * 
	 * Overriden to ensure that page displays all widgets correctly.
	 */
	public final IWizardPage getPreviousPage() {
		IWizardPage page = super.getPreviousPage();
		// Packs the previous page so its widgets are laid out again when the user navigates back.
		page.getControl().pack();
		return page;
	}
	
}
