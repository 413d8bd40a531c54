package com.galtarel.mak.stubs.tools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Stand-in for the Windows view definition merger tools/IDSViewDefMerger.exe of the core bundle (run through the
 * script of that name in stubs/src/main/tools), as MAK's ViewDefMergerOpener runs it:
 * <code>IDSViewDefMerger.exe -cok 0 -auto 0 -u 1 -b &lt;base&gt; -1 &lt;contribution&gt; -r &lt;result&gt;</code>.
 * It writes to &lt;result&gt; the base view definition with the contribution merged in: elements are matched by
 * their tag and name attribute, level by level; a matched element (below the root) takes the contribution's
 * attributes, an element only in the contribution is added at the end of its parent, the rest of the base stays.
 * The other options are the maker's dialog settings and are not read. Exit code 1 when an input cannot be read.
 */
public final class ViewDefMerger {

	private ViewDefMerger() {
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		if (options.get("-b") == null || options.get("-1") == null || options.get("-r") == null) {
			System.err.println("Usage: IDSViewDefMerger -b <base> -1 <contribution> -r <result>");
			System.exit(2);
		}
		Document base;
		Document contribution;
		try {
			base = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(options.get("-b")));
			contribution = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(options.get("-1")));
		} catch (Exception e) {
			System.err.println("Failed to read the view definitions: " + e);
			System.exit(1);
			return;
		}
		merge(base.getDocumentElement(), contribution.getDocumentElement());
		base.setXmlStandalone(true);
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(base),
			new StreamResult(new File(options.get("-r"))));
	}

	private static void merge(Element base, Element contribution) {
		for (Node node = contribution.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Element added = (Element) node;
			Element match = find(base, added);
			if (match == null) {
				// before the base's closing indentation, with the contribution's indentation
				Node end = base.getLastChild() instanceof Text && base.getLastChild().getNodeValue().trim().isEmpty() ? base.getLastChild() : null;
				if (added.getPreviousSibling() instanceof Text && added.getPreviousSibling().getNodeValue().trim().isEmpty()) {
					base.insertBefore(base.getOwnerDocument().importNode(added.getPreviousSibling(), false), end);
				}
				base.insertBefore(base.getOwnerDocument().importNode(added, true), end);
				continue;
			}
			NamedNodeMap attributes = added.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				match.setAttribute(((Attr) attributes.item(i)).getName(), ((Attr) attributes.item(i)).getValue());
			}
			merge(match, added);
		}
	}

	private static Element find(Element parent, Element element) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(element.getTagName())
				&& ((Element) node).getAttribute("name").equals(element.getAttribute("name"))) {
				return (Element) node;
			}
		}
		return null;
	}
}
