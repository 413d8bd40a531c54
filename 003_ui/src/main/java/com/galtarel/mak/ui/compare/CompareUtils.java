package com.galtarel.mak.ui.compare;

import com.galtarel.mak.util.MAKException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Node;
import nu.xom.ParsingException;
import nu.xom.Serializer;

import org.apache.commons.io.IOUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Rewrites entity XML into a stable, canonical form so the compare editor shows only real
 * differences.
 */
public final class CompareUtils {
	private static final String NAME_ATTR = "Name";

	private CompareUtils() {
	}

	/**
	 * This method ensures that the XML can be used by the compare editor. The
	 * XML is serialized and canonicalized; for out interfaces the elements
	 * are first sorted by the attribute {@link #NAME_ATTR}. The file is only
	 * rewritten if its contents change.
	 * 
	 * @param file
	 *            The local file resource from a local UIEntity.
	 * @throws MAKException
	 */
	public static void prepareForXMLDiff(final IFile file) throws MAKException {
		ByteArrayInputStream is = null;
		BufferedReader br = null;
		try {
			File xml = file.getLocation().toFile();
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// External entities are not expanded, so parsing reads only the file itself.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Builder parser = new Builder(reader);
			Document doc = parser.build(xml);

			// The raw text is read separately so it can be compared with the canonical result.
			br = new BufferedReader(new FileReader(xml));
			String original = IOUtils.toString(br);

			Element root = doc.getRootElement();
			if (CompareUtils.isOutInterface(root)) {
				// We must first sort the elements so when the XML is serialized
				// it will be in a easily comparable order.
				CompareUtils.sortChildren(root);
			}

			byte[] control = canonicalizeXML(doc);
			String result = new String(control);

			// Avoid overwriting the contents if we don't have to.
			if (!original.equals(result)) {
				is = new ByteArrayInputStream(control);
				// force=true writes even if the resource is out of sync with the file system;
				// keepHistory=false adds no local history entry.
				file.setContents(is, true, false, null);
			}

		} catch (ParsingException e) {
			throw new MAKException("Unable to canonicalize XML for comparision", e);
		} catch (SAXException e) {
			throw new MAKException("Unable to canonicalize XML for comparision", e);
		} catch (FileNotFoundException e) {
			throw new MAKException("Unable to canonicalize XML for comparision", e);
		} catch (IOException e) {
			throw new MAKException("Unable to canonicalize XML for comparision", e);
		} catch (CoreException e) {
			throw new MAKException("Unable to canonicalize XML for comparision", e);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(br);
		}
	}

	/**
	 * Method that sorts the children using a comparator for the attribute
	 * {@link #NAME_ATTR}
	 * 
	 * @param parent
	 *            The element that we wish to sort all children for.
	 */
	private static void sortChildren(final Element parent) {
		final Elements children = parent.getChildElements();
		// The children are fetched before removal so the same elements can be re-appended in
		// sorted order.
		parent.removeChildren();

		final List<Element> nodes = new ArrayList<Element>();
		for (int i = 0; i < children.size(); i++) {
			nodes.add(children.get(i));
		}

		Collections.sort(nodes, new Comparator<Element>() {
			@Override
			public int compare(final Element node0, final Element node1) {
				String name0 = node0.getAttributeValue(NAME_ATTR);
				String name1 = node1.getAttributeValue(NAME_ATTR);

				// An element without a Name attribute compares equal to any other element.
				if (name0 != null && name1 != null) {
					return name0.compareTo(name1);
				} else {
					return 0;
				}
			}
		});

		for (int i = 0; i < nodes.size(); i++) {
			Element child = nodes.get(i);
			parent.appendChild(child);
			// Sorting recurses into every level below an out interface, not just the root's
			// children.
			if (child.getChildCount() > 0) {
				sortChildren(child);
			}
		}
	}

	/**
	 * Serializes and canonicalizes the document
	 * 
	 * @param doc
	 *            The XML document to canonicalize
	 * @return The canonicalized XML
	 * @throws MAKException
	 */
	private static byte[] canonicalizeXML(final Document doc) throws MAKException {
		ByteArrayOutputStream sortedStream = null;
		try {
			// The XML security library must be initialized before a canonicalizer can be obtained.
			Init.init();
			Canonicalizer canonicalizer = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);

			sortedStream = new ByteArrayOutputStream();
			Serializer serializer = new Serializer(sortedStream);
			// The indented output gives one element per line, and canonicalization keeps that
			// whitespace, so diffs line up. Comments are dropped by the chosen algorithm.
			serializer.setIndent(4);
			serializer.write(doc);

			// The canonicalizer works on bytes, so the document is serialized first.
			return canonicalizer.canonicalize(sortedStream.toByteArray());
		} catch (CanonicalizationException e) {
			throw new MAKException("Unable to canonicalize XML for comparision", e);
		} catch (ParserConfigurationException e) {
			throw new MAKException("Unable to canonicalize XML for comparision", e);
		} catch (SAXException e) {
			throw new MAKException("Unable to canonicalize XML for comparision", e);
		} catch (InvalidCanonicalizerException e) {
			throw new MAKException("Unable to canonicalize XML for comparision", e);
		} catch (IOException e) {
			throw new MAKException("Unable to canonicalize XML for comparision", e);
		} finally {
			IOUtils.closeQuietly(sortedStream);
		}
	}

	/**
	 * Return <code>true</code> if the child with the localName
	 * <code>OutDatas</code> exists.
	 * 
	 * @param root
	 *            The root element to check
	 * @return <code>true</code> if the child exists, <code>false</code>
	 *         otherwise.
	 */
	private static boolean isOutInterface(final Element root) {
		// Only direct children of the root are checked. Text and comment nodes are skipped, and
		// the local name ignores any namespace prefix.
		for (int i = 0; i < root.getChildCount(); i++) {
			Node node = root.getChild(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				String value = element.getLocalName();
				if (value != null && value.equals("OutDatas")) {
					return true;
				}
			}
		}
		return false;
	}
}
