package com.galtarel.mak.core.model.fieldhelp.status;

/**
 * Possible fieldhelp statuses.
 * 
 */
public enum FieldHelpStatus
{
	/**
	 * Status for fieldhelp in development.
	 */
	Development,
	/**
	 * Status for fieldhelp that has been verified towards MOVEX.
	 */
	Verified,
	/**
	 * Status for fieldhelp that has been approved by a responsible.
	 */
	Approved;

	/**
	 * Get the first letter of the name of the enum element.
	 * 
	 * @return the first letter of the name.
	 */
	public String symbol()
	{
		// Every constant begins with a different letter, so the symbols D, V and A are unique.
		return name().substring(0, 1);
	}
}
