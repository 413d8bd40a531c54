/*
 * Keeps the per-field metadata of one MI data-structure layout (name, position range, field type,
 * mandatory flag, description and text) in a map keyed by field name, backed by an XML file beside
 * the DS file. The constructor derives program, transaction and layout from the DS file name, and
 * load() fills the map by SAX-parsing that file or, when it is absent, from the MI repository.
 * set() merges edited fields into the map, save() serializes the map back to XML and refreshes the
 * workspace, and delete() removes the file plus the shared transaction metadata once no other
 * layout of the transaction is left. save() writes m_modifiedFields as it stands, so load(), set()
 * or addField() has to create the map first.
 */
package com.galtarel.mak.core.model.datastructure;

import com.galtarel.mak.core.m3.mi.FieldType;
import com.galtarel.mak.core.m3.mi.LayoutType;
import com.galtarel.mak.core.m3.mi.MIField;
import com.galtarel.mak.core.m3.mi.MIFields;
import com.galtarel.mak.core.m3.mi.MIRepository;
import com.galtarel.mak.core.m3.mi.MIText;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.util.MAKException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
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

public final class MIFieldMetaData {

	private static final Logger LOGGER = Logger.getLogger(MIFieldMetaData.class);

	/**
	 * Finds the first "MI" followed by the layout letter; the matched letter picks the layout, the
	 * text after it is the transaction, and the text between the first character and the letter is
	 * the program.
	 */
	private static final Pattern PATTERN = Pattern.compile("MI[RS]");

	private IFile m_xmlFile;
	/**
	 * Field name to field in insertion order, which is also the order save() writes; created
	 * lazily by getFields() and replaced wholesale by set().
	 */
	private Map<String, DSMIField> m_modifiedFields;
	private LayoutType m_layoutType;
	private String m_programName;
	private String m_transactionName;
	private MovexSystem m_m3System;
	private String m_m3User;

	/**
	 * Rebuilds the map from a saved file: each field element becomes a DSMIField, and its
	 * description and text children fill in its strings before the field is added on the closing
	 * tag.
	 */
	public final class ModificationsContentHandler extends DefaultHandler {
		private DSMIField m_currentField;
		private StringBuffer m_text;

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
				throws SAXException {
			// Every element name in the file must be an XMLElement constant, since valueOf throws
			// IllegalArgumentException for any other name; from and to must parse as ints and
			// fieldType must name a FieldType constant.
			if (XMLElement.field.equals(XMLElement.valueOf(localName))) {
				m_currentField = new DSMIField(attributes.getValue(XMLAttribute.name.name()),
						Integer.parseInt(attributes.getValue(XMLAttribute.from.name())),
						Integer.parseInt(attributes.getValue(XMLAttribute.to.name())),
						FieldType.valueOf(attributes.getValue(XMLAttribute.fieldType.name())),
						Boolean.parseBoolean(attributes.getValue(XMLAttribute.mandatory.name())));
			}
			// The buffer restarts at every element start, so at the end of a leaf element such as
			// description it holds only that element's content.
			m_text = new StringBuffer();
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) throws SAXException {
			m_text.append(ch, start, length);
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName) throws SAXException {
			if (XMLElement.field.equals(XMLElement.valueOf(localName))) {
				// Added only on the closing tag, after description and text are set; a repeated
				// name replaces the earlier field's value but keeps its original position in the
				// map.
				addField(m_currentField);
			} else if (XMLElement.description.equals(XMLElement.valueOf(localName))) {
				m_currentField.setDescription(m_text.toString());
			} else if (XMLElement.text.equals(XMLElement.valueOf(localName))) {
				m_currentField.setText(m_text.toString());
			}
		}

		@Override
		public void endDocument() throws SAXException {
		}
	}

	public MIFieldMetaData(final IFile dsFile) throws MAKException {
		this(dsFile, Projects.getProject(dsFile));
	}

	public MIFieldMetaData(final IFile dsFile, final Project project) throws MAKException {
		final IFolder folder = (IFolder) dsFile.getParent();
		final String dsName = dsFile.getLocation().removeFileExtension().lastSegment();

		// The metadata file sits beside the DS file under the same name without its extension.
		m_xmlFile = folder.getFile(dsName);
		// Trace for a DS file dABCMIRGet.xml: the extension is dropped and "MIR" matches at 4..7,
		// so m.end() is 7; the layout comes from "R", the transaction is "Get" and the program is
		// "ABCMI", with the first character skipped. A name with neither MIR nor MIS throws
		// MAKException.
		Matcher m = PATTERN.matcher(dsName);
		if (m.find()) {
			m_m3System = project.getMovexSystem();
			m_m3User = project.getProperties().getMovexUserID();
			m_layoutType = LayoutType.valueOfDS(dsName.substring(m.end() - 1, m.end()));
			m_transactionName = dsName.substring(m.end());
			m_programName = dsName.substring(1, m.end() - 1);
		} else {
			throw new MAKException("Not a MI DS file, " + dsFile);
		}
	}

	public void addField(final DSMIField field) {
		getFields().put(field.getName(), field);
	}

	/**
	 * Starts from an empty map, so fields from an earlier load or set() are dropped. Parse and I/O
	 * failures are only logged and leave whatever fields were read before the failure, while
	 * repository failures propagate as MAKException.
	 */
	public void load() throws MAKException {
		try {
			getFields().clear();
			if (exists()) {
				final XMLReader parser = XMLReaderFactory.createXMLReader();
				// With external entities off, the parser resolves no outside resources while
				// reading the file.
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.setContentHandler(new ModificationsContentHandler());
				parser.parse(new InputSource(new FileInputStream(m_xmlFile.getLocation().toFile())));
			} else {
				initFromRepository();
			}
		} catch (SAXException e) {
			LOGGER.error("Failed to load DS modification content from " + m_xmlFile, e);
		} catch (IOException e) {
			LOGGER.error("Failed to load DS modification content from " + m_xmlFile, e);
		}
	}

	public boolean exists() {
		return m_xmlFile.getLocation().toFile().exists();
	}

	/**
	 * Builds one DSMIField per repository field of this program, transaction and layout. The
	 * description comes from the FLDS value and the text from listing the text whose id is in
	 * TXT1; map order follows the iteration order of the returned set. The repository is closed in
	 * finally whether or not the lookup fails.
	 */
	private void initFromRepository() throws MAKException {
		MIRepository miRep = null;
		try {
			miRep = new MIRepository(m_m3System);
			final Set<MIField> miFields = miRep.getFields(m_programName, m_transactionName, m_layoutType);

			final Map<String, DSMIField> fields = getFields();
			fields.clear();
			for (MIField miField : miFields) {
				final DSMIField field = new DSMIField(miField.getName(), miField.getFrom(), miField.getTo(),
						miField.getFieldType(), miField.isMandatory());
				field.setDescription(miField.getValue(MIFields.FLDS));
				field.setText(MIText.toString(miRep.listText(miField.getValue(MIFields.TXT1))));
				fields.put(field.getName(), field);
			}
		} catch (MAKException e) {
			LOGGER.error("Failed to init DS record from MI repository", e);
			// Logged here and rethrown, so load() passes it on to its caller.
			throw e;
		} finally {
			if (miRep != null) {
				miRep.close();
			}
		}
	}

	/**
	 * The view reads through to the current map, but set() swaps in a new map, so a collection
	 * taken before set() keeps showing the old fields.
	 */
	public Collection<DSMIField> listFields() {
		return Collections.unmodifiableCollection(getFields().values());
	}

	private Map<String, DSMIField> getFields() {
		if (m_modifiedFields == null) {
			m_modifiedFields = new LinkedHashMap<String, DSMIField>();
		}
		return m_modifiedFields;
	}

	public String getTransactionName() {
		return m_transactionName;
	}

	public LayoutType getLayoutType() {
		return m_layoutType;
	}

	/**
	 * Writes the map as UTF-8 indented XML straight to the file on disk, then brings the workspace
	 * resource in line with it; transformer or SAX errors become MAKException.
	 */
	public void save() throws MAKException {
		try {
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
			throw new MAKException("Failed to save DS modification content from " + m_xmlFile, e);
		} catch (SAXException e) {
			throw new MAKException("Failed to save DS modification content from " + m_xmlFile, e);
		}
	}

	private void refreshFile() throws MAKException {
		try {
			// Refreshes only a file the workspace already knows and that is out of sync with disk;
			// in every other case the call does nothing.
			if (m_xmlFile.exists() && !m_xmlFile.isSynchronized(IResource.DEPTH_ZERO)) {
				m_xmlFile.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
			}
		} catch (CoreException e) {
			throw new MAKException("Failed to refresh file structure after update file, " + m_xmlFile, e);
		}
	}

	private void outputXML(final TransformerHandler handler) throws SAXException {
		handler.startDocument();
		outputRecord(handler);
		handler.endDocument();
	}

	/**
	 * Output shape: a record element carrying the layout name in a fieldType attribute, wrapping a
	 * fields element with one field element per map entry. The load handler does not read the
	 * record attribute.
	 */
	private void outputRecord(final TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "", XMLAttribute.fieldType.name(), "", m_layoutType.name());

		handler.startElement("", "", XMLElement.record.name(), attrs);
		outputFields(handler);
		handler.endElement("", "", XMLElement.record.name());
	}

	private void outputFields(final TransformerHandler handler) throws SAXException {
		handler.startElement("", "", XMLElement.fields.name(), null);
		// Written in map order, which the load handler restores as insertion order.
		for (DSMIField field : m_modifiedFields.values()) {
			outputField(handler, field);
		}
		handler.endElement("", "", XMLElement.fields.name());
	}

	/**
	 * From, to and mandatory are written as decimal and true/false strings to match
	 * Integer.parseInt and Boolean.parseBoolean on load, and the field type via toString for
	 * FieldType.valueOf.
	 */
	private void outputField(final TransformerHandler handler, final DSMIField field) throws SAXException {
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "", XMLAttribute.name.name(), "", field.getName() + "");
		attrs.addAttribute("", "", XMLAttribute.from.name(), "", field.getFrom() + "");
		attrs.addAttribute("", "", XMLAttribute.to.name(), "", field.getTo() + "");
		attrs.addAttribute("", "", XMLAttribute.fieldType.name(), "", field.getFieldType().toString() + "");
		attrs.addAttribute("", "", XMLAttribute.mandatory.name(), "", field.isMandatory() + "");

		handler.startElement("", "", XMLElement.field.name(), attrs);

		outputElement(handler, XMLElement.description.name(), field.getDescription());
		outputElement(handler, XMLElement.text.name(), field.getText());

		handler.endElement("", "", XMLElement.field.name());
	}

	private void outputElement(final TransformerHandler handler, final String elementName, final String text)
			throws SAXException {
		handler.startElement("", "", elementName, null);
		outputText(handler, text);
		handler.endElement("", "", elementName);
	}

	/**
	 * A null value leaves the element empty, and load reads that back as an empty string rather
	 * than null.
	 */
	private void outputText(final TransformerHandler handler, final String text) throws SAXException {
		if (text != null) {
			handler.characters(text.toCharArray(), 0, text.length());
		}

	}

	/**
	 * Replaces the map with exactly the given fields in the given order. A name already stored
	 * keeps its stored object with every property copied from the incoming one, a new name stores
	 * the incoming object itself, and stored names missing from the list are dropped. For stored
	 * {A, B} and input [B, C] the result is B (the old object, updated) then C. A name repeated in
	 * the input keeps its first position but ends with the last occurrence's values.
	 */
	public void set(List<DSMIField> currentFields) {
		Map<String, DSMIField> storedFields = getFields();
		Map<String, DSMIField> newFields = new LinkedHashMap<String, DSMIField>();
		for (DSMIField currentField : currentFields) {
			DSMIField storedField = storedFields.get(currentField.getName());
			if (storedField != null) {
				storedField.setFrom(currentField.getFrom());
				storedField.setTo(currentField.getTo());
				storedField.setFieldType(currentField.getFieldType());
				storedField.setMandatory(currentField.isMandatory());
				storedField.setDescription(currentField.getDescription());
				storedField.setText(currentField.getText());
				newFields.put(storedField.getName(), storedField);
			} else {
				newFields.put(currentField.getName(), currentField);
			}
		}
		m_modifiedFields = newFields;
	}

	/**
	 * Deletes even when out of sync with disk (force) and keeps no local history; the transaction
	 * cleanup runs only after that delete succeeds.
	 */
	public void delete() throws MAKException {
		try {
			m_xmlFile.delete(true, false, new NullProgressMonitor());
			deleteCorrespondingTrans();
		} catch (CoreException e) {
			throw new MAKException("Failed to delete MI metadata file " + m_xmlFile, e);
		}
	}

	private void deleteCorrespondingTrans() {
		try {
			final IResource[] resources = ((IFolder) m_xmlFile.getParent()).members();
			// A regular expression: for program ABCMI and transaction Get it matches names such as
			// sABCMIRGet.xml and sABCMISGet.xml, and it is tested against every file in the
			// folder.
			final String pattern = "s" + m_programName + "[R|S]" + m_transactionName + ".xml";
			// The transaction metadata is kept while another layout of the transaction still exists
			for (IResource resource : resources) {
				if (IResource.FILE == resource.getType() && resource.exists() &&
						resource.getName().matches(pattern)) {
					return;
				}
			}

			// Named s plus program plus transaction, the same file MITransMetaData writes; a
			// failed lookup or delete is logged, not thrown.
			final IResource transMetadataXML = m_xmlFile.getParent()
					.findMember("s" + m_programName + m_transactionName);
			if (transMetadataXML != null) {
				transMetadataXML.delete(true, new NullProgressMonitor());
			}
		} catch (CoreException e) {
			LOGGER.error("Failed to delete MI metadata XML for " + m_programName + m_transactionName, e);
		}
	}

	/**
	 * Element names of the XML file; the handler and the writer both go through name() and
	 * valueOf(), so renaming a constant changes the file format.
	 */
	private enum XMLElement {
		record, fields, field, description, text
	}

	/**
	 * Attribute names of the XML file, used the same way as the element names.
	 */
	private enum XMLAttribute {
		name, from, to, fieldType, mandatory
	}

	/**
	 * Returns null when no field of that name is in the map.
	 */
	public DSMIField getField(String fieldName) {
		return getFields().get(fieldName);
	}

}
