/*
 * Builds the inputs for copying an existing data structure under a new name and component.
 * createControl lays out the base class widgets: a 50-character new-name box, the component combo,
 * the source name box and the search table. Editing the name, changing the component or picking a
 * table row calls updatePageStatus. updatePageStatus validates the inputs and checks the lock.
 * Only when a source row is selected and no lock is held does it store the new name and a local
 * JavaFileObject in the shared NewEntityData and mark the page complete.
 */
package com.galtarel.mak.ui.wizards.create;

import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.ui.util.UILayoutUtil;
import com.galtarel.mak.ui.wizards.create.validators.DataStructureValidator;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * WizardPage implementation class definitions for the 
 * {@link com.galtarel.mak.ui.wizards.create.NewEntityWizard NewEntityWizard}
 *
 */
public final class DataStructureValuesPage extends AbstractNewEntityValuesPage {
	
	/** String for dialog settings section for this wizard */
	private final static String DIALOG_SETTINGS_SECTION = "DataStructureValuesPage";

	/**
	 * Create a DataStructureValuesPage, setting the given data
	 * object for the new entity 
	 * @param newEntityData
	 * 		NewEntityData object
	 */
	public DataStructureValuesPage(NewEntityData newEntityData) {
		super(newEntityData,
			  DIALOG_SETTINGS_SECTION,
			  "Create a new data structure by copying an existing one.");
		setDescription("Enter name and component for new data structure.\n" +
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

        Group newGroup = UILayoutUtil.createGroup(composite, "New data structure", 2, false);
        // A limit of 50 replaces the default of 20 used by the one-argument overload.
        createNewNameTextBox(newGroup, 50);
        
        createComponentCombo(newGroup);
        	
        
        Group sourceGroup = UILayoutUtil.createGroup(composite, "Source", 2, false);
        createNameSelector(sourceGroup);
        createSearchResultTable(sourceGroup);
        
        // Must run after createComponentCombo, since it attaches to m_component; it saves the
        // chosen component as "recent" under this page's settings section.
        setComponentListener(DIALOG_SETTINGS_SECTION);

        // The page stays incomplete until updatePageStatus accepts the entries.
        setPageComplete(false);
        setControl(composite);
	}
	
	/**
	 * Builds the lock id from the segments mvx/app/ds/<name> and turns the slashes into dots, so
	 * the name ABC gives "mvx.app.ds.ABC".
	 */
	private boolean checkLockForNew(String newName, String component) {
		return checkLock(m_newEntityData.getProject().getMovexSystem(), 
						 "Datastructure", 
						 component, 
						 new Path("mvx").append("app").append("ds").append(newName).toString().replaceAll("/", "\\."));
	}
	
	/**
	 * Update the status message to user and set the page status.
	 * Creates a {@link com.galtarel.mak.core.movex.objects.JavaFileObject 
	 * JavaFileObject} to encapsulate the new data structure.
	 */
	public void updatePageStatus() {
		setMessage(null, WizardPage.ERROR);
		String newName = getNewName();
		String component = m_component.getText(); 

		// An empty name skips validation and leaves the page incomplete with no error message.
		if (newName.length() > 0) {
			DataStructureValidator validator = new DataStructureValidator(newName, component, m_newEntityData.getProject(), true);
			setValidator(validator);
			if (m_validator.isValidEntity()) {
				// The && means the lock is looked up only once a source row is selected; when
				// checkLock returns false, it has already set its own error message.
				if (m_newEntityData.getRemoteSource() != null && checkLockForNew(newName, component)) {
					m_newEntityData.setNewName(newName);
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
				// Only the validator's first error is shown.
				setMessage(m_validator.getErrors()[0], WizardPage.ERROR);
			}
		}
		setPageComplete(false);
		// Refreshes the wizard buttons so they reflect that the page is incomplete.
		getWizard().getContainer().updateButtons();
	}
	
	private JavaFileObject getLocalFileObject(String name, String component, FileObject remoteObject) {
		IPath path = remoteObject.getRelativePath();
		// Keeps the source's folder and swaps in the new file name, so a/b/OLD.java with the name
		// NEW becomes a/b/NEW.java.
		path = path.removeLastSegments(1).append(name).addFileExtension("java");
		JavaFileObject localObject = new JavaFileObject(component, path, null);
		return localObject;
	}
	
}
