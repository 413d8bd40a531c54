/*
 * Requests the ServerView base URL itself and records the jvminfo and properties links found in
 * the returned HTML under those two names.
 */
package com.galtarel.mak.core.m3.foundation.http.handlers;

import com.galtarel.mak.core.m3.foundation.http.AbstractHTMLResultHandler;
import com.galtarel.mak.util.MAKException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class GetServerViewLinksHandler extends AbstractHTMLResultHandler
		implements ServerViewHandler {
	private Map<String, String> m_links;

	public GetServerViewLinksHandler() {
		m_links = new HashMap<String, String>();
	}

	public void parseHTML(String response) {
		addLink("jvminfo", "/jvminfo?", response);
		addLink("properties", "/properties?", response);
	}

	private void addLink(String linkName, String identifier, String html) {
		int start, stop;
		start = html.indexOf(identifier);
		// A match at index 0 is skipped. The stored value runs from the identifier up to the next
		// double quote, e.g. href="/jvminfo?id=2" gives "/jvminfo?id=2". A missing link leaves its
		// name absent from the map.
		if (start > 0) {
			stop = html.indexOf("\"", start);
			if (stop > start) {
				m_links.put(linkName, html.substring(start, stop));
			}
		}
	}

	public String getCommand(String baseURL) {
		return baseURL;
	}

	public void handleResponse(InputStream response) throws MAKException {
		parseResponse(this, response);
	}

	public Map<String, String> getResult() {
		return m_links;
	}
}
