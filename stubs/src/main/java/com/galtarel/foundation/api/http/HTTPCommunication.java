package com.galtarel.foundation.api.http;

import com.galtarel.foundation.api.Communication;
import com.galtarel.foundation.api.entity.Supervisor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the HTTP transport of the M3 Foundation API client. It talks to the M3 BE server stand-in
 * (com.galtarel.mak.stubs.m3.M3Server) under {@code /fnd/}: each request is a GET with URL-encoded parameters,
 * each answer is plain text, one record a line, fields tab-separated and URL-encoded. A status other than 200
 * is thrown as {@link HTTPException}; with SSL on, a plain HTTP server fails the TLS handshake (SSLException).
 */
public class HTTPCommunication implements Communication {

	private static final int TIMEOUT = 10000;

	private final URL m_base;
	private final String m_authorization;

	public HTTPCommunication(String address, int port, String user, String password, boolean useSSL)
			throws MalformedURLException {
		m_base = new URL(useSSL ? "https" : "http", address, port, "/fnd/");
		if (user == null) {
			m_authorization = null;
		} else {
			String pair = user + ":" + (password == null ? "" : password);
			m_authorization = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public Supervisor getSupervisor() throws IOException {
		request("supervisor");
		return new Supervisor(this);
	}

	/**
	 * Runs one request against the server (the stand-in's transport, used by the entity classes).
	 *
	 * @param command request name below /fnd/
	 * @param parameters name, value, name, value...; a null value leaves the pair out
	 * @return the records of the answer, each split into its decoded fields
	 * @throws IOException when the server cannot be reached or does not answer 200
	 */
	public List<String[]> request(String command, String... parameters) throws IOException {
		StringBuilder query = new StringBuilder(command);
		char separator = '?';
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			if (parameters[i + 1] != null) {
				query.append(separator).append(parameters[i]).append('=')
					.append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
				separator = '&';
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(m_base, query.toString()).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (m_authorization != null) {
				connection.setRequestProperty("Authorization", m_authorization);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new HTTPException(code, read(connection.getErrorStream()).trim());
			}
			List<String[]> records = new ArrayList<String[]>();
			for (String line : read(connection.getInputStream()).split("\n")) {
				if (line.length() > 0) {
					String[] fields = line.split("\t", -1);
					for (int i = 0; i < fields.length; i++) {
						fields[i] = URLDecoder.decode(fields[i], StandardCharsets.UTF_8);
					}
					records.add(fields);
				}
			}
			return records;
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	@Override
	public String toString() {
		return "Foundation API over HTTP at " + m_base;
	}
}
