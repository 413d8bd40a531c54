/*
 * Validates the name and component entered for a view definition, running every check as soon as
 * the validator is built. The local checks on name format and component selection run first. The
 * remote lookup against the project's server sources runs only when both pass, so the server is
 * not queried for input that is already invalid. All messages go into one list that is handed to
 * setErrors as a string array.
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

/**
 * Checks view definition variables.
 */
public final class ViewDefinitionValidator extends AbstractEntityValidator {

	private static final Logger LOGGER = Logger.getLogger(ViewDefinitionValidator.class);

	/**
	 * Create the validator
	 */
	public ViewDefinitionValidator(String name, String component, Project project, boolean newEntity) {
		super(name, component, project, newEntity);
		// Runs inside the constructor, so the errors are already set when construction returns.
		validate();
	}

	/**
	 * A component must be selected.
	 */
	private void checkComponent(List errors) {

		if (m_component == null || m_component.length() <= 0)
			errors.add("Component must be selected.");
	}

	/**
	 * A view name can only be six characters long and can only consist of A-Z, 0-9 and underscore characters
	 */
	protected void checkName(List errors) {

		// A name over six characters gets only the length message; an empty name passes this test
		// but fails the pattern below, which needs at least one character.
		if (m_name.length() > 6)
			errors.add("Name can not be longer than 6 characters");
		else if (!Pattern.matches("[A-Z_0-9]{1,6}", m_name))
			errors.add("Name can only contain upper case and number characters.");
	}

	protected void existsOnServer(List errors) {

		// Without a project the server check is skipped.
		if (m_project != null) {
			try {
				FileObject[] fileObjectList = m_project.listRemoteSources("ViewDefinition", m_name, new NullProgressMonitor());
				for (int i = 0; i < fileObjectList.length; i++) {
					String remoteComponent = fileObjectList[i].getComponent();
					// A clash counts only when the remote source sits in the same component; the
					// first match adds one message and ends the scan.
					if (remoteComponent.equals(m_component)) {
						errors.add("Selected new name already exist. \nPlease enter a new name.");
						return;
					}
				}

			} catch (MAKException e) {
				// A failure to list remote sources is only logged, so the name is then accepted
				// without the duplicate check.
				LOGGER.error("Could not retrieve list of sources on server for " + m_name);
			}
		}
	}

	/**
	 * called to run checks
	 */
	protected void validate() {

		List errors = new ArrayList();

		checkName(errors);
		checkComponent(errors);

		if (errors.size() == 0) {
			existsOnServer(errors);
		}

		setErrors((String[]) errors.toArray(new String[errors.size()]));
	}
}
