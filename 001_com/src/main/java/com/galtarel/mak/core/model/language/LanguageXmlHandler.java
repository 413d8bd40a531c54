/*
 * SAX handler that fills the caller's map with message id to message text. Every element start
 * clears the text buffer, and character data accumulates in it. At the end of `COMSID` the id is
 * stored with empty text, which a following `COMSG` end replaces. Ids without a `COMSG` keep "".
 */
package com.galtarel.mak.core.model.language;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class LanguageXmlHandler extends DefaultHandler {

  private final static String MESSAGE_ID_TAG = "COMSID";
  private final static String MESSAGE_TAG = "COMSG";

  private final Map m_result;

  private String m_id;
  private StringBuffer m_buffer;

  public LanguageXmlHandler(Map result) {

    m_result = result;
    m_buffer = new StringBuffer();
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    m_buffer.setLength(0);
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    if (MESSAGE_ID_TAG.equals(qName)) {
      m_id = m_buffer.toString();
      m_result.put(m_id, "");
    } else if (MESSAGE_TAG.equals(qName)) {
      m_result.put(m_id, m_buffer.toString());
    }

  }

  @Override
  public void characters(char ch[], int start, int len) throws SAXException {
    // SAX may deliver one element's text in several chunks, so chunks are appended rather than
    // assigned.
    m_buffer.append(ch, start, len);
  }

}
