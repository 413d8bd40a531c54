/*
 * Builds and caches a data dictionary of database tables as Java-serialized files in an output
 * folder. A sorted list of table descriptions comes from scanning the .java files under mvx/db/def
 * in each source path and reading their fileDescription string literal. Per-table column details
 * come from running an external Java program on the class path, which writes an XML file that is
 * then read with XPath. The generate methods first delete matching old files and then write new
 * .ser files, and the get methods only read those files back. Progress goes to a ProgressMonitor,
 * and a no-op monitor stands in when none is given.
 */
package com.galtarel.mak.util.generators;

import com.galtarel.mak.util.ExternalProgram;
import com.galtarel.mak.util.MAKUtilException;
import com.galtarel.mak.util.ProgressMonitor;
import com.galtarel.mak.util.XMLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DataDictionary {

	/**
	 * Each serialized file is named after its table or list with this suffix, for example
	 * ORDERS.ser.
	 */
	protected static final String SERIALIZED_FILE_EXTENSION = ".ser";
	protected static final String XML_FILE_EXTENSION = ".xml";
	/**
	 * Base name of the file holding the whole description list, giving tables.ser in the output
	 * folder.
	 */
	protected static final String SERIALIZED_TABLES_DICTIONARY_FILE = "tables";
	private static final Logger LOGGER = Logger.getLogger(DataDictionary.class);

	/**
	 * Holds the .ser files and the temporary per-table .xml files; the constructor creates it.
	 */
	protected File m_outputPath;
	/**
	 * Joined into the -cp argument of the external XML creator.
	 */
	protected File[] m_classPaths;
	/**
	 * Roots whose mvx/db/def subfolders are scanned for table source files.
	 */
	protected File[] m_sourcePaths;

	public DataDictionary(final File outputPath, final File[] classPaths,
					final File[] sourcePaths) {
		m_outputPath = outputPath;
		m_classPaths = classPaths;
		m_sourcePaths = sourcePaths;
		// Creating the folder up front lets the later XML creation and serialization write into
		// it.
		m_outputPath.mkdirs();
	}

	/**
	 * Reads only what generateTableDetails saved earlier, so the result is null when that table
	 * was never generated.
	 */
	public TableDetails getTableDetails(final String tableName) throws MAKUtilException {
		TableDetails tableDetails = loadTableDetails(tableName);
		return tableDetails;
	}

	/**
	 * Yields an empty array when no tables.ser has been saved yet.
	 */
	public TableDescription[] getTableDescriptions() throws MAKUtilException {
		List tables = loadTableDescriptions();
		return (TableDescription[]) tables.toArray(new TableDescription[tables.size()]);
	}

	/*
	 * Removes all *.ser and *.dic files directly in the output folder, provided that
	 * folder is named dictionaries and lies three levels below a folder named mak
	 */
	private void removeAll() {
		File[] files = m_outputPath.listFiles(new FilenameFilter() {

			public boolean accept(final File parent, final String file) {
				if (hasRightParents(parent)
								&& (file.endsWith(SERIALIZED_FILE_EXTENSION) || file.endsWith(".dic"))) {
					return true;
				}
				return false;
			}
		});
		removeFiles(files);
	}

	/**
	 * Deletion is limited to a folder named dictionaries whose third ancestor is named mak, for
	 * example /work/mak/a/b/dictionaries; any other output folder matches no files.
	 */
	protected boolean hasRightParents(File folder) {
		if (isRightParent(folder, "dictionaries", 0) && isRightParent(folder, "mak", 3)) {
			return true;
		}
		return false;
	}

	/**
	 * Climbs level parents and then compares the name; running out of parents, as above a
	 * filesystem root, gives false.
	 */
	private boolean isRightParent(File current, String name, int level) {
		if (current == null || level < 0) {
			return false;
		} else {
			if (level > 0) {
				return isRightParent(current.getParentFile(), name, level - 1);
			} else {
				return current.getName().equals(name);
			}
		}
	}

	/**
	 * Matching is by substring, so the name AB also selects XABC.ser and XABC.xml; a file is taken
	 * when it contains any of the given names.
	 */
	private void remove(final String[] tableNames) {
		File[] files = m_outputPath.listFiles(new FilenameFilter() {

			public boolean accept(final File parent, final String file) {
				for (int i = 0; i < tableNames.length; i++) {
					if (file.indexOf(tableNames[i]) >= 0) {
						return hasRightParents(parent);
					}
				}
				return false;
			}
		});
		removeFiles(files);
	}

	/**
	 * Same substring match as the array version, for one table name.
	 */
	private void remove(final String tableName) {
		File[] files = m_outputPath.listFiles(new FilenameFilter() {

			public boolean accept(final File parent, final String file) {
				if (file.indexOf(tableName) >= 0 && hasRightParents(parent)) {
					return true;
				} else {
					return false;
				}
			}
		});
		removeFiles(files);
	}

	/**
	 * At debug level, the log shows the count and the name of each file passed in.
	 */
	private void removeFiles(final File[] files) {
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
		if (LOGGER.isDebugEnabled()) {
			String string = (files.length) + " deleted dictionary files in "
							+ m_outputPath.getAbsolutePath() + ":\n";
			for (int i = 0; i < files.length; i++) {
				string += files[i].getName() + "\n";
			}
			LOGGER.debug(string);
		}
	}

	/**
	 * The 1000 work units split as 100 for finding files, 895 for parsing and 5 for saving. Old
	 * files are removed first, so when the result is empty or parsing was cancelled, no tables.ser
	 * exists afterwards and getTableDescriptions returns an empty array.
	 */
	public TableDescription[] generateTablesDictionary(final ProgressMonitor monitor)
					throws MAKUtilException {
		ProgressMonitor mon = monitor;
		if (mon == null) {
			mon = getDummyMonitor();
		}
		try {
			removeAll();
			LOGGER.debug("Parsing source path");
			List folders = new ArrayList();
			mon.beginTask("Generating data dictionary from tables", 1000);
			mon.subTask("Finding files to parse", 100);
			int filesToParse = findFoldersToParse(folders, mon);
			mon.subTaskDone();
			mon.subTask("Parsing files", 895);
			// The parse step total is the number of .java files found, one step per file.
			mon.setSubTaskTotalSteps(filesToParse);
			List tables = parseFolders(folders, mon);
			mon.subTaskDone();
			mon.subTask("Sorting and saving, pleas wait...", 5);
			if (tables.size() > 0) {
				// Collections.sort needs the elements to be Comparable, so the saved order follows
				// TableDescription's natural ordering.
				Collections.sort(tables);
				serialize(tables, SERIALIZED_TABLES_DICTIONARY_FILE);
			}
			mon.subTaskWorked();
			mon.subTaskDone();
			return (TableDescription[]) tables.toArray(new TableDescription[tables.size()]);
		} catch (MAKUtilException e) {
			throw new MAKUtilException("Failed to generate Data Dictionary", e);
		} finally {
			// Runs on success, failure and cancellation alike, so the caller's monitor is always
			// closed.
			mon.done();
		}
	}

	/**
	 * Adds one File[] per source path that has an mvx/db/def folder, for example two arrays for
	 * three paths when one lacks it, and returns the total file count. A cancelled monitor stops
	 * the loop early.
	 */
	private int findFoldersToParse(final List folders, final ProgressMonitor monitor) {
		monitor.setSubTaskTotalSteps(m_sourcePaths.length);
		int counter = 0;
		for (int i = 0; i < m_sourcePaths.length && !monitor.isCanceled(); i++) {
			File packageFolder = new File(new File(new File(m_sourcePaths[i], "mvx"), "db"),
							"def");
			if (packageFolder.exists()) {
				File[] files = searchSourceFolder(packageFolder);
				counter += files.length;
				folders.add(files);
			}
			monitor.subTaskWorked();
		}
		return counter;
	}

	/**
	 * Only direct .java children are taken, not subfolders; a null from listFiles, as for a path
	 * that is not a directory, becomes an empty array.
	 */
	private File[] searchSourceFolder(final File folder) {
		LOGGER.debug("Finding files to parse in: " + folder.getAbsolutePath());
		File[] tableFiles = folder.listFiles(new FilenameFilter() {

			public boolean accept(final File dir, final String file) {
				if (file != null && file.endsWith(".java")) {
					return true;
				}
				return false;
			}
		});
		if (tableFiles != null) {
			return tableFiles;
		} else {
			return new File[] {};
		}
	}

	/**
	 * One shared map keyed by table key merges the same table found under several source paths,
	 * and a cancellation gives an empty list.
	 */
	private List parseFolders(final List folders, final ProgressMonitor monitor) {
		Map parsedTables = new HashMap();
		Iterator iter = folders.iterator();
		while (iter.hasNext()) {
			if (monitor.isCanceled()) {
				return new ArrayList();
			}
			parseFiles(parsedTables, (File[]) iter.next(), monitor);
		}
		return new ArrayList(parsedTables.values());
	}

	/**
	 * Returns a map from each requested name to its details, with 100 work units per table. An
	 * exception for one table stops the loop, and a cancellation returns an empty map even though
	 * the .ser files of the tables already done stay written. A repeated name is generated again
	 * and replaces the earlier entry.
	 */
	public Map generateTableDetails(final String[] tableNames, final ProgressMonitor monitor)
					throws MAKUtilException {
		ProgressMonitor mon = monitor;
		if (mon == null) {
			mon = getDummyMonitor();
		}
		try {
			remove(tableNames);
			Map tables = new HashMap();
			mon.beginTask("Generating data dictionary", tableNames.length * 100);
			for (int i = 0; i < tableNames.length; i++) {
				if (mon.isCanceled()) {
					return new HashMap();
				}
				String tableName = tableNames[i];
				tables.put(tableName, generateTableDetailsInternal(tableName, mon));
			}
			return tables;
		} finally {
			mon.done();
		}
	}

	/**
	 * Single-table form with the same remove, generate and serialize steps, reported as 100 units.
	 */
	public TableDetails generateTableDetails(final String tableName,
					final ProgressMonitor monitor) throws MAKUtilException {
		ProgressMonitor mon = monitor;
		if (mon == null) {
			mon = getDummyMonitor();
		}
		try {
			remove(tableName);
			mon.beginTask("Generating data dictionary for " + tableName, 100);
			return generateTableDetailsInternal(tableName, mon);
		} finally {
			mon.done();
		}
	}

	/**
	 * Splits each table's 100 units as 20 to run the external program, 75 to parse and 5 to save.
	 * When no XML file appears, or parsing returns null after a cancellation, it throws.
	 */
	private TableDetails generateTableDetailsInternal(final String tableName,
					final ProgressMonitor monitor) throws MAKUtilException {
		monitor.subTask("Extracting table details", 20);
		monitor.setSubTaskTotalSteps(1);
		File xmlFile = new File(m_outputPath, tableName + XML_FILE_EXTENSION);
		runTableXMLCreator(tableName, xmlFile);
		monitor.subTaskWorked();
		monitor.subTaskDone();

		if (xmlFile.exists()) {
			monitor.subTask("Parsing table details", 75);
			TableDetails tableDetails = parseTableXML(xmlFile, monitor);
			// The XML is only an intermediate file; the result kept is the .ser file.
			xmlFile.delete();
			monitor.subTaskDone();
			monitor.subTask("Saving...", 5);
			monitor.setSubTaskTotalSteps(1);
			if (tableDetails != null) {
				serialize(tableDetails, tableName);
				monitor.subTaskWorked();
				monitor.subTaskDone();
				return tableDetails;
			}
		}
		throw new MAKUtilException("Failed to generate dictionary for " + tableName);
	}

	private TableDetails parseTableXML(final File xmlFile, final ProgressMonitor monitor)
					throws MAKUtilException {
		Document doc = XMLUtil.createDocumentFromFile(xmlFile);
		return extractTableDetailsFromXMLDocument(doc, monitor);
	}

	/**
	 * Reads the table name and filedescription attributes from the root, then each
	 * table.columns/column element. Each column is given 8 steps, matching the 8 subTaskWorked
	 * calls in addColumnDataToTable. A cancellation returns null.
	 */
	private TableDetails extractTableDetailsFromXMLDocument(final Document document,
					final ProgressMonitor monitor) throws MAKUtilException {
		try {
			TableDetails tableDetails = new TableDetails();
			Element root = document.getDocumentElement();
			tableDetails.setName(root.getAttribute("name"));
			tableDetails.setFileDescription(root.getAttribute("filedescription"));

			NodeList columns = XPathAPI.selectNodeList(root, "table.columns/column");
			monitor.setSubTaskTotalSteps(columns.getLength() * 8);
			for (int i = 0; i < columns.getLength(); i++) {
				if (monitor.isCanceled()) {
					return null;
				}
				Element column = (Element) columns.item(i);
				addColumnDataToTable(column, tableDetails, monitor);
			}
			return tableDetails;
		} catch (TransformerException e) {
			throw new MAKUtilException("Failed to extract table data from xml document", e);
		}
	}

	/**
	 * The type element is the first child of the column's type element that is neither text nor a
	 * comment; its tag name is passed as the column's data type.
	 */
	private void addColumnDataToTable(final Element column, final TableDetails tableDetails,
					final ProgressMonitor monitor) throws MAKUtilException {
		try {
			Element type = (Element) XPathAPI.selectSingleNode(column,
							"type/node()[not(self::text() | self::comment())]");
			monitor.subTaskWorked();
			String name = column.getAttribute("name");
			monitor.subTaskWorked();
			// FIELDS entries 0 and 5 are read from the column element, while entries 2, 3 and 4
			// below come from the type element.
			String fieldHeading = column.getAttribute(TableDetails.FIELDS[0]);
			monitor.subTaskWorked();
			String editCode = column.getAttribute(TableDetails.FIELDS[5]);
			monitor.subTaskWorked();
			String maxLength = type.getAttribute(TableDetails.FIELDS[2]);
			monitor.subTaskWorked();
			String totalDigits = type.getAttribute(TableDetails.FIELDS[3]);
			monitor.subTaskWorked();
			String fractionDigits = type.getAttribute(TableDetails.FIELDS[4]);
			monitor.subTaskWorked();
			tableDetails.addColumn(name, fieldHeading, editCode, type.getTagName(), maxLength,
							totalDigits, fractionDigits);
			monitor.subTaskWorked();
		} catch (TransformerException e) {
			throw new MAKUtilException("Could not add column data to table", e);
		}
	}

	/**
	 * Builds a command of the form java -cp "a.jar;b.jar;" tools.generator.xml.MetaDataDef ORDERS
	 * "out/ORDERS.xml", using File.pathSeparator between entries and after the last one, with
	 * quotes around the class path and the output path. A negative result from execute is only
	 * logged; the caller detects failure by the XML file being absent.
	 */
	private void runTableXMLCreator(final String tableName, final File xmlFile) {
		String[] command = new String[6];
		command[0] = ExternalProgram.JAVA;
		command[1] = "-cp";
		command[2] = "\"";
		for (int i = 0; i < m_classPaths.length; i++) {
			command[2] += m_classPaths[i].getAbsolutePath();
			command[2] += File.pathSeparator;
		}
		command[2] += '"';
		command[3] = "tools.generator.xml.MetaDataDef";
		command[4] = tableName;
		command[5] = '"' + xmlFile.getAbsolutePath() + '"';
		ExternalProgram external = new ExternalProgram(command);
		if (external.execute() < 0) {
			LOGGER.error("Failed to generate table info XML for " + tableName
							+ "\r\nStdErr: " + external.getErrContent() + "\r\nStdOut: "
							+ external.getOutContent());
		}
	}

	/**
	 * Writes one object with Java serialization to fileName.ser in the output folder, overwriting
	 * any file already there, and closes the stream in every case.
	 */
	protected void serialize(final Object object, final String fileName)
					throws MAKUtilException {
		ObjectOutputStream os = null;
		try {
			File file = new File(m_outputPath, fileName + SERIALIZED_FILE_EXTENSION);
			LOGGER.debug("Saving " + file.getAbsolutePath());
			os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			os.writeObject(object);
		} catch (IOException e) {
			throw new MAKUtilException("Failed to create dictionary file '"
							+ new File(m_outputPath, fileName).getAbsolutePath() + "'", e);
		} finally {
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * A missing file gives null, while read or class-loading errors are wrapped in
	 * MAKUtilException.
	 */
	private TableDetails loadTableDetails(final String tableName) throws MAKUtilException {
		ObjectInputStream is = null;
		try {
			File file = new File(m_outputPath, tableName + SERIALIZED_FILE_EXTENSION);
			if (file.exists()) {
				is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
				TableDetails tableData = (TableDetails) is.readObject();
				return tableData;
			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("No generated data dictionary found for " + tableName);
				}
			}
			return null;
		} catch (FileNotFoundException e) {
			throw new MAKUtilException("Failed to load data dictionary for " + tableName, e);
		} catch (IOException e) {
			throw new MAKUtilException("Failed to load data dictionary for " + tableName, e);
		} catch (ClassNotFoundException e) {
			throw new MAKUtilException("Failed to load data dictionary for " + tableName, e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * A missing tables.ser gives an empty list; the content is cast to a List as written by
	 * generateTablesDictionary.
	 */
	private List loadTableDescriptions() throws MAKUtilException {
		ObjectInputStream is = null;
		File file = new File(m_outputPath, SERIALIZED_TABLES_DICTIONARY_FILE
						+ SERIALIZED_FILE_EXTENSION);
		try {
			if (file.exists()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Loading data dictionary from " + file.getAbsolutePath());
				}
				is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
				List tables = (List) is.readObject();
				return tables;
			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Data Dictionary file not found " + file);
				}
			}
			return new ArrayList();
		} catch (FileNotFoundException e) {
			throw new MAKUtilException("Failed to load Data Dictionary main file "
							+ file.getAbsolutePath(), e);
		} catch (IOException e) {
			throw new MAKUtilException("Failed to load Data Dictionary main file "
							+ file.getAbsolutePath(), e);
		} catch (ClassNotFoundException e) {
			throw new MAKUtilException("Failed to load Data Dictionary main file "
							+ file.getAbsolutePath(), e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * The key drops the first character and the five-character .java suffix, so XORDERS.java gives
	 * ORDERS. An existing entry is replaced only when its description is empty, so the first
	 * non-empty description across source paths is kept. A cancellation clears the shared map,
	 * which makes parseFolders return an empty list.
	 */
	private void parseFiles(final Map parsedTables, final File[] files,
					final ProgressMonitor monitor) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Parsing " + files.length + " files");
		}
		for (int i = 0; i < files.length; i++) {
			if (monitor.isCanceled()) {
				parsedTables.clear();
				return;
			}
			File file = files[i];
			String key = file.getName().substring(1, file.getName().length() - 5);
			monitor.subTask(key);
			TableDescription td = (TableDescription) parsedTables.get(key);
			if (td == null || td.getDescription().length() < 1) {
				td = new TableDescription(key);
				td.setDescription(getValueFromJavaFile(file));
				parsedTables.put(key, td);
			}
			monitor.subTaskWorked();
		}
	}

	/**
	 * Finds the first line containing the declaration and appends the following lines, without
	 * line breaks, until a semicolon follows it. It returns the text after the first quote and
	 * before the last character ahead of the semicolon. For String fileDescription = "Orders"; the
	 * semicolon is at end, end - 1 is the closing quote, and the result is Orders. If no line
	 * matches, it returns an empty string.
	 */
	private String findValue(final BufferedReader br) throws MAKUtilException {
		try {
			String pattern = "String fileDescription = \"";
			String tmp;
			int start;
			while ((tmp = br.readLine()) != null) {
				start = tmp.indexOf(pattern);
				if (start >= 0) {
					int end = -1;
					while ((end = tmp.indexOf(';', start)) < 0) {
						tmp += br.readLine();
					}
					return tmp.substring(tmp.indexOf('"', start) + 1, end - 1);
				}
			}
			return "";
		} catch (IOException e) {
			throw new MAKUtilException("Error finding value for variable 'fileDescription'", e);
		}
	}

	/**
	 * Any failure to open or read is logged and gives an empty description, which a later file
	 * with the same key may replace in parseFiles.
	 */
	protected String getValueFromJavaFile(final File file) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			return findValue(br);
		} catch (FileNotFoundException e) {
			LOGGER.error("Failed to get value from java file " + file, e);
		} catch (MAKUtilException e) {
			LOGGER.error("Failed to get value from java file " + file, e);
		} finally {
			IOUtils.closeQuietly(br);
		}
		return "";
	}

	/**
	 * Returns the array held by this object.
	 */
	public File[] getClassPaths() {
		return m_classPaths;
	}

	/**
	 * Used when callers pass no monitor; it ignores all progress calls and never reports
	 * cancellation.
	 */
	private ProgressMonitor getDummyMonitor() {
		return new ProgressMonitor() {

			public void beginTask(final String name, final int totalWork) {
			}

			public void done() {
			}

			public boolean isCanceled() {
				return false;
			}

			public void setCanceled(final boolean cancel) {
			}

			public void setSubTaskTotalSteps(final int totalSteps) {
			}

			public void setTaskName(final String name) {
			}

			public void subTask(final String name, final int fractionOfTotalUsed) {
			}

			public void subTask(final String name) {
			}

			public void subTaskDone() {
			}

			public void subTaskWorked() {
			}

			public void worked(final int work) {
			}
		};
	}
}
