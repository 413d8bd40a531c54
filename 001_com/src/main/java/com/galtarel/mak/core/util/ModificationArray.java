package com.galtarel.mak.core.util;

/**
 * A row of a modification area in a program header: the action number of a change with its
 * date, user and description.
 */
public final class ModificationArray {

	private final String m_actionNumber;
	private final String m_date;
	private final String m_user;
	private final String m_description;

	/**
	 * @param actionNumber the action number
	 * @param date the date, yyMMdd
	 * @param user the user
	 * @param description the description
	 */
	public ModificationArray(String actionNumber, String date, String user, String description) {
		m_actionNumber = actionNumber;
		m_date = date;
		m_user = user;
		m_description = description;
	}

	/**
	 * @return the row as an element of a modification array variable:
	 *         the action number, date, user and description separated by single spaces
	 */
	@Override
	public String toString() {
		// Fields are joined as given. A null field shows as "null", and spaces inside a field are
		// not marked off.
		return m_actionNumber + " " + m_date + " " + m_user + " " + m_description;
	}
}
