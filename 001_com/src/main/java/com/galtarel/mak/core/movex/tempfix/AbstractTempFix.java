/*
 * Builds a tempfix from action log entities and writes the info files that describe it. The public
 * add method rejects unresolved entries and records the distinct action logs. It then sends each
 * entity by type to an abstract addEntity and, once that succeeds, appends one info line to m_info
 * under the key "<name>_<component>". Subclasses then call createTempfixInfoObject to build the
 * MAKInfoXML for a component from the recorded action logs and their dependencies. They call
 * createMCEInfoFile to write each m_info list as a .info file. If adding fails, the subclass
 * delete runs before the error is rethrown.
 */
package com.galtarel.mak.core.movex.tempfix;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.DBInterfaceActionLogEntity;
import com.galtarel.mak.core.actionlog.DSActionLogEntity;
import com.galtarel.mak.core.actionlog.FieldHelpActionLogEntity;
import com.galtarel.mak.core.actionlog.LanguageActionLogEntity;
import com.galtarel.mak.core.actionlog.OutActionLogEntity;
import com.galtarel.mak.core.actionlog.ProgramActionLogEntity;
import com.galtarel.mak.core.actionlog.ViewDefActionLogEntity;
import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.core.m3.ActionLogDependency;
import com.galtarel.mak.core.model.language.LanguageXmlHandler;
import com.galtarel.mak.core.model.language.reader.LanguageConstants;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.ResourceUtil;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class AbstractTempFix {

	private static final Logger LOGGER = Logger.getLogger(AbstractTempFix.class);
	
	/**
	 * Prefixes of the info lines, each followed by ":" except the StreamServe prefix, which is
	 * followed by the component suffix and ": ".
	 */
	private static final String INFO_JAVASRC = "Javasrc";
	private static final String INFO_VIEWDEF = "Viewdefinition";
	private static final String INFO_LANGUAGE = "Language";
	private static final String INFO_FIELDHELP = "FieldHelp";
	private static final String INFO_OUT = "StreamServeObject";
	
	private MovexSystem m_system;
	/**
	 * Maps an info file name, "<name>_<component>", to its lines in the order they were added;
	 * createMCEInfoFile later sorts them in place.
	 */
	private Map<String, List<String>> m_info;
	private IPath m_destination;
	/**
	 * May be null; getPrefix then falls back to the caller's default, but listDependencies
	 * receives the raw value.
	 */
	private String m_prefix;
	private String m_name;
	/**
	 * The distinct action logs gathered over all add calls, judged by ActionLog equality; it is
	 * read when building the info XML.
	 */
	private Set<ActionLog> m_actionLogs;
	
	public AbstractTempFix(MovexSystem system, IPath destination, String prefix, String name) {
		// A blank name such as "  " trims to length 0 and is rejected just like null.
		if (name == null || name.trim().length() < 1) {
			throw new IllegalArgumentException("A tempfix name must be supplied");
		} else {
			m_system = system;
			m_destination = destination;
			m_prefix = prefix;
			m_name = name;
			m_actionLogs = new HashSet<ActionLog>();
			m_info = new HashMap<String, List<String>>();
		}
	}
	
	protected final MovexSystem getMovexSystem() {
		return m_system;
	}

	protected final IPath getDestinationFolder() {
		return m_destination;
	}
	
	protected final IPath getTempFolder(String filename) {
		// Gives "<java.io.tmpdir>/<filename>.zip"; a null filename becomes "null.zip" through
		// String.valueOf.
		File tempfile = new File(System.getProperty("java.io.tmpdir"), new StringBuilder(String.valueOf(filename)).append(".zip").toString());
		return new Path(tempfile.getAbsolutePath());
	}
	
	protected final String getPrefix(String defaultFix) {
		if (m_prefix != null) {
			return m_prefix;
		} else {
			return defaultFix;
		}
	}
	
	protected final String getName() {
		return m_name;
	}

	protected static void throwExceptionIfUnmatchedEntries(ActionLogEntities logEntities) throws MAKException {
		// Builds one message that lists every unresolved entry on its own line, so nothing is
		// added while any entry is unmatched.
		if (logEntities.listUnmatchedEntries().length > 0) {
			StringBuffer msg = new StringBuffer("The following entries could not be resolved:\n");
			for (int i = 0; i < logEntities.listUnmatchedEntries().length; i++) {
				msg.append(logEntities.listUnmatchedEntries()[i]).append("\n");
			}
			throw new MAKException(msg.toString());
		}
	}

	/**
	 * Runs in order: reject unmatched entries, record the action logs, then add each entity and
	 * report one unit of progress per entity. A MAKException at any point triggers delete before
	 * it is wrapped and rethrown, and the monitor is closed in every case.
	 */
	public final void add(ActionLogEntities logEntities, FileExistHandler handler, IProgressMonitor monitor) throws MAKException {
		try {
			throwExceptionIfUnmatchedEntries(logEntities);
			
			add(logEntities.listActionLogs());
			
			ActionLogEntity[] entities = logEntities.listEntities();
			monitor.beginTask("Adding entities", entities.length);
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Adding entities to tempfix");
			}
			for (int i = 0; i < entities.length; i++) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(entities[i]);
				}
				add(entities[i], handler);
				monitor.worked(1);
			}
		} catch (MAKException e) {
			delete();
			throw new MAKException("Failed to add action log entities to tempfix", e);
		} finally {
			monitor.done();
		}
	}
	
	private void add(ActionLog[] actionLogs) {
		for (int i = 0; i < actionLogs.length; i++) {
			// Duplicate logs, whether within one call or across calls, are stored once.
			if (!m_actionLogs.contains(actionLogs[i])) {
				m_actionLogs.add(actionLogs[i]);
			}
		}
	}
	
	protected abstract void delete();
	
	/**
	 * Each known entity type is added first and has its info line recorded only after that
	 * succeeds. Program, Out, DS and DBInterface entities all record a Javasrc line, and any other
	 * type fails with a MAKException.
	 */
	private void add(ActionLogEntity entity, FileExistHandler handler) throws MAKException {
		if (entity instanceof ProgramActionLogEntity) {
			addEntity((ProgramActionLogEntity) entity, handler);
			addJavaInfo(entity);
		} else if (entity instanceof OutActionLogEntity) {
			addEntity((OutActionLogEntity) entity, handler);
			addJavaInfo(entity);
		} else if (entity instanceof DSActionLogEntity) {
			addEntity((DSActionLogEntity) entity, handler);
			addJavaInfo(entity);
		} else if (entity instanceof DBInterfaceActionLogEntity) {
			addEntity((DBInterfaceActionLogEntity) entity, handler);
			addJavaInfo(entity);
		} else if (entity instanceof ViewDefActionLogEntity) {
			addEntity((ViewDefActionLogEntity) entity, handler);
			addViewDefInfo(entity);
		} else if (entity instanceof FieldHelpActionLogEntity) {
			addEntity((FieldHelpActionLogEntity) entity, handler);
			addFieldHelpInfo(entity);
		} else if (entity instanceof LanguageActionLogEntity) {
			addEntity((LanguageActionLogEntity) entity, handler);
			addLanguageInfo(entity);
		} else {
			throw new MAKException(new StringBuilder("Unknown entity type for ").append(entity).toString());
		}
	}
	
	protected abstract void addEntity(ProgramActionLogEntity entity, FileExistHandler handler) throws MAKException;
	protected abstract void addEntity(OutActionLogEntity entity, FileExistHandler handler) throws MAKException;
	protected abstract void addEntity(DSActionLogEntity entity, FileExistHandler handler) throws MAKException;
	protected abstract void addEntity(DBInterfaceActionLogEntity entity, FileExistHandler handler) throws MAKException;
	protected abstract void addEntity(ViewDefActionLogEntity actionLogEntity, FileExistHandler handler) throws MAKException;
	protected abstract void addEntity(FieldHelpActionLogEntity entity, FileExistHandler handler) throws MAKException;
	protected abstract void addEntity(LanguageActionLogEntity entity, FileExistHandler handler) throws MAKException;

	/**
	 * Adds, for each recorded action log, an action element carrying the component attribute and
	 * the log id, then its description, user and version. The version element gets a moniker
	 * attribute when getHBMoniker finds one. Dependencies for all the logs, the raw prefix and the
	 * component are appended last. Element order follows the HashSet's iteration order.
	 */
	protected final MAKInfoXML createTempfixInfoObject(String component) throws MAKException {
		try {
			MAKInfoXML infoXML = new MAKInfoXML();

			ActionLog[] actionLogs = (ActionLog[]) m_actionLogs.toArray(new ActionLog[m_actionLogs.size()]);
			for (int i = 0; i < actionLogs.length; i++) {
				AttributesImpl attrs = new AttributesImpl();
				attrs.addAttribute("", "", "component", "", component);
				infoXML.addElement("action", actionLogs[i].getId(), attrs);

				infoXML.addElement("description", actionLogs[i].getDescription());

				infoXML.addElement("user", actionLogs[i].getUser());

				// The moniker is looked up again for every action log, and each lookup reads the
				// source paths anew.
				String hbMoniker = getHBMoniker();
				AttributesImpl monikerInfo = new AttributesImpl();
				if (hbMoniker != null)
					monikerInfo.addAttribute("", "", "moniker", "", hbMoniker);
				infoXML.addElement("version", actionLogs[i].getPlatform(), monikerInfo);
			}

			// The dependency lists from every ActionLogDependency are merged into one set, so a
			// log that appears under several dependencies is written once.
			ActionLogDependencies dependencies = new ActionLogDependencies(component);
			ActionLogDependency[] dependencyList = m_system.listDependencies(actionLogs, m_prefix, component);
			for (int i = 0; i < dependencyList.length; i++) {
				dependencies.add(dependencyList[i].getActions());
			}
			infoXML.add(dependencies);

			return infoXML;
		} catch (MAKException e) {
			throw new MAKException("Failed to create info xml", e);
		} catch (IOException e) {
			throw new MAKException("Failed to create info xml", e);
		}
	}

	protected final void addJavaInfo(ActionLogEntity entity) {
		// For example, an entity with qualified name "a.b.C" gives "Javasrc:a.b.C".
		addMCEInfo(entity, new StringBuilder(INFO_JAVASRC).append(":").append(entity.getQualifiedName()).toString());
	}

	protected final void addViewDefInfo(ActionLogEntity entity) {
		addMCEInfo(entity, new StringBuilder(INFO_VIEWDEF).append(":").append(entity.getName()).toString());
	}

	protected final void addFieldHelpInfo(ActionLogEntity entity) {
		FieldHelpActionLogEntity fieldHelpEntity = (FieldHelpActionLogEntity) entity;
		// Dots become slashes, so "a.b.C" gives "FieldHelp:a/b/C".
		addMCEInfo(entity, new StringBuilder(INFO_FIELDHELP).append(":").append(fieldHelpEntity.getQualifiedName().replace(".", "/")).toString());
	}
	
	protected final void addLanguageInfo(ActionLogEntity entity) throws MAKException {
		LanguageActionLogEntity langEntity = (LanguageActionLogEntity) entity;
		// The keys come from the entity's language XML inside its zip, or from an empty map when
		// no entry is a zip.
		Map<String, String> result = getDeltaLanguageEntries(entity);
		StringBuffer buffer = new StringBuffer();
		String comma = "";
		for (Map.Entry<String, String> record : result.entrySet()) {
			String key = record.getKey();
			// Keeps every key that is not reserved, plus reserved keys that end in "AA". The kept
			// keys are joined with ", " in HashMap iteration order, giving for example
			// "Language:<name>/K1, K2".
			if (!LanguageConstants.isIdReserved(record.getKey()) || 
				(LanguageConstants.isIdReserved(record.getKey()) && key.endsWith("AA"))) {
				buffer.append(comma).append(key);
				// The separator is empty only before the first key that is kept, so no leading
				// comma is written.
				if ("".equals(comma)) {
					comma = ", ";
				}
			}
		}
		
		addMCEInfo(entity, new StringBuilder(INFO_LANGUAGE).append(":").append(langEntity.getName()).append("/").append(buffer.toString()).toString());
	}

	private void addMCEInfo(ActionLogEntity entity, String string) {
		addMCEInfo(entity.getComponent(), string);
	}

	/**
	 * A list is created the first time a component's key is used; put is then called on every
	 * call, whether or not the list already existed.
	 */
	private void addMCEInfo(String component, String string) {
	    List<String> list = (List<String>) m_info.get(getMCEInfoFilename(component));
		if (list == null) {
			list = new ArrayList<String>();
		}
		list.add(string);
		m_info.put(getMCEInfoFilename(component), list);
	}
	
	private String getMCEInfoFilename(String component) {
		return new StringBuilder(getName()).append("_").append(component).toString();
	}
	
	protected final void addStreamserveZipInfo(ExternalZipDescriptor externalZip) throws MAKException {
		try {
			List<String> list = getStreamserverEntries(externalZip.getFile().getAbsolutePath());
			for (String string : list) {
				addMCEInfo(externalZip.getComponent(), new StringBuilder(INFO_OUT)
						.append(parseStreamServeComponent(externalZip.getFile().getName()))
						.append(": ").append(string).toString());
			}
		} catch (IOException e) {
			throw new MAKException(e.getMessage(), e);
		}
	}
	
	private String parseStreamServeComponent(String filename) {
		// The component is the text between the last "_" and the last ".". Without an underscore,
		// start is 0, so everything before the dot is used, and without a dot the suffix is empty.
		int start = filename.lastIndexOf("_") + 1;
		int end = filename.lastIndexOf(".");
		if (start >= 0 && end >= 0) {
			String component = filename.substring(start, end);
			return new StringBuilder("_").append(component).toString();
		} else {
			return "";
		}
	}
	
	private List<String> getStreamserverEntries(String filename) throws IOException {
		List<String> list = new ArrayList<String>();
		
		ZipFile zipFile = new ZipFile(filename);
		try {
			Enumeration<?> zipEntries = zipFile.entries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();
				IPath path = new Path(zipEntry.getName());
				// Directory entries and files without an extension are left out, and only the last
				// path segment is kept.
				if (path.getFileExtension() != null)
					list.add(path.lastSegment());
			}
			
			Collections.sort(list);
			return list;
		} finally {
			// The zip is closed even if reading the entries fails.
			zipFile.close();
		}
	}

	/**
	 * Looks for "data/<entity name>.xml" inside the first entry whose real file has a zip
	 * extension, in any letter case, and returns the parsed keys from it. Later entries are not
	 * read, and an entity without a zip entry yields an immutable empty map.
	 */
	private Map<String, String> getDeltaLanguageEntries(ActionLogEntity entity) throws MAKException {
		InputStream in = null;
        try{
		    for (ActionLogEntry entry : entity.listEntries()) {
                IPath path = entry.getRealPath().getPath();
			    IPath zipPath = new Path("data");
			    zipPath = zipPath.append(entity.getName());
			    zipPath = zipPath.addFileExtension("xml");
			    
		        if ("zip".equalsIgnoreCase(path.getFileExtension())) {
                    ZipFile zipFile = new ZipFile(path.toFile());
                    try {
                        ZipEntry zipEntry = zipFile.getEntry(zipPath.toString());
                        in = zipFile.getInputStream(zipEntry);
                        return getLanguageEntries(in);
                    } finally {
                        zipFile.close();
                    }
                }
	        }
        } catch (IOException e) {
        	throw new MAKException(e.getMessage(), e);
        } finally {
            // The entry stream is closed here, after the zip file itself has already been closed
            // in the inner finally.
            IOUtils.closeQuietly(in);
        }
        return Collections.emptyMap();
	}

	private Map<String, String> getLanguageEntries(InputStream in) throws MAKException {
		try {
			Map<String, String> result = new HashMap<String, String>();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The parser validates the document, and LanguageXmlHandler fills the result map as it
			// reads; all parser failures are wrapped in the same MAKException.
			factory.setValidating(true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(in, new LanguageXmlHandler(result));
			return result;
		} catch (SAXException e) {
			throw new MAKException("Failed to get entries", e);
		} catch (IOException e) {
			throw new MAKException("Failed to get entries", e);
		} catch (ParserConfigurationException e) {
			throw new MAKException("Failed to get entries", e);
		}
	}

	/**
	 * Writes each m_info list to "<destination>/MCEInfoFile/<key>.info" with CRLF line endings,
	 * using the platform's default charset. The written file is logged to the console writer and
	 * added to the returned list. If the folder cannot be created, nothing is written and the list
	 * comes back empty.
	 */
	protected final List<File> createMCEInfoFile(ConsoleWriter consoleWriter) throws MAKException {
		List<File> infoFiles = new ArrayList<File>();
		IPath mceInfoFolder = getDestinationFolder().append("MCEInfoFile");
		if (!mceInfoFolder.toFile().exists())
			mceInfoFolder.toFile().mkdirs();
		try {
			if (mceInfoFolder.toFile().exists()) {
				for (Iterator<Map.Entry<String, List<String>>> iterator = m_info.entrySet().iterator(); iterator.hasNext(); ) {
					Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) iterator.next();
					IPath infoFile = mceInfoFolder.append(entry.getKey()).addFileExtension("info");
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(infoFile.toFile()));

					// StreamServe entries of the MVX component are placed before the other StreamServe entries
					Collections.sort(entry.getValue(), new Comparator<String>() {
						@Override
						public int compare(String s1, String s2) {
							// Between two StreamServe lines, the "_MVX" ones come first, then
							// ordinary string order decides. For example, "Javasrc:x",
							// "StreamServeObject_X: a", "StreamServeObject_MVX: b" sort as
							// Javasrc, then _MVX, then _X.
							if (s1.startsWith(INFO_OUT) && s2.startsWith(INFO_OUT)) {
								boolean mvx1 = s1.startsWith(new StringBuilder(INFO_OUT).append("_MVX").toString());
								boolean mvx2 = s2.startsWith(new StringBuilder(INFO_OUT).append("_MVX").toString());
								if (mvx1 != mvx2)
									return mvx1 ? -1 : 1;
								return s1.compareTo(s2);
							} else if (s1.startsWith(INFO_OUT)) {
								return 1;
							} else if (s2.startsWith(INFO_OUT)) {
								return -1;
							} else {
								// Non-StreamServe lines compare as equal, and Collections.sort is
								// stable, so they keep the order in which they were added.
								return 0;
							}
						}
					});

					for (Iterator iterator2 = entry.getValue().iterator(); iterator2.hasNext(); ) {
						String info = (String) iterator2.next();
						String line = new StringBuilder(info).append("\r\n").toString();
						out.write(line.getBytes());
					}
					IOUtils.closeQuietly(out);
					infoFiles.add(infoFile.toFile());
					consoleWriter.info(infoFile.toOSString());
				}
			}
		} catch (FileNotFoundException e) {
			throw new MAKException(e.getMessage(), e);
		} catch (IOException e) {
			throw new MAKException(e.getMessage(), e);
		}
		return infoFiles;
	}

	/**
	 * Checks each source path folder in order for mvx/app/util/cBEVersion.java and reads the
	 * moniker from the first one that exists; it returns null if none exists.
	 */
	private String getHBMoniker() throws IOException {
		IPath versionFilePath = new Path("mvx").append("app").append("util").append("cBEVersion.java");
		IPath[] sourcePaths = m_system.getSourcePath().toPathArray();
		for (IPath path : sourcePaths) {
			IPath file = path.append(versionFilePath);
			if (file.toFile().exists())
				return getMonikerFromFile(file.toFile());
		}
		return null;
	}

	private String getMonikerFromFile(File file) throws IOException {
		String content = ResourceUtil.getContentsAsString(file);
		// Scans each occurrence of the declaration text, skipping those on a commented line. A
		// match at index 0 ends the loop without being checked.
		for (int startIndex = content.indexOf("static String ver ="); startIndex > 0; startIndex = content
				.indexOf("static String ver =", startIndex + 1)) {
			if (!isCommentedLine(content, startIndex))
				return parseVersion(content, startIndex);
		}
		return null;
	}

	private String parseVersion(String content, int startIndex) {
		// Returns the text between the first pair of double quotes after the declaration, so
		// `static String ver = "abc";` gives abc.
		int start = content.indexOf('"', startIndex);
		int stop = content.indexOf('"', start + 1);
		return content.substring(start + 1, stop);
	}

	private boolean isCommentedLine(String content, int startIndex) {
		// Looks at the text from the last line break before the match. A match on a line that
		// starts with "//" after trimming counts as commented out.
		int lineBreak = content.substring(0, startIndex).lastIndexOf('\n');
		if (lineBreak > 0 && content.substring(lineBreak).trim().startsWith("//"))
			return true;
		return false;
	}

	@Override
	public final String toString() {
		return m_name;
	}

}
