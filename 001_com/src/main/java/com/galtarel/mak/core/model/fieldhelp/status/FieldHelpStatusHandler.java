package com.galtarel.mak.core.model.fieldhelp.status;

import com.galtarel.mak.util.MAKException;

/**
 * Handler for getting and changing fieldhelp statuses.
 * 
 */
public interface FieldHelpStatusHandler
{
	/**
	 * Get fieldhelp status properties for a fieldhelp.
	 * 
	 * @param fieldhelpID
	 *            the ID of the fieldhelp.
	 * @return the properties.
	 * @throws MAKException
	 *             thrown in case properties couldn't be retrieved.
	 */
	FieldHelpStatusProperties getProperties(String fieldhelpID, String component, String lngCode) throws MAKException;

	/**
	 * Update the fieldhelp status for a fieldhelp.
	 * 
	 * @param fieldhelpID
	 *            the fieldhelp ID.
	 * @param status
	 *            the new status.
	 * @throws MAKException
	 *             thrown in case status could not be updated.
	 */
	void update(String fieldhelpID, String component, String lngCode, FieldHelpStatus status) throws MAKException;
	
	/**
	 * Update the fieldhelp status details for a fieldhelp.
	 * 
	 * @param fieldhelpID
	 *            the fieldhelp ID.
	 * @param maintPgm
	 *            	MNS number of the program in which field help is available.
	 * @param maxLength
	 *            the maximum length of the field.
	 * @param description
	 * 			  the description of the field (used for quick lookup)                                   
	 * @throws MAKException
	 *             thrown in case status could not be updated.
	 */
	
	void update(String fieldhelpID, String component, String lngCode, String maintPgm, int maxLength, String description) throws MAKException;

	/**
	 * Delete the fieldhelp status for a fieldhelp.
	 * 
	 * @param fieldhelpID
	 *            the fieldhelp ID.
	 * @throws MAKException
	 *             thrown in case status could not be deleted.
	 */
	void delete(String fieldhelpID, String component, String lngCode) throws MAKException;
}
