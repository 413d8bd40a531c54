/*
 * Fetches the classpath of one named configuration through the ServerView getconfig command and
 * reads it from the XML reply with SAX callbacks, collecting the text of the classpath element.
 */
package com.galtarel.mak.core.m3.foundation.http.handlers;

import com.galtarel.mak.core.m3.foundation.http.AbstractXMLResultHandler;
import com.galtarel.mak.util.MAKException;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * ServerViewHandler that will return the classpath for a given configuration
 * that is running in the ServerView application.
 */
public final class GetClassPathHandler extends AbstractXMLResultHandler
		implements ServerViewHandler {
	private String m_configuration;
	private String m_classpath;
	/**
	 * True only between the start and end of a classpath element, so text elsewhere is ignored.
	 */
	private boolean m_parseClasspath;

	public GetClassPathHandler(String configuration) {
		this.m_configuration = configuration;
	}

	public String getCommand(String baseURL) {
		// Server/getconfig?command=getconfig&configid=dcmddevDebug
		String result = baseURL + "/getconfig?command=getconfig&configid="
				+ m_configuration;
		return result;
	}

	public void handleResponse(InputStream response) throws MAKException {
		parseResponse(this, response);
	}

	public String getResult() {
		// Needs a parsed reply that contained a classpath element, since the field is null until
		// then.
		return m_classpath.trim();
	}

	// SAX Handlers
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (localName.equals("classpath")) {
			// A repeated classpath element restarts the text, so the last one wins.
			m_classpath = "";
			m_parseClasspath = true;
		}
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		if (m_parseClasspath) {
			// Text may arrive in several chunks, which are appended in order.
			m_classpath += new String(ch, start, length);
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		m_parseClasspath = m_parseClasspath && !localName.equals("classpath");
	}
}
