package com.galtarel.mak.core.actionlog;

/**
 * Holder class for the string part of an action id.
 * This action ID was not a valid one, but one that the user specified.
 */
public final class XActionID implements ActionID {
	private static final String PREFIX = "X-";
	private String m_actionIDString;
	
	/**
	 * Constructor
	 * @param actionIDString	A/N string
	 */
	public XActionID(String actionIDString) {
		// Null and whitespace-only strings are rejected. The prefix is added only when missing, so
		// "ABC" and "X-ABC" both give "X-ABC".
		if (actionIDString != null && actionIDString.trim().length() >= 1) {
			if (isXActionID(actionIDString)) {
				m_actionIDString = actionIDString;
			} else {
				m_actionIDString = PREFIX + actionIDString;
			}	
		} else {
			throw new IllegalArgumentException("A/N was empty");
		}
	}
	
	/**
	 * Checks whether the string already carries the X- prefix.
	 * @param actionIDString	A/N string
	 * @return	true if the string starts with the prefix.
	 */
	public static boolean isXActionID(String actionIDString) {
		// The argument must not be null.
		return actionIDString.startsWith(PREFIX);
	}
	
	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.actionlog.ActionID#toString()
	 */
	public String toString() {
		return m_actionIDString;
	}
	
	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.actionlog.ActionID#isValid()
	 */
	public boolean isValid() {
		// A user-specified id is never valid.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.actionlog.ActionID#isBlank()
	 */
	public boolean isBlank() {
		// Never blank, because the constructor rejects blank input.
		return false;
	}
	
	public String getActionLogIDString() {
		// The stored string always starts with the prefix, so "X-ABC" gives "ABC".
		return m_actionIDString.substring(PREFIX.length());
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_actionIDString == null) ? 0 : m_actionIDString.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XActionID other = (XActionID) obj;
		if (m_actionIDString == null) {
			if (other.m_actionIDString != null)
				return false;
		} else if (!m_actionIDString.equals(other.m_actionIDString))
			return false;
		return true;
	}
}
