package com.galtarel.mak.core.model.language.writer;

import com.galtarel.mak.core.model.language.reader.LanguageConstants;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.core.model.language.util.LanguageEscapingWriterFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.codehaus.stax2.XMLOutputFactory2;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * The class handles the writing of the deltas to the Language delta XML file which is used to store
 * the deltas of language records.  The SorterComparator class is the internal comparator use to do
 * text comparisons.
 */
public final class LanguageModifiedDeltaWriter {
	
	private static final Logger LOGGER = Logger.getLogger(LanguageModifiedDeltaWriter.class);
	
	private File m_deltaXML;
	private Map m_deltas;
	
	/**
	 * Creates a new LanguageModifiedDeltaWriter object.
	 * 
	 * @param deltaFile - the file handle to the delta XML file used internally to store the delta
	 * records of language files
	 * @param deltas - the map of language records which should be saved (includes all added
	 * records, deleted & modified information combined in one single structure)
	 */
	public LanguageModifiedDeltaWriter(File deltaFile, Map deltas) {
		this.m_deltaXML = deltaFile;
		// Keys must be Strings, because the comparator casts them. Keys that differ only in case
		// fall into one entry, and the value added last wins. Records are written in
		// case-insensitive key order.
		this.m_deltas = new TreeMap(new SorterComparator());
		this.m_deltas.putAll(deltas);
	}
	
	/**
	 * Writes the delta structure to file and refreshes the corresponding workspace resource.
	 */
	public final void doSave() throws FileNotFoundException, CoreException {
		// This is null when the file lies outside the workspace. The file is then written directly
		// and no refresh follows.
		IFile deltaWorkspace = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(
			new Path(this.m_deltaXML.getAbsolutePath()));

		Map qnames = this.initQnames();	
		XMLOutputFactory2 f = (XMLOutputFactory2) XMLOutputFactory2.newInstance();
		f.setProperty("org.codehaus.stax2.textEscaper", new LanguageEscapingWriterFactory());
		XMLEventWriter writer = null;
		XMLEventFactory event = null;
		FileOutputStream fos = null;
		
		try {
			// If the delta file does not exist yet, create it as a workspace resource first
			if(!this.m_deltaXML.exists() && deltaWorkspace != null && deltaWorkspace.getLocation() != null) {
				this.createResource(deltaWorkspace);
			}
			
			// Opening the stream truncates any existing delta file, so every save rewrites all
			// records.
			fos = new FileOutputStream(this.m_deltaXML);
			
			try {
				// Each event/node (text, attribute, comment, namespace) is considered as an
				// event, while an event node is composed of a begin and ending elem (an event node
				// does not have to be children though, it could be placed alone without children)
				writer = f.createXMLEventWriter(fos);
				event = XMLEventFactory.newInstance();
				writer.add(event.createStartDocument());
				writer.add(event.createIgnorableSpace("\n"));
				// The root QName carries the db prefix inside its local name. The db namespace is
				// declared on the root on the next line.
				writer.add(event.createStartElement((QName)qnames.get("CSYMMC"), null, null));
				writer.add(event.createNamespace("db","http://www.galtarel.com/mvx/db/data/CSYMMC"));
				writer.add(event.createNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance"));
				writer.add(event.createAttribute("xsi:schemaLocation", "http://www.galtarel.com/mvx/db/data/CSYMMC ./schema/CSYMMC.xsd"));
				writer.add(event.createAttribute("xmlVersion", "1.09"));
				writer.add(event.createIgnorableSpace("\n"));
				
				Iterator iter = this.m_deltas.keySet().iterator();
				while(iter.hasNext()) {
					LanguageModifiedRecord record = (LanguageModifiedRecord)this.m_deltas.get(iter.next());
					writeLanguageRecord(record, writer, event, qnames);
				}
				
				writer.add(event.createEndElement((QName)qnames.get("CSYMMC"), null));
				writer.add(event.createIgnorableSpace("\n"));
				writer.add(event.createEndDocument());
			} catch(XMLStreamException ex) {
				// Stream errors become a CoreException, so the workspace refresh below is skipped.
				LOGGER.error(ex);
				throw new CoreException(new Status(IStatus.ERROR,
					LanguageModifiedDeltaWriter.class.getName(), ex.getMessage(), ex));
			} finally {
				// Closing the event writer does not close the underlying stream, so fos is closed
				// separately below.
				closeXMLWriter(writer);
			}
		} finally {
			IOUtils.closeQuietly(fos);
		}

		if(deltaWorkspace != null) {
			// Depth 0 syncs only this file with the workspace.
			deltaWorkspace.refreshLocal(0, null);
		}
	}
	
	/**
	 * Handles the closing of the StAX XMLWriter.
	 */
	public static void closeXMLWriter(XMLEventWriter writer) {
		try {
			if(writer != null) {
				writer.close();
			}
		} catch(XMLStreamException ex) {
			LOGGER.error(ex); 
		}
	}
	
	/**
	 * Writes one language record to the XML stream.  If the record ID is reserved (a multiple
	 * message tag), loop through all suffixes and issue a writeLanguageRecord for each of the IDs.
	 */
	private void writeLanguageRecord(LanguageModifiedRecord record, 
		XMLEventWriter writer, XMLEventFactory event, Map qnames) throws XMLStreamException {
		
		// A reserved ID expands into one row per suffix. Con or msg suffixes are chosen from the
		// delta file name.
		if(LanguageConstants.isIdReserved(record.getID())) {
			List keys = null;
			if(LanguageConstants.isConFile(this.m_deltaXML.getName())) {
				keys = LanguageConstants.getSuffixesCon();
			} else {
				keys = LanguageConstants.getSuffixesMsg();
			}
			
			Iterator iter = keys.iterator();
			while(iter.hasNext()) {
				String key = (String)iter.next();
				// Build the ID from the first five characters of the reserved ID and the current suffix
				String id = new StringBuilder(record.getID().substring(0, 5)).append(key).toString();
				String message = record.getOtherMessages(key);
				// The AA row takes its message from the whole record rather than from the
				// per-suffix messages.
				if("AA".equals(key)) {
					message = LanguageConstants.constructAAMessage(record);
				}
				this.writeLanguageRecord(record, writer, event, qnames, message, id);
			}
		} else {
			this.writeLanguageRecord(record, writer, event, qnames, record.getMessage());
		}
	}
	
	/**
	 * Writes one LanguageModifiedRecord to the XML stream i.e write <row> 
	 */
	private void writeLanguageRecord(LanguageModifiedRecord record, XMLEventWriter writer, 
		XMLEventFactory event, Map qnames, String message) throws XMLStreamException {
		
		this.writeLanguageRecord(record, writer, event, qnames, record.getMessage(), record.getID());
	}
	
	/**
	 * Writes one LanguageModifiedRecord to the XML stream i.e write <row>
	 */
	private void writeLanguageRecord(LanguageModifiedRecord record, XMLEventWriter writer, 
		XMLEventFactory event, Map qnames, String message, String id) throws XMLStreamException {
		String value = "";
		// All type, length and decimal columns are padded to this width.
		int length = 10;
				
		// Child elements are written in a fixed order: ID, language, level, four
		// type/length/decimal groups, then the message.
		writer.add(event.createStartElement((QName)qnames.get("row"), null, null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COMSID"), null, null));
		// A null ID, language code or level is written as an empty string.
		writer.add(event.createCharacters(LanguageConstants.nvl(id, value)));
		writer.add(event.createEndElement((QName)qnames.get("COMSID"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COLANC"), null, null));
		writer.add(event.createCharacters(LanguageConstants.nvl(record.getLanguageCode(), value)));
		writer.add(event.createEndElement((QName)qnames.get("COLANC"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COLEVL"), null, null));
		writer.add(event.createCharacters(LanguageConstants.nvl(record.getLevel(), value)));
		writer.add(event.createEndElement((QName)qnames.get("COLEVL"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COFTT1"), null, null));
		writer.add(event.createCharacters(this.insertAsterisk(record.getType1(), length)));
		writer.add(event.createEndElement((QName)qnames.get("COFTT1"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COFTL1"), null, null));
		writer.add(event.createCharacters(LanguageConstants.pad(record.getLength1(), length, true)));
		writer.add(event.createEndElement((QName)qnames.get("COFTL1"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COFTD1"), null, null));
		writer.add(event.createCharacters(LanguageConstants.pad(record.getDecimal1(), length, true)));
		writer.add(event.createEndElement((QName)qnames.get("COFTD1"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COFTT2"), null, null));
		writer.add(event.createCharacters(this.insertAsterisk(record.getType2(), length)));
		writer.add(event.createEndElement((QName)qnames.get("COFTT2"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COFTL2"), null, null));
		writer.add(event.createCharacters(LanguageConstants.pad(record.getLength2(), length, true)));
		writer.add(event.createEndElement((QName)qnames.get("COFTL2"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COFTD2"), null, null));
		writer.add(event.createCharacters(LanguageConstants.pad(record.getDecimal2(), length, true)));
		writer.add(event.createEndElement((QName)qnames.get("COFTD2"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COFTT3"), null, null));
		writer.add(event.createCharacters(this.insertAsterisk(record.getType3(), length)));
		writer.add(event.createEndElement((QName)qnames.get("COFTT3"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COFTL3"), null, null));
		writer.add(event.createCharacters(LanguageConstants.pad(record.getLength3(), length, true)));
		writer.add(event.createEndElement((QName)qnames.get("COFTL3"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COFTD3"), null, null));
		writer.add(event.createCharacters(LanguageConstants.pad(record.getDecimal3(), length, true)));
		writer.add(event.createEndElement((QName)qnames.get("COFTD3"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COFTT4"), null, null));
		writer.add(event.createCharacters(this.insertAsterisk(record.getType4(), length)));
		writer.add(event.createEndElement((QName)qnames.get("COFTT4"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COFTL4"), null, null));
		writer.add(event.createCharacters(LanguageConstants.pad(record.getLength4(), length, true)));
		writer.add(event.createEndElement((QName)qnames.get("COFTL4"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COFTD4"), null, null));
		writer.add(event.createCharacters(LanguageConstants.pad(record.getDecimal4(), length, true)));
		writer.add(event.createEndElement((QName)qnames.get("COFTD4"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createStartElement((QName)qnames.get("COMSG"), null, null));
		// The message column holds either the given text or the deleted marker, padded to 128
		// characters.
		writer.add(event.createCharacters(this.isDeleted(record, message)));
		writer.add(event.createEndElement((QName)qnames.get("COMSG"), null));
		writer.add(event.createIgnorableSpace("\n"));
		writer.add(event.createEndElement((QName)qnames.get("row"), null));
		writer.add(event.createIgnorableSpace("\n"));
		
	}
	
	/**
	 * Initializes the qnames used when writing to the Language xml file.
	 */
	private Map initQnames() {
		// Every name looked up while writing must be registered here. A missing key yields a null
		// QName.
		Map qnames = new Hashtable();
		qnames.put("CSYMMC", new QName("db:CSYMMC"));
		qnames.put("COFTD1", new QName("COFTD1"));
		qnames.put("COFTD2", new QName("COFTD2"));
		qnames.put("COFTD3", new QName("COFTD3"));
		qnames.put("COFTD4", new QName("COFTD4"));
		qnames.put("COFTL1", new QName("COFTL1"));
		qnames.put("COFTL2", new QName("COFTL2"));
		qnames.put("COFTL3", new QName("COFTL3"));
		qnames.put("COFTL4", new QName("COFTL4"));
		qnames.put("COFTT1", new QName("COFTT1"));
		qnames.put("COFTT2", new QName("COFTT2"));
		qnames.put("COFTT3", new QName("COFTT3"));
		qnames.put("COFTT4", new QName("COFTT4"));
		qnames.put("COLANC", new QName("COLANC"));
		qnames.put("COLEVL", new QName("COLEVL"));
		qnames.put("COMSG", new QName("COMSG"));
		qnames.put("COMSID", new QName("COMSID"));
		qnames.put("row", new QName("row"));
		
		return qnames;
	}
	
	/**
	 * If there is string/value, adds a * to the string/value.
	 */
	private String insertAsterisk(String string, int length) {
		String type = string;
		// Null and empty values get no asterisk and are passed to pad unchanged. For example, "A"
		// becomes "*A" before padding to 10.
		if(string != null && !"".equals(string)) {
			type = new StringBuilder("*").append(type).toString();
		}
		return LanguageConstants.pad(type, length);
	}
	
	/**
	 * If record is marked as deleted, then set message as "*****DELETED*****" value.  The result
	 * is padded to 128 characters.
	 */
	private String isDeleted(LanguageModifiedRecord record, String message) {
		String value = message;
		if(record.isDeleted()) {
			value = "*****DELETED*****";
		}		
		return LanguageConstants.pad(value, 128);
	}
	
	/**
	 * Handles the creation of the delta file when it doesn't exist.  It is important that the
	 * delta resource is added on the workspace and that the resource and the physical (fs) file
	 * are in sync.  Also make sure that the directory exists.
	 */
	private void createResource(IFile file) throws CoreException {
		// The parent folder must exist before the file can be created in the workspace.
		LanguageConstants.mkdirs(file.getParent());
		file.create(null, true, null);
	}
	
	/**
	 * The class is the implementation of the comparator used in the TreeMap structure of the
	 * LanguageModifiedDeltaWriter.  The record keys are ordered case-insensitively.
	 */
	protected class SorterComparator implements Comparator {

        @Override
		public final int compare(Object o1, Object o2) {
			String record1 = (String)o1;
			String record2 = (String)o2;
			// Case is ignored, so keys "abc" and "ABC" compare as equal.
			return record1.compareToIgnoreCase(record2);
		}
		
	}
	
}
