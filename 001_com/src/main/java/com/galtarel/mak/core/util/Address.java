/*
 * Wraps a host name or IP string and resolves it lazily. getName and getIP share init, which fills
 * both the name and IP fields from one InetAddress lookup. getQualifiedName runs the external
 * nslookup command on the resolved name and keeps the text after "Name:". A failed lookup leaves
 * its fields null, so the getter returns "" and tries again on the next call. Equality and hashing
 * use the resolved IP, so different strings for the same host compare equal.
 */
package com.galtarel.mak.core.util;

import com.galtarel.mak.util.ExternalProgram;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public final class Address {

	private static final Logger LOGGER = Logger.getLogger(Address.class);

	private String m_address;
	private String m_name;
	private String m_ip;
	private String m_qName;

	public Address(String address) {
		if (address == null || address.length() == 0) {
			throw new IllegalArgumentException("Invalid address '" + address
					+ "'");
		}
		this.m_address = address;
	}

	/**
	 * Performs the "nslookup" command
	 */
	private void nslookup() {
		String name = getName();
		// An empty name means resolution failed, so there is nothing to pass to nslookup.
		if (name.trim().length() < 1) {
			return;
		}

		String[] cmd = { "nslookup", name };
		ExternalProgram ext = new ExternalProgram(cmd);
		if (ext.execute() == 0) {
			parse(ext.getOutContent());
		}
	}

	/**
	 * Parses the results of the "nslookup" command
	 */
	private void parse(String content) {
		int start = content.indexOf("Name:");
		// The start > -1 check is needed because indexOf("\n", -1) searches from index 0. For
		// example, "Name:   alpha.lan\n" skips the five characters of "Name:", and trimming the
		// rest gives "alpha.lan".
		int end = content.indexOf("\n", start);
		if (start > -1 && end > start) {
			m_qName = content.substring(start + 5, end).trim();
		}
	}

	public String getName() {
		// Null means either not yet looked up or a failed lookup, so a failure is retried on every
		// call.
		if (m_name == null) {
			init();
		}
		return (m_name != null) ? m_name : "";
	}

	private void init() {
		try {
			InetAddress inetAddress = InetAddress.getByName(this.m_address);
			m_name = inetAddress.getHostName();
			m_ip = inetAddress.getHostAddress();

		} catch (UnknownHostException e) {

			LOGGER.error("Error when looking up host name and IP for the provided address="
					+ this.m_address, e);
		}
	}

	public String getIP() {
		if (m_ip == null) {
			init();
		}
		return m_ip != null ? m_ip : "";
	}

	public String getQualifiedName() {
		if (m_qName == null) {
			nslookup();
		}

		return m_qName != null ? m_qName : "";
	}

	@Override
	public String toString() {
		return m_address;
	}

	@Override
	public int hashCode() {
		// Hashing on the IP keeps hashCode consistent with equals, which also compares IPs.
		return getIP().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof Address == false) {
			return false;
		}

		Address address = (Address) obj;

		if (address.getIP().equals(this.getIP()) == false) {
			return false;
		}

		return true;
	}
}
