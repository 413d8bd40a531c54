/*
 * Holds the editable settings of one MI transaction, the EDITABLE_FIELDS values plus a leading and
 * a trailing text, backed by an XML file named s plus program plus transaction beside the DS file.
 * The constructor splits program and transaction out of the DS file name. load() fills the state
 * from that file, through a SAX handler that calls set(), setLeadingText() and setTrailingText(),
 * or from the MI repository when the file is absent. Editors change values through the setters,
 * save() writes them back and refreshes the workspace, and delete() removes the file.
 */
package com.galtarel.mak.core.model.datastructure;

import com.galtarel.mak.core.m3.mi.MIFields;
import com.galtarel.mak.core.m3.mi.MIRepository;
import com.galtarel.mak.core.m3.mi.MIText;
import com.galtarel.mak.core.m3.mi.MITransaction;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.util.MAKException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public final class MITransMetaData {
	private static final MIFields[] EDITABLE_FIELDS = new MIFields[] { MIFields.TRDS, MIFields.VERS, MIFields.STAT,
			MIFields.SIMU };
	/**
	 * Used both to validate a DS name and to split it; the character just before m.end() is the
	 * layout letter, which both names leave out.
	 */
	private static final Pattern PATTERN = Pattern.compile("MI[R|S]");

	private MovexSystem m_m3System;
	private String m_miPgmName;
	private String m_leadingText;
	private String m_trailingText;
	private String m_miTransName;
	private IFile m_xmlFile;
	/**
	 * Values keyed by field; empty until load(), initFromRepository() or set() adds entries, and
	 * save() treats an empty map with empty texts as nothing edited.
	 */
	private Map<MIFields, String> m_modified = new HashMap<MIFields, String>();

	/**
	 * Captures text only inside an element: the buffer is created at each element start and
	 * cleared at each end, so whitespace between a closing tag and the next opening tag is
	 * dropped.
	 */
	public final class ModificationsContentHandler extends DefaultHandler {
		private StringBuffer m_value;
		private MIFields m_currentField;

		@Override
		public void startElement(final String uri, final String localName, final String qName,
				final Attributes attributes) throws SAXException {
			m_value = new StringBuffer();
			if ("field".equals(localName)) {
				// The name attribute must be an MIFields constant, or valueOf throws
				// IllegalArgumentException.
				m_currentField = MIFields.valueOf(attributes.getValue("name"));
				m_value = new StringBuffer();
			}
		}

		@Override
		public void characters(char[] chars, int start, int length) throws SAXException {
			if (m_value != null) {
				m_value.append(chars, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if ("field".equals(localName)) {
				set(m_currentField, m_value.toString());
				m_currentField = null;
			} else if ("pretext".equals(localName)) {
				setLeadingText(m_value.toString());
			} else if ("posttext".equals(localName)) {
				setTrailingText(m_value.toString());
			}
			m_value = null;
		}
	}

	public MITransMetaData(final IFile dsFile) throws MAKException {
		this(dsFile, Projects.getProject(dsFile));
	}

	public MITransMetaData(final IFile dsFile, final Project project) throws MAKException {
		final String dsName = dsFile.getLocation().removeFileExtension().lastSegment();
		final Matcher m = PATTERN.matcher(dsName);
		if (m.find()) {
			m_m3System = project.getMovexSystem();
			m_miPgmName = dsName.substring(1, m.end() - 1);
			m_miTransName = dsName.substring(m.end());
			// Trace for dABCMIRGet.xml: the match ends at 7, so the program is "ABCMI", the
			// transaction "Get" and the file sABCMIGet; the R and S layouts of a transaction
			// therefore share one file.
			m_xmlFile = ((IFolder) dsFile.getParent()).getFile("s" + m_miPgmName + m_miTransName);
			// Empty strings rather than null let save() recognize texts nobody has set.
			m_leadingText = "";
			m_trailingText = "";
		} else {
			throw new MAKException("Not a MI DS file, " + dsFile);
		}
	}

	/**
	 * Same name check as the constructor, but without a Project, so callers can test a file before
	 * constructing.
	 */
	public static boolean isMI(IFile dsFile) {
		final String dsName = dsFile.getLocation().removeFileExtension().lastSegment();
		final Matcher m = PATTERN.matcher(dsName);
		return m.find();
	}

	public void setLeadingText(final String value) {
		m_leadingText = value;
	}

	public void setTrailingText(final String value) {
		m_trailingText = value;
	}

	public void set(final MIFields field, final String value) {
		m_modified.put(field, value);
	}

	/**
	 * Overwrites every editable value and both texts when the repository knows the transaction; if
	 * it returns null the current state stays as it is. The repository is closed in finally.
	 */
	public void initFromRepository() throws MAKException {
		MIRepository miRep = null;
		try {
			miRep = new MIRepository(m_m3System);
			final MITransaction transaction = miRep.getTransaction(m_miPgmName, m_miTransName);
			if (transaction != null) {
				for (MIFields miField : EDITABLE_FIELDS) {
					m_modified.put(miField, transaction.getValue(miField));
				}
				m_leadingText = MIText.toString(miRep.listText(transaction.getLeadingTextID()));
				m_trailingText = MIText.toString(miRep.listText(transaction.getTrailingTextID()));
			}
		} finally {
			if (miRep != null) {
				miRep.close();
			}
		}
	}

	/**
	 * The map is not cleared first, so values absent from the file survive from earlier calls.
	 * Every failure, including one from the repository, is rethrown wrapped in MAKException.
	 */
	public void load() throws MAKException {
		try {
			if (exists()) {
				final XMLReader parser = XMLReaderFactory.createXMLReader();
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.setContentHandler(new ModificationsContentHandler());
				parser.parse(new InputSource(new FileInputStream(m_xmlFile.getLocation().toFile())));
			} else {
				initFromRepository();
			}
		} catch (FileNotFoundException e) {
			throw new MAKException("Failed to load MI transaction meta data", e);
		} catch (MAKException e) {
			throw new MAKException("Failed to load MI transaction meta data", e);
		} catch (SAXException e) {
			throw new MAKException("Failed to load MI transaction meta data", e);
		} catch (IOException e) {
			throw new MAKException("Failed to load MI transaction meta data", e);
		}
	}

	public void save() throws MAKException {
		try {
			// When nothing was loaded or set, the repository values are fetched first, so the
			// first save of a new file carries them instead of empty elements.
			if (m_modified.isEmpty() && "".equals(m_leadingText) && "".equals(m_trailingText)) {
				initFromRepository();
			}

			final SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance();
			final TransformerHandler handler = factory.newTransformerHandler();

			final Transformer serializer = handler.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult streamResult = new StreamResult(m_xmlFile.getLocation().toFile());
			handler.setResult(streamResult);
			outputXML(handler);
			refreshFile();
		} catch (TransformerConfigurationException e) {
			throw new MAKException("Failed to save MI program metadata, " + m_xmlFile, e);
		} catch (SAXException e) {
			throw new MAKException("Failed to save MI program metadata, " + m_xmlFile, e);
		}
	}

	private void refreshFile() throws MAKException {
		try {
			if (m_xmlFile.exists() && !m_xmlFile.isSynchronized(IResource.DEPTH_ZERO)) {
				m_xmlFile.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
			} else {
				m_xmlFile.getParent().refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
			}
		} catch (CoreException e) {
			throw new MAKException("Failed to refresh file structure after update file, " + m_xmlFile, e);
		}
	}

	/**
	 * Writes a transaction element named after the transaction, holding fields with one field per
	 * EDITABLE_FIELDS entry in that order, then pretext and posttext. Every entry is written even
	 * when unset, as an empty element that load reads back as an empty string.
	 */
	private void outputXML(final TransformerHandler handler) throws SAXException {
		handler.startDocument();

		final AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "", "name", "", m_miTransName + "");
		handler.startElement("", "", XMLElement.transaction.name(), attrs);

		handler.startElement("", "", XMLElement.fields.name(), null);
		for (MIFields editableField : EDITABLE_FIELDS) {
			outputField(handler, editableField);
		}
		handler.endElement("", "", XMLElement.fields.name());
		handler.startElement("", "", XMLElement.pretext.name(), null);
		outputText(handler, m_leadingText);
		handler.endElement("", "", XMLElement.pretext.name());
		handler.startElement("", "", XMLElement.posttext.name(), null);
		outputText(handler, m_trailingText);
		handler.endElement("", "", XMLElement.posttext.name());
		handler.endElement("", "", XMLElement.transaction.name());

		handler.endDocument();
	}

	private void outputField(final TransformerHandler handler, final MIFields field) throws SAXException {
		final AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "", "name", "", field.name() + "");
		handler.startElement("", "", XMLElement.field.name(), attrs);
		outputText(handler, m_modified.get(field));
		handler.endElement("", "", XMLElement.field.name());
	}

	private void outputText(final TransformerHandler handler, final String text) throws SAXException {
		if (text != null) {
			char[] chars = text.toCharArray();
			handler.characters(chars, 0, chars.length);
		}
	}

	public boolean exists() {
		return m_xmlFile.getLocation().toFile().exists();
	}

	public String getMIProgramName() {
		return m_miPgmName;
	}

	public String getTransactionName() {
		return m_miTransName;
	}

	public String getLeadingText() {
		return m_leadingText;
	}

	public String getTrailingText() {
		return m_trailingText;
	}

	public MIFields[] getEditableFields() {
		return EDITABLE_FIELDS;
	}

	/**
	 * Null when the field was never loaded or set.
	 */
	public String get(MIFields field) {
		return m_modified.get(field);
	}

	/**
	 * Removes only this transaction file, forcing past an out-of-sync state and keeping no
	 * history; the field metadata files of the layouts stay.
	 */
	public void delete() throws MAKException {
		try {
			m_xmlFile.delete(true, false, new NullProgressMonitor());
		} catch (CoreException e) {
			throw new MAKException("Failed to delete MI metadata file " + m_xmlFile, e);
		}
	}

	/**
	 * Element names written by outputXML; the load handler matches the same names as string
	 * literals.
	 */
	private enum XMLElement {
		transaction, fields, field, pretext, posttext
	}
}
