/*
 * Validates an outbound interface name when it is constructed. The name and component checks run
 * together once the syntax gate passes. The server lookup runs only if the list is still empty, so
 * it is skipped after a syntax failure because that failure already added an error.
 */
package com.galtarel.mak.ui.wizards.create.validators;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.NullProgressMonitor;

public final class OutInterfaceValidator extends AbstractEntityValidator
{	
	private final static Logger LOGGER = Logger.getLogger(OutInterfaceValidator.class);
	
	public OutInterfaceValidator(String name, String component,Project p, boolean newEntity) {
		super(name,component,p,newEntity);
		validate();

	}

	protected void checkName(List errors)
	{
		// Only a minimum is enforced here; the upper bound of 50 comes from the shared syntax
		// pattern.
		if (m_name.length() < 6)
		{
			errors.add("Name must be 6 chars long");
		}
	}
	
	protected void validate()
	{
		List errors = new ArrayList();
		if(isProperNameSyntax(m_name,errors)){
			checkName(errors);
			checkComponent(errors);						
		} 	
		if(errors.size() == 0) {
			existsOnServer(errors);			
		}
		setErrors((String[]) errors.toArray(new String[errors.size()]));	
	}

	protected void existsOnServer(List errors) {
		FileObject[] fileObjectList;
		try
		{
			if(m_project != null){
				// The lookup uses the name with "OUT" appended, so "ABCDEF" is searched as
				// "ABCDEFOUT", and only a match in the same component counts. A failure is only
				// logged.
				fileObjectList = m_project.listRemoteSources("OutInterface", m_name + "OUT", new NullProgressMonitor());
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
		}
		catch (MAKException e)
		{
			LOGGER.error("Could not retrieve list of sources on server for " + m_name);
		}
	}

	private void checkComponent(List errors)
	{
		if(m_component == null || m_component.length() <= 0 )
		{
			errors.add("Component must be selected.");
		}
	}
}
