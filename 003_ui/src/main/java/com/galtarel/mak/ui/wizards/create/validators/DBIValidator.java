/*
 * Validates a database interface entry when it is constructed. The name check comes first, and
 * each later check (component, prefix for new entries only, then existence on the server) runs
 * only while no error has been recorded. Since each check adds at most one message, the result
 * never holds more than one.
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

public final class DBIValidator extends AbstractEntityValidator {
		
	private static final Logger LOGGER = Logger.getLogger(DBIValidator.class);	
	private String m_prefix;	
	 
	public DBIValidator(String dbiName, String component, String prefix, Project p, boolean newEntity) {
			super(dbiName,component,p,newEntity);
			m_prefix = prefix;
			// Validation runs only here, so a later call to setNewEntity does not re-run the
			// checks.
			validate();		
	}
	
	private void validate() {
		List errors = new ArrayList();
		checkName(errors);
		if(errors.size() == 0) {
			checkComponent(errors);
			if(isNewEntity() && errors.size() == 0){
				checkPrefix(errors);
			}
			if(errors.size() == 0) {
				existsOnServer(errors);	
			}
		}		
		setErrors((String[]) errors.toArray(new String[errors.size()]));
	}
	
	private void checkName(List errors){
		// A null or empty name gets the same message as one starting with a lowercase letter.
		if(m_name == null || m_name.length() == 0 || !Character.isUpperCase(m_name.charAt(0))){
			errors.add("Name can only start with upper character.");
			return;
		}
		// Together with the rules below, "ABC123" (6 characters) and "ABCDEFJD" (8 characters
		// ending in JD) pass, while "ABCDEFG" fails on length and "ABCDEFGH" fails the JD rule.
		if(!Pattern.matches("[A-Z_0-9]{1,8}", m_name)){
			errors.add("Name can only contain upper case and number characters.");			
			return;
		}
		if(m_name.length() != 6 && m_name.length() != 8) {
			errors.add("Valid name length is 6 or 8 characters");
			return;
		}
		if(m_name.length() == 8 && !m_name.endsWith("JD")){
			errors.add("Valid name with 8 characters must end with 'JD'");
			return;
		}		
	}
	
	private void checkComponent(List errors) {
		if(m_component == null || m_component.length() <= 0) {
			errors.add("Database interface must be connected to a component");
		}
	}
	
	private void checkPrefix(List errors) {
		// A prefix of exactly two spaces skips every prefix rule.
		if(m_prefix.equalsIgnoreCase("  ")) {
			return;
		}
		// Only the first failing rule is reported: "A1" and "AB" pass, "A" fails on length, "1A"
		// fails on the first character, and "Ab" fails on the second.
		if(m_prefix.length() < 1){
			errors.add("A prefix must be entered");
		} else if(m_prefix.length() != 2){
			errors.add("Prefix must be 2 characters");
		} else if(!Character.isLetter(m_prefix.charAt(0)) || !Character.isUpperCase(m_prefix.charAt(0))) {
			errors.add("Prefix must start with upper case letter (A-Z)");
		} else if(!Character.isUpperCase(m_prefix.charAt(1)) && !Character.isDigit(m_prefix.charAt(1))) {
			errors.add("Prefix must end with upper case letter (A-Z) or digit (0-9)");
		}
	}	
	
	protected void existsOnServer(List errors) {
		FileObject[] fileObjectList;
		try {
			if(m_project != null){
				// A remote source with the same name counts only if it belongs to the same
				// component. If the lookup throws, the error is only logged and no message is
				// added, so the entry stays valid.
				fileObjectList = m_project.listRemoteSources("DatabaseInterface", m_name, new NullProgressMonitor());
				for (int i = 0; i < fileObjectList.length; i++)
				{
					String remoteComponent = fileObjectList[i].getComponent();
					if(remoteComponent.equals(m_component))
					{
						errors.add("Selected new name already exist. \n" + "Please enter a new name.");
						break;
					}					
				}
			}
		} catch (MAKException e) {
			LOGGER.error("Could not retrieve list of sources on server for " + m_name);
		}
	}	
}
