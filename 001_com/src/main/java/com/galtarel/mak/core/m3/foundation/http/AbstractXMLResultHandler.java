package com.galtarel.mak.core.m3.foundation.http;

import com.galtarel.mak.util.MAKException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Base class for {@link XMLResultHandler} implementations, with the
 * default no-op callbacks of {@link DefaultHandler}. Parses the response
 * with a SAX reader that reports events to the given handler.
 */
public abstract class AbstractXMLResultHandler extends DefaultHandler implements XMLResultHandler {
	
	/**
	 * Will close the {@link InputStream} when done parsing 
	 * 
	 * @param handler the handler to parse the data
	 * @param is the input stream to parse
	 * @throws MAKException when there is a parsing problem
	 */
	protected final void parseResponse(XMLResultHandler handler, InputStream is) throws MAKException {
		ContentHandler cntHandler;
		XMLReader reader;
		try {
			cntHandler = handler;
			// Names the Xerces parser class directly, so it must be on the classpath or
			// createXMLReader throws, reported as MAKException.
			reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// Reports xmlns attributes and qualified names to the handler along with prefix
			// mappings.
			reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			// no external entities or DTDs are resolved from the response
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This is a Xerces-specific feature; without it a DOCTYPE could still load an external
			// DTD.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setContentHandler(cntHandler);
			InputSource inp = new InputSource(is);
			reader.parse(inp);
		} catch (SAXNotRecognizedException e) {
			throw new MAKException("Failed to parse XML response", e);
		} catch (SAXNotSupportedException e) {
			throw new MAKException("Failed to parse XML response", e);
		} catch (SAXException e) {
			throw new MAKException("Failed to parse XML response", e);
		} catch (IOException e) {
			throw new MAKException("Failed to parse XML response", e);
		} finally {
			// The stream is closed on success and on every failure path.
			IOUtils.closeQuietly(is);
		}
	}

}
