package com.galtarel.mak.core.model.language.tod;

import com.galtarel.mak.core.model.language.reader.LanguageConstants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;

/**
 * The class handles reading the Language IDs that are used in either Tool or View Definition
 * objects.  The language IDs are used with the Language Editor in order to guide the programmer to
 * obtain the correct variable that needs to be changed.  In a Tool the language IDs can be found
 * as a variable defined in the source code (as one of <coded value> variable type), while in a
 * View Definition the language IDs are used within the Panel tag using the langId attribute.
 */
public final class LanguageTODExtractor {
	
	public final static int PARSE_VIEWDEF = 0x000;
	public final static int PARSE_PROGRAM = 0x001;
	public final static String LANG_ID_ATT_NAME = "langId";
	public final static String PANEL_TAGNAME = "Panel";
	public final static String PANEL_ATT_NAME = "name";
	
	public final static QName QLANG_ID_ATT_NAME = new QName(LANG_ID_ATT_NAME);
	
	private static final Logger LOGGER = Logger.getLogger(LanguageTODExtractor.class);
	
	private IPath m_path;
	private int m_entityType;
	/** The list of language IDs that are found in the given object */
	private List<LanguageTODConstant> m_ids;
	/** The list of panels, filter to use (optional) */
	private List<String> m_panels;
	/** List of panels available - used with extractPanel() */
	private List<String> m_availablePanels;
	
	/**
	 * Creates a new LanguageTODExtractor object.
	 * 
	 * @param path - the location to the xml file (.tod) that will be analysed
	 * @param entityType - can be either PARSE_VIEWDEF or PARSE_PROGRAM
	 * @param panels - letters of the panels to use when parsing the view definition.  An empty or
	 * null filter accepts every panel.
	 */
	public LanguageTODExtractor(IPath path, int entityType, List<String> panels) {
		this.m_path = path;
		this.m_entityType = entityType;
		this.setPanelLetterFilters(panels);
		this.m_availablePanels = new ArrayList<String>();
	}
	
	/**
	 * Runs the Extractor which handles the parsing of the given object type (e.g View Definition or
	 * Tool) and it will store the found Language IDs in the Ids attribute.  Can be called once per
	 * object.
	 */
	public final void extract() {
		// Any entity type other than the two constants leaves m_ids unchanged.
		switch(this.m_entityType) {
			case PARSE_VIEWDEF:
				this.m_ids = this.extractViewDefConstants();
				break;
			case PARSE_PROGRAM:
				this.m_ids = this.extractProgramConstants();
		}
	}
	
	/**
	 * Runs the Extractor, but it will re-initialize and store the found panels found in the Panels
	 * attribute.  The method is only used with View Definition objects.  Can be called more then
	 * once per object.
	 */
	public final List<String> extractPanels() {
		// Only the panel list is refreshed; the language IDs returned by the parse are discarded,
		// so m_ids keeps the value from extract().
		this.m_availablePanels.clear();
		this.extractViewDefConstants();
		return this.m_availablePanels;
	}
	
	/**
	 * Gets the list of Language IDs that were found. 
	 */
	public List<LanguageTODConstant> getIds() {
		return m_ids;
	}
	
	/**
	 * Parsing of the Tool object is not supported; always returns null.
	 */
	private List<LanguageTODConstant> extractProgramConstants() {
		return null;
	}
	
	/**
	 * Handles the parsing for the View Definition object (<panel>).
	 */
	private List<LanguageTODConstant> extractViewDefConstants() {
		FileInputStream fin = null;

		try {
			fin = new FileInputStream(this.m_path.toFile());
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities in the .tod file are not resolved.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLEventReader xmlReader = null;
			try {
				xmlReader = factory.createXMLEventReader(fin);
				// The inner finally closes the event reader before the outer finally closes the
				// file stream.
				return this.parseViewDefXML(xmlReader);
			} catch(XMLStreamException ex) {
				LOGGER.error(ex);
			} finally {
				this.closeXMLReader(xmlReader);
			}
		} catch(FileNotFoundException ex) {
			LOGGER.error(ex);
			return null;
		} finally {
			IOUtils.closeQuietly(fin);
		}
		
		// A stream error while parsing ends here, so the caller gets null rather than an empty
		// list.
		return null;
	}
	
	/**
	 * Handles the closing of the XMLReader.
	 */
	private void closeXMLReader(XMLEventReader xmlReader) {
		try {
			if(xmlReader != null) {
				xmlReader.close();
			}
		} catch(XMLStreamException ex) {
			LOGGER.error(ex); 
		}
	}
	
	/**
	 * Handles the parsing for the View Definition object (<panel>).
	 */
	private List<LanguageTODConstant> parseViewDefXML(XMLEventReader xmlReader) throws XMLStreamException {
		XMLEvent xmlEvent = null;
		// Keyed by parent ID, so an ID that appears more than once is kept once, with the panel
		// letter of its last occurrence. The order of the returned list is not defined.
		Map<String, LanguageTODConstant> ids = new HashMap<String, LanguageTODConstant>();
		
		String panelLetter = null;
		while(xmlReader.hasNext()) {
			xmlEvent = xmlReader.nextEvent();
			if(xmlEvent.isStartElement()) {
				StartElement element = (StartElement)xmlEvent;
				// Attributes are handled in the order the reader returns them. A langId on the
				// Panel element is matched against the letter set by that element's name only if
				// name comes first.
				Iterator<?> iter = element.getAttributes();
				while(iter.hasNext()) {
					Attribute att = (Attribute) iter.next();
					QName name = att.getName();
					if(PANEL_TAGNAME.equals(element.getName().toString()) &&
						PANEL_ATT_NAME.equals(name.toString())) {
						// Start of panel tag, set panel letter
						String panelName = att.getValue();
						// The letter is the second-to-last character of the panel name. For
						// example, "ABCDE" gives "D". The name must be at least two characters
						// long.
						panelLetter = panelName.substring(panelName.length()-2, panelName.length()-1);
						if(!this.m_availablePanels.contains(panelLetter)) {
							this.m_availablePanels.add(panelLetter);
						}
					}
					// Outside a panel the letter is null. Such IDs pass only when no filter is
					// set.
					if(LANG_ID_ATT_NAME.equals(name.toString()) && this.isWithinPanel(panelLetter)) {
						// Is a Constant Language tags, check panel filter
						String id = LanguageConstants.getParentId(att.getValue());
						ids.put(id, new LanguageTODConstant(id, panelLetter));
					}
				}
			} else if(xmlEvent.isEndElement()){
				EndElement element = (EndElement)xmlEvent;
                // Any closing Panel clears the letter, including an inner one inside a nested
                // panel.
                if(PANEL_TAGNAME.equals(element.getName().toString())) {
					panelLetter = null;
				}
			}
		}
		
		return new ArrayList<LanguageTODConstant>(ids.values());
	}
	
	private boolean isWithinPanel(String panelLetter) {
		// A null or empty filter accepts every panel, including IDs found outside a panel.
		if(this.m_panels == null || this.m_panels.size() == 0) {
			return true;
		}
		return this.m_panels.contains(panelLetter);
	}
	
	/**
	 * Sets the <panel letter> filters; which panel letter to use since the first letter may be W
	 * which is originating from a Parent view definition.   
	 */
	public final void setPanelLetterFilters(List<String> panels) {
		this.m_panels = panels;
	}

}
