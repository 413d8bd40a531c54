package com.galtarel.foundation.api.entity.types;

/**
 * Stand-in for the Movex context of the M3 Foundation API client: company and division a subsystem is fixed to.
 */
public final class MovexContext {

	private final int m_cono;
	private final String m_divi;

	public MovexContext(int cono, String divi) {
		m_cono = cono;
		m_divi = divi == null ? "" : divi;
	}

	public int getCono() {
		return m_cono;
	}

	public String getDivi() {
		return m_divi;
	}

	@Override
	public String toString() {
		return m_cono + "/" + m_divi;
	}
}
