/*
 * Collects the action logs that a tempfix depends on and writes them as a "dependencies" XML
 * element for a single component. Adding lists merges them into a set, so each log is kept once.
 * When serialized, each stored log contributes a "dependency" child, carrying a component
 * attribute and the log id, for every listed component equal to the one given to the constructor.
 * SAX errors are logged rather than thrown, so a failure can leave the XML incomplete.
 */
package com.galtarel.mak.core.movex.tempfix;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.util.XMLProvider;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public final class ActionLogDependencies implements XMLProvider {

	private static final Logger LOGGER = Logger.getLogger(ActionLogDependencies.class);
	
	private static final String GROUP_ELEMENT_NAME = "dependencies";
	private static final String ELEMENT_NAME = "dependency";
	private Set<ActionLog> m_dependencyLogs;
	private String m_component;
	
	public ActionLogDependencies(String component) {
		m_component = component;
		m_dependencyLogs = new HashSet<ActionLog>();
	}
	
	public void add(List<ActionLog> actionLogs) {
		// Set semantics drop logs that are already held, so the same log added through several
		// dependencies is written once per matching component.
		m_dependencyLogs.addAll(actionLogs);
	}
	
	@Override
	public void serializeAsXML(XMLSerializer serializer) {
		try {
			serializer.startElement(GROUP_ELEMENT_NAME, null);
			for (Iterator<ActionLog> iterator = m_dependencyLogs.iterator(); iterator.hasNext(); ) {
				ActionLog log = iterator.next();
				// Logs that do not list this component produce no child element. The order of the
				// children follows the HashSet's iteration order.
				for (String component : log.listComponents()) {
					if (m_component.equals(component)) {
						serializeAction(serializer, log, component);
					}
				}
			}
			serializer.endElement(GROUP_ELEMENT_NAME);
		} catch (SAXException e) {
			LOGGER.error("Failed to add action dependencies to XML", e);
		}
	}
	
	private void serializeAction(XMLSerializer serializer, ActionLog log, String component) {
		try {
			AttributesImpl attrs = new AttributesImpl();
			attrs.addAttribute("", "", "component", "", component);
			serializer.startElement("", "", ELEMENT_NAME, attrs);
			// The log id is written as the element's text content.
			serializer.characters(log.getId().toCharArray(), 0, log.getId().length());
			serializer.endElement(ELEMENT_NAME);
		} catch (SAXException e) {
			LOGGER.error(new StringBuilder("Failed to add dependency action ").append(log).append(" to XML").toString());
		}
	}
	
}
