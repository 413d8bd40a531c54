/*
 * Loads an XML Schema document into a DOM once and answers lookups on it with XPath. The
 * constructor parses the stream and binds an evaluator and a prefix resolver to that document.
 * Every query method runs its expression through that pair, so the schema must declare the xsd
 * prefix. Simple types are indexed lazily into a map on first use and shared by getLength and
 * getDecimals, which both report -1 when no simple type matches.
 */
package com.galtarel.mak.fom.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.domapi.XPathEvaluatorImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathNSResolver;
import org.w3c.dom.xpath.XPathResult;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SchemaEvaluator {
	private Document doc = null;
	private XPathEvaluator evaluator = null;
	private XPathNSResolver resolver = null;
	/**
	 * Cache of top-level simple types keyed by shortened name; it stays null until getSimpleType
	 * first runs.
	 */
	private Map simpleTypes = null;
	private Map lines = null;

	public SchemaEvaluator (InputStream is) throws SAXException, IOException {
		DOMParser parser = new DOMParser();
		try {
			// Both features must be set before parse is called, or they have no effect on this
			// document.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// keep the parser's defaults if the features are not supported
		}
		parser.parse(new InputSource(is));
		doc = parser.getDocument();
		evaluator = new XPathEvaluatorImpl(doc);
		// The resolver maps prefixes such as xsd from the namespace declarations in scope at the
		// document, so the queries below only match when the schema declares that prefix.
		resolver = (XPathNSResolver)evaluator.createNSResolver(doc);
	}

	public String getName () {
		// The path is relative to the document node, so it matches the name attribute of a
		// top-level element. FIRST_ORDERED picks the first one in document order, and null comes
		// back if there is none.
		String xPath = "xsd:schema/xsd:element/@name";
		XPathResult r = (XPathResult)evaluator.evaluate(xPath, doc, resolver, XPathResult.FIRST_ORDERED_NODE_TYPE, null);
		Node n =((XPathResult)r).getSingleNodeValue();
		if (n != null) return n.getNodeValue();
		else return null;
	}
	private XPathResult doXPath (String xpath) {
		XPathResult result = null;
		result = (XPathResult)evaluator.evaluate(xpath, doc, resolver, XPathResult.UNORDERED_NODE_SNAPSHOT_TYPE, null);
		return result;
	}

	public int getLength (String name) {
		Node n = getSimpleType(name);
		if (n != null) {
			// The union takes whichever of totalDigits or length comes first in document order, so
			// a type with both uses the earlier one; e.g. a totalDigits value of 9 returns 9.
			String xPath = "xsd:restriction/xsd:totalDigits/@value|xsd:restriction/xsd:length/@value";
			XPathResult r = (XPathResult)evaluator.evaluate(xPath, n, resolver, XPathResult.FIRST_ORDERED_NODE_TYPE, null);
			int length = Integer.parseInt(r.getSingleNodeValue().getNodeValue());
			return length;
		}
		return -1;
	}

	public int getDecimals (String name) {
		Node n = getSimpleType(name);
		if (n != null) {
			String xPath = "xsd:restriction/xsd:fractionDigits/@value";
			XPathResult r = (XPathResult)evaluator.evaluate(xPath, n, resolver, XPathResult.FIRST_ORDERED_NODE_TYPE, null);
			Node rn = r.getSingleNodeValue();
			if (rn != null) {
				int length = Integer.parseInt(rn.getNodeValue());
				return length;
			} else {
				// A type without fractionDigits counts as zero decimals, while -1 below still
				// means that no such type exists.
				return 0;
			}
		}
		return -1;
	}

	private Node getSimpleType (String name) {
		// The map is built only on the first call; the document never changes after construction,
		// so the map stays valid.
		if (simpleTypes == null) {
			simpleTypes = new HashMap();
			XPathResult result = (XPathResult)evaluator.evaluate("/xsd:schema/xsd:simpleType", doc, resolver, XPathResult.UNORDERED_NODE_SNAPSHOT_TYPE, null);
			for (int l = 0; l < result.getSnapshotLength(); l++) {
				Node n = result.snapshotItem(l);
				Node aName = n.getAttributes().getNamedItem("name");
				if (aName != null) {
					// Keys drop the first three characters of the name attribute, so callers look
					// types up by the shortened name. With duplicate names, the later snapshot
					// item replaces the earlier one, and the snapshot order is not defined.
					simpleTypes.put(aName.getNodeValue().substring(3), n);
				}
			}
		}
		return (Node)simpleTypes.get(name);
	}

	public boolean hasListLine (String listName, String lineName) {
		String xPath = "/xsd:schema/xsd:complexType";
		XPathResult result = (XPathResult)evaluator.evaluate(xPath, doc, resolver, XPathResult.UNORDERED_NODE_SNAPSHOT_TYPE, null);
		for (int l = 0; l < result.getSnapshotLength(); l++) {
			Node n = result.snapshotItem(l);
			Node aName = n.getAttributes().getNamedItem("name");
			if (aName != null) {
				// Only a complex type named "line" followed by listName is checked; e.g. listName
				// "X" matches a type named "lineX". The first such type decides the result.
				if (aName.getNodeValue().equals("line"+listName)) {
					xPath = "xsd:choice/xsd:element/@name= '" +lineName +"'";
					// BOOLEAN_TYPE turns the comparison into true when any element under
					// xsd:choice has a name equal to lineName.
					result = (XPathResult)evaluator.evaluate(xPath, n, resolver, XPathResult.BOOLEAN_TYPE, null);
					return result.getBooleanValue();
				}
			}
		}
		return false;
	}
}//SchemaEvaluator
