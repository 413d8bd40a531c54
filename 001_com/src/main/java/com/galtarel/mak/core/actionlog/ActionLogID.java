package com.galtarel.mak.core.actionlog;

/**
 * Holder class for the string of a real action log ID (A/N), i.e. one that names an action log.
 */
public final class ActionLogID implements ActionID {
	private final String m_actionIDString;

	/**
	 * Constructor
	 * @param actionIDString	A/N string
	 */
	public ActionLogID(String actionIDString) {
		// Null, empty and blank strings are rejected. Other strings are kept untrimmed, so " A1"
		// and "A1" are different IDs.
		if (actionIDString == null || actionIDString.trim().length() < 1) {
			throw new IllegalArgumentException("A/N was empty");
		}
		m_actionIDString = actionIDString;
	}

	public boolean isBlank() {
		return false;
	}

	public boolean isValid() {
		return true;
	}

	public String getActionLogIDString() {
		return m_actionIDString;
	}

	public String toString() {
		return m_actionIDString;
	}

	public int hashCode() {
		return m_actionIDString.hashCode();
	}

	public boolean equals(Object obj) {
		// The comparison is exact and case sensitive, and only against other ActionLogIDs.
		return obj instanceof ActionLogID && m_actionIDString.equals(((ActionLogID) obj).m_actionIDString);
	}
}
