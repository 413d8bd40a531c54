package com.galtarel.foundation.api.entity.types;

import java.util.Arrays;

/**
 * Stand-in for a property value of the M3 Foundation API client: one property of a server or subsystem
 * (group, name) holding a single value or a list.
 */
public final class PropertyValue {

	private final String m_group;
	private final String m_name;
	private final String[] m_values;
	private final boolean m_isList;

	/**
	 * @param record group, name, "S" or "L", then the value(s), as the server stand-in sends them
	 */
	public PropertyValue(String[] record) {
		m_group = record[0];
		m_name = record[1];
		m_isList = "L".equals(record[2]);
		m_values = Arrays.copyOfRange(record, 3, record.length);
	}

	public String getStringValue() {
		return m_isList ? String.join(",", m_values) : m_values[0];
	}

	public int getIntValue() {
		return Integer.parseInt(getStringValue().trim());
	}

	public String[] getListValue() {
		return m_values.clone();
	}

	@Override
	public String toString() {
		return (m_group.length() > 0 ? m_group + "." : "") + m_name + "=" + getStringValue();
	}
}
