package com.galtarel.foundation.api.entity.types;

/**
 * Stand-in for the subsystem key of the M3 Foundation API client: the system configuration a subsystem runs,
 * for debug subsystems followed by ":" and the user ("DEV:JOHN"; the default configuration is "").
 */
public final class SubsKey {

	private final String m_sysConf;

	public SubsKey(String sysConf) {
		m_sysConf = sysConf == null ? "" : sysConf;
	}

	public String getSysConf() {
		return m_sysConf;
	}

	@Override
	public String toString() {
		return m_sysConf;
	}
}
