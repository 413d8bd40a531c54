package com.galtarel.mak.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML helpers of the MAK util library (DOM, no plug-in needed).
 */
public final class XMLUtil {

	private static final Logger LOGGER = Logger.getLogger(XMLUtil.class);

	/**
	 * Written as UTF-8 bytes, matching the encoding set on the transformer.
	 */
	private static final byte[] XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			.getBytes(StandardCharsets.UTF_8);

	private XMLUtil() {
	}

	/**
	 * Parses an XML file. External DTDs are not loaded.
	 * 
	 * @param file the file to parse
	 * @return the document
	 * @throws MAKUtilException if the file can not be read or is not well-formed XML
	 */
	public static Document createDocumentFromFile(File file) throws MAKUtilException {
		try {
			return parse(FileUtils.readFileToByteArray(file), file);
		} catch (IOException e) {
			throw new MAKUtilException("Failed to read XML file " + file, e);
		}
	}

	static Document parse(byte[] content, File file) throws MAKUtilException {
		InputStream is = new ByteArrayInputStream(content);
		try {
			InputSource source = new InputSource(is);
			// The system id lets relative references and parser messages refer to the file.
			source.setSystemId(file.toURI().toString());
			return newBuilder().parse(source);
		} catch (SAXException e) {
			throw new MAKUtilException("Failed to parse XML file " + file, e);
		} catch (IOException e) {
			throw new MAKUtilException("Failed to parse XML file " + file, e);
		}
	}

	static Document newDocument() throws MAKUtilException {
		return newBuilder().newDocument();
	}

	/**
	 * Serializes a document as indented UTF-8 XML.
	 */
	static byte[] toBytes(Document document) throws MAKUtilException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Written here, so that the root element starts on a line of its own
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Two spaces per nesting level. The property name is one that the Apache-based
			// transformer understands.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(XML_DECLARATION, 0, XML_DECLARATION.length);
			transformer.transform(new DOMSource(document), new StreamResult(bos));
			return bos.toByteArray();
		} catch (TransformerException e) {
			throw new MAKUtilException("Failed to serialize XML document", e);
		}
	}

	/**
	 * Removes the white space text between the elements of element-only content, so that a
	 * document that is saved indented again does not gather blank lines.
	 */
	static void removeIndentation(Node node) {
		boolean hasElements = false;
		// Children are cleaned first, depth first, so every level loses its indentation.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				hasElements = true;
				removeIndentation(child);
			}
		}
		// An element holding only text, such as <a>  </a>, keeps its white space, because that is
		// its value.
		if (!hasElements) {
			return;
		}
		Node child = node.getFirstChild();
		while (child != null) {
			// The next sibling is taken before the removal, because a removed node has no
			// siblings.
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
				node.removeChild(child);
			}
			child = next;
		}
	}

	private static DocumentBuilder newBuilder() throws MAKUtilException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A document type that refers to an external DTD is parsed without fetching that DTD.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
					LOGGER.debug(e.getMessage());
				}

				// Warnings and recoverable errors are only logged. A fatal error ends the parse
				// with its exception.
				public void error(SAXParseException e) {
					LOGGER.debug(e.getMessage());
				}

				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			return builder;
		} catch (ParserConfigurationException e) {
			throw new MAKUtilException("Failed to create an XML parser", e);
		}
	}

}
