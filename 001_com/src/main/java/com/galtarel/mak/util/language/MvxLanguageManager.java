package com.galtarel.mak.util.language;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Creates, loads and saves Movex language files (<code>.lng</code>, and the
 * <code>.dic</code> files of the data dictionary generator).
 * <p>
 * A language file is XML in the shape of the CSYMMC language table that the language
 * editor reads and writes: a root element (written as <code>db:CSYMMC</code>) whose
 * attribute <code>version</code> holds the version text given to {@link #newInstance}, and
 * one <code>row</code> per entry with the id in <code>COMSID</code> and the text in
 * <code>COMSG</code>. Other elements of a row (COLANC, COLEVL, COFTT1...) are ignored when
 * loading.
 */
public final class MvxLanguageManager {

	private static final Logger LOGGER = Logger.getLogger(MvxLanguageManager.class);

	private static final String NAMESPACE = "http://www.galtarel.com/mvx/db/data/CSYMMC";

	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private static final String ROW = "row";

	private static final String ID = "COMSID";

	private static final String TEXT = "COMSG";

	private static final String VERSION = "version";

	private MvxLanguageManager() {
	}

	/**
	 * Creates an empty language that is not yet stored in a file.
	 * 
	 * @param version the version text of the language (user;comment;source)
	 * @return the language
	 */
	public static MvxLanguage newInstance(String version) {
		return new MvxLanguage(version, null);
	}

	/**
	 * Loads a language file.
	 * 
	 * @param file the file
	 * @return the language, saved back to the same file by {@link #save(MvxLanguage)}
	 * @throws MvxLanguageException if the file can not be read or is not a language file
	 */
	public static MvxLanguage load(File file) throws MvxLanguageException {
		InputStream is = null;
		XMLStreamReader reader = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities and DTDs are off, so a language file is read from its own content
			// only.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			reader = factory.createXMLStreamReader(is);
			// Moves to the root element. Its version attribute without namespace is the version,
			// and a missing one becomes an empty text.
			reader.nextTag();
			String version = reader.getAttributeValue(null, VERSION);
			MvxLanguage language = new MvxLanguage(version != null ? version : "", file);
			// nextTag returns END_ELEMENT at the end of the root, which ends the loop. Non-blank
			// text between elements makes it throw, which is reported as not a valid language
			// file.
			while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
				// Names are compared without namespace or case, so ROW and row both count.
				if (ROW.equalsIgnoreCase(reader.getLocalName())) {
					readRow(reader, language, file);
				} else {
					skip(reader);
				}
			}
			return language;
		} catch (IOException e) {
			throw new MvxLanguageException("Failed to read language file " + file, e);
		} catch (XMLStreamException e) {
			throw new MvxLanguageException("Not a valid language file " + file + ": " + e.getMessage(), e);
		} finally {
			close(reader);
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Loads the constants language of a configuration: the first file found of
	 * <code>&lt;prefix&gt;con&lt;lng&gt;</code>, <code>m&lt;lng&gt;con&lt;lng&gt;</code>,
	 * <code>mvxcon&lt;lng&gt;</code> and <code>mvxcongb</code> (<code>.lng</code>, case
	 * ignored) with the entries of the later ones that it lacks. Each file is taken from the
	 * first folder that has it.
	 * 
	 * @param folders the language folders in search order
	 * @param customPrefix the customer's language file prefix, null or empty if none
	 * @param language the preferred language code, null or empty for only the default
	 * @return the merged language; it has no file of its own
	 * @throws MvxLanguageException if none of the files exists or one can not be loaded
	 */
	public static MvxLanguage load(File[] folders, String customPrefix, String language)
			throws MvxLanguageException {
		// The names are in order of priority. For example, prefix "ab" and language "DE" give
		// abconde, mdeconde, mvxconde and mvxcongb.
		List<String> names = new ArrayList<String>();
		if (language != null && language.length() > 0) {
			String code = language.toLowerCase();
			if (customPrefix != null && customPrefix.length() > 0) {
				names.add(customPrefix.toLowerCase() + "con" + code);
			}
			names.add("m" + code + "con" + code);
			names.add("mvxcon" + code);
		}
		names.add("mvxcongb");

		MvxLanguage merged = null;
		for (String name : names) {
			File file = find(folders, name + ".lng");
			if (file != null) {
				MvxLanguage part = load(file);
				if (merged == null) {
					// The version comes from the first file found. The merged language has no
					// file, so save refuses it.
					merged = new MvxLanguage(part.getVersion(), null);
				}
				for (Map.Entry<String, String> entry : part.getEntries().entrySet()) {
					// An entry is taken only if no earlier file had the id, so earlier files win.
					if (merged.get(entry.getKey()) == null) {
						merged.put(entry.getKey(), entry.getValue());
					}
				}
				LOGGER.debug("Loaded language file " + file);
			}
		}
		if (merged == null) {
			throw new MvxLanguageException("None of the language files " + names + " was found");
		}
		return merged;
	}

	/**
	 * Saves a language to the file it was loaded from or last saved to.
	 * 
	 * @param language the language
	 * @throws MvxLanguageException if the language has no file or can not be written
	 */
	public static void save(MvxLanguage language) throws MvxLanguageException {
		if (language.getFile() == null) {
			throw new MvxLanguageException("The language has no file to be saved to");
		}
		saveAs(language, language.getFile());
	}

	/**
	 * Saves a language to a file, which then is the language's file. The file is replaced
	 * at once, so that readers never see a half written file.
	 * 
	 * @param language the language
	 * @param file the file
	 * @throws MvxLanguageException if the file can not be written
	 */
	public static void saveAs(MvxLanguage language, File file) throws MvxLanguageException {
		// The temporary file is in the same folder, so that the move is a rename on the same file
		// system.
		File temp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(temp));
			write(language, os);
			// Closed before the move so that the temporary file is completely written.
			// closeQuietly below covers the failure paths.
			os.close();
			try {
				Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// The language takes the new file only after a successful move.
			language.setFile(file);
		} catch (IOException e) {
			throw new MvxLanguageException("Failed to save language file " + file, e);
		} catch (XMLStreamException e) {
			throw new MvxLanguageException("Failed to save language file " + file, e);
		} finally {
			IOUtils.closeQuietly(os);
			// After a failure this removes the partial temporary file and leaves the target as it
			// was. After a move there is nothing left to delete.
			temp.delete();
		}
	}

	private static void write(MvxLanguage language, OutputStream os) throws XMLStreamException, MvxLanguageException {
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		// Line breaks are written as text; the elements themselves are not indented.
		writer.writeCharacters("\n");
		writer.writeStartElement("db", "CSYMMC", NAMESPACE);
		writer.writeNamespace("db", NAMESPACE);
		writer.writeNamespace("xsi", XSI);
		writer.writeAttribute("xsi", XSI, "schemaLocation", NAMESPACE + " ./schema/CSYMMC.xsd");
		writer.writeAttribute(VERSION, language.getVersion());
		writer.writeCharacters("\n");
		for (Map.Entry<String, String> entry : language.getEntries().entrySet()) {
			writer.writeStartElement(ROW);
			writer.writeCharacters("\n");
			writeElement(writer, ID, entry.getKey());
			writeElement(writer, TEXT, entry.getValue());
			writer.writeEndElement();
			writer.writeCharacters("\n");
		}
		writer.writeEndElement();
		writer.writeCharacters("\n");
		writer.writeEndDocument();
		writer.close();
	}

	private static void writeElement(XMLStreamWriter writer, String name, String value)
			throws XMLStreamException, MvxLanguageException {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// XML 1.0 can not hold characters below space other than tab, line feed and carriage
			// return. The check runs before the element starts, so the failed save leaves the
			// target file unchanged.
			if (c < ' ' && c != '\t' && c != '\n' && c != '\r') {
				throw new MvxLanguageException("The " + name + " '" + value + "' holds the control character "
						+ (int) c + ", which a language file can not store");
			}
		}
		writer.writeStartElement(name);
		writer.writeCharacters(value);
		writer.writeEndElement();
		writer.writeCharacters("\n");
	}

	private static void readRow(XMLStreamReader reader, MvxLanguage language, File file)
			throws XMLStreamException, MvxLanguageException {
		// Taken at the start of the row, so that the message points at the row and not at where
		// reading stopped.
		int line = reader.getLocation().getLineNumber();
		String id = null;
		String text = "";
		while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
			if (ID.equalsIgnoreCase(reader.getLocalName())) {
				// The id is trimmed but the text is kept as written. A row without COMSG gets an
				// empty text.
				id = reader.getElementText().trim();
			} else if (TEXT.equalsIgnoreCase(reader.getLocalName())) {
				text = reader.getElementText();
			} else {
				skip(reader);
			}
		}
		if (id == null || id.length() == 0) {
			throw new MvxLanguageException("The row at line " + line + " of language file " + file + " has no "
					+ ID);
		}
		// A later row with the same id replaces the text of the earlier one, which keeps its
		// place.
		language.put(id, text);
	}

	/** Skips the element the reader is at, with its content */
	private static void skip(XMLStreamReader reader) throws XMLStreamException {
		// Called at a START_ELEMENT. The depth of 1 reaches 0 at the matching END_ELEMENT, from
		// where nextTag carries on.
		int depth = 1;
		while (depth > 0) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				depth++;
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				depth--;
			}
		}
	}

	private static File find(File[] folders, String fileName) {
		for (File folder : folders) {
			// listFiles gives null for a missing or unreadable folder, which is then passed over.
			// Names are compared without case, and the first folder that has the file wins.
			File[] files = folder.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isFile() && files[i].getName().equalsIgnoreCase(fileName)) {
					return files[i];
				}
			}
		}
		return null;
	}

	private static void close(XMLStreamReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (XMLStreamException e) {
				LOGGER.debug("Failed to close language file reader", e);
			}
		}
	}

}
