package com.galtarel.foundation.api.entity;

import com.galtarel.foundation.api.entity.types.MovexContext;
import com.galtarel.foundation.api.entity.types.PropertyValue;
import com.galtarel.foundation.api.entity.types.SubsKey;
import com.galtarel.foundation.api.http.HTTPCommunication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the supervisor of the M3 Foundation API client: the server-wide requests MAK makes
 * (configurations, debug users, subsystems, properties), each one asked of the M3 BE server stand-in.
 * A request the server refuses without an HTTP error (a record "ERROR", reason) gives null or false
 * and leaves the reason in {@link #getLastError()}.
 */
public final class Supervisor {

	private final HTTPCommunication m_communication;
	private String m_lastError;

	public Supervisor(HTTPCommunication communication) {
		m_communication = communication;
	}

	private List<String[]> call(String command, String... parameters) throws IOException {
		List<String[]> records = m_communication.request(command, parameters);
		if (!records.isEmpty() && "ERROR".equals(records.get(0)[0])) {
			m_lastError = records.get(0)[1];
			return new ArrayList<String[]>();
		}
		return records;
	}

	private String value(List<String[]> records) {
		return records.isEmpty() ? null : records.get(0)[0];
	}

	private Subsystem subsystem(List<String[]> records) {
		return records.isEmpty() ? null : new Subsystem(m_communication, records.get(0));
	}

	/**
	 * @return configuration name to description, in the server's order
	 */
	public Map<String, String> listConfigurationNames() throws IOException {
		Map<String, String> names = new LinkedHashMap<String, String>();
		for (String[] record : call("configurations")) {
			names.put(record[0], record[1]);
		}
		return names;
	}

	/**
	 * @return the class path of the configuration (HTTPException 404 for a configuration the server does not have)
	 */
	public String getConfiguration(String name) throws IOException {
		return value(call("configuration", "name", name));
	}

	public String getViewPath(String name) throws IOException {
		return value(call("viewpath", "name", name));
	}

	public boolean enableDebugUser(String user) throws IOException {
		return "true".equals(value(call("debugusers/enable", "user", user)));
	}

	public boolean disableDebugUser(String user) throws IOException {
		return "true".equals(value(call("debugusers/disable", "user", user)));
	}

	public Iterator<String> listDebugEnabledUsers() throws IOException {
		List<String> users = new ArrayList<String>();
		for (String[] record : call("debugusers")) {
			users.add(record[0]);
		}
		return users.iterator();
	}

	/**
	 * @return the subsystems of the given type whose key is the given key
	 */
	public Iterator<Subsystem> listSubsystems(int type, SubsKey key) throws IOException {
		List<Subsystem> subsystems = new ArrayList<Subsystem>();
		for (String[] record : call("subsystems", "type", String.valueOf(type), "key", key.getSysConf())) {
			subsystems.add(new Subsystem(m_communication, record));
		}
		return subsystems.iterator();
	}

	/**
	 * @param start whether to start the subsystem when none runs
	 * @return the subsystem of the given type and key, or null
	 */
	public Subsystem getFindSubsystem(int type, boolean start, SubsKey key) throws IOException {
		return subsystem(call("subsystems/find", "type", String.valueOf(type), "key", key.getSysConf(),
			"start", String.valueOf(start)));
	}

	/**
	 * @return the subsystem of the given type fixed to the given context, or null
	 */
	public Subsystem findSubsystem(int type, MovexContext context) throws IOException {
		return subsystem(call("subsystems/find", "type", String.valueOf(type),
			"cono", String.valueOf(context.getCono()), "divi", context.getDivi()));
	}

	/**
	 * Gets, starting it if needed, the user's debug subsystem for the configuration of the key.
	 *
	 * @return the subsystem, or null (see {@link #getLastError()})
	 */
	public Subsystem getDebugSubsystem(String user, SubsKey key) throws IOException {
		return subsystem(call("subsystems/debug", "user", user, "key", key.getSysConf()));
	}

	/**
	 * Gets, starting it if needed, the user's debug subsystem fixed to the given context.
	 *
	 * @return the subsystem, or null (see {@link #getLastError()})
	 */
	public Subsystem getDebugSubsystem(String user, MovexContext context) throws IOException {
		return subsystem(call("subsystems/debug", "user", user,
			"cono", String.valueOf(context.getCono()), "divi", context.getDivi()));
	}

	public Map<String, PropertyValue> getProperties() throws IOException {
		Map<String, PropertyValue> properties = new LinkedHashMap<String, PropertyValue>();
		for (String[] record : call("properties")) {
			properties.put(record[0] + "." + record[1], new PropertyValue(record));
		}
		return properties;
	}

	/**
	 * @return the property, or null if the server has no such property
	 */
	public PropertyValue getProperty(String group, String name) throws IOException {
		List<String[]> records = call("property", "group", group, "name", name);
		return records.isEmpty() ? null : new PropertyValue(records.get(0));
	}

	public String getAppletUrl() throws IOException {
		return value(call("appleturl"));
	}

	public String getLastError() {
		return m_lastError;
	}
}
