/*
 * Fetches the view path of one named configuration with the getviewpath form of the getconfig
 * command and gathers the text of the viewpath element from the XML reply through SAX callbacks.
 */
package com.galtarel.mak.core.m3.foundation.http.handlers;

import com.galtarel.mak.core.m3.foundation.http.AbstractXMLResultHandler;
import com.galtarel.mak.util.MAKException;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class GetViewPathHandler extends AbstractXMLResultHandler
		implements ServerViewHandler {
	private String m_configuration;
	private String m_viewpath;
	/**
	 * Set while inside a viewpath element; only then is character data kept.
	 */
	private boolean m_parseViewpath;

	public GetViewPathHandler(String configuration) {
		this.m_configuration = configuration;
	}

	public String getCommand(String baseURL) {
		// Server/getconfig?command=getviewpath&configid=dcmddevDebug
		String result = baseURL + "/getconfig?command=getviewpath&configid="
				+ m_configuration;
		return result;
	}

	public void handleResponse(InputStream response) throws MAKException {
		parseResponse(this, response);
	}

	public String getResult() {
		// Valid only after a reply with a viewpath element has been parsed; before that the field
		// is null.
		return m_viewpath.trim();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (localName.equals("viewpath")) {
			m_viewpath = "";
			m_parseViewpath = true;
		}
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		if (m_parseViewpath) {
			// Chunks are appended in order, and the joined text is trimmed in getResult.
			m_viewpath += new String(ch, start, length);
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		m_parseViewpath = m_parseViewpath && !localName.equals("viewpath");
	}

}
