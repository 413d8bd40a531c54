/*
 * Contract through which a wizard reads a validator's messages and validity.
 */
package com.galtarel.mak.ui.wizards.create.validators;

public interface EntityValidator {

	public String[] getErrors();
	
	public boolean isValidEntity();
	
	public void setNewEntity(boolean isNew);
}
