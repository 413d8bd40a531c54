package com.galtarel.mak.ui.editors.fieldhelp;

import com.galtarel.mak.util.MAKException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes a field help XML file. Elements are found by their local name, with
 * or without a namespace prefix (<code>fh:HeadingID</code> is found as
 * <code>HeadingID</code>). A field help file of the B5 format has a <code>header</code>
 * and a <code>body</code>; the body is the part edited in InfoPath. The program
 * references of a field help are <code>ProgramReference</code> elements in
 * <code>ProgramReferences</code>, or <code>PgmRef</code> elements in
 * <code>PgmRefs</code> in the boilerplate (FH standards) format; each holds a program
 * name and gets the message id and text of the program's title.
 */
public final class FieldHelpXMLHandler {

    private static final Logger LOGGER = Logger.getLogger(FieldHelpXMLHandler.class);

    /** Attribute of a program reference holding the message id of the program title. */
    private static final String MSGID_ATTR = "msgId";

    /** Attribute of a program reference holding the program title. */
    private static final String TEXT_ATTR = "text";

    /** The workspace file, or <code>null</code>. */
    private final IFile m_file;

    /** The local file, or <code>null</code>. */
    private final File m_localFile;

    /** The parsed field help. */
    private final Document m_document;

    /**
     * Reads a field help file of the workspace.
     * 
     * @param file the field help file
     * @throws MAKException if the file cannot be read or parsed
     */
    public FieldHelpXMLHandler(IFile file) throws MAKException {
        m_file = file;
        m_localFile = null;
        try {
            m_document = parse(file.getContents(true), file.toString());
        } catch (CoreException e) {
            throw new MAKException("Failed to read field help " + file, e);
        }
    }

    /**
     * Reads a field help file of the file system.
     * 
     * @param file the field help file
     * @throws MAKException if the file cannot be read or parsed
     */
    public FieldHelpXMLHandler(File file) throws MAKException {
        m_file = null;
        m_localFile = file;
        try {
            m_document = parse(new FileInputStream(file), file.toString());
        } catch (IOException e) {
            throw new MAKException("Failed to read field help " + file, e);
        }
    }

    private static Document parse(InputStream in, String name) throws MAKException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new MAKException("Failed to parse field help " + name, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * @return the root element of the field help
     */
    public Element getRootNode() {
        return m_document.getDocumentElement();
    }

    /**
     * Returns the body of the field help as XML text without declaration; the whole
     * field help if it has no body.
     * 
     * @return the body
     * @throws MAKException if the body cannot be written
     */
    public String getBodypart() throws MAKException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(getBody(), out, true);
        try {
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new MAKException("Failed to write field help body", e);
        }
    }

    /**
     * Replaces the body of the field help (the whole field help if it has no body) by a
     * copy of the given element. Namespace declarations that the root already makes are
     * dropped from the copy.
     * 
     * @param body the new body
     */
    public void setBodypart(Element body) {
        Element root = m_document.getDocumentElement();
        Element newBody = (Element) m_document.importNode(body, true);
        NamedNodeMap attributes = newBody.getAttributes();
        for (int i = attributes.getLength() - 1; i >= 0; i--) {
            Attr attribute = (Attr) attributes.item(i);
            if (attribute.getName().startsWith("xmlns") && root.hasAttribute(attribute.getName())) {
                newBody.removeAttributeNode(attribute);
            }
        }
        Element oldBody = getBody();
        oldBody.getParentNode().replaceChild(newBody, oldBody);
    }

    /**
     * Tells whether the field help is of the boilerplate (FH standards) format, which
     * lists its program references as <code>PgmRefs</code>.
     * 
     * @return true for the boilerplate format
     */
    public boolean isBoilerPlateFormat() {
        return findElement(CstB5Tags.PGMREFS_TAG) != null;
    }

    /**
     * Lists the program names of the program references.
     * 
     * @return the program names, or <code>null</code> if there are none
     */
    public String[] getProgramRefsAsArray() {
        List<String> names = new ArrayList<String>();
        for (Element reference : listProgramRefs()) {
            String name = reference.getTextContent().trim();
            if (name.length() > 0) {
                names.add(name);
            }
        }
        return names.isEmpty() ? null : names.toArray(new String[names.size()]);
    }

    /**
     * Sets the message id and text of the program title on the reference to a program,
     * adding the reference if the field help has none to that program.
     * 
     * @param program the program name
     * @param msgId the message id of the program title
     * @param text the program title
     */
    public void addPgmRef(String program, String msgId, String text) {
        Element reference = null;
        for (Element candidate : listProgramRefs()) {
            if (program.equals(candidate.getTextContent().trim())) {
                reference = candidate;
                break;
            }
        }
        if (reference == null) {
            Element references = findElement(CstB5Tags.PGMREFS_TAG);
            String tag = CstB5Tags.PGMREF_TAG;
            if (references == null) {
                tag = CstB5Tags.PROGRAM_REFERENCE_TAG;
                references = findElement(CstB5Tags.PROGRAM_REFERENCES_TAG);
                if (references == null) {
                    references = m_document.createElement(getPrefix() + CstB5Tags.PROGRAM_REFERENCES_TAG);
                    getBody().appendChild(references);
                }
            }
            reference = m_document.createElement(getPrefix(references) + tag);
            reference.setTextContent(program);
            references.appendChild(reference);
        }
        reference.setAttribute(MSGID_ATTR, msgId);
        reference.setAttribute(TEXT_ATTR, text);
    }

    /**
     * Returns the text of the first element of a name.
     * 
     * @param tag the local element name
     * @return the text, or <code>null</code> if there is no such element
     */
    public String getTagValue(String tag) {
        Element element = findElement(tag);
        return element == null ? null : element.getTextContent();
    }

    /**
     * Sets the text of the first element of a name.
     * 
     * @param tag the local element name
     * @param value the text
     * @throws MAKException if there is no such element
     */
    public void setTagValue(String tag, String value) throws MAKException {
        Element element = findElement(tag);
        if (element == null) {
            throw new MAKException("No element " + tag + " in field help " + getName());
        }
        element.setTextContent(value);
    }

    /**
     * @param tag the local element name
     * @return true if the field help has an element of that name
     */
    public boolean tagExists(String tag) {
        return findElement(tag) != null;
    }

    /**
     * Writes the field help back to its file.
     * 
     * @throws MAKException if the file cannot be written
     */
    public void saveHelpFileToXML() throws MAKException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(m_document, out, false);
        try {
            if (m_file != null) {
                m_file.setContents(new ByteArrayInputStream(out.toByteArray()), true, true, null);
            } else {
                OutputStream fileOut = new FileOutputStream(m_localFile);
                try {
                    out.writeTo(fileOut);
                } finally {
                    fileOut.close();
                }
            }
            LOGGER.debug("Saved field help " + getName());
        } catch (CoreException e) {
            throw new MAKException("Failed to save field help " + getName(), e);
        } catch (IOException e) {
            throw new MAKException("Failed to save field help " + getName(), e);
        }
    }

    private String getName() {
        return m_file != null ? m_file.toString() : m_localFile.toString();
    }

    private Element getBody() {
        Element body = findElement(CstB5Tags.BODY_TAG);
        return body != null ? body : m_document.getDocumentElement();
    }

    private List<Element> listProgramRefs() {
        List<Element> references = new ArrayList<Element>();
        NodeList elements = m_document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (hasName(element, CstB5Tags.PROGRAM_REFERENCE_TAG) || hasName(element, CstB5Tags.PGMREF_TAG)) {
                references.add(element);
            }
        }
        return references;
    }

    private Element findElement(String tag) {
        NodeList elements = m_document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (hasName(element, tag)) {
                return element;
            }
        }
        return null;
    }

    private static boolean hasName(Element element, String tag) {
        String name = element.getTagName();
        return name.equals(tag) || name.endsWith(":" + tag);
    }

    /** The prefix (with colon) of the field help elements in the body, e.g. "fh:". */
    private String getPrefix() {
        NodeList elements = getBody().getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            String prefix = getPrefix((Element) elements.item(i));
            if (prefix.length() > 0) {
                return prefix;
            }
        }
        return "";
    }

    private static String getPrefix(Element element) {
        String name = element.getTagName();
        return name.substring(0, name.indexOf(':') + 1);
    }

    private static void write(Node node, OutputStream out, boolean omitDeclaration) throws MAKException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
            transformer.setOutputProperty(OutputKeys.INDENT, "no"); //$NON-NLS-1$
            if (omitDeclaration) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
            }
            transformer.transform(new DOMSource(node), new StreamResult(out));
        } catch (Exception e) {
            throw new MAKException("Failed to write field help", e);
        }
    }
}
