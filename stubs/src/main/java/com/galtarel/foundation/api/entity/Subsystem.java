package com.galtarel.foundation.api.entity;

import com.galtarel.foundation.api.entity.types.PropertyValue;
import com.galtarel.foundation.api.entity.types.SubsKey;
import com.galtarel.foundation.api.http.HTTPCommunication;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for a subsystem of the M3 Foundation API client: a subsystem the M3 BE server stand-in keeps
 * (name, key, address, ports), whose properties and shutdown are asked of the server.
 */
public final class Subsystem {

	private final HTTPCommunication m_communication;
	private final String m_name;
	private final SubsKey m_subsKey;
	private final String m_address;
	private final int m_port;
	private final int m_debugPort;

	/**
	 * @param record name, type, system configuration key, address, port, debug port (as the server sends it)
	 */
	Subsystem(HTTPCommunication communication, String[] record) {
		m_communication = communication;
		m_name = record[0];
		m_subsKey = new SubsKey(record[2]);
		m_address = record[3];
		m_port = Integer.parseInt(record[4]);
		m_debugPort = Integer.parseInt(record[5]);
	}

	public SubsKey getSubsKey() {
		return m_subsKey;
	}

	public String getAddress() {
		return m_address;
	}

	public int getPort() {
		return m_port;
	}

	public int getDebugPort() {
		return m_debugPort;
	}

	/**
	 * @return the property, or null if the subsystem has no such property
	 */
	public PropertyValue getProperty(String group, String name) throws IOException {
		List<String[]> records = m_communication.request("subsystem/property", "name", m_name, "group", group, "prop", name);
		return records.isEmpty() ? null : new PropertyValue(records.get(0));
	}

	/**
	 * @return true if the server shut the subsystem down
	 */
	public boolean shutdown(int delay) throws IOException {
		List<String[]> records = m_communication.request("subsystem/shutdown", "name", m_name, "delay", String.valueOf(delay));
		return "true".equals(records.get(0)[0]);
	}

	@Override
	public String toString() {
		return m_name;
	}
}
