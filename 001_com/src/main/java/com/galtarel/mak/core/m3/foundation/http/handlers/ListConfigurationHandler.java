/*
 * Parses the XML reply of the listconfigs command into an array of M3ConfigurationInfo, one per
 * configuration element, taking each entry's name and description from child elements. The SAX
 * callbacks share the current entry and a text buffer that is open only inside a name or
 * description element.
 */
package com.galtarel.mak.core.m3.foundation.http.handlers;

import com.galtarel.mak.core.m3.foundation.M3ConfigurationInfo;
import com.galtarel.mak.core.m3.foundation.http.AbstractXMLResultHandler;
import com.galtarel.mak.util.MAKException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse the result from a listconfigs command.
 */
public final class ListConfigurationHandler extends AbstractXMLResultHandler
		implements ServerViewHandler {
	private List m_configurations;

	private M3ConfigurationInfo m_currentConfiguration;
	private StringBuffer m_text;

	/**
	 * Needs a parse first, since the list is created in startDocument; each parse starts a new
	 * list.
	 */
	public M3ConfigurationInfo[] getResult() {
		return (M3ConfigurationInfo[]) m_configurations
				.toArray(new M3ConfigurationInfo[m_configurations.size()]);
	}

	public String getCommand(String baseURL) {
		String result = baseURL + "/getconfig?command=listconfigs";
		return result;
	}

	public void handleResponse(InputStream response) throws MAKException {
		parseResponse(this, response);
	}

	public void startDocument() throws SAXException {
		m_configurations = new ArrayList();
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		if (localName.equals("configuration")) {
			m_currentConfiguration = new M3ConfigurationInfo();
		} else if (localName.equals("name") || localName.equals("description")) {
			m_text = new StringBuffer("");
		}
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {

		// Character data outside name and description elements is dropped because the buffer is
		// null there.
		if (m_text != null) {
			m_text = m_text.append(new String(ch, start, length));
		}

	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {

		if (localName.equals("configuration")) {
			m_configurations.add(m_currentConfiguration);
			m_currentConfiguration = null;
		} else if (localName.equals("name")) {
			// Name and description must sit inside a configuration element, where the current
			// entry is set.
			m_currentConfiguration.setName(m_text.toString());
		} else if (localName.equals("description")) {
			m_currentConfiguration.setDescription(m_text.toString());
		}
		// Cleared after every end tag so later text is not added to a finished value.
		m_text = null;
	}
}
