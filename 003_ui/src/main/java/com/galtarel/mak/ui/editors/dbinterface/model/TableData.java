package com.galtarel.mak.ui.editors.dbinterface.model;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.MAKUtil;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.MAKUtilException;
import com.galtarel.mak.util.generators.DataDictionary;
import com.galtarel.mak.util.generators.TableDetails;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Main storage for the specific DBI being edited or created.
 * Top of the tree structure that makes up the DBI.
 */
public final class TableData implements TreeNode {

	private static final Logger LOG = Logger.getLogger(TableData.class);

	private String m_name;
	private String m_fileType;
	private String m_fileDescription;
	private String m_tableSpace;
	private String m_tablePctFree;
	private String m_indexPctFree;
	private String m_defaultSchema;
	private String m_comment;
	private TableColumns m_tableColumns;
	private Map m_indexMap;
	private Index m_selectedIndex;
	private IFile m_tableFile;
	private Document m_tableDocument;
	private MovexSystem m_system;
	private Image m_image;
	private DBIModel m_dbiModel;
	private List m_columnNameList = null;

	private String m_maintProgram;
	private String m_archivingFunc;
	private String m_programHeading;
	private String m_massDeleteFunc;
	private boolean m_hasJoins;

	/**
	 * Creates a TableData from a DBI file.
	 */
	public TableData(IFile tableFile, MovexSystem system, DBIModel dbiModel) throws MAKException {
		InputSource inputSource = new InputSource();

		try {
			m_tableFile = tableFile;
			m_system = system;
			m_image = MAKUIPlugin.getImageDescriptor("icons/database.gif").createImage(); //$NON-NLS-1$

			// Save DBIModel for later use
			m_dbiModel = dbiModel;

			// Is the file OK?
			if (m_tableFile == null) {
				throw new MAKException("Table file was null");
			}

			// First parse the table file...
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Read the contents as UTF-8
			inputSource.setEncoding("UTF-8"); //$NON-NLS-1$
			// force=true reads the contents even if the workspace is out of sync with the file
			// system.
			inputSource.setByteStream(tableFile.getContents(true));
			m_tableDocument = builder.parse(inputSource);
			// ...and get the root element.
			Element tableElement = m_tableDocument.getDocumentElement();
			// This is the attributes on the root TAG in the xml document.
			m_name = tableElement.getAttribute("name").toUpperCase(); //$NON-NLS-1$
			m_fileType = tableElement.getAttribute("filetype"); //$NON-NLS-1$
			m_fileDescription =tableElement.getAttribute("filedescription"); //$NON-NLS-1$
			m_tableSpace = tableElement.getAttribute("tableSpace"); //$NON-NLS-1$
			m_tablePctFree = tableElement.getAttribute("tablePctFree"); //$NON-NLS-1$
			m_indexPctFree = tableElement.getAttribute("indexPctFree"); //$NON-NLS-1$
			m_defaultSchema = tableElement.getAttribute("defaultSchema"); //$NON-NLS-1$
			m_comment = tableElement.getAttribute("comment"); //$NON-NLS-1$

			// On newer systems the four extra attributes are kept, and missing ones read as "". On
			// older systems they are taken off the DOM, so save (which writes back into this same
			// document) does not carry them into the file. The fields stay null there.
			if(MAKUtil.isVersion1412Higher(m_system)) {
				m_maintProgram = tableElement.getAttribute("maintainedByPgm"); //$NON-NLS-1$
				m_archivingFunc = tableElement.getAttribute("archivingFunction"); //$NON-NLS-1$
				m_massDeleteFunc = tableElement.getAttribute("massDeleteFunction"); //$NON-NLS-1$
				m_programHeading = tableElement.getAttribute("programHeading"); //$NON-NLS-1$
			}
			else {
				tableElement.removeAttribute("maintainedByPgm"); //$NON-NLS-1$
				tableElement.removeAttribute("archivingFunction"); //$NON-NLS-1$
				tableElement.removeAttribute("massDeleteFunction"); //$NON-NLS-1$
				tableElement.removeAttribute("programHeading"); //$NON-NLS-1$
			}

			// The column and index containers must exist before extraction, because the extract
			// methods check for duplicates against them. m_selectedIndex is reset here, but
			// addIndex selects every index it adds, so after loading the last index in the file is
			// the selected one.
			m_tableColumns = new TableColumns(this, m_dbiModel);
			m_indexMap = new TreeMap();
			m_selectedIndex = null;

			// Columns are read before indexes. A duplicate column or index name, or a column with
			// a missing or unknown type, aborts construction with a MAKException.
			extractColumnsFromXML(tableElement);
			extractIndexesFromXML(tableElement);
		}
		catch (ParserConfigurationException e) {
			throw new MAKException("Failed to initialize a TableData object", e); //$NON-NLS-1$
		}
		catch (SAXException e) {
			throw new MAKException("Failed to initialize a TableData object", e); //$NON-NLS-1$
		}
		catch (IOException e) {
			throw new MAKException("Failed to initialize a TableData object", e); //$NON-NLS-1$
		}
		catch (MAKException e) {
			throw new MAKException("Failed to initialize a TableData object", e); //$NON-NLS-1$
		}
		catch (CoreException e) {
			throw new MAKException("Failed to initialize a TableData object", e); //$NON-NLS-1$
		}
		finally {
			// Runs on failure too. closeQuietly ignores a null stream, which happens when the
			// failure comes before setByteStream.
			IOUtils.closeQuietly(inputSource.getByteStream());
		}
	}

	/**
	 * Saves the entire TableData object to file.
	 */
	public void save() throws MAKException {
		try {
			// Writes back into the DOM parsed at load, so elements and attributes that this class
			// does not model are kept. The file is written only after all three write steps
			// succeed.
			Element rootElement = m_tableDocument.getDocumentElement();

			// Write the modified Table itself
			writeTableAttributes(rootElement);

			// Write the modified Columns of Table.
			writeColumnsTo(rootElement);

			// Write the modified Indexes of Table.
			writeIndexesTo(rootElement);

			// Transform modified document back to XML
			transformDocumentToXML(m_tableDocument, m_tableFile);
		}
		catch (MAKException e) {
			throw new MAKException("Failed to save table data to " + m_tableFile, e); //$NON-NLS-1$
		}
	}

	/**
	 * Gets the maintained by Program.
	 * @return Maintained by Program
	 */
	public String getMaintProgram() {
		return m_maintProgram;
	}

	/**
	 * Sets the Maintained By Program
	 * @param program Maintained By Program
	 */
	public void setMaintProgram(String program) {
		this.m_maintProgram = program;
	}

	/**
	 * Gets the Archiving Function.
	 * @return Archiving Function
	 */
	public String getArchivingFunc() {
		return m_archivingFunc;
	}

	/**
	 * Sets the Archiving Function
	 * @param func Archiving Function
	 */
	public void setArchivingFunc(String func) {
		this.m_archivingFunc = func;
	}

	/**
	 * Gets the Program Heading.
	 * @return Program Heading
	 */
	public String getProgramHeading() {
		return m_programHeading;
	}

	/**
	 * Sets the Program Heading
	 * @param heading Program Heading
	 */
	public void setProgramHeading(String heading) {
		this.m_programHeading = heading;
	}

	/**
	 * Gets the Mass Delete Function.
	 * @return Mass Delete function
	 */
	public String getMassDeleteFunc() {
		return m_massDeleteFunc;
	}

	/**
	 * Sets the Mass Delete Function
	 * @param deleteFunc Mass Delete Function
	 */
	public void setMassDeleteFunc(String deleteFunc) {
		this.m_massDeleteFunc = deleteFunc;
	}

	/**
	 * Gets the Comment.
	 * @return Comment
	 */
	public String getComment() {
		return m_comment;
	}

	/**
	 * Sets the comment
	 * @param comment Comment
	 */
	public void setComment(String comment) {
		this.m_comment = comment;
	}

	/**
	 * Gets the Default Schema
	 * @return Default Schema
	 */
	public String getDefaultSchema() {
		return m_defaultSchema;
	}

	/**
	 * Sets the Default Schema
	 * @param defaultSchema Default Schema
	 */
	public void setDefaultSchema(String defaultSchema) {
		this.m_defaultSchema = defaultSchema;
	}

	/**
	 * Gets the File Description
	 * @return File Description
	 */
	public String getFileDescription() {
		return m_fileDescription;
	}

	/**
	 * Sets the File Description
	 * @param fileDescription File Description
	 */
	public void setFileDescription(String fileDescription) {
		this.m_fileDescription = fileDescription;
	}

	/**
	 * Gets the File Type for the Table.
	 * @return File Type
	 */
	public String getFileType() {
		return m_fileType;
	}

	/**
	 * Sets the File Type for the Table.
	 * @param fileType File Type
	 */
	public void setFileType(String fileType) {
		this.m_fileType = fileType;
	}

	/**
	 * Gets the Index PCT Free
	 * @return Index PCT Free
	 */
	public String getIndexPctFree() {
		return m_indexPctFree;
	}

	/**
	 * Sets the Index PCT Free
	 * @param indexPctFree Index PCT Free
	 */
	public void setIndexPctFree(String indexPctFree) {
		this.m_indexPctFree = indexPctFree;
	}

	/**
	 * Gets the Table Name.
	 * @return Table Name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Gets the Table PCT Free.
	 * @return Table PCT Free
	 */
	public String getTablePctFree() {
		return m_tablePctFree;
	}

	/**
	 * Sets the Table PCT Free.
	 * @param tablePctFree  Table PCT Free
	 */
	public void setTablePctFree(String tablePctFree) {
		this.m_tablePctFree = tablePctFree;
	}

	/**
	 * Gets the Table Space
	 * @return Table space
	 */
	public String getTableSpace() {
		return m_tableSpace;
	}

	/**
	 * Sets the Table Space
	 * @param tableSpace Table Space
	 */
	public void setTableSpace(String tableSpace) {
		this.m_tableSpace = tableSpace;
	}

	//
	// From the TreeNode Interface.
	//

	/**
	 * Returns null since class has no parent.
	 */
	public Object getParent() {
		return null;
	}

	/**
	 * Returns the Image.
	 */
	public Image getImage() {
		return m_image;
	}

	/**@see com.galtarel.mak.ui.common.tree.TreeNode#getText()
	 *
	 * @return Name and Description
	 */
	public String getText() {
		// Returns the Name and Description
		return getName() + " (" + getFileDescription() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 *  @see com.galtarel.mak.ui.common.tree.TreeNode#getAdapter(java.lang.Class)
	 */
	public Object getAdapter(Class adapter) {
		return null;
	}

	/**@see com.galtarel.mak.ui.common.tree.TreeNode#hasChildren()
	 *
	 * @return true
	 */
	public boolean hasChildren() {
		return true;
	}

	//
	// New interfaces for the TreeNode hierarchy.
	//

	/**@see com.galtarel.mak.ui.common.tree.TreeNode#getChildren()
	 *
	 * @return The children of this TableData: the table columns and all indexes.
	 */
	public Object[] getChildren() {
		// Scope
		Object[] objects = new Object[1 + getNumberOfIndexes()];

		// Initiating
		String[] indexNames = getIndexNames();

		// Adding the table columns
		objects[0] = getTableColumns();

		// Add all indexes to the TableData
		for (int index = 0; index < getNumberOfIndexes(); index++) {
			// Slot 0 always holds the column container. The indexes follow in the sorted order of
			// getIndexNames, so the tree shows them alphabetically.
			objects[1 + index] = m_indexMap.get(indexNames[index]);
		}

		return objects;
	}

	/**
	 * Disposes the image and the children of the TableData object
	 *
	 */
	public void dispose() {
		// Dispose children
		getTableColumns().dispose();
		// Initiating
		String[] indexNames = getIndexNames();
		// Dispose all indexes to the TableData
		for (int index = 0; index < getNumberOfIndexes(); index++) {
			// selectIndex is used only to look up the index, but it also changes the selection.
			// After this loop the last index in sorted order is selected.
			selectIndex(indexNames[index]).dispose();
		}

		// Dispose image
		m_image.dispose();
		// Set to null after disposal, so getImage returns null from here on.
		m_image = null;
	}

	//
	// Providers.
	//

	/**
	 * Returns the object holding all the columns of the table.
	 */
	public TableColumns getTableColumns() {
		return m_tableColumns;
	}

	//
	// Dealing with the indexes.
	//

	/**
	 * Returns whether an index exists with the supplied   name.
	 */
	public boolean indexExists(String name) {
		// Scope
		if (name == null) {
			throw new IllegalArgumentException("The supplied index name was null");
		}

		// Keys are stored upper-case, so the lookup ignores the case of the name given.
		return m_indexMap.containsKey(name.toUpperCase());
	}

	/**
	 * Creates a new Index with a default name. The defaulted name is the table name with a
	 * two-digit serial number appended, starting at 00.
	 */
	public Index createDefaultNewIndex() {
		// Tries the table name plus a serial number until the name is free. Serials 0 to 9 are
		// zero-padded, and 10 and up are used as they are. Example: table ABC with ABC00 and ABC01
		// present gives ABC02. After ABC09 comes ABC10.
		int serialNumber = 0;
		String serialString;
		if (serialNumber < 10) {
			serialString = "0" + Integer.toString(serialNumber); //$NON-NLS-1$
		}
		else {
			serialString = Integer.toString(serialNumber);
		}
		String newName = getName() + serialString;

		while (indexExists(newName)) {
			serialNumber++;
			if (serialNumber < 10) {
				serialString = "0" + Integer.toString(serialNumber); //$NON-NLS-1$
			}
			else {
				serialString = Integer.toString(serialNumber);
			}

			newName = getName() + serialString;
		}

		// The new index is only created here. It is not in the map until addIndex is called.
		return new Index(newName, false, this);
	}

	/**
	 * Adds an index to the map.
	 */
	public void addIndex(Index index) {
		// Scope
		if (index == null) {
			throw new IllegalArgumentException("The supplied index was null");
		}

		// Is there a duplicate?
		if (m_indexMap.containsKey(index.getName().toUpperCase())) {
			// The duplicate check ignores case, because keys are stored upper-case. Unlike the
			// MAKException used during load, this throws an unchecked exception.
			throw new RuntimeException("Duplicate index name: " + index.getName().toUpperCase());
		}

		// Save the index
		m_indexMap.put(index.getName().toUpperCase(), index);

		// Adding an index also makes it the selected index.
		selectIndex(index.getName().toUpperCase());
	}

	/**
	 * Returns the names of all indexes in an array, sorted.
	 */
	public String[] getIndexNames() {
		// Scope
		Object[] objectArray = null;
		String[] stringArray = null;

		// Get all indexes (sorted)
		Set sortedNames = m_indexMap.keySet();
		// m_indexMap is a TreeMap, so the keys come out in ascending String order. Example: ABC10,
		// ABC00, ABC01 are added; ABC00, ABC01, ABC10 are returned.
		objectArray = sortedNames.toArray();
		stringArray = new String[objectArray.length];

		// ...and put them in an array
		for (int arrIdx = 0; arrIdx < objectArray.length; arrIdx++) {
			stringArray[arrIdx] = (String)objectArray[arrIdx];
		}

		return stringArray;
	}

	/**
	 * Selects the index with the supplied name and returns the
	 * Index object.
	 */
	public Index selectIndex(String name) {
		// Scope
		if (name == null) {
			throw new IllegalArgumentException("The supplied index name was null");
		}

		// Are there any indexes?
		if (m_indexMap.size() == 0) {
			// An empty map is reported separately from an unknown name. Both throw unchecked
			// exceptions.
			throw new RuntimeException("Trying to select index when there is no index available");
		}

		// Does the requested index exist?
		if (!m_indexMap.containsKey(name.toUpperCase())) {
			throw new RuntimeException("Trying to select index which does not exist: (" + name.toUpperCase() + ")");
		}

		m_selectedIndex = (Index)m_indexMap.get(name.toUpperCase());

		return m_selectedIndex;
	}

	/**
	 * Returns whether there is a selected index or not.
	 */
	public boolean anIndexIsSelected() {
		if (m_selectedIndex != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the index currently selected. If there is no
	 * index selected, an exception is thrown. Use the
	 * anIndexIsSelected() method to ask whether an index
	 * is selected or not.
	 */
	public Index getSelectedIndex() {
		// Do we have a selected index?
		if (m_selectedIndex == null) {
			throw new RuntimeException("Trying to manipulate an index when there is no index selected");
		}

		return m_selectedIndex;
	}

	/**
	 * Allows the user to change the properties of the current index.
	 */
	public void changeSelectedIndex(String name, boolean isUnique) {
		// Scope
		boolean nameChange;

		// Do we have a selected index?
		if (m_selectedIndex == null) {
			throw new RuntimeException("Trying to manipulate an index when there is no index selected");
		}

		// Is it a name-change?
		nameChange = !(m_selectedIndex.getName()).equals(name.toUpperCase());

		// Is the supplied name a duplicate?
		if (nameChange && m_indexMap.containsKey(name.toUpperCase())) {
			throw new RuntimeException("Duplicate index name: " + name.toUpperCase());
		}

		// Is it requested that the name is changed?
		if (nameChange) {
			// Re-key the map - and change name in the object
			m_indexMap.remove(m_selectedIndex.getName());
			m_selectedIndex.setName(name);
		}

		// Apply the new "unique" property to the index
		m_selectedIndex.setIsUnique(isUnique);

		// Did the object name change? Then we also change the name in the indexMap
		if (nameChange) {
			m_indexMap.put(name.toUpperCase(), m_selectedIndex);
		}
	}

	/**
	 * Removes the selected index.
	 */
	public void removeSelectedIndex() {
		// Do we have a selected index?
		if (m_selectedIndex == null) {
			throw new RuntimeException("Trying to manipulate an index when there is no index selected");
		}

		// Remove the selected index
		m_indexMap.remove(m_selectedIndex.getName().toUpperCase());
		m_selectedIndex = null;
	}

	/**
	 * Returns the # of indexes.
	 */
	public int getNumberOfIndexes() {
		return m_indexMap.size();
	}

	//
	// Extracting
	//

	/**
	 * Extracts the columns from the XML structure.
	 */
	private void extractColumnsFromXML(Element tableElement) throws MAKException {
		try {
			// Scope
			NodeList nodeList = null;
			Element columnRootElement = null;
			Element currentColumnElement = null;
			TableColumn newColumn = null;
			String columnName = null;

			// Get the tables.columns element
			nodeList = tableElement.getElementsByTagName("table.columns"); //$NON-NLS-1$

			// Is there such an element?
			if (nodeList == null || nodeList.getLength() == 0) {
				// No column - hence, no items on the list.
				return;
			}

			// Set the root element
			columnRootElement = (Element)nodeList.item(0);

			// Get the entities containing the column definitions
			nodeList = columnRootElement.getElementsByTagName("column"); //$NON-NLS-1$
			if (nodeList == null) {
				// No column definitions found.
				return;
			}

			// For all column definitions
			for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
				// Get the current column node
				currentColumnElement = (Element)nodeList.item(nodeIndex);

				// Get the column's name
				columnName = currentColumnElement.getAttribute("name"); //$NON-NLS-1$

				// Does the column already exist?
				if (m_tableColumns.columnExists(columnName)) {
					throw new MAKException("Duplicate column name \"" + columnName + "\" encountered in " + m_tableFile.getName());
				}

				// Extract column props and use the values to create and add a new table columns
				newColumn = new TableColumn(columnName, // Name
				                            currentColumnElement.getAttribute("fieldHeading"), // Field heading //$NON-NLS-1$
				                            currentColumnElement.getAttribute("editCode"), // Edit code //$NON-NLS-1$
				                            currentColumnElement.getAttribute("arrayField"), // array field //$NON-NLS-1$
				                            currentColumnElement.getAttribute("arrayIndex"), // array index //$NON-NLS-1$
				                            extractTypeFromXML(currentColumnElement), // Type
				                            m_dbiModel); // DBIModel

				// And add the new column to the map
				m_tableColumns.addColumn(newColumn);
			}
		}
		catch (MAKException e) {
			throw new MAKException("Failed to extract columns from XML", e); //$NON-NLS-1$
		}
	}

	/**
	 * Extracts a type (length and type) from the column type structure.
	 * It can handle decimal and string; any other type is rejected.
	 */
	private Type extractTypeFromXML(Element columnElement) throws MAKException {
		try {
			// Scope
			NodeList nodeList = null;
			Element typeElement = null;
			Element specificTypeElement = null;
			Type newType = null;

			// Get the type descriptor tag
			nodeList = columnElement.getElementsByTagName("type"); //$NON-NLS-1$

			// Is there a descriptor?
			if (nodeList == null || nodeList.getLength() == 0) {
				throw new MAKException("Column without \"type\" tag encountered in " + m_tableFile.getName());
			}

			// Do we have a specific node?
			typeElement = (Element)nodeList.item(0);
			// "*" matches every descendant element. The first one in document order, which is the
			// first child of <type>, decides the type.
			nodeList = typeElement.getElementsByTagName("*"); //$NON-NLS-1$

			if (nodeList == null || nodeList.getLength() == 0) {
				throw new MAKException("Column with empty \"type\" tag encountered in " + m_tableFile.getName());
			}

			specificTypeElement = (Element)nodeList.item(0);

			// Are we dealing with a decimal?
			if ((specificTypeElement.getTagName()).equals("decimal")) { //$NON-NLS-1$
				newType = new Type("decimal", //$NON-NLS-1$
				                   specificTypeElement.getAttribute("maxLength"), //$NON-NLS-1$
				                   specificTypeElement.getAttribute("fractionDigits")); //$NON-NLS-1$
			}
			// Are we dealing with a string?
			else if ((specificTypeElement.getTagName()).equals("string")) { //$NON-NLS-1$
				// String types carry no decimals, so they get "" as their fraction digits.
				newType = new Type("string", //$NON-NLS-1$
				                   specificTypeElement.getAttribute("maxLength"), //$NON-NLS-1$
				                   ""); //$NON-NLS-1$
			}
			// Unknown type
			else {
				throw new MAKException("Column with unknown \"type\" tag encountered in " + m_tableFile.getName());
			}

			return newType;
		}
		catch (MAKException e) {
			throw new MAKException("Failed to extract type from XML", e); //$NON-NLS-1$
		}
	}

	/**
	 * Extracts indexes from the XML structure, sets them in the map.
	 */
	private void extractIndexesFromXML(Element tableElement) throws MAKException {
		try {
			// Scope
			NodeList nodeList = null;
			Element indexRootElement = null;
			Element currentIndexElement = null;

			// Get the tables.indexes element
			nodeList = tableElement.getElementsByTagName("table.indexes"); //$NON-NLS-1$

			// Are there any indexes?
			if (nodeList == null || nodeList.getLength() == 0) {
				// No indexes - hence, no items on the list.
				return;
			}
			// Set the root element
			indexRootElement = (Element)nodeList.item(0);

			// Get the entities containing the index definitions
			nodeList = indexRootElement.getElementsByTagName("index"); //$NON-NLS-1$
			if (nodeList == null) {
				// No index definitions found.
				return;
			}

			// For all index definitions
			for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
				// Get the current index node
				currentIndexElement = (Element)nodeList.item(nodeIndex);

				// Handle an index
				extractIndexFromXML(currentIndexElement);
			}
		}
		catch (MAKException e) {
			throw new MAKException("Failed to extract indexes from XML", e); //$NON-NLS-1$
		}
	}

	/**
	 * Extracts an index element
	 */
	private void extractIndexFromXML(Element indexElement) throws MAKException {
		try {
			// Scope
			String indexName = null;
			boolean isUnique = false;
			boolean isJoin = false;
			Index newIndex = null;

			// Extract the name of the index
			indexName = indexElement.getAttribute("name"); //$NON-NLS-1$

			// Does the index already exist?
			if (indexExists(indexName)) {
				throw new MAKException("Duplicate index name \"" + indexName + "\" encountered in " + m_tableFile.getName());
			}

			/*
			 * We are dealing with a new index. First, extract
			 * setting on the index as a whole.
			 */
			isUnique = (indexElement.getAttribute("isUnique")).equalsIgnoreCase("true"); //$NON-NLS-1$ //$NON-NLS-2$
			isJoin = (indexElement.getAttribute("isJoin")).equalsIgnoreCase("true"); //$NON-NLS-1$ //$NON-NLS-2$

			/*
			 * Now, create the index.
			 */

			newIndex = new Index(indexName, isUnique, this);

			/*
			 *  For a join index, extract the join conditions first, then
			 *  handle all existing keys.
			 */
			if (isJoin) {
				// Set by the isJoin attribute alone, even if the index has no joinConditions
				// element. canAddJoins depends on this.
				m_hasJoins = true;
				// Join conditions are read before the keys, and conditions are read after them.
				// The index goes into the map only at the end, so a failure part way leaves no
				// half-built index in the map.
				extractJoinConditionsFromXML(newIndex, indexElement);
			}

			extractKeysFromXML(newIndex, indexElement);

			/*
			 * After the key construct, all the conditions should be defined. We also need to
			 * get all these conditions here.
			 */
			extractConditionsFromXML(newIndex, indexElement);

			/*
			 * We add our index to the map.
			 */
			addIndex(newIndex);
		}
		catch (MAKException e) {
			throw new MAKException("Failed to extract index " + indexElement, e); //$NON-NLS-1$
		}
	}

	/**
	 * Extracts all join conditions for a given index.
	 */
	private void extractJoinConditionsFromXML(Index newIndex, Element indexElement) {
		// Outer loop.
		extractJoinConditionsOuterLoop(newIndex, indexElement);
	}

	/**
	 * Extracts all join conditions in the index.
	 */
	private void extractJoinConditionsOuterLoop(Index newIndex, Element indexElement) {
		// Scope
		NodeList nodeList = null;
		Element joinConditionsElement = null;
		Element currentElement = null;

		// Get the joinConditions element
		nodeList = indexElement.getElementsByTagName("joinConditions"); //$NON-NLS-1$

		// Is there more handling needed or is it OK to return?
		if (nodeList == null || nodeList.getLength() == 0) {
			// This is not unexpected, i.e. we will see no exception here.
			return;
		}

		// Get the <joinConditions> root element
		joinConditionsElement = (Element)nodeList.item(0);

		// Get the entities.
		nodeList = joinConditionsElement.getElementsByTagName("joinedTable"); //$NON-NLS-1$
		if (nodeList == null) {
			// There was a <joinConditions> tag but no joinedTable in it.
			return;
		}

		// For all joinedTable-definitions
		for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
			// Time to inner loop...
			currentElement = (Element)nodeList.item(nodeIndex);
			extractJoinConditionsInnerLoop(newIndex, currentElement);
		}
	}

	/**
	 * Extracts the join conditions in a joinedTable tag
	 */
	private void extractJoinConditionsInnerLoop(Index newIndex, Element tableElement) {
		// Elements
		NodeList nodeList = null;
		Element currentElement = null;
		JoinCondition newJoinCondition = null;

		// Elements and their container
		String joinTable = null;
		String fromField = null;
		String toField = null;

		// Extract the name of the joined table
		joinTable = tableElement.getAttribute("name"); //$NON-NLS-1$

		// Extract nodes
		nodeList = tableElement.getElementsByTagName("joinCondition"); //$NON-NLS-1$

		if (nodeList == null) {
			// This "joinedTable" is not valid, but we can just skip it
			return;
		}

		// OK, so something was found. Create these conditions.
		for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
			// Time to create conditions
			currentElement = (Element)nodeList.item(nodeIndex);

			// Extract fromField & toField
			fromField = currentElement.getAttribute("fromField"); //$NON-NLS-1$
			toField = currentElement.getAttribute("toField"); //$NON-NLS-1$

			// Make sure that we do not add the condition twice
			if (newIndex.getJoinConditions().joinConditionExists(joinTable, fromField, toField)) {
				LOG.warn("Duplicate join condition \"" + fromField + "\" encountered in " + m_tableFile.getName());
				continue;
			}

			// OK, add a new join condition
			newJoinCondition = new JoinCondition(joinTable, fromField, toField);
			newIndex.getJoinConditions().addJoinCondition(newJoinCondition);
		}
	}

	/**
	 * Extracts all keys in the index.
	 */
	private void extractKeysFromXML(Index newIndex, Element indexElement) throws MAKException {
		try {
			// This is the structure for the key.
			//
			// <keys>
			// <!--
			// Columns present in this index.
			// -->
			// <column table="CIKOHO" name="CONO" order="A" />
			// <column table="CIKOHO" name="KHID" order="A" />
			// <column table="CIKOHO" name="KHNO" order="A" />
			// </keys>

			// Scope
			NodeList nodeList = null;
			Element keysElement = null;
			Element currentColumnElement = null;
			IndexColumn newIndexColumn = null;
			String columnName = null;

			// Get the keys element
			nodeList = indexElement.getElementsByTagName("keys"); //$NON-NLS-1$

			// Is there such an element?
			if (nodeList == null || nodeList.getLength() == 0) {
				// No keys - hence, no items on the list.
				return;
			}

			// Set the keys element
			keysElement = (Element)nodeList.item(0);

			// Get the entities containing the column definitions
			nodeList = keysElement.getElementsByTagName("column"); //$NON-NLS-1$
			if (nodeList == null) {
				// No key definitions found.
				return;
			}

			// For all key definitions
			for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
				// Get the current index column node
				currentColumnElement = (Element)nodeList.item(nodeIndex);

				// Get the column's name
				columnName = currentColumnElement.getAttribute("name"); //$NON-NLS-1$

				// A duplicate key is an error.
				if (newIndex.getIndexColumns().columnExists(columnName)) {
					throw new MAKException("Duplicate key name \"" + columnName + "\" encountered in " + m_tableFile.getName());
				}

				// Extract column props and use the values to create and add a new index column
				newIndexColumn = new IndexColumn(currentColumnElement.getAttribute("table"), //$NON-NLS-1$
				                                 columnName, // name
				                                 currentColumnElement.getAttribute("order")); //$NON-NLS-1$
				newIndex.getIndexColumns().addColumn(newIndexColumn);
			}
		}
		catch (MAKException e) {
			throw new MAKException("Failed to extract keys from XML", e); //$NON-NLS-1$
		}
	}

	/**
	 * Extracts all the conditions in the index.
	 */
	private void extractConditionsFromXML(Index newIndex, Element indexElement) {
		// <conditions>
		// <!-- List of name, operator and value for the condition -->
		// <condition>
		// <column name="HSAG" property ="fromStatus" operator ="Eq" value="12" />
		// <column name="HSNO" property ="toStatus" operator ="GreatEq" value="SZ670210" />
		// </condition>
		// </conditions>

		// Scope
		NodeList nodeList = null;
		Element conditionsElement = null;
		Element conditionElement = null;
		Element currentColumnElement = null;
		Condition newCondition = null;

		// Get the conditions element
		nodeList = indexElement.getElementsByTagName("conditions"); //$NON-NLS-1$

		// Is there more handling needed?
		if (nodeList == null || nodeList.getLength() == 0) {
			// No conditions.
			return;
		}

		// Get the <conditions> root element
		conditionsElement = (Element)nodeList.item(0);

		// Get the <condition> element...
		nodeList = conditionsElement.getElementsByTagName("condition"); //$NON-NLS-1$

		if (nodeList == null || nodeList.getLength() == 0) {
			// There is no <condition> tag.
			return;
		}

		// Time to create conditions
		conditionElement = (Element)nodeList.item(0);

		// Get a list of the column tags
		nodeList = conditionElement.getElementsByTagName("column"); //$NON-NLS-1$

		if (nodeList == null) {
			return;
		}

		// Create these conditions.
		for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
			currentColumnElement = (Element)nodeList.item(nodeIndex);

			// Extract name, property, operator and value
			newCondition = new Condition(currentColumnElement.getAttribute("name"), //$NON-NLS-1$
			                             currentColumnElement.getAttribute("property"), //$NON-NLS-1$
			                             currentColumnElement.getAttribute("operator"), //$NON-NLS-1$
			                             currentColumnElement.getAttribute("value")); //$NON-NLS-1$
			newIndex.getConditions().addCondition(newCondition);
		}
	}

	//
	// Writing
	//

	/*
	 * Removes all child nodes of the given element.
	 */
	private void clearDocument(Element rootElement) {
		while (rootElement.hasChildNodes()) {
			rootElement.removeChild(rootElement.getFirstChild());
		}
	}

	/*
	 * Sets the attributes on the root tag.
	 */
	private void writeTableAttributes(Element rootElement) {
		// Add table data
		rootElement.setAttribute("name", m_name); //$NON-NLS-1$
		rootElement.setAttribute("filetype", m_fileType); //$NON-NLS-1$
		rootElement.setAttribute("filedescription", m_fileDescription); //$NON-NLS-1$
		rootElement.setAttribute("tableSpace", m_tableSpace); //$NON-NLS-1$
		rootElement.setAttribute("tablePctFree", m_tablePctFree); //$NON-NLS-1$
		rootElement.setAttribute("indexPctFree", m_indexPctFree); //$NON-NLS-1$
		rootElement.setAttribute("defaultSchema", m_defaultSchema); //$NON-NLS-1$
		if(MAKUtil.isVersion1412Higher(m_system)) {
			rootElement.setAttribute("maintainedByPgm", m_maintProgram);
			rootElement.setAttribute("archivingFunction", m_archivingFunc);
			rootElement.setAttribute("massDeleteFunction", m_massDeleteFunc);
			rootElement.setAttribute("programHeading", m_programHeading);
		}
		// The comment attribute is written for all versions, unlike the four version-dependent
		// attributes above.
		rootElement.setAttribute("comment", m_comment);
	}

	/*
	 * Writes all columns to the file.
	 */
	private void writeColumnsTo(Element rootElement) {
		// Scope
		Element tableColumnsElement = null;
		Element columnElement = null;
		Element typeElement = null;
		Element specificTypeElement = null;
		TableColumn currentColumn = null;

		// Are there any columns?
		if (m_tableColumns.getNumberOfColumns() > 0) {
			// Use the existing container, or create it if missing
			NodeList nodeList = rootElement.getElementsByTagName("table.columns"); //$NON-NLS-1$
			if (nodeList.getLength() > 0) {
				tableColumnsElement = (Element)nodeList.item(0);

				// Remove all child-nodes from table.columns
				clearDocument(tableColumnsElement);
			}
			else {
				tableColumnsElement = m_tableDocument.createElement("table.columns"); //$NON-NLS-1$
				rootElement.appendChild(tableColumnsElement);
			}

			for (int colNo = 0; colNo < m_tableColumns.getNumberOfColumns(); colNo++) {
				currentColumn = m_tableColumns.selectColumn(colNo);

				if (currentColumn.getType().getName().equals("decimal")) { //$NON-NLS-1$
					// For a decimal, totalDigits is set to the length and
					// fractionDigits to the decimals.
					specificTypeElement = m_tableDocument.createElement("decimal"); //$NON-NLS-1$
					specificTypeElement.setAttribute("maxLength", currentColumn.getType().getLength()); //$NON-NLS-1$
					// For decimals the length goes into both maxLength and totalDigits. On load
					// only maxLength and fractionDigits are read back.
					specificTypeElement.setAttribute("totalDigits", currentColumn.getType().getLength()); //$NON-NLS-1$
					specificTypeElement.setAttribute("fractionDigits", currentColumn.getType().getDecimals()); //$NON-NLS-1$
				}
				else {
					// If not a decimal, only length is needed.
					specificTypeElement = m_tableDocument.createElement("string"); //$NON-NLS-1$
					specificTypeElement.setAttribute("maxLength", currentColumn.getType().getLength()); //$NON-NLS-1$
				}

				// Build type & column element
				typeElement = m_tableDocument.createElement("type"); //$NON-NLS-1$
				typeElement.appendChild(specificTypeElement);

				columnElement = m_tableDocument.createElement("column"); //$NON-NLS-1$
				columnElement.setAttribute("name", currentColumn.getName()); //$NON-NLS-1$
				columnElement.setAttribute("fieldHeading", currentColumn.getFieldHeading()); //$NON-NLS-1$
				columnElement.setAttribute("editCode", currentColumn.getEditCode()); //$NON-NLS-1$
				String fieldAttr = currentColumn.getArrayField();
				// arrayField and arrayIndex are written only when they are non-empty, so they are
				// left out of the file rather than saved as empty attributes.
				if(fieldAttr != null && fieldAttr.length() > 0)
					columnElement.setAttribute("arrayField", fieldAttr); //$NON-NLS-1$
				String indexAttr = currentColumn.getArrayIndex();
				if(indexAttr != null && indexAttr.length() > 0)
					columnElement.setAttribute("arrayIndex", indexAttr); //$NON-NLS-1$
				columnElement.appendChild(typeElement);

				// Add the new element to the document
				tableColumnsElement.appendChild(columnElement);
			}
		}
	}

	/*
	 * Writes all indexes to the file. Existing <index> elements are updated,
	 * new ones are created and indexes no longer present are removed.
	 */
	private void writeIndexesTo(Element rootElement) throws MAKException {
		// Scope
		Element tableIndexesElement = null;
		Element indexElement = null;
		Element thisIndexElement = null;
		String[] indexNameArray = null;
		Index currentIndex = null;
		boolean isJoin = false;

		// Get all index names
		indexNameArray = getIndexNames();

		// Do we have any indexes defined?
		if (indexNameArray != null && indexNameArray.length > 0) {
			// Is there a tables.indexes-element?
			NodeList nodeList = rootElement.getElementsByTagName("table.indexes"); //$NON-NLS-1$
			// Set the index-root-element
			if (nodeList.getLength() > 0) {
				tableIndexesElement = (Element)nodeList.item(0);
			}
			else {
				// Doesn't exist create it.
				tableIndexesElement = m_tableDocument.createElement("table.indexes"); //$NON-NLS-1$
				rootElement.appendChild(tableIndexesElement);
			}

			// Write each index to the document
			for (int indexNo = 0; indexNo < indexNameArray.length; indexNo++) {
				/*
				 *  Steps in writing an index:
				 *  1. Does the <index> tag already exist, if then use it.
				 *  2. Add attributes for index (name, isUnique, isJoin).
				 *  3. If join index add the join tables and <joinConditions>.
				 *  4. Create the <keys> tag and add all keys.
				 *  5. Create the <conditions> tag with subtag <condition> and add conditions.
				 */

				// Dereference the current index
				thisIndexElement = null;
				currentIndex = (Index)m_indexMap.get(indexNameArray[indexNo]);

				// An index is a join index when it has join conditions
				isJoin = currentIndex.getJoinConditions().getNumberOfJoinConditions() > 0;

				// If the index exists we use it (only attributes will be updated) if not it's created.
				if (tableIndexesElement.getElementsByTagName("index").getLength() > 0) { //$NON-NLS-1$
					for (int i = 0; i < tableIndexesElement.getElementsByTagName("index").getLength(); i++) { //$NON-NLS-1$
						indexElement = (Element)tableIndexesElement.getElementsByTagName("index").item(i); //$NON-NLS-1$
						if (indexElement.getAttribute("name").equalsIgnoreCase(currentIndex.getName())) { //$NON-NLS-1$
							thisIndexElement = indexElement;
							break;
						}
					}
				}
				if (thisIndexElement == null) {
					// Create a new index. Append it to the document.
					thisIndexElement = m_tableDocument.createElement("index"); //$NON-NLS-1$
					tableIndexesElement.appendChild(thisIndexElement);
				}

				thisIndexElement.setAttribute("name", currentIndex.getName()); //$NON-NLS-1$
				thisIndexElement.setAttribute("isUnique", String.valueOf(currentIndex.isUnique()).toLowerCase()); //$NON-NLS-1$
				thisIndexElement.setAttribute("isJoin", String.valueOf(isJoin).toLowerCase()); //$NON-NLS-1$

				// If join then we need to create joins.
				if (isJoin) {
					// Join tables and join conditions are written before keys and conditions. For
					// a new <index> element, this sets the order of its children.
					writeJoinConditionsTo(thisIndexElement, currentIndex);
				}

				// Create the keys
				writeKeysTo(thisIndexElement, currentIndex);

				// Create the conditions
				writeConditionsTo(thisIndexElement, currentIndex);
			}

			// Remove the <index> elements in the document that no longer match an index.
			removedUnusedIndexes(tableIndexesElement, indexNameArray);
		}
		else {
			// No indexes: remove the table.indexes-element if present
			NodeList nodeList = rootElement.getElementsByTagName("table.indexes"); //$NON-NLS-1$
			if (nodeList.getLength() > 0) {
				tableIndexesElement = (Element)nodeList.item(0);
				rootElement.removeChild(tableIndexesElement);
			}
		}
	}

	/*
	 * Removes the <index> elements whose names are not in indexNameArray.
	 */
	private void removedUnusedIndexes(Element tableIndexesElement, String[] indexNameArray) {
		// Scope
		Element indexElement = null;
		boolean used = false;

		// Match the indexes left in the document against the array to find the unused ones.
		if (tableIndexesElement.getElementsByTagName("index").getLength() > 0) { //$NON-NLS-1$
			for (int i = 0; i < tableIndexesElement.getElementsByTagName("index").getLength(); i++) { //$NON-NLS-1$
				indexElement = (Element)tableIndexesElement.getElementsByTagName("index").item(i); //$NON-NLS-1$
				used = false;
				for (int n = 0; n < indexNameArray.length; n++) {
					if (indexElement.getAttribute("name").equalsIgnoreCase(indexNameArray[n])) { //$NON-NLS-1$
						used = true;
						break;
					}
				}

				// Remove old/unused/unknown indexes from the document
				if (!used) {
					tableIndexesElement.removeChild(indexElement);
					// The live node list shifted; revisit the same position
					i--;
				}
			}
		}
	}

	/**
	 * Writes the join tables and the join condition block.
	 */
	private void writeJoinConditionsTo(Element indexElement, Index index) throws MAKException {
		try {
			// Scope
			String[] joinTableNames = index.getJoinConditions().getJoinTableNames();
			Element conditionsElement = null;

			for (int i = 0; i < joinTableNames.length; i++) {
				// The same full array is passed on every pass. writeJoinTablesTo skips tables that
				// already have a joinTable tag, so repeated passes add no duplicate tags.
				writeJoinTablesTo(joinTableNames, indexElement);
			}

			// We need to have conditions before we continue
			String[] tableNames = index.getJoinConditions().getJoinedTableNames();
			if (tableNames == null || tableNames.length <= 0) {
				return;
			}

			// OK, we have some join conditions. Make sure we have a root element
			if (indexElement.getElementsByTagName("joinConditions").getLength() > 0) { //$NON-NLS-1$
				conditionsElement = (Element)indexElement.getElementsByTagName("joinConditions").item(0); //$NON-NLS-1$
				// The existing joinConditions element is emptied and rebuilt from the model, so
				// join conditions removed in the editor do not stay in the file.
				clearDocument(conditionsElement);
			}
			else // <joinConditions> does not exist. Create it
			{
				conditionsElement = m_tableDocument.createElement("joinConditions"); //$NON-NLS-1$
				indexElement.appendChild(conditionsElement);
			}

			// Add a <joinedTable>-element for each table that has entries
			for (int tableNo = 0; tableNo < tableNames.length; tableNo++) {
				addJoinedConditionsForTable(tableNames[tableNo], index, conditionsElement);
			}
		}
		catch (DOMException e) {
			throw new MAKException("Failed to write join conditions to XML", e); //$NON-NLS-1$
		}
		catch (MAKException e) {
			throw new MAKException("Failed to write join conditions to XML", e); //$NON-NLS-1$
		}
	}

	/**
	 * Adds all <joinCondition> elements for a certain joined table.
	 */
	private void addJoinedConditionsForTable(String tableName, Index index, Element conditionsElement) {
		// Scope
		JoinCondition[] conditionArray = null;
		Element tableElement = null;
		Element conditionElement = null;

		// Dereference the conditions
		conditionArray = index.getJoinConditions().getConditionsBelongingToJoinTable(tableName);

		// Add some conditions?
		if (conditionArray == null || conditionArray.length <= 0) {
			return;
		}

		// Create the joinedTable-tag (also known as container)
		tableElement = m_tableDocument.createElement("joinedTable"); //$NON-NLS-1$
		tableElement.setAttribute("name", tableName); //$NON-NLS-1$
		conditionsElement.appendChild(tableElement);

		// Append all <joinCondition>-elements.
		for (int conditionNo = 0; conditionNo < conditionArray.length; conditionNo++) {
			conditionElement = m_tableDocument.createElement("joinCondition"); //$NON-NLS-1$
			conditionElement.setAttribute("fromField", conditionArray[conditionNo].getFromField()); //$NON-NLS-1$
			conditionElement.setAttribute("toField", conditionArray[conditionNo].getToField()); //$NON-NLS-1$
			tableElement.appendChild(conditionElement);
		}
	}

	/**
	 * Adds the join tables on an index tag, skipping those already present.
	 * Example:
	 * <joinTable name="WITRHE">
	 * <column editCode="LRBDTE" fieldHeading="WHCO : ITNO" name="WHNO" type="Char4"/>
	 * <column editCode="ZIPCD" fieldHeading="WHOW:Customer ID" name="CUOR" type="Char20"/>
	 * </joinTable>
	 */
	private void writeJoinTablesTo(String[] joinTableNames, Element indexElement) throws MAKException {
		try {
			// Are there any inargs
			if (joinTableNames == null || joinTableNames.length <= 0) {
				// Nope, we return
				return;
			}

			// Do we already have jointable tag for this table
			for (int tableNo = 0; tableNo < joinTableNames.length; tableNo++) {
				// The tag check ignores case and searches all descendants of the index element.
				if (!jointableTagExits(indexElement, joinTableNames[tableNo])) {
					writeJoinTableTo(indexElement, joinTableNames[tableNo]);
				}
			}
		}
		catch (MAKException e) {
			throw new MAKException("Failed to write join tables", e); //$NON-NLS-1$
		}
	}

	/**
	 * Checks whether there exists a jointable tag already for this table name.
	 * @param indexElement the index tag
	 * @param tableName the table name to look for
	 * @return true if the jointable tag exists otherwise false.
	 */
	private boolean jointableTagExits(Element indexElement, String tableName) {
		// Scope
		NodeList list;

		list = indexElement.getElementsByTagName("joinTable"); //$NON-NLS-1$
		String nameAttr;
		if (list.getLength() > 0) {
			for (int i = 0; i < list.getLength(); i++) {
				nameAttr = ((Element)list.item(i)).getAttribute("name"); //$NON-NLS-1$
				if (tableName.equalsIgnoreCase(nameAttr)) {
					return true;
				}
			}

			// Didn't find, OK..
			return false;
		}
		else {
			// Nothing, and hence nothing matching.
			return false;
		}
	}

	/**
	 * Writes a join table to document. The jointable tag is added to the index.
	 * @param indexElement the index tag.
	 * @param joinTableName the jointable to add.
	 * @throws MAKException if execution fails.
	 */
	private void writeJoinTableTo(Element indexElement, String joinTableName) throws MAKException {
		// Check if the columnNameList is instantiated and do so in the case it isn't.
		if (m_columnNameList == null) {
			m_columnNameList = new ArrayList();
		}
		try {
			// Scope
			TableDetails mvxTable;
			TableDetails.Column[] columns = null;
			Element joinTableElement = null;

			// General
			mvxTable = getTableFromDictionary(joinTableName);

			columns = mvxTable.getColumns();

			// If we have no columns there is nothing to write.
			if (columns == null || columns.length <= 0) {
				// When the dictionary has no columns for the table, no joinTable element is added.
				// The next save will look the table up again.
				return;
			}

			// Append the joinTable
			joinTableElement = m_tableDocument.createElement("joinTable"); //$NON-NLS-1$
			joinTableElement.setAttribute("name", joinTableName); //$NON-NLS-1$
			indexElement.appendChild(joinTableElement);

			// Write all columns not already written
			for (int colNo = 0; colNo < columns.length; colNo++) {
				// m_columnNameList lives as long as this object and is shared by every join table
				// of every index, across all saves. A column name written once under any joinTable
				// is skipped for every later joinTable, even one for another table.
				if (!m_columnNameList.contains(columns[colNo].getName())) {
					writeColumn(columns[colNo], joinTableElement);
					m_columnNameList.add(columns[colNo].getName());
				}
			}
		}
		catch (DOMException e) {
			throw new MAKException("Failed to write join table " + joinTableName + " to XML", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (MAKException e) {
			throw new MAKException("Failed to write join table " + joinTableName + " to XML", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Writes a field to document.
	 * @param column the column to write
	 * @param joinTableElement the joinTable tag to add it to
	 */
	private void writeColumn(TableDetails.Column column, Element joinTableElement) {

		// Scope
		Element specificTypeElement = null;
		Element typeElement = null;
		Element columnElement = null;

		if (column.getType().equalsIgnoreCase("decimal")) { //$NON-NLS-1$
			specificTypeElement = m_tableDocument.createElement("decimal"); //$NON-NLS-1$
			specificTypeElement.setAttribute("maxLength", column.getMaxLength()); //$NON-NLS-1$
			specificTypeElement.setAttribute("totalDigits", column.getTotalDigits()); //$NON-NLS-1$
			specificTypeElement.setAttribute("fractionDigits", column.getFractionDigits()); //$NON-NLS-1$
		}
		else {
			// If not a decimal, only length is needed.
			specificTypeElement = m_tableDocument.createElement("string"); //$NON-NLS-1$
			specificTypeElement.setAttribute("maxLength", column.getMaxLength()); //$NON-NLS-1$
		}

		// Build type & column element
		typeElement = m_tableDocument.createElement("type"); //$NON-NLS-1$
		typeElement.appendChild(specificTypeElement);

		columnElement = m_tableDocument.createElement("column"); //$NON-NLS-1$
		columnElement.setAttribute("name", column.getName()); //$NON-NLS-1$
		columnElement.setAttribute("fieldHeading", column.getFieldHeading()); //$NON-NLS-1$
		columnElement.setAttribute("editCode", column.getEditCode()); //$NON-NLS-1$
		// Join table columns always get empty arrayField and arrayIndex attributes, unlike the
		// table's own columns, which leave them out when empty.
		columnElement.setAttribute("arrayField", ""); //$NON-NLS-1$ //$NON-NLS-2$
		columnElement.setAttribute("arrayIndex", ""); //$NON-NLS-1$ //$NON-NLS-2$
		columnElement.appendChild(typeElement);

		// Add the new element to the document
		joinTableElement.appendChild(columnElement);
	}

	/*
	 * Writes all keys to the tag supplied.
	 */
	private void writeKeysTo(Element indexElement, Index index) {
		// Scope
		Element keysElement = null;
		Element columnElement = null;
		IndexColumn currentColumn = null;

		// Are there any columns?
		if (index.getIndexColumns().getNumberOfColumns() > 0) {
			// Make sure we have the proper container
			if (indexElement.getElementsByTagName("keys").getLength() > 0) { //$NON-NLS-1$
				// We use the existing node
				keysElement = (Element)indexElement.getElementsByTagName("keys").item(0); //$NON-NLS-1$

				// Remove all child-nodes from keys
				clearDocument(keysElement);
			}
			else // Keys does not exist. Create it
			{
				keysElement = m_tableDocument.createElement("keys"); //$NON-NLS-1$
				indexElement.appendChild(keysElement);
			}

			for (int colNo = 0; colNo < index.getIndexColumns().getNumberOfColumns(); colNo++) {
				currentColumn = index.getIndexColumns().selectColumn(colNo);

				// Build column element
				columnElement = m_tableDocument.createElement("column"); //$NON-NLS-1$
				keysElement.appendChild(columnElement);
				columnElement.setAttribute("table", currentColumn.getTable()); //$NON-NLS-1$
				columnElement.setAttribute("name", currentColumn.getName()); //$NON-NLS-1$
				// keyIndex is written but is not read back when the file is loaded.
				columnElement.setAttribute("keyIndex", currentColumn.getKeyIndex()); //$NON-NLS-1$
				columnElement.setAttribute("order", currentColumn.getOrder()); //$NON-NLS-1$
			}
		}
		else if (indexElement.getElementsByTagName("keys").getLength() > 0) { //$NON-NLS-1$
			keysElement = (Element)indexElement.getElementsByTagName("keys").item(0); //$NON-NLS-1$
			// An index with no key columns loses its <keys> element, not just its children.
			keysElement.getParentNode().removeChild(keysElement);
		}
	}

	/**
	 * Writes the conditions of the index into the first <condition> element only, matching the
	 * load side, which also reads only the first one. The <conditions> element is removed when the
	 * index has no conditions.
	 */
	private void writeConditionsTo(Element indexElement, Index index) {
		// <conditions>
		// <!-- List of name, operator and value for the condition -->
		// <condition>
		// <column name="HSAG" property ="fromStatus" operator ="Eq" value="12" />
		// <column name="HSNO" property ="toStatus" operator ="GreatEq" value="SZ670210" />
		// </condition>
		// </conditions>

		// Scope
		Element conditionsElement = null;
		Element conditionElement = null;
		Element columnElement = null;
		Condition currentColumn = null;

		if (index.getConditions().getNumberOfConditions() > 0) {
			if (indexElement.getElementsByTagName("conditions").getLength() > 0) { //$NON-NLS-1$
				conditionsElement = (Element)indexElement.getElementsByTagName("conditions").item(0); //$NON-NLS-1$
				conditionElement = (Element)indexElement.getElementsByTagName("condition").item(0); //$NON-NLS-1$
			}
			else // Conditions do not exist. Create them
			{
				conditionsElement = m_tableDocument.createElement("conditions"); //$NON-NLS-1$
				conditionElement = m_tableDocument.createElement("condition"); //$NON-NLS-1$
				conditionsElement.appendChild(conditionElement);
				indexElement.appendChild(conditionsElement);
			}

			// Start from an empty condition element.
			while (conditionElement.hasChildNodes()) {
				conditionElement.removeChild(conditionElement.getFirstChild());
			}

			for (int colNo = 0; colNo < index.getConditions().getNumberOfConditions(); colNo++) {
				currentColumn = index.getConditions().selectCondition(colNo);

				// Build column element
				columnElement = (Element)conditionElement.getElementsByTagName("column").item(colNo); //$NON-NLS-1$
				if (columnElement == null) {
					columnElement = m_tableDocument.createElement("column"); //$NON-NLS-1$
					conditionElement.appendChild(columnElement);
				}
				columnElement.setAttribute("name", currentColumn.getName()); //$NON-NLS-1$
				columnElement.setAttribute("property", currentColumn.getProperty()); //$NON-NLS-1$
				columnElement.setAttribute("operator", currentColumn.getOperator()); //$NON-NLS-1$
				columnElement.setAttribute("value", currentColumn.getValue()); //$NON-NLS-1$
			}
		}
		else if (indexElement.getElementsByTagName("conditions").getLength() > 0) { //$NON-NLS-1$
			conditionsElement = (Element)indexElement.getElementsByTagName("conditions").item(0); //$NON-NLS-1$
			conditionsElement.getParentNode().removeChild(conditionsElement);
		}
	}

	// Get a table details from the dictionary
	private TableDetails getTableFromDictionary(String tableName) throws MAKException {
		try {

			// Scope
			M3ClassPathEntry[] classpath = m_system.getClasspath();
			DataDictionary dictionary = null;
			TableDetails tableDetails = null;
			// Three bundled jars come first, then one entry for each system classpath entry.
			// Example: a classpath of 2 entries gives 5 files.
			File[] files = new File[3 + classpath.length];
			files[0] = MAKCorePlugin.getPath("lib").append("generatorV12.jar").toFile();
			files[1] = MAKCorePlugin.getPath("lib").append("crimson.jar").toFile();
			files[2] = MAKCorePlugin.getPath("lib").append("commons-logging-1.1.jar").toFile();
			for (int i = 0; i < classpath.length; i++) {
				files[3 + i] = classpath[i].getOriginalPath().toFile();
			}

			// General
			dictionary = new DataDictionary(m_system.getDataDictionaryPath().toFile(), files, m_system
							.getSourcePath().toFileArray());
			// Try the fast way..
			tableDetails = dictionary.getTableDetails(tableName);
			if (tableDetails == null) {
				// The fast way failed, lets try the slow alternative...
				tableDetails = dictionary.generateTableDetails(tableName, null);
			}

			if (tableDetails != null) {
				return tableDetails;
			}
			else {
				throw new MAKException("No table details found for " + tableName + " in the Data Dictionary");
			}
		}
		catch (MAKUtilException e) {
			throw new MAKException("Failed to get table details for " + tableName + " from Data Dictionary", e);
		}
	}

	/**
	 * Transforms the given <code>document</code> to XML data and writes it to
	 * an <code>IFile</code>.
	 * 
	 * <p>The XML data is saved with UTF-8 encoding.</p>
	 * 
	 * @param document The document to transform.
	 * @param xmlFile  The file to save the XML data into.
	 * 
	 * @throws MAKException If a problem occurs during the transformation/writing
	 *                      process.
	 */
	private void transformDocumentToXML(Document document, IFile xmlFile) throws MAKException {
		// init output stream
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		// init input stream
		InputStream inputStream = null;

		try {

			// Create a TransformerFactory
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();

			// Set the result to look nice
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$

			// Create the source document
			DOMSource source = new DOMSource(document);

			// Transform into the output stream
			StreamResult streamResult = new StreamResult(outputStream);
			// The whole document is serialised into memory first, so a failed transform leaves the
			// file as it was.
			transformer.transform(source, streamResult);

			// Read back the transformed bytes
			inputStream = new ByteArrayInputStream(outputStream.toByteArray());

			// Update the file data
			xmlFile.setContents(inputStream, /* force = */true, /* keepHistory = */false, null);
		}
		catch (TransformerConfigurationException e) {
			throw new MAKException("Failed to save DBI to XML file " + xmlFile, e); //$NON-NLS-1$
		}
		catch (TransformerException e) {
			throw new MAKException("Failed to save DBI to XML file " + xmlFile, e); //$NON-NLS-1$
		}
		catch (CoreException e) {
			throw new MAKException("Failed to save DBI to XML file " + xmlFile, e); //$NON-NLS-1$
		}
		finally {
			IOUtils.closeQuietly(outputStream);
			IOUtils.closeQuietly(inputStream);
		}
	}

	/* (non-Javadoc)
	 * @see com.galtarel.mak.ui.common.tree.TreeNode#getTypeMask()
	 */
	public int getTypeMask() {
		return 0;
	}

	/**
	 * Allows joins only when the file held at least one index marked isJoin="true" when it was
	 * loaded, or when the entity is new. m_hasJoins is set only while loading and is never reset
	 * here, so removing every join index in the editor does not change the answer until the file
	 * is reloaded.
	 */
	public boolean canAddJoins() {
		boolean isNew = Projects.getEntity(m_dbiModel.getEditor().getFile()).isNewEntity();
		if(!m_hasJoins && !isNew) {
			return false;
		}
		else {
			return true;
		}
	}
}
