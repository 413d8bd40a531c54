package com.galtarel.mak.ui.wizards.create;

import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.util.UILayoutUtil;
import com.galtarel.mak.ui.wizards.create.validators.DBIValidator;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * WizardPage implementation class definitions for the 
 * {@link com.galtarel.mak.ui.wizards.create.NewEntityWizard NewEntityWizard}
 * used create a new database interface.
 *
 */
public final class DBIValuesPage extends AbstractNewEntityValuesPage
	implements IWizardPage {

	/** String for dialog settings section for this wizard */
	private final static String DIALOG_SETTINGS_SECTION = "DBIValuesPage";

	/** Text field for the field prefix */
	private Text m_fieldPrefix;

	/**
	 * Create a DBIValuesPage, setting the given data
	 * object for the new entity 
	 * @param newEntityData
	 * 		NewEntityData object
	 */
	public DBIValuesPage(NewEntityData newEntityData) {
		super(newEntityData,
			  DIALOG_SETTINGS_SECTION,
			  "Create a new database interface by copying an existing one.");
		setDescription("Enter name and component for new database interface.\n" +
				       "Select the source to copy.");
	}
	
	/**
	 *  Create the GUI elements for the wizard page
	 *  
	 *  @param parent
	 *  	Composite on which to place the elements
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        composite.setLayoutData(gridData);

        Group newGroup = UILayoutUtil.createGroup(composite, "New database interface", 2, false);
        // Database interface names are limited to 8 characters.
        createNewNameTextBox(newGroup, 8);
        
        createComponentCombo(newGroup);
        	
        createFieldPrefixTextBox(newGroup);
        
        
        Group sourceGroup = UILayoutUtil.createGroup(composite, "Source", 2, false);
        createNameSelector(sourceGroup);
        createSearchResultTable(sourceGroup);
        
        setComponentListener(DIALOG_SETTINGS_SECTION);

        setPageComplete(false);
        setControl(composite);
	}
	
	/**
	 * Update the status message to user and set the page status.
	 * Creates a {@link com.galtarel.mak.core.movex.objects.JavaFileObject 
	 * JavaFileObject} to encapsulate the new database interface.
	 */
	public void updatePageStatus() {
		String newName = getNewName();
		String component = m_component.getText(); 
		String fieldPrefix = m_fieldPrefix.getText();
		String source = getSourceName( );

		// The prefix field is unlocked on every update, so it becomes editable again once the new
		// name differs from the source.
		m_fieldPrefix.setEnabled(true);
		m_fieldPrefix.setEditable(true);
		
		setMessage(null, WizardPage.ERROR);
		
		// Same name as the source: use a blank field prefix and lock the field
		if(source != null && source.length() > 0 && source.equalsIgnoreCase(newName)){
			// Two spaces fill the 2-character prefix. The comparison ignores case, so source "abc"
			// with new name "ABC" counts as the same. setText fires the modify listener, which
			// reenters this method.
			fieldPrefix = "  ";
			m_fieldPrefix.setText(fieldPrefix);
			m_fieldPrefix.setEnabled(false);
			m_fieldPrefix.setEditable(false);
		}

		// An empty name leaves the page incomplete without a message.
		if (newName.length() > 0) {
			DBIValidator validator = new DBIValidator(newName, component, fieldPrefix, m_newEntityData.getProject(), true);
			setValidator(validator);
			if (m_validator.isValidEntity()) {
				// The page completes only when a source is selected and the target is not locked.
				// A failed lock check keeps the message that checkLock set.
				if (m_newEntityData.getRemoteSource() != null && checkLockForNew(newName, component)) {
					// The name and prefix are stored upper case, while the local file path uses
					// the name as typed.
					m_newEntityData.setNewName(newName.toUpperCase());
					m_newEntityData.getEntityProperties().setProperty("fieldPrefix", fieldPrefix.toUpperCase());
					JavaFileObject localObject = getLocalFileObject(newName,
																	component,
																	m_newEntityData.getRemoteSource());
	        		
	        		m_newEntityData.setLocalSource(localObject);
					setPageComplete(true);
		            setMessage(null, WizardPage.ERROR);
		            getWizard().getContainer().updateButtons();
		            return;
				}
			} else {
				// Only the first validator error is shown.
				setMessage(m_validator.getErrors()[0], WizardPage.ERROR);
			}
		}
		setPageComplete(false);
	}
	
	private JavaFileObject getLocalFileObject(String name, String component, FileObject remoteObject) {
		IPath path = remoteObject.getRelativePath();
		// Keeps the source folder and replaces the file name. For example, source "a/b/OLD.xml"
		// with name "NEW" gives "a/b/NEW.xml".
		path = path.removeLastSegments(1).append(name).addFileExtension("xml");
		JavaFileObject localObject = new JavaFileObject(component, path, null);
		return localObject;
	}
	
	private boolean checkLockForNew(String newName, String component) {
		// Builds the lock id from the name as typed. For example, "ABC" gives "mvx/db/dta/ABC",
		// which becomes "mvx.db.dta.ABC".
		return checkLock(m_newEntityData.getProject().getMovexSystem(), 
						 "DatabaseInterface", 
						 component, 
						 new Path("mvx").append("db").append("dta").append(newName).toString().replaceAll("/", "\\."));
	}
	
	/**
	 * Create Text widget for entering field prefix
	 * 
	 * @param parent
	 * 		Composite on which to place elements
	 */
	protected void createFieldPrefixTextBox(Composite parent) {
		new Label(parent, SWT.NONE).setText("Field prefix:");
		m_fieldPrefix = new Text(parent, SWT.BORDER);
		
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.CENTER;
        m_fieldPrefix.setLayoutData(gridData);
        
        // The prefix is at most 2 characters, filtered to upper-case letters and digits.
        final int MAX_CHARS = 2;
        m_fieldPrefix.setTextLimit(MAX_CHARS); // Only allow 2 chars 
		
		TextUtil.applyAllowedInputFormat(m_fieldPrefix, "[A-Z0-9]", 0);
        
		m_fieldPrefix.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				updatePageStatus();
			}
        });
	}	
}
