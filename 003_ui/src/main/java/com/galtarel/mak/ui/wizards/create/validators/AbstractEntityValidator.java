/*
 * Holds the inputs and result shared by the create-wizard validators. Each subclass constructor
 * stores its inputs through this constructor, runs its own checks into a list, and passes the
 * resulting array to setErrors, which also sets the validity flag returned by isValidEntity.
 */
package com.galtarel.mak.ui.wizards.create.validators;

import com.galtarel.mak.core.model.Project;

import java.util.List;
import java.util.regex.Pattern;

public abstract class AbstractEntityValidator implements EntityValidator {

	protected String m_name, m_component;
	protected Project m_project;
	protected boolean m_newEntity,m_valid;
	protected Pattern m_namePattern;
	protected String[] m_errors;
	
	public AbstractEntityValidator(String name, String component, Project p, boolean newEntity) {		
		m_name = name;
		m_component = component;
		m_newEntity = newEntity;
		m_project = p;
		// The name must consist entirely of one to 50 ASCII letters, digits or underscores, so
		// "ab-c" fails and "ab_1" passes.
		m_namePattern = Pattern.compile("[a-zA-Z_0-9]{1,50}");	
	}	
	
	protected final void setErrors(String[] errors) {
		m_errors = errors;
		// A null or empty array counts as valid.
		m_valid = errors==null || errors.length<=0;
	}
	
	public final String[] getErrors() {
		return m_errors;
	}
	
	public final boolean isValidEntity() {
		return m_valid;
	}
	
	/**
	 * Adds at most one of the three messages, and sets the flag to true only when the list is
	 * still empty.
	 */
	protected final boolean isProperNameSyntax(final String nameToValidate,List errors){
		if (nameToValidate == null) {
			errors.add("Name cannot be NULL");
		} else if (nameToValidate.length() <= 0) {
			errors.add("Name cannot be empty");
		} else if (!m_namePattern.matcher(nameToValidate).matches()) {
			errors.add("Invalid character in new entity name");
		}	
		if(errors.size() == 0) m_valid = true;
		return m_valid;
	}
	
	public final void  setNewEntity(boolean newEntity) {
		m_newEntity = newEntity;
	}
	
	protected final boolean isNewEntity() {
		return m_newEntity;
	}
}
