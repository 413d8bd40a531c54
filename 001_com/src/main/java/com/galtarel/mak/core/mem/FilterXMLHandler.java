package com.galtarel.mak.core.mem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX <code>ContentHandler</code> and <code>NamespaceHandler</code> used to generate a filtered XML file.
 */
public final class FilterXMLHandler extends DefaultHandler {

	/**
	 * Output file; it is opened by startDocument and closed by endDocument.
	 */
	private File m_destination;
	private XMLSerializer m_serializer;
	/**
	 * Non-null only while inside a "file" element. While it is set, every element and text event
	 * is buffered in this tree instead of being written, so the element can still be dropped.
	 */
	private FilterXMLHandler.ElementObject m_current;
	private String m_fileName;
	private String m_targetPath;
	/**
	 * Holds the "targetpath/filename" strings already written. A later "file" element with the
	 * same pair is discarded.
	 */
	private Set m_added;
	private OutputStream m_os;

	/**
	 * Inner class used to store and temporary keep a model of the given XML.
	 */
	private final class ElementObject {
		private ElementObject m_parent;
		private Attributes m_attributes;
		private String m_qName;
		private String m_localName;
		private String m_uri;
		private List m_children;

		/**
		 * Construct an element.
		 * 
		 * @param uri uri-name
		 * @param localName base name
		 * @param qName qualified name
		 * @param attributes attributes
		 */
		public ElementObject(String uri, String localName, String qName, Attributes attributes) {
			m_uri = uri;
			m_localName = localName;
			m_qName = qName;
			// SAX parsers may reuse the Attributes object once startElement returns, so a copy is
			// kept for the later replay.
			m_attributes = new AttributesImpl(attributes);
			m_children = new ArrayList();
		}

		/**
		 * Construct an element.
		 * 
		 * @param parent parent element
		 * @param uri uri-name
		 * @param localName base name
		 * @param qName qualified name
		 * @param attributes attributes
		 */
		public ElementObject(ElementObject parent, String uri, String localName, String qName, Attributes attributes) {
			this(uri, localName, qName, attributes);
			m_parent = parent;
		}

		/**
		 * Add a child.
		 * 
		 * @param child child
		 */
		public void addChild(Object child) {
			m_children.add(child);
		}

		/**
		 * Get all the children.
		 * 
		 * @return list with children
		 */
		public List getChildren() {
			return m_children;
		}

		/**
		 * Get parent element.
		 * 
		 * @return parent
		 */
		public ElementObject getParent() {
			return m_parent;
		}

		/**
		 * Get qualified name.
		 * 
		 * @return qualified name
		 */
		public String getQName() {
			return m_qName;
		}

		/**
		 * Get attributes.
		 * 
		 * @return attributes
		 */
		public Attributes getAttributes() {
			return m_attributes;
		}

		/**
		 * Get base name for this element.
		 * 
		 * @return base name
		 */
		public String getLocalName() {
			return m_localName;
		}

		/**
		 * Get uri.
		 * 
		 * @return uri
		 */
		public String getURI() {
			return m_uri;
		}

		/**
		 * Get string enclosed by this element.
		 * 
		 * @return string enclosed by this element
		 */
		public String getText() {
			// Joins only the direct text children. Text inside nested child elements is not
			// included.
			StringBuffer text = new StringBuffer("");

			for (Iterator iter = m_children.iterator(); iter.hasNext();) {
				Object object = iter.next();

				if (object instanceof String)
					text = text.append(object.toString());
			}

			return text.toString();
		}
	}

	/**
	 * Construct a FilterXMLHandler.
	 * 
	 * @param toFile destination file (filter)
	 */
	public FilterXMLHandler(File toFile) {
		m_destination = toFile;
	}
	
	/**
	 * Initiate the handler and the XMLSerializer.
	 * 
	 * @throws SAXException
	 */
	public void startDocument() throws SAXException {
		try {
			m_serializer = getXMLSerializer();
		} catch (FileNotFoundException e) {
			throw new SAXException(e);
		}
		// Reset for each parse, so duplicates are only detected within one document.
		m_added = new HashSet();
		m_serializer.startDocument();
	}

	/**
	 * Fire end document to the XMLSerializer.
	 */
	public void endDocument() throws SAXException {
		m_serializer.endDocument();
		IOUtils.closeQuietly(m_os);
	}

	/**
	 * Fire start element to the XMLSerializer or post the change.
	 * 
	 * @param uri uri-name 
	 * @param localName base name
	 * @param qName qualified name
	 * @param attributes attributes
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Checked first, so a nested "file" element inside a buffered one becomes an ordinary
		// child and does not start a new tree.
		if (null != m_current) {
			ElementObject child = new ElementObject(m_current, uri, localName, qName, attributes);
			setCurrent(child);
		} else if (localName.equals("file")) {
			// Root of a buffered tree. It has no parent, so popping it in endElement turns
			// buffering off again.
			m_current = new ElementObject(uri, localName, qName, attributes);
		} else {
			m_serializer.startElement(uri, localName, qName, attributes);
		}
	}

	/**
	 * Helping method keep track of the current element.
	 * 
	 * @param element current element
	 */
	private void setCurrent(ElementObject element) {
		if (null != m_current)
			m_current.addChild(element);
		
		m_current = element;
	}

	/**
	 * Fire characters to the XMLSerializer or add to the current element.
	 * 
	 * @param chars characters
	 * @param start start
	 * @param length number of characters
	 */
	public void characters(char[] chars, int start, int length) throws SAXException {
		if (null != m_current) {
			m_current.addChild(new String(chars, start, length));
		} else {
			m_serializer.characters(chars, start, length);
		}
	}

	/**
	 * Fire end element to the XMLSerializer or pop and post the current element.
	 * 
	 * @param uri uri-name
	 * @param localName base name
	 * @param qName qualified name 
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (null == m_current) {
			m_serializer.endElement(uri, localName, qName);
			return;
		}
		
		// These values persist across "file" elements. A "file" element without its own filename
		// or targetpath uses the last value seen.
		if (localName.equals("filename")) {
			m_fileName = m_current.getText();
		} else if (localName.equals("targetpath")) {
			m_targetPath = m_current.getText();
		} else if (localName.equals("file")) {
			// For example, targetpath "Fix/a" and filename "b.xml" give the key "Fix/a/b.xml".
			IPath path = new Path(m_targetPath).append(m_fileName);
			if (!m_added.contains(path.toString())) {
				// Runs before m_current is popped, so flush can still reach the buffered tree. A
				// duplicate tree is never written and is dropped when popped.
				flush();
				m_added.add(path.toString());
			}
		}

		m_current = m_current.getParent();
	}

	/**
	 * Empty the current document.
	 * 
	 * @throws SAXException
	 */
	private void flush() throws SAXException {
		// Climbs to the outermost buffered element so the whole buffered "file" subtree is
		// written, not just the innermost node.
		ElementObject startElement = m_current;
		
		while (null != startElement.getParent())
			startElement = startElement.getParent();
		
		output(startElement);
	}

	/**
	 * Outputs an object.
	 * 
	 * @param object object to output
	 * @throws SAXException
	 */
	private void output(Object object) throws SAXException {
		// Replays the tree in document order. Element children recurse, and any other child is
		// treated as text.
		if (object instanceof ElementObject) {
			ElementObject element = (ElementObject) object;

			m_serializer.startElement(element.getURI(), element.getLocalName(), element.getQName(), element.getAttributes());

			for (Iterator iter = element.getChildren().iterator(); iter.hasNext();)
				output(iter.next());

			m_serializer.endElement(element.getURI(), element.getLocalName(), element.getQName());
		} else {
			char[] chars = object.toString().toCharArray();

			m_serializer.characters(chars, 0, chars.length);
		}
	}

	/**
	 * Get a XMLSerializer for the destination file.
	 * 
	 * @return XMLSerializer
	 * @throws FileNotFoundException
	 */
	private XMLSerializer getXMLSerializer() throws FileNotFoundException {
		m_os = new BufferedOutputStream(new FileOutputStream(m_destination));
		// Indented UTF-8 XML output.
		OutputFormat outputFormat = new OutputFormat("xml", "UTF-8", true);
		XMLSerializer serializer = new XMLSerializer(m_os, outputFormat);

		// Needed so the prefix mappings forwarded below show up in the output.
		serializer.setNamespaces(true);
		
		return serializer;
	}

    /**
     * Implement the SAX2 prefix mapping (namespace/prefix association) call-back method used by the SAX2 code.
     * @param prefix A <code>String</code> containing the prefix associated with the namespace.
     * @param namespace   A <code>String</code> containing the namespace to handle.
     * @exception org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     */
    public void startPrefixMapping(String prefix,
                                   String namespace) throws SAXException {

       // Forwarded at once, even while element events are being buffered.
       m_serializer.startPrefixMapping(prefix, namespace);
    }

    /**
     * Implement the SAX2 prefix mapping (namespace/prefix association) call-back method used by the SAX2 code.
     *
     * @param prefix  A <code>String</code> containing the prefix to handle.
     * @exception org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     */
    public void endPrefixMapping(String prefix) throws SAXException {
       m_serializer.endPrefixMapping(prefix);
    }
    
}
