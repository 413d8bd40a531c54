/*
 * Collects a name, component and language for a new field help ID; this page copies no source. The
 * name box takes at most 8 characters, filtered to letters and digits. The language combo starts
 * on the entity data's language code, or on the project's preferred language when none is set. Any
 * change to the name, component or language calls updatePageStatus. updatePageStatus validates the
 * inputs and checks the lock on the field help ID. Only when both pass does it store the
 * upper-cased name, the component, the languageCode property and a local FieldHelpObject in
 * NewEntityData and mark the page complete.
 */
package com.galtarel.mak.ui.wizards.create;

import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntity;
import com.galtarel.mak.core.movex.objects.FieldHelpObject;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.ui.util.UILayoutUtil;
import com.galtarel.mak.ui.wizards.create.validators.FieldHelpValidator;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * WizardPage implementation class definitions for the 
 * {@link com.galtarel.mak.ui.wizards.create.NewEntityWizard NewEntityWizard}
 *
 */
public final class FieldHelpValuesPage extends AbstractNewEntityValuesPage {
	
	/** Logger */
	protected final static Logger LOGGER = Logger.getLogger(FieldHelpValuesPage.class);
	
	/** String for dialog settings section for this wizard */
	private final static String DIALOG_SETTINGS_SECTION = "FieldHelpValuesPage";
	
	/**
	 * Maximum number of characters for the new field help name.
	 */
	private static final int NAME_LENGTH = 8;
	
	/**
	 * Language selector; its text is validated, used in the lock id and stored upper-cased as a
	 * property.
	 */
	private Combo m_languageCode;
		
	/**
	 * Create a FieldHelpValuesPage, setting the given data
	 * object for the new entity 
	 * @param newEntityData
	 * 		NewEntityData object
	 */
	public FieldHelpValuesPage(NewEntityData newEntityData) {
		super(newEntityData,
			  DIALOG_SETTINGS_SECTION,
			  "Create a new Field help ID.");
		setDescription("Enter name and select the component for the new Field help ID. \n" +
				       "Select language.");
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

        Group newGroup = UILayoutUtil.createGroup(composite, "New field help", 2, false);
        createNewNameTextBox(newGroup, NAME_LENGTH);
        // Must follow createNewNameTextBox, because the filter is applied to m_newName.
        applyPatternOnNewName("[A-Z0-9]", 0);
        
        createComponentCombo(newGroup);
        
        // A language code already held in the entity data takes priority; a null or empty code
        // falls back to the project preference.
        String prefLangCode = m_newEntityData.getLangCode();
        if (prefLangCode == null || prefLangCode.length() == 0) {
        	prefLangCode = m_newEntityData.getProject().getProperties().getPreferredLanguage();
        }
    	m_languageCode = UILayoutUtil.createLanguageCombo(newGroup, "Language:", prefLangCode, false);
    	// Changing the language re-runs validation, because the language is part of the locked ID.
    	m_languageCode.addModifyListener(
    			new ModifyListener() {
    				public void modifyText(ModifyEvent arg0) {
    					updatePageStatus();
    				}
    	});
        
        // Saves the chosen component under this page's settings section and copies it into the
        // entity data.
        setComponentListener(DIALOG_SETTINGS_SECTION);

        setPageComplete(false);
        setControl(composite);
	}
	
	/**
	 * Update the status message to user and set the page status.
	 * Creates a {@link com.galtarel.mak.core.movex.objects.FieldHelpObject 
	 * FieldHelpObject} to encapsulate the new field help.
	 */
	public void updatePageStatus() {
		setMessage(null, WizardPage.ERROR);
		String newName = getNewName();
		String component = m_component.getText(); 
		String langCode = m_languageCode.getText();
		
		if (newName.length() > 0) {
			FieldHelpValidator validator = new FieldHelpValidator(newName, component, langCode, m_newEntityData.getProject(), true);
			setValidator(validator);
			// Unlike the copy pages, this requires no selected remote source. The && means the
			// lock is checked only for a valid entity.
			if (m_validator.isValidEntity() && 
				checkLockForNew(newName, component, langCode)) {
				m_newEntityData.setNewName(newName.toUpperCase());
				// The component is also stored here, alongside the combo listener's own update.
				m_newEntityData.setComponent(component);
				// Stored upper-cased, for example "en" becomes "EN"; the local file object below
				// receives the combo text as typed.
				m_newEntityData.getEntityProperties().setProperty("languageCode", langCode.toUpperCase());
				FileObject localObject = createLocalFileObject(newName,
															  component,
															  langCode);
        		
        		m_newEntityData.setLocalSource(localObject);
    			setPageComplete(true);
				
				setMessage(null, WizardPage.ERROR);
				getWizard().getContainer().updateButtons();
				return;
			} else if (m_validator.getErrors().length > 0) {
				setMessage(m_validator.getErrors()[0], WizardPage.ERROR);
			} 
		} 
		
		setPageComplete(false);
	}
	
	private FileObject createLocalFileObject(String name, String component,
											 String langCode) {
		// Builds a bare file name with no folder, so ABC becomes ABC.xml, tagged with the language
		// code.
		FieldHelpObject localObject =
			new FieldHelpObject(component, new Path(name).addFileExtension("xml"), langCode);
		return localObject;
	}
	
	/**
	 * The lock id comes from FieldHelpEntity.createID, so the same name in different languages
	 * gets separate lock entries.
	 */
	private boolean checkLockForNew(String newName, String component, String langCode) {
		return checkLock(m_newEntityData.getProject().getMovexSystem(), 
						 "FieldHelp", 
						 component, 
						 FieldHelpEntity.createID(langCode, newName));
	}
}
