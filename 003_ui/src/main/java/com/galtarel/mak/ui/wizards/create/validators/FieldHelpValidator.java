/*
 * Validates a field help name for a given component and language code when it is constructed. The
 * syntax gate and the name check come first. The component and language checks run together only
 * if the name passes, and the server lookup runs only when no error has been recorded.
 */
package com.galtarel.mak.ui.wizards.create.validators;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.NullProgressMonitor;

public final class FieldHelpValidator extends AbstractEntityValidator {

	private final static Logger LOGGER = Logger.getLogger(FieldHelpValidator.class);	
	private String m_languageCode;

	public FieldHelpValidator(String name,String component, String languageCode, Project p,boolean newEntity) {
		super(name, component,p,newEntity);
		m_languageCode = languageCode;
		validate();
	}

	protected void checkName(List errors) {
		// Length is checked before the pattern, so the pattern's limit of 20 never applies; "ABCD"
		// passes and "abcd" fails on case.
		if(m_name.length() < 4 || m_name.length() > 8) {
			errors.add("Valid name length is 4 to 8 characters");
		} else if(!Pattern.matches("[A-Z_0-9]{1,20}", m_name)) {
			errors.add("Name can only contain upper case characters.");			
		}
	}
	
	protected void existsOnServer(List errors) {
		FileObject[] fileObjectList;
		try
		{
			if(m_project != null){
				fileObjectList = m_project.listRemoteSources("FieldHelp", m_name, new NullProgressMonitor());
				for (int i = 0; i < fileObjectList.length; i++)
				{					
					String remoteComponent = fileObjectList[i].getComponent();
					// Drops the last path segment, so a remote path "xx/NAME" yields "xx". The
					// parent folder is compared to the selected code without regard to case.
					String langCode = fileObjectList[i].getRelativePath().removeLastSegments(1).toString();					
					// A name counts as taken only when both the component and the language match.
					if(remoteComponent.equals(m_component) && m_languageCode.equalsIgnoreCase(langCode)){								
						errors.add("Selected new name already exist. \n" + "Please enter a new name.");
						break;
					}
				}
			}
		}
		catch (MAKException e)
		{
			LOGGER.error("Could not retrieve list of sources on server for " + m_name);
		}
	}	
	
	protected void validate() {
		List errors = new ArrayList();
		if(isProperNameSyntax(m_name,errors)){
			checkName(errors);
			// Both checks run, so a missing component and a missing language are reported
			// together.
			if(errors.size() == 0) {
				checkComponent(errors);
				checkLanguageCode(errors);
			}
			if(errors.size() == 0) {
				existsOnServer(errors);
			}
		}
		setErrors((String[]) errors.toArray(new String[errors.size()]));
	}

	private void checkComponent(List errors) {
		if(m_component == null || m_component.length() <= 0) {
			errors.add("Component must be selected.");
		}	
	}

	private void checkLanguageCode(List errors) {
		if(m_languageCode== null || m_languageCode.length() < 1) {
			errors.add("Language code must be selected.");
		}	
	}
	
}
