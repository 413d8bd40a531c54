package com.galtarel.mak.core.actionlog;

/**
 * The action ID of an entity that is connected to no action log.
 */
public final class BlankActionID implements ActionID {

	/**
	 * There is no equals, so two blank IDs are equal only when they are the same instance.
	 */
	public boolean isBlank() {
		return true;
	}

	public boolean isValid() {
		return false;
	}

	public String getActionLogIDString() {
		return "";
	}

	public String toString() {
		return "";
	}
}
