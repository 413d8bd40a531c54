package com.galtarel.foundation.api.http;

import java.io.IOException;

/**
 * Stand-in for the HTTPException of the M3 Foundation API client: a request the server answered with an HTTP
 * status other than 200 (401 when the credentials are missing or wrong).
 */
public class HTTPException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int m_responseCode;

	public HTTPException(int responseCode, String message) {
		super("HTTP " + responseCode + ": " + message);
		m_responseCode = responseCode;
	}

	public int getResponseCode() {
		return m_responseCode;
	}
}
