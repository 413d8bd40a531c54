package com.galtarel.mak.core.m3.foundation.http.handlers;

import com.galtarel.mak.util.MAKException;

import java.io.InputStream;

/**
 * A handler builds the URL to request and then parses the reply. Some implementations ignore the
 * base URL and use a stored absolute URL.
 */
public interface ServerViewHandler {
	/**
	 * Get the ServerView command that the handler should perform.
	 * 
	 * @param baseURL the base URL for the ServerView servlet to perform the
	 *            command on
	 */
	public abstract String getCommand(String baseURL);

	/**
	 * Tell a handler that a response was received and the it should populated
	 * with data to-be-fetched-by-client.
	 * 
	 * @param response the response input stream to be handled
	 * @throws MAKException if the stream could not be handled
	 */
	public abstract void handleResponse(InputStream response)
			throws MAKException;
}
