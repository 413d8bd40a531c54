/*
 * Builds a Velocity context from two XML documents, a program description passed in and a table
 * definition read from a file, and merges it into up to two templates to produce program text and
 * view-definition text. generate fills the context in a fixed order: getInputValues, getDBValues,
 * getMoreInputValues, then getMoreDBValues. The last of these reads the keyList, indexKeys and
 * panels entries that the earlier steps put into the context. Callers set the local file object
 * first, then call generate, then read the results through getContent and getViewDefContent.
 */
package com.galtarel.mak.core.program.generator;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.TimeAndDateUtil;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.XMLUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ProgramGenerator {

	private static final Logger LOG = Logger.getLogger(ProgramGenerator.class);
	/**
	 * Holds the merged output of Program.vm, and stays empty unless generate runs with gen_program
	 * set to true.
	 */
	private String m_content;
	/**
	 * Holds the merged output of the view-definition template, and stays empty unless gen_viewdef
	 * is true.
	 */
	private String m_viewDefContent;
	/**
	 * Input document whose root element carries the program name, the generation flags and the
	 * Panels and Tables children.
	 */
	private Document m_inputDoc;
	/**
	 * Path of the table-definition XML, which generate parses again on each call.
	 */
	private IPath m_xmlFilePath;
	/**
	 * Supplies the field assignments that getMoreDBValues groups by panel, and is only set through
	 * setLocalFileObject.
	 */
	private JavaFileObject m_localFileObject;
	


	/**
	 * Starts both outputs as empty strings so the getters never return null, even if generate is
	 * never called or skips a template.
	 */
	public ProgramGenerator(Document inputDocument, 
			IPath xmlFilePath, IProgressMonitor monitor) {
		this.m_inputDoc = inputDocument;
		this.m_content = "";
		this.m_viewDefContent = "";
		m_xmlFilePath = xmlFilePath;
		
	}

	/**
	 * Any failure, whether parsing, a missing XML value or a template error, is wrapped in a
	 * MAKException with the same message, so callers see a single exception type.
	 */
	public void generate() throws MAKException {

		try {
			
			Document xmlDoc = null;
			// The table definition comes from disk here and is not passed in, so the file must
			// exist and parse when generate runs.
			xmlDoc = XMLUtil.createDocumentFromFile(m_xmlFilePath.toFile());
		
			
			Properties p = new Properties();

			IPath templatePath = MAKCorePlugin.getPath("templates");
			// Velocity is set up through its static singleton, with templates loaded by name from
			// the plugin's templates directory.
			p.setProperty("file.resource.loader.path", templatePath.toString());
			Velocity.init(p);

			VelocityContext context = new VelocityContext();
			// The order of these calls matters, because getMoreDBValues reads keyList, indexKeys
			// and panels that the earlier calls stored.
			this.getInputValues(this.m_inputDoc, context);
			this.getDBValues(xmlDoc, context);
			this.getMoreInputValues(this.m_inputDoc, context);
			this.getMoreDBValues(xmlDoc, context);
			
			StringWriter w = new StringWriter();
			Template t = null;

			Element inputElement = this.m_inputDoc.getDocumentElement();
			// Boolean.parseBoolean returns false for a missing attribute (an empty string) or any
			// value other than "true" in any case, so that template is skipped.
			if(Boolean.parseBoolean(inputElement.getAttribute("gen_program"))){


				t = Velocity.getTemplate("Program.vm");
				t.merge(context, w);
				m_content = w.toString();

			}

			if(Boolean.parseBoolean(inputElement.getAttribute("gen_viewdef"))){
				// A new writer keeps the view-definition output apart from the program output, and
				// both templates share the same context.
				w = new StringWriter();
				t = Velocity.getTemplate("ViewDefinition Open.vm");
				t.merge(context, w);
				m_viewDefContent = w.toString();

			}

		} catch (MAKException e) {
			throw new MAKException("Could not generate program", e);
		} catch (ResourceNotFoundException e) {
			throw new MAKException("Could not generate program", e);
		} catch (ParseErrorException e) {
			throw new MAKException("Could not generate program", e);
		} catch (MethodInvocationException e) {
			throw new MAKException("Could not generate program", e);
		} catch (Exception e) {
			throw new MAKException("Could not generate program", e);
		}
	}

	

	public String getContent() {
		return m_content;
	}
	
	/**
	 * Collects, for every index in the table definition, a two-character suffix and its key
	 * columns, and puts them into the context for the templates. Each distinct key is stored once
	 * in keyList, keeping the order in which it first appears. Its field heading and type data are
	 * mapped by key name, so when several indexes repeat a key, the last lookup for it is the one
	 * kept.
	 */
	private void getDBValues (Document doc, VelocityContext context) 
	{	
		
		Element tableElmt = doc.getDocumentElement();

		NodeList indexesList = tableElmt.getElementsByTagName("table.indexes");
		// Only the first table.indexes element is used, and the code expects it to exist.
		Element indexesElmt = (Element) indexesList.item(0);

		NodeList indexList = indexesElmt.getElementsByTagName("index");
		
		List <String> indexNamesList = new ArrayList<String>();
		List <List<String>> indexKeysList = new ArrayList<List<String>>();
		List <String> keyList = new ArrayList<String>();
		Map<String, String> indexKeyFHMap = new HashMap<String, String>();
		Map <String, List<String>> dataForKeysMap = new  HashMap <String, List<String>>();
		

		
		int noOfIndexes = 0;
		for (int i = 0; i < indexList.getLength(); i++) 
		{
			Element indexElmt = (Element) indexList.item(i);
			String indexName = indexElmt.getAttribute("name");
			// Keeps the last two characters of the index name, so "TAB10" becomes "10", and the
			// name needs at least two characters.
			String indexSuffix = indexName.substring(indexName.length()-2, indexName.length());
			
			indexNamesList.add(indexSuffix);
			LOG.debug("Context: index '"+indexSuffix+"' added to indexNames");

			List<String> keysInIndexList = new ArrayList<String>();
			NodeList keysList = indexElmt.getElementsByTagName("keys");


			// Only the first keys element of each index is read.
			Element keysElmt = (Element) keysList.item(0);

			NodeList columnList = keysElmt.getElementsByTagName("column");
			for (int n = 0; n < columnList.getLength(); n++) 
			{
				Element columnElmt = (Element) columnList.item(n);  
				String columnName = columnElmt.getAttribute("name");
				// Keys are matched by the last four characters of the column name, so "XXNAME"
				// gives "NAME", and every column name needs at least four characters.
				String keyName = columnName.substring(columnName.length()-4, columnName.length());
				
				
				// Keys ending in CONO or DIVI, in any case, are left out of every list and map
				// built here.
				if(!(keyName.equalsIgnoreCase("CONO") || keyName.equalsIgnoreCase("DIVI"))){

					keysInIndexList.add(keyName);
					LOG.debug("Context: key '"+keyName+"' added to list of keys for index '"+indexName+"'");
					String keyFH = this.getFHForKey(doc, keyName);

					indexKeyFHMap.put(keyName, keyFH);

					if(!keyList.contains(keyName)){
						keyList.add(keyName);
					}
					LOG.debug("Context: key '"+keyName+"', FH = '"+keyFH+"'");
					dataForKeysMap.put(keyName, this.getDataForKey(doc, keyName));

				}

			}

			// An index whose only keys are CONO or DIVI still adds an empty list here and is still
			// counted in numberOfIndex.
			indexKeysList.add(keysInIndexList);
			noOfIndexes++;
			
		}
		
		context.put("keyList", keyList);
		LOG.debug("Context: keyList added");
		context.put("numberOfIndex", noOfIndexes); 
		LOG.debug("Context: numberOfIndex = '"+noOfIndexes+"'");
		context.put("indexNames" , indexNamesList); 
		LOG.debug("Context: indexNames added");
		context.put("indexKeys", indexKeysList);
		LOG.debug("Context: indexKeys added");
		context.put("indexFHKeys",indexKeyFHMap); 
		LOG.debug("Context: indexFHKeys added");
		context.put("indexKeysData", dataForKeysMap);
		LOG.debug("Context: indexKeysData added");

				

	}

	/**
	 * Returns the fieldHeading attribute of the first column in table.columns whose last four
	 * characters match the key, ignoring case. If no column matches it returns the literal "FHID".
	 */
	private String getFHForKey(Document doc, String key){
	
		
		Element tableElmt = doc.getDocumentElement();

		NodeList columnsList = tableElmt.getElementsByTagName("table.columns");
		Element columnsElmt = (Element) columnsList.item(0);

		NodeList columnList = columnsElmt.getElementsByTagName("column");
		for (int i = 0; i < columnList.getLength(); i++) 
		{
			Element columnElmt = (Element) columnList.item(i);  
			String columnName = columnElmt.getAttribute("name");
			String keyName = columnName.substring(columnName.length()-4, columnName.length());
			if(key.equalsIgnoreCase(keyName)){
				String fhid = columnElmt.getAttribute("fieldHeading");
				return fhid;
				
				
			}


		}

		return "FHID";

	}
	
	/**
	 * Describes the first matching column as a list of strings: the type tag name (or "int" or
	 * "double" for decimals), then maxLength, then fractionDigits for decimals only. For example,
	 * a decimal with fractionDigits 2 gives ["double", maxLength, "2"], and one with 0 gives
	 * ["int", maxLength, "0"]. It returns an empty list when no column matches.
	 */
	private List<String> getDataForKey(Document doc, String key){
	
		Element tableElmt = doc.getDocumentElement();

		NodeList columnsList = tableElmt.getElementsByTagName("table.columns");
		Element columnsElmt = (Element) columnsList.item(0);

		NodeList columnList = columnsElmt.getElementsByTagName("column");
		for (int i = 0; i < columnList.getLength(); i++) 
		{
			Element columnElmt = (Element) columnList.item(i);  
			String columnName = columnElmt.getAttribute("name");
			String keyName = columnName.substring(columnName.length()-4, columnName.length());
			if(key.equalsIgnoreCase(keyName)){
				List<String> dataList = new ArrayList<String>();
				
				NodeList typeList = columnElmt.getElementsByTagName("type");
				Element typeElement = (Element) typeList.item(0);
				// Child nodes include whitespace text, so only the first element child of the
				// first type element decides the result, and any later children are ignored.
				NodeList list = typeElement.getChildNodes();
				for(int n =0; n < list.getLength(); n++){
					
					Node contentNode = list.item(n);
					
					if(contentNode.getNodeType() == Node.ELEMENT_NODE) {
						
						Element contElm = (Element) contentNode;
						String columnType = contElm.getTagName();
						String maxLength = contElm.getAttribute("maxLength");
						
						if(columnType.equalsIgnoreCase("decimal")){
							String fractionDigits = contElm.getAttribute("fractionDigits");
							// fractionDigits must be a whole number, because a missing or empty
							// attribute makes parseInt throw NumberFormatException.
							int noOfDecimals = Integer.parseInt(fractionDigits);
							if(noOfDecimals > 0){
								columnType = "double";
							}
							else{
								
								columnType = "int";
							}
							
							dataList.add(columnType);
							dataList.add(maxLength);
							dataList.add(fractionDigits);
						}
						else{
							dataList.add(columnType);
							dataList.add(maxLength);
						}
						
						return dataList;
						
						
					}
					
				}

			}

		}

		return new ArrayList<String>();

	}
	
	/**
	 * Reads the program name, panel letters and table name from the input document into the
	 * context, and stamps the current date and time. A missing name, Panels, Panel, Tables or
	 * Table element raises MAKException.
	 */
	private void getInputValues(Document xmlDoc, VelocityContext context) 
			throws MAKException {

		try {

			Element programElement = xmlDoc.getDocumentElement();

			String pgmName = programElement.getAttribute("name");
			// getAttribute returns an empty string for a missing attribute, so the length check is
			// the case that actually triggers.
			if (pgmName == null || (pgmName.length() == 0)) {
				throw new MAKException("Attribute 'name' is missing for "
						+ programElement.getNodeName());
			}
			LOG.debug("Create new program '" + pgmName
					+ "'by wizard");
			context.put("pgmName", pgmName);
			LOG.debug("Context: pgmName = '" + pgmName + "'");

			// The description is a fixed string and does not come from the input document.
			String pgmDescription = "Work with tools (Education) ";


			context.put("pgmDescription", pgmDescription);
			LOG.debug("Context: pgmDescription = 'Work with tools (Education)'");

			String timeStamp = TimeAndDateUtil.getDateString() + " "
				+ TimeAndDateUtil.getTimeString();
			context.put("timeStamp", timeStamp);
			LOG.debug("Context: timestamp = '" + timeStamp + "'");
			
			List<String> panels = new ArrayList<String>();
			NodeList panelsList = programElement.getElementsByTagName("Panels");
			if (panelsList.getLength() == 0) 
			{
				throw new MAKException("Value 'Panels' is missing for "
						+ programElement.getNodeName());
			}

			Element panelsElement = (Element) panelsList.item(0);
			NodeList panelList = panelsElement.getElementsByTagName("Panel");
			if (panelList.getLength() == 0) 
			{
				throw new MAKException("Value 'Panels' is missing for "
						+ programElement.getNodeName());
			}
			for (int n = 0; n < panelList.getLength(); n++) 
			{
				Element panelElement = (Element) panelList.item(n);
				// Takes the text of the first child node, so each Panel element must contain text,
				// or getFirstChild returns null.
				String panelName = panelElement.getFirstChild().getNodeValue();
				panels.add(panelName);
				LOG.debug("Context: Panel '" + panelName
						+ "' is added to panels");
			}
			context.put("panels", panels);

			NodeList tablesList = programElement.getElementsByTagName("Tables");
			if (tablesList.getLength() == 0) 
			{
				throw new MAKException("Value 'Tables' is missing for "
						+ programElement.getNodeName());
			}

			for (int i = 0; i < tablesList.getLength(); i++) 
			{
				Element tablesElement = (Element) tablesList.item(i);
				NodeList tableList = tablesElement
						.getElementsByTagName("Table");
				if (tableList.getLength() == 0) 
				{
					throw new MAKException("Value 'Table' is missing for "
							+ programElement.getNodeName());
				}
				for (int n = 0; n < tableList.getLength(); n++) 
				{
					Element tableElement = (Element) tableList.item(n);
					String tableName = tableElement.getAttribute("name");
					// Keeps the last five characters of the table name, so the name must be at
					// least five characters long.
					String tableName5 = tableName.substring((tableName.length()-5), 
							tableName.length());
					// Each Table overwrites the same two context keys, so with several tables only
					// the last one is seen by the templates.
					context.put("tableName", tableName);
					context.put("tableName5", tableName5);
					LOG.debug("Context: tableName = '" + tableName
							+ "'");
				}
			}
			
		} catch (DOMException e) {
			throw new MAKException("Failed to get input values from XML", e);
		} catch (MAKException e) {
			throw new MAKException("Failed to get input values from XML", e);
		}
	}
	/**
	 * Derives names from the program name and copies the remaining root attributes into the
	 * context. The program name must have at least three characters, because the substrings below
	 * drop its third character.
	 */
	private void getMoreInputValues(Document inputXml, VelocityContext context)
	{
		Element programElement = inputXml.getDocumentElement();
		String pgmName = programElement.getAttribute("name");



		StringBuffer record = new StringBuffer();
		// Replaces the third character with "T", so a name "ABC123" gives the record "ABT123".
		record.append(pgmName.substring(0, 2));
		record.append("T");
		record.append(pgmName.substring(3));
		context.put("record", record.toString());
		LOG.debug("Context: record added = " + record.toString());

		StringBuffer langID = new StringBuffer();
		// Drops the third character and appends "01", so "ABC123" gives "AB12301".
		langID.append(pgmName.substring(0, 2));
		langID.append(pgmName.substring(3));
		langID.append("01");
		context.put("langID", langID.toString());

		LOG.debug("Context: langID added = " + langID.toString());

		// Unlike the timestamp in getInputValues, this date uses the compact yyMMdd pattern.
		String date = TimeAndDateUtil.getDateString("yyMMdd");
		context.put("date", date);
		LOG.debug("Context: date added = " + date);
		
		String user = MAKPreferences.getUser();
		context.put("user", user);
		LOG.debug("Context: user added = " + user);
		
		String actionNumber = programElement.getAttribute("action_number");
		context.put("actionNumber", actionNumber);
		LOG.debug("Context: actionNumber added = " + actionNumber);
		
		String actionNumberDescription = programElement.getAttribute("action_number_desc");
		context.put("actionNumberDescription", actionNumberDescription);
		LOG.debug("Context: actionNumberDescription added = " + actionNumberDescription);
		
		String customLanguageFilePrefix = programElement.getAttribute("cus_lng_prefix");
		context.put("customLanguageFilePrefix", customLanguageFilePrefix);
		LOG.debug("Context: customLanguageFilePrefix added = " + customLanguageFilePrefix);
		
		// The flags are copied as raw strings, so templates receive "true" or "false" text rather
		// than booleans.
		String genViewDef = programElement.getAttribute("gen_viewdef");
		context.put("gen_viewdef", genViewDef);
		LOG.debug("Context: gen_viewdef added = " + genViewDef);
		
		String genProgram = programElement.getAttribute("gen_program");
		context.put("gen_program", genProgram);
		LOG.debug("Context: gen_program added = " + genProgram);
	}

	/**
	 * Builds per-column maps from table.columns and sets up list, position and panel data for the
	 * templates. It depends on keyList, indexKeys and panels already being in the context, and
	 * reads field assignments from m_localFileObject.
	 */
	private void getMoreDBValues(Document dbXml, VelocityContext context){
		Element tableElement = dbXml.getDocumentElement();
		NodeList columnsList = tableElement.getElementsByTagName("table.columns");
		Element columnsElmt = (Element) columnsList.item(0);
		NodeList columnList = columnsElmt.getElementsByTagName("column");

		Map<String, String> columnsFieldHeading = new HashMap<String, String>();
		Map<String, Integer> fieldLengthDB =  new HashMap<String, Integer>();
		Map<String, Integer> fieldDecimalsDB =  new HashMap<String, Integer>();
		Map<String, String> fieldType =  new HashMap<String, String>();

		for (int i = 0; i < columnList.getLength(); i++) {

			Element columnElement = (Element) columnList.item(i);
			String columnName = columnElement.getAttribute("name");
			Element columnType = (Element) columnElement.getElementsByTagName("type").item(0);
			NodeList columnTypeDescList = columnType.getChildNodes();
			String columnFieldHeading = columnElement.getAttribute("fieldHeading");

			if (i == 0) {
				// The table prefix is taken from the first two characters of the first column's
				// name only.
				String tablePrefix = columnName.substring(0, 2);
				context.put("tablePrefix", tablePrefix);
				LOG.debug("Context: tablePrefix added = " + tablePrefix);
			}

			// Every map below is keyed by the column name without its first two characters, so
			// "XXNAME" is stored as "NAME".
			columnName = columnName.substring(2);


			for (int j = 0; j < columnTypeDescList.getLength(); j++) {

				if (columnTypeDescList.item(j).getNodeType() == Node.ELEMENT_NODE) {

					Element columnTypeDesc = (Element) columnTypeDescList.item(j);
					String columnFieldLength = columnTypeDesc.getAttribute("maxLength");

					// Decimal columns are marked "N" and get an entry for their decimals, while
					// every other type is marked "A" with no decimals entry.
					if ("decimal".equals(columnTypeDesc.getNodeName())) 
					{
						fieldDecimalsDB.put(columnName, Integer.parseInt(columnTypeDesc.getAttribute("fractionDigits")));
						fieldType.put(columnName,"N");
					}
					else
						fieldType.put(columnName,"A");

					// maxLength must be a whole number, and the break stops at the first element
					// child, as in getDataForKey.
					fieldLengthDB.put(columnName, Integer.parseInt(columnFieldLength));
					break;
				}
			}

			columnsFieldHeading.put(columnName, columnFieldHeading);

		}


		context.put("columnsFieldHeading" , columnsFieldHeading);
		LOG.debug("Context: columnsFieldHeading added");
		context.put("fieldLengthDB",fieldLengthDB);
		LOG.debug("Context: fieldLengthDB added");
		context.put("fieldDecimalsDB",fieldDecimalsDB);
		LOG.debug("Context: fieldDecimalsDB added");
		context.put("fieldType",fieldType);
		LOG.debug("Context: fieldType added");
		

		List<?> keyList = (List<?>) context.get("keyList");
		List<List<?>> lists = new ArrayList<List<?>>();

		// lists and listViewFields both refer to the same keyList object built in getDBValues.
		lists.add(keyList);
		LOG.debug("Context: lists added");
		context.put("lists", lists);

		context.put("listViewFields", keyList);
		LOG.debug("Context: listViewFields added");

		List <Integer> viewSelectors = new ArrayList<Integer>();
		// A single view selector, numbered 1, is supplied, and its heading below is a fixed
		// string.
		viewSelectors.add(new Integer(1));

		LOG.debug("Context: viewSelectors added");

		context.put("viewSelectors",viewSelectors);

		Map<Integer, String> viewSelectorHeadings = new HashMap<Integer, String>();
		viewSelectorHeadings.put(1, "WTO01CF");
		LOG.debug("Context: viewSelectorHeadings added");
		context.put("viewSelectorHeadings", viewSelectorHeadings);


		List<List<?>> positions = (List<List<?>>)context.get("indexKeys");

		// Only the key list of the first index is exposed, both as position1 and as the only entry
		// of positions, and neither is set when there are no indexes.
		if(positions != null && positions.isEmpty() == false){
			List<?> position1 =  (List<?>)positions.get(0);

			LOG.debug("Context: position1 added");
			context.put("position1", position1);

			positions = new ArrayList<List<?>>();
			positions.add(position1);
			LOG.debug("Context: positions added");
			context.put("positions",positions);
		}

		List<String> detailPanels = new ArrayList<String>();
		Iterator<String> iter = ((List<String>)context.get("panels")).iterator();
		while (iter.hasNext()){
			String panel = iter.next();
			// Panels named exactly A, B, C or D are left out, so each remaining panel becomes a
			// detail panel, each with the same fixed heading.
			if(!panel.matches("[ABCD]")){
				detailPanels.add(panel);
			}
		}

		LOG.debug("Context: detailPanels added");
		context.put("detailPanels",detailPanels);

		Map<String, String> panelsHeadings = new HashMap<String, String>();
		Iterator<String> iter1 = detailPanels.iterator();
		while (iter1.hasNext()){
			panelsHeadings.put(iter1.next(), "MX_0239");
		}

		LOG.debug("Context: panelsHeadings added");
		context.put("panelsHeadings",panelsHeadings);

		// panelsequence is the same list object as detailPanels, not a copy.
		List<String> panelsequence =  detailPanels;
		LOG.debug("Context: panelsequence added");
		context.put("panelsequence",panelsequence);

		Map<String, List<String>> panelFields =  new HashMap<String, List<String>>();

		// Requires setLocalFileObject to have been called with a JavaFileObject before generate,
		// because this dereferences the field.
		List<FieldAssignmentRecord> list = (List) this.m_localFileObject.getFieldAssignment();
		Iterator<String> iterPanels = detailPanels.iterator();
		while(iterPanels.hasNext()){
			String panelLetter = iterPanels.next();

			String panelName = "panel" + panelLetter;
			List<String> fieldList = new ArrayList<String>();

			// When there are no field assignments, no per-panel entries are created, and
			// panelFields stays empty.
			if(list != null){
				Iterator<FieldAssignmentRecord> iterFields = list.iterator();
				while (iterFields.hasNext()){
					FieldAssignmentRecord record = iterFields.next();
					// Records are matched by exact, case-sensitive panel letter, and each panel
					// keeps the order in which the records appear.
					if(record.getPanelName().equals(panelLetter)){
						fieldList.add(record.getField());
					}
				}

				LOG.debug("Context: "+panelName+ " added");
				context.put(panelName, fieldList);

				panelFields.put(panelLetter, fieldList);
			}
		}
		LOG.debug("Context: panelFields added");
		context.put("panelFields", panelFields);
	}

	public String getViewDefContent() {
		return this.m_viewDefContent;
	}

	/**
	 * Any argument that is not a JavaFileObject, null included, leaves the current value
	 * unchanged.
	 */
	public void setLocalFileObject(FileObject localFileObject) {
		if(localFileObject instanceof JavaFileObject)
		this.m_localFileObject = (JavaFileObject)localFileObject;
	}

}
