/*
 * Validates a language entry whose name is built by joining prefix, type and code. The syntax gate
 * checks only the prefix. Then the prefix rules and the type, code and component checks all run.
 * The server lookup runs only if no errors were found, and the workspace scan runs only if there
 * are still none. Lookup failures are logged and leave the entry valid.
 */
package com.galtarel.mak.ui.wizards.create.validators;

import com.galtarel.mak.core.MAKUtil;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.LanguageFileObject;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.NullProgressMonitor;

public final class LanguageValidator extends AbstractEntityValidator {
		
	private final static Logger LOGGER = Logger.getLogger(LanguageValidator.class);	
	
	private String m_prefix, m_languageCode, m_languageType;	 
	 
	public LanguageValidator(String prefix, String languageType, String languageCode, String component,Project p, boolean newEntity) {
			// The parent constructor only stores values, so overwriting the component and name
			// here, before validate runs, is enough.
			super("","",p,newEntity); // set empty values at first, set proper values below
			m_prefix = prefix;
			m_languageType = languageType;
			m_languageCode = languageCode;
			m_component = component;
			// For example, prefix "ABC", type "X" and code "YY" give the name "ABCXYY".
			m_name = prefix.concat(languageType).concat(languageCode);
			validate();		
	}
	
	private void checkLanguageCode(List errors) {
		if(m_languageCode == null || m_languageCode.length() < 1) {
			errors.add("Language code must be selected");
		}
	}	
	
	private void checkComponent(List errors) {
		if(m_component == null || m_component.length() < 1) {
			errors.add("Component code must be selected");
		}
	}
	
	private void checkLanguageType(List errors) {
		if(m_languageType == null || m_languageType.length() < 1) {
			errors.add("Language type must be selected");
		}
	}
	
	/**
	 * Only the first failing rule is reported. A new entity needs a three-character prefix, while
	 * an existing one only needs to match the pattern. A prefix that MAKUtil classes as industry,
	 * market or standard requires a component of the same class, unless the component is empty.
	 * Any component that is not a customer component requires the prefix to equal the component.
	 */
	protected void checkName(List errors) {
		if(m_newEntity && m_prefix.length() != 3) {
			errors.add("Name prefix should contain 3 characters");
		} else if(!Pattern.matches("[A-Z_0-9]{1,3}", m_prefix)) {
			errors.add("Name can only contain upper case characters");
		} else if(MAKUtil.isIndustryComponent(m_prefix) && m_component.length() > 0 && !MAKUtil.isIndustryComponent(m_component)){  // Industry
			errors.add(m_prefix + " is reserved for industry components");
		} else if(MAKUtil.isMarketComponent(m_prefix) && m_component.length() > 0 && !MAKUtil.isMarketComponent(m_component)) {
			errors.add(m_prefix + " is reserved for market");
		} else if(MAKUtil.isStandardComponent(m_prefix) && m_component.length() > 0 && !MAKUtil.isStandardComponent(m_component)) {
			errors.add(m_prefix + " is reserved for standard");
		} else if((!MAKUtil.isCustomerComponent(m_component)) && m_prefix != null && !m_prefix.equals(m_component)) {
			errors.add("Prefix must match the component for market and standard components");
		}			
	}
	
	protected void existsOnServer(List errors) {
		FileObject[] fileObjectList;
		try
		{
			if(m_project != null){
				fileObjectList = m_project.listRemoteSources("Language", m_name,  new NullProgressMonitor());
				// Only the first remote match is inspected, and it is cast to LanguageFileObject.
				// Whether it has a master XML decides which message is shown.
				if(fileObjectList.length > 0) {
					if(((LanguageFileObject) fileObjectList[0]).isMasterXML()){
						errors.add("Selected new name already exists. \nPlease enter a new name");
					} else {
						errors.add("Selected new name already exists but with no XML file. \nPlease generate XML first and use Get instead");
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
		// The syntax gate is applied to the prefix, not to the joined name.
		if(isProperNameSyntax(m_prefix,errors)){
			checkName(errors);
			checkLanguageType(errors);
			checkLanguageCode(errors);
			checkComponent(errors);
			if(errors.size() == 0) {
				existsOnServer(errors);
			}
			if(errors.size() == 0) {
				try
				{
					// A workspace failure is only logged, so the entry stays valid.
					existsOnLocal(errors);
				}
				catch (MAKException e)
				{
					LOGGER.error(e);
				}
			}
		}
		setErrors((String[]) errors.toArray(new String[errors.size()]));	
		
	}	
	
	protected void existsOnLocal(List errors) throws MAKException {
		if(m_project != null){
			Component[] components = m_project.getComponents();
			for (int i = 0; i < components.length; i++)
			{
				EntityContainer[] containers = components[i].getEntityContainers();
				for (int j = 0; j < containers.length; j++)
				{
					EntityContainer container = containers[j];
					// Scans only containers of type "Language" in every component and compares
					// file object names. It returns on the first match, so at most one message is
					// added.
					if("Language".equals(container.getTypeName())){
						Entity[] entities = container.getEntities();
						for (int k = 0; k < entities.length; k++)
						{							
							if(m_name.equals(entities[k].getFileObject().getName())){
								errors.add("Selected new name already exists in workspace. \nPlease enter a new name");
								return;
							}
						}
					}				
				}
			}				
		}
	}
}
