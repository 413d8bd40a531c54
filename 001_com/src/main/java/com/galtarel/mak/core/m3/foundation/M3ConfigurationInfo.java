package com.galtarel.mak.core.m3.foundation;

/**
 * Name and description of a configuration of an M3 BE server, as the M3 runtimes list them.
 */
public final class M3ConfigurationInfo {
	/**
	 * Both fields stay null until set, and nothing is validated.
	 */
	private String m_name;
	private String m_description;

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String description) {
		m_description = description;
	}
}
