/*
 * Manages one XML action log file whose location encodes its state: the last four path segments
 * are the fix folder, component, MAK status and a file name of the form id or id_user. The
 * constructor only parses the path. Header fields are cached lazily by init() and load(), and
 * entries queued with addEntries or remove are written by save(), which then reloads the caches
 * from the file. Status, user and component changes rename or move the file with moveTo and
 * moveFile, and those methods save again so the XML headers match the new location.
 * promoteFromHFix rewrites HFix names inside the file and saves it under a TFix or VFix folder.
 */
package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.MAKUtil;
import com.galtarel.mak.core.movex.MovexCst;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.MAKUtilException;
import com.galtarel.mak.util.XMLLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Two logs are equal, hash alike and sort by their id alone, so logs in different folders with the
 * same id count as the same log.
 */
public final class ActionLog implements Comparable<ActionLog> {

    public static final String PRODUCT = "Movex";

    /**
     * Used by both formatTimestamp and dateToString, which give a four-digit year, month and day,
     * then 24-hour time down to seconds.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    protected static final Logger LOGGER = Logger.getLogger(ActionLog.class);

    /**
     * Substituted as the user when an empty user is set while LPD is enabled; isInUse treats it
     * like no user at all.
     */
    private static final String TELLUSMAK = "TELLUSMAK";

    /**
     * The IPath constants are only used as text: an IPath joins its segments with "/", so
     * XPATH_COMPONENT becomes the relative XPath "logfile/session/component", which is evaluated
     * from the document node.
     */
    private static final IPath XPATH_ROOT = new Path("logfile");

    private static final IPath XPATH_HEAD = XPATH_ROOT.append("head");

    private static final IPath XPATH_PLATFORM = XPATH_HEAD.append("platform");

    private static final IPath XPATH_PRODUCT = XPATH_HEAD.append("product");

    private static final IPath XPATH_SESSION = XPATH_ROOT.append("session");

    private static final IPath XPATH_OPERATION = XPATH_SESSION.append("operation");

    private static final IPath XPATH_ID = XPATH_SESSION.append("id");

    private static final IPath XPATH_DESCRIPTION = XPATH_SESSION.append("description");

    private static final IPath XPATH_TIMESTAMP = XPATH_SESSION.append("timestamp");

    private static final IPath XPATH_ENVIRONMENT = XPATH_SESSION.append("environment");

    private static final IPath XPATH_NAME = XPATH_SESSION.append("name");

    private static final IPath XPATH_MAKSTATUS = XPATH_SESSION.append("makstatus");

    private static final IPath XPATH_COMPONENT = XPATH_SESSION.append("component");

    private XMLLog m_xmlLog;

    private String m_id;

    /**
     * Every file entry read by the last load, in document order, with duplicates kept.
     */
    private List<ActionLogEntry> m_existing;

    /**
     * The same entries keyed by ActionLogEntry.toString(); entries with equal strings collapse to
     * the last one loaded.
     */
    private Map<String, ActionLogEntry> m_distinctEntries;

    /**
     * Pending changes that only reach the file when save() runs, either directly or through a
     * move; save clears both lists.
     */
    private List<ActionLogEntry> m_toBeAdded;

    private List<ActionLogEntry> m_toBeRemoved;

    private String m_platform;

    private String m_product;

    private String m_operation;

    private String m_description;

    private String m_timestamp;

    private String m_environment;

    private String m_user;

    private String m_makStatus;

    /**
     * Current file location; it is replaced after every successful rename, and the id, user,
     * folder, component and status fields are re-parsed from it.
     */
    private IPath m_logPath;

    private String m_component;

    private String m_fixFolder;

    /**
     * The text before the first underscore of each component name read from the file, for example
     * HFix.
     */
    private Set<String> m_internalFixTypes;

    /**
     * Component names in the order they were first met in the file, without duplicates.
     */
    private Set<String> m_components;

    /**
     * The path must be assigned before the two parse calls, which read it. Nothing is read from
     * the XML here; headers and entries are loaded on first use through init().
     */
    public ActionLog(IPath actionLogFile) {
        m_id = "";
        m_logPath = actionLogFile;
        parseIdAndUser();
        parseFolderInfo();
        m_existing = new ArrayList<ActionLogEntry>();
        m_distinctEntries = new HashMap<String, ActionLogEntry>();
        m_toBeAdded = new ArrayList<ActionLogEntry>();
        m_toBeRemoved = new ArrayList<ActionLogEntry>();
        m_internalFixTypes = new HashSet<String>();
        m_xmlLog = new XMLLog(actionLogFile.toFile());
        m_components = new LinkedHashSet<String>();
    }

    // Path layout: .../<fixFolder>/<component>/<makStatus>/<file>
    private void parseFolderInfo() {
        // For ".../HFix/MVX/development/ID1_U1.xml" this yields status development, component MVX
        // and fix folder HFix. A path with fewer than four segments fails with
        // ArrayIndexOutOfBoundsException.
        String[] segments = m_logPath.segments();
        int i = segments.length - 1;
        i--;
        m_makStatus = segments[i];
        i--;
        m_component = segments[i];
        i--;
        m_fixFolder = segments[i];
    }

    private void parseIdAndUser() {
        // The limit of 2 keeps any further underscores in the user part: "ID1_U_2.xml" gives id
        // "ID1" and user "U_2", while "ID1.xml" gives an empty user.
        String[] tokens = m_logPath.removeFileExtension().lastSegment().split("_", 2);
        if (tokens.length == 2) {
            m_id = tokens[0];
            m_user = tokens[1];
        } else if (tokens.length == 1) {
            m_id = tokens[0];
            m_user = "";
        } else {
            throw new RuntimeException("Failed to parse id and user from " + m_logPath);
        }
    }

    /**
     * Headers are written before entries, and after a successful write the queues are cleared and
     * load() refreshes every cache from the saved file. A save conflict is retried after 100 ms,
     * for at most 11 attempts in total; an interrupted sleep is ignored, and any MAKUtilException
     * fails at once.
     */
    public void save() throws MAKException {
        int retries = 0;
        while (true) {
            try {
                Document document = m_xmlLog.load();
                setHeaders(document);
                setEntries(document);
                m_xmlLog.save(true);
                m_toBeAdded.clear();
                m_toBeRemoved.clear();
                load();
                if (Profiler.isEnabled()) {
                    Profiler.trace("Saved action log " + getId());
                }
                break;
            } catch (XMLLog.SaveConflictException e) {
                // retries counts the attempts already repeated, so the eleventh conflict is the
                // one that throws.
                if (retries >= 10) {
                    throw new MAKException("Failed to save action log " + getId() + " due to a save conflict", e);
                }
                retries++;
                try {
                    // Sleep some arbitrary time and then retry the saving procedure
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // Ignore
                }
            } catch (MAKUtilException e) {
                throw new MAKException("Failed to save action log " + getId(), e);
            }
        }
    }

    private void setEntries(Document document) throws MAKException {
        // Additions are applied before removals. An entry queued in both lists is therefore
        // appended and then removed again, because removal deletes every matching file element.
        setAddedEntries(document);
        setRemovedEntries(document);
    }

    /**
     * Component elements are cached per component for the duration of this call. Once a component
     * has no file children left, it is detached and dropped from the cache. A later entry for that
     * component then finds no element and is skipped.
     */
    private void setRemovedEntries(Document document) throws MAKException {
        Map<String, Element> components = new HashMap<String, Element>();
        for (int i = 0; i < m_toBeRemoved.size(); i++) {
            ActionLogEntry entry = m_toBeRemoved.get(i);
            Element componentElement = components.get(entry.getComponent());
            if (componentElement == null) {
                componentElement = getComponentElement(document, entry.getComponent());
                components.put(entry.getComponent(), componentElement);
            }
            if (componentElement != null) {
                Element node = null;
                // Repeats until nothing matches, so duplicate file elements for the same entry are
                // all removed.
                while ((node = findFileElement(componentElement, entry)) != null) {
                    componentElement.removeChild(node);
                }
                try {
                    NodeList fileElements = XPathAPI.selectNodeList(componentElement, "file");
                    if (fileElements.getLength() <= 0) {
                        componentElement.getParentNode().removeChild(componentElement);
                        components.remove(entry.getComponent());
                    }
                } catch (DOMException e) {
                    LOGGER.warn("Failed to remove component element " + entry.getComponent(), e);
                } catch (TransformerException e) {
                    LOGGER.warn("Failed to remove component element " + entry.getComponent(), e);
                }
            }
        }
    }

    /**
     * Matches on type and filename, and on targetpath only when the file element has targetpath
     * text. Because addElement stores no text for values of one character or less, such entries
     * match here through the "not(targetpath/text())" branch.
     */
    private Element findFileElement(Element parent, ActionLogEntry entry) throws MAKException {
        try {
            StringBuffer xpath = new StringBuffer();
            xpath.append("file[type/text()='").append(entry.getType()).append("' and filename/text()='").append(
                    entry.getFileName()).append("' and (targetpath/text()='").append(entry.getTargetPath()).append("'").append(
                    " or not(targetpath/text()))]");
            return (Element) XPathAPI.selectSingleNode(parent, xpath.toString());
        } catch (TransformerException e) {
            throw new MAKException("Could not find file entry " + entry.getTargetPath() + "/" + entry.getFileName() + " ("
                    + entry.getComponent() + ") in action log " + getId(), e);
        }
    }

    /**
     * Each queued entry becomes a new file element, with no check for an existing identical one. A
     * missing component element is created only once per component in each call.
     */
    private void setAddedEntries(Document document) throws MAKException {
        Map<String, Element> components = new HashMap<String, Element>();
        for (int i = 0; i < m_toBeAdded.size(); i++) {
            ActionLogEntry entry = m_toBeAdded.get(i);
            Element componentElement = components.get(entry.getComponent());
            if (componentElement == null) {
                componentElement = getComponentElement(document, entry.getComponent());
                if (componentElement == null) {
                    componentElement = createComponentElement(document, entry);
                }
                components.put(entry.getComponent(), componentElement);
            }
            componentElement.appendChild(createFileElement(document, entry));
        }
    }

    /**
     * Text is added only when the trimmed value is longer than one character: null, blank and
     * single-character values such as status "A" give an empty element. The element itself is
     * always appended, so every file element has all seven children, which
     * getElementTextValueFromParent relies on when reading.
     */
    private void addElement(Document document, Element parent, String name, String value) {
        Element element = document.createElement(name);
        if (value != null && value.trim().length() > 1) {
            element.appendChild(document.createTextNode(value));
        }
        parent.appendChild(element);
    }

    /**
     * The child order here is the order written to the file; reading is by tag name, so readers do
     * not depend on it.
     */
    private Element createFileElement(Document document, ActionLogEntry entry) {
        Element fileElement = document.createElement("file");
        addElement(document, fileElement, "description", entry.getDescription());
        addElement(document, fileElement, "filename", entry.getFileName());
        addElement(document, fileElement, "operation", entry.getOperation());
        addElement(document, fileElement, "status", entry.getStatus());
        addElement(document, fileElement, "targetpath", entry.getTargetPath());
        addElement(document, fileElement, "timestamp", entry.getTimestamp());
        addElement(document, fileElement, "type", entry.getType());
        return fileElement;
    }

    private Element getComponentElement(Document document, String component) throws MAKException {
        try {
            // For fix folder HFix, id ID1 and component MVX, this selects
            // "logfile/session/component[name/text()='HFix_ID1_MVX']".
            return (Element) XPathAPI.selectSingleNode(document, XPATH_COMPONENT + "[name/text()='"
                    + createComponentName(component) + "']");
        } catch (TransformerException e) {
            throw new MAKException("Could not find component " + component + " in action log " + getId(), e);
        }
    }

    /**
     * loadEntries reverses this composite through parseComponentName and parseFixTypeName, and
     * getFix reads its first and last tokens.
     */
    private String createComponentName(String component) {
        return m_fixFolder + "_" + m_id + "_" + component;
    }

    private Element createComponentElement(Document document, ActionLogEntry entry) throws MAKException {
        // getElement creates the logfile root and session element when the document lacks them.
        // The new component takes its timestamp and status from the first entry queued for it.
        Element sessionElement = getElement(document, XPATH_SESSION);
        Element componentElement = document.createElement("component");
        sessionElement.appendChild(componentElement);
        addElement(document, componentElement, "name", createComponentName(entry.getComponent()));
        addElement(document, componentElement, "timestamp", entry.getTimestamp());
        addElement(document, componentElement, "status", entry.getStatus());
        return componentElement;
    }

    /**
     * Each header element is created if missing, even when its field is null; setText then leaves
     * it empty. A blank timestamp is set to the current time and kept in the field, so later saves
     * write the same value.
     */
    private void setHeaders(Document document) throws MAKException {
        setText(document, XPATH_PLATFORM, m_platform);
        setText(document, XPATH_PRODUCT, m_product);
        setText(document, XPATH_ID, m_id);
        setText(document, XPATH_OPERATION, m_operation);
        setText(document, XPATH_DESCRIPTION, m_description);
        if (m_timestamp == null || m_timestamp.trim().length() <= 0) {
            m_timestamp = formatTimestamp(new Date());
        }
        setText(document, XPATH_TIMESTAMP, m_timestamp);
        setText(document, XPATH_ENVIRONMENT, m_environment);
        setText(document, XPATH_NAME, m_user);
        setText(document, XPATH_MAKSTATUS, m_makStatus);
    }

    /**
     * The working component starts as the log's current one. Each acceptable entry component
     * replaces it unless it is already "MVX", so MVX sticks once chosen. With current component
     * "new" and entries A, MVX, B, it goes A, then MVX, and B leaves it at MVX. Any MAKException
     * clears the whole queue, including entries queued by earlier calls.
     */
    public void addEntries(ActionLogEntries entries) throws ActionLogException {

        try {
            if (!isAddingEntriesAllowed()) {
                String msg = "Could not add entries to '" + getId() + "' since it is in status '" + m_makStatus + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                throw new ActionLogException(msg);
            }
            String component = getComponent();
            Iterator<ActionLogEntry> i = entries.iterator();
            while (i.hasNext()) {
                ActionLogEntry entry = i.next();
                checkEntry(entry);
                // isOKToAddComponent checks the log's stored component, not the local choice, so
                // with a stored "new" every entry component counts as acceptable.
                if ((isOKToAddComponent(entry.getComponent()) || entry.getComponent().equals("MVX")
                        || MAKUtil.isMarketComponent(entry.getComponent()) || MAKUtil.isIndustryComponent(entry.getComponent()))
                        && !"MVX".equals(component)) {
                    component = entry.getComponent();
                }
                m_toBeAdded.add(entry);
            }
            // A created log, or one whose component changes, moves to development under fix folder
            // 0. The move saves, which writes the queued entries; otherwise they stay queued until
            // save() is called.
            boolean isNew = m_makStatus.equals("created");
            if (isNew || !m_component.equals(component)) {
                moveTo(MovexCst.getFixFolder(0), component, "development");
                // After the move the status is development, so isNew() inside setUser is false,
                // and the user only changes if the current one is empty or TELLUSMAK.
                if (isNew && MAKPreferences.getUser().length() > 0) {
                    setUser(MAKPreferences.getUser());
                }
            }
        } catch (MAKException e) {
            m_toBeAdded.clear();
            throw new ActionLogException("Failed to add action log entries", e);
        }
    }

    private void checkEntry(ActionLogEntry entry) throws ActionLogException {

        if (entry == null) {
            throw new ActionLogException("An action log entry was null and could not be added to the action log " + getId());
        }
        if (entry.getComponent() == null) {
            throw new ActionLogException("Component information is missing in the supplied action log entry");
        }
    }

    /**
     * Logs in status created may always take entries; in any other status they may only when they
     * sit in the fix folder returned by MovexCst.getFixFolder(0).
     */
    public boolean isAddingEntriesAllowed() {
        if (!m_makStatus.equals("created")) {
            if (!m_fixFolder.equals(MovexCst.getFixFolder(0))) {
                return false;
            }
        }
        return true;
    }

    public boolean exists() {
        return m_xmlLog.exists();
    }

    /**
     * Caches are cleared first, so a failed or empty load leaves them empty. A document with no
     * child nodes leaves the header fields unchanged. The status always comes from the path, never
     * from the XML.
     */
    private void load() throws MAKException {
        try {
            m_existing.clear();
            m_distinctEntries.clear();
            m_internalFixTypes.clear();
            m_components.clear();
            Document document = m_xmlLog.load();
            if (document.hasChildNodes()) {
                loadHeaders(document);
                loadComponents(document);
            }
        } catch (MAKUtilException e) {
            throw new MAKException("Failed to load action log", e);
        }
    }

    /**
     * Missing elements give "". The user is overwritten with the file's name element, which may
     * differ from the user part of the file name.
     */
    private void loadHeaders(Document document) throws MAKException {
        m_platform = getElementTextValue(document, XPATH_PLATFORM);
        m_product = getElementTextValue(document, XPATH_PRODUCT);
        m_operation = getElementTextValue(document, XPATH_OPERATION);
        m_description = getElementTextValue(document, XPATH_DESCRIPTION);
        m_timestamp = getElementTextValue(document, XPATH_TIMESTAMP);
        m_environment = getElementTextValue(document, XPATH_ENVIRONMENT);
        m_user = getElementTextValue(document, XPATH_NAME);
    }

    private void loadComponents(Document document) throws MAKException {
        try {
            NodeList componentElements = XPathAPI.selectNodeList(document, XPATH_COMPONENT.toString());
            for (int i = 0; i < componentElements.getLength(); i++) {
                loadEntries((Element) componentElements.item(i));
            }
        } catch (TransformerException e) {
            throw new MAKException("Could not load components from action log " + getId(), e);
        }
    }

    /**
     * A name of "HFix_ID1_MVX" gives component MVX and fix type HFix. A name that does not fit
     * this form throws and stops the whole load, leaving the entries read so far in the caches.
     */
    private void loadEntries(Element componentElement) throws MAKException {
        String nodeText = getElementTextValue(componentElement, new Path("name"));
        String component = parseComponentName(nodeText);
        m_components.add(component);
        String fixType = parseFixTypeName(nodeText);
        m_internalFixTypes.add(fixType); // Parse fix type (HFix/TFix)
        try {
            NodeList fileElements = XPathAPI.selectNodeList(componentElement, "file");
            long time = System.currentTimeMillis();
            int i;
            for (i = 0; i < fileElements.getLength(); i++) {
                loadEntry((Element) fileElements.item(i), component, fixType);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Load " + i + " entries. Took: " + (System.currentTimeMillis() - time) + "ms, "
                        + (i > 0 ? (System.currentTimeMillis() - time) / i : 0) + "ms per entry.");
            }
        } catch (TransformerException e) {
            throw new MAKException("Could not load entries from component " + component + " in action log " + getId(), e);
        }
    }

    private void loadEntry(Element fileElement, String component, String fixType) {
        ActionLogEntry entry = new ActionLogEntry();
        entry.setComponent(component);
        entry.setFixType(fixType);
        entry.setDescription(getElementTextValueFromParent(fileElement, "description"));//$NON-NLS-1$
        entry.setFileName(getElementTextValueFromParent(fileElement, "filename"));//$NON-NLS-1$
        entry.setOperation(getElementTextValueFromParent(fileElement, "operation"));//$NON-NLS-1$
        entry.setStatus(getElementTextValueFromParent(fileElement, "status"));//$NON-NLS-1$
        entry.setTargetPath(getElementTextValueFromParent(fileElement, "targetpath"));//$NON-NLS-1$
        entry.setTimestamp(getElementTextValueFromParent(fileElement, "timestamp"));//$NON-NLS-1$
        entry.setType(getElementTextValueFromParent(fileElement, "type"));//$NON-NLS-1$
        m_existing.add(entry);
        m_distinctEntries.put(entry.toString(), entry);
    }

    /**
     * Finds the first descendant with that tag, not only direct children. The element must exist,
     * since a null item(0) would fail on getFirstChild. Only the first child node's value is
     * returned, and "" for an empty element.
     */
    private String getElementTextValueFromParent(Element node, String path) {
        NodeList nodes = node.getElementsByTagName(path);
        Node n = nodes.item(0);
        Node t = n.getFirstChild();
        if (t != null) {
            return n.getFirstChild().getNodeValue();
        }
        return "";
    }

    private String getElementTextValue(Node node, IPath xpath) throws MAKException {
        try {
            // For XPATH_ID this evaluates "logfile/session/id/text()". A missing element and an
            // empty one both give "".
            Text text = (Text) XPathAPI.selectSingleNode(node, xpath + "/text()");
            if (text == null) {
                return "";
            } else {
                return text.getNodeValue();
            }
        } catch (TransformerException e) {
            throw new MAKException("Could not get text value from xpath " + xpath + " in log " + getId(), e);
        }
    }

    private static String formatTimestamp(Date timestamp) {
        return new SimpleDateFormat(DATE_FORMAT).format(timestamp);
    }

    /**
     * Replaces the first text node if there is one, otherwise appends a new one; a null element or
     * text leaves the document untouched.
     */
    private void setText(Document document, Element element, String text) throws MAKException {
        if (element == null || text == null) {
            return;
        }
        try {
            Text textNode = (Text) XPathAPI.selectSingleNode(element, "text()");
            if (textNode == null) {
                textNode = document.createTextNode(text);
                element.appendChild(textNode);
            } else {
                textNode.setNodeValue(text);
            }
        } catch (TransformerException e) {
            throw new MAKException("Could not set text '" + text + "' on " + element.getNodeName() + " in action log " + getId(),
                    e);
        }
    }

    private void setText(Document document, IPath xpath, String text) throws MAKException {
        Element element = getElement(document, xpath);
        if (element == null) {
            return;
        }
        setText(document, element, text);
    }

    /**
     * Missing elements are created recursively from the top down. For an empty document and
     * XPATH_PLATFORM it creates logfile as the document root, then head under it, then platform. A
     * single-segment path is appended directly to the document.
     */
    private Element getElement(Document document, IPath xpath) throws MAKException {
        try {
            Element element = (Element) XPathAPI.selectSingleNode(document, xpath.toString());
            if (element == null) {
                element = document.createElement(xpath.lastSegment());
                if (xpath.segmentCount() == 1) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Creating document root " + element.getNodeName());
                    }
                    document.appendChild(element);
                } else {
                    getElement(document, xpath.removeLastSegments(1)).appendChild(element);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Creating element " + element.getNodeName());
                    }
                }
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Found element " + element.getNodeName());
            }
            return element;
        } catch (TransformerException e) {
            throw new MAKException("Could not create " + xpath + " in action log " + getId(), e);
        }
    }

    /**
     * init() only loads while m_existing is empty, so a log with no entries is re-read on every
     * call; otherwise the cache from the last load or save is returned.
     */
    public ActionLogEntry[] listEntries() {
        init();
        return m_existing.toArray(new ActionLogEntry[m_existing.size()]);
    }

    /**
     * The order follows the HashMap and is not related to document order.
     */
    public ActionLogEntry[] listDistinctEntries() {
        init();
        return m_distinctEntries.values().toArray(new ActionLogEntry[m_distinctEntries.size()]);
    }

    /**
     * The entries are only queued, and the file changes on the next save; the dependency on the
     * system is removed at once.
     */
    public void remove(ActionLogEntity entity, MovexSystem system) {
        ActionLogEntry[] entries = entity.listEntries();
        for (int i = 0; i < entries.length; i++) {
            m_toBeRemoved.add(entries[i]);
        }
        system.removeDependency(entity);
    }

    private String parseComponentName(String compositeName) throws MAKException {
        if (compositeName != null) {
            // The id must appear after at least one character, and the component starts one
            // separator past it: "HFix_ID1_MVX" with id ID1 finds index 5, skips to 9 and returns
            // "MVX". Nothing after the id throws.
            int index = compositeName.indexOf(getId());
            if (index > 0) {
                index = index + getId().length() + 1;
                if (index < compositeName.length()) {
                    return compositeName.substring(index);
                }
            }
        }
        throw new MAKException("Invalid component name '" + compositeName + "' in action log '" + getId() + "'");
    }

    private String parseFixTypeName(String compositeName) throws MAKException {
        if (compositeName != null) {
            // Returns the text before the first underscore, which createComponentName fills with
            // the fix folder.
            int index = compositeName.indexOf("_");
            if (index > 0) {
                return compositeName.substring(0, index);
            }
        }
        throw new MAKException("Invalid component name " + compositeName);
    }

    /**
     * Get the stored description. <b>Since this operation will load the description, modifications may be performed in between.
     * </b>
     */
    public String getDescription() {
        // The value is cached once it is non-null; a load failure caches "", and a document with
        // no child nodes leaves it null, so the next call reads the file again.
        if (m_description == null) {
            reloadDescription();
        }
        return m_description;
    }

    private void reloadDescription() {
        try {
            Document document = m_xmlLog.load();
            if (document.hasChildNodes()) {
                m_description = getElementTextValue(document, XPATH_DESCRIPTION);
            }
        } catch (MAKUtilException e) {
            m_description = ""; //$NON-NLS-1$
        } catch (MAKException e) {
            m_description = ""; //$NON-NLS-1$
        }
    }

    public String getEnvironment() {
        init();
        return m_environment;
    }

    public String getFixFolderName() {
        return m_fixFolder;
    }

    public String getId() {
        return m_id;
    }

    public String getOperation() {
        init();
        return m_operation;
    }

    /**
     * Load errors are only logged, so the getters that call this may return null or earlier
     * values.
     */
    private void init() {
        if (m_existing.isEmpty()) {
            try {
                load();
            } catch (MAKException e) {
                LOGGER.error("Failed to initialize action log" + m_id, e);
            }
        }
    }

    public String getPlatform() {
        init();
        return m_platform;
    }

    public String getProduct() {
        init();
        return m_product;
    }

    public String getTimestamp() {
        init();
        return m_timestamp;
    }

    public String getUser() {
        // Does not load the file; the value comes from the file name or from an earlier load.
        if (isEmpty(m_user)) {
            return "";
        }
        return m_user;
    }

    public String getMakStatus() {
        if (m_makStatus != null) {
            return m_makStatus;
        }
        return "";
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public void setEnvironment(String environment) {
        m_environment = environment;
    }

    public void setFixFolder(String fixFolder) {
        m_fixFolder = fixFolder;
    }

    public void setId(String id) {
        m_id = id;
    }

    public void setOperation(String operation) {
        m_operation = operation;
    }

    public void setPlatform(String platform) {
        m_platform = platform;
    }

    public void setProduct(String product) {
        m_product = product;
    }

    public void setTimestamp(String timestamp) {
        m_timestamp = timestamp;
    }

    /**
     * A log that is not new and already has a real user keeps it. Otherwise the file is renamed in
     * its folder to id_user, or to just the id for an empty user, and moveFile saves. For example
     * ID1.xml with user U1 becomes ID1_U1.xml.
     */
    public void setUser(String user) throws MAKException {
        try {
            if (!isNew() && isInUse()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("User \"" + user + "\" can not be set on " + this);
                }
                return;
            }
            String newUser;
            if (isEmpty(user) && LPD.isEnabled()) {
                newUser = TELLUSMAK;
            } else {
                newUser = user;
            }
            if (!newUser.equals(getUser())) {
                m_user = newUser;
                IPath currentFile = m_logPath;
                IPath newFile;
                if (!isEmpty(newUser)) {
                    newFile = currentFile.removeLastSegments(1).append(getId() + "_" + newUser).addFileExtension(
                            currentFile.getFileExtension());
                } else {
                    newFile = currentFile.removeLastSegments(1).append(getId()).addFileExtension(currentFile.getFileExtension());
                }
                moveFile(currentFile.toFile(), newFile.toFile());
                LOGGER.info("User set to \"" + newUser + "\" on action log " + getId());
            }
        } catch (MAKException e) {
            throw new MAKException("Error setting A/N user", e);
        }
    }

    private boolean isEmpty(String string) {
        if (string == null || string.trim().length() < 1) {
            return true;
        }
        return false;
    }

    public boolean isNew() {
        return m_makStatus.equals("created");
    }

    public boolean isInUse() {
        // Blank users and TELLUSMAK both count as free.
        if (isEmpty(getUser()) || TELLUSMAK.equals(getUser())) {
            return false;
        }
        return true;
    }

    public void setMakStatus(String makStatus) {
        try {
            // Only logs in development, test, approved or rejected, and only to one of those four
            // statuses; the fix folder and component stay the same, and failures are only logged.
            if (isInEditableStatus() && isValidStatusToSet(makStatus)) {
                moveTo(m_fixFolder, m_component, makStatus);
            }
        } catch (MAKException e) {
            LOGGER.error("Failed to set MAK status " + makStatus + " on action log " + m_id, e);
        }
    }

    private boolean isValidStatusToSet(String makStatus) {
        if (makStatus.equals("development") || makStatus.equals("test")
                || makStatus.equals("approved") || makStatus.equals("rejected")) {
            return true;
        }
        return false;
    }

    private boolean isInEditableStatus() {
        return !m_makStatus.equals("created") && !m_makStatus.equals("exported")
                && !m_makStatus.equals("removed");
    }

    public void setExported() throws MAKException {
        // Only the four working statuses move, to archive/<component>/exported; logs in any other
        // status are left where they are.
        try {
            if (m_makStatus.equals("development") || m_makStatus.equals("test")
                    || m_makStatus.equals("approved")
                    || m_makStatus.equals("rejected")) {
                moveTo("archive", m_component, "exported");
            }
        } catch (MAKException e) {
            throw new MAKException("Failed to export action log " + m_id, e);
        }
    }

    public File toFile() {
        return m_xmlLog.toFile();
    }

    /**
     * Every node matching the XPath gets the text, followed by a single save. The finally block
     * reloads the caches even after a failure, and an exception from that reload replaces the
     * original one.
     */
    private void findNodesAndSetText(String xpath, String text) throws MAKException {
        try {
            Document document = m_xmlLog.load();
            NodeList list = XPathAPI.selectNodeList(document, xpath);
            for (int i = 0; i < list.getLength(); i++) {
                Element statusElement = (Element) list.item(i);
                setText(document, statusElement, text);
            }
            m_xmlLog.save(true);
        } catch (MAKUtilException e) {
            throw new MAKException("Failed to set '" + text + "' for '" + xpath + "' on " + getId(), e);
        } catch (TransformerException e) {
            throw new MAKException("Failed to set '" + text + "' for '" + xpath + "' on " + getId(), e);
        } catch (XMLLog.SaveConflictException e) {
            throw new MAKException("Failed to set '" + text + "' for '" + xpath + "' on " + getId(), e);
        } finally {
            load();
        }
    }

    public void setComponentStatus(String status) throws MAKException {
        try {
            // This also matches the status of every file element, since file elements sit inside
            // component elements.
            findNodesAndSetText("//status[ancestor::component]", status);
        } catch (MAKException e) {
            throw new MAKException("Could not set status " + status + " for component", e);
        }
    }

    public static String dateToString(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public String getComponent() {
        return m_component;
    }

    /**
     * Dependencies are removed first in every case. Created or removed logs are deleted, or kept
     * with a result of false when LPD is enabled; any other log moves to
     * archive/<component>/removed. Errors are logged and give false.
     */
    public boolean remove(MovexSystem system) {
        try {
            system.removeDependenciesLogs(getId());

            if ("removed".equals(m_makStatus) || "created".equals(m_makStatus)) {
                // The file is kept when LPD is enabled
                if (!LPD.isEnabled()) {
                    return m_logPath.toFile().delete();
                } else {
                    return false;
                }
            } else {
                return moveTo("archive", m_component, "removed");
            }
        } catch (MAKException e) {
            LOGGER.error("Failed to remove action log " + m_id);
        }
        return false;
    }

    private boolean moveTo(String fixFolder, String component, String status) throws MAKException {
        try {
            // Dropping four segments leaves the base folder above the fix folder.
            // base/HFix/MVX/development/ID1.xml exported becomes
            // base/archive/MVX/exported/ID1.xml, and mkdirs creates the missing target folders
            // first.
            IPath newPath = m_logPath.removeLastSegments(4).append(fixFolder).append(component).append(status).append(
                    m_logPath.lastSegment());
            newPath.toFile().getParentFile().mkdirs();
            return moveFile(m_logPath.toFile(), newPath.toFile());
        } catch (MAKException e) {
            throw new MAKException("Failed to move action " + m_id + " to " + fixFolder + "/" + component + "/" + status, e);
        }
    }

    private boolean moveFile(File oldFile, File newFile) throws MAKException {
        // After a successful rename every path-derived field is refreshed and a new XMLLog is
        // bound to the new file. save() then rewrites the headers, including the new status, and
        // flushes the queued entries. A failed rename throws an unchecked RuntimeException, which
        // callers catching MAKException do not handle.
        if (oldFile.renameTo(newFile)) {
            m_logPath = new Path(newFile.getAbsolutePath());
            parseIdAndUser();
            parseFolderInfo();
            m_xmlLog = new XMLLog(m_logPath.toFile());
            save();
            return true;
        }
        if (oldFile.exists() && newFile.exists() == true) {
            newFile.delete();
        }
        LOGGER.error("moveFile() method: Failed to rename " + oldFile + " to " + newFile);
        throw new RuntimeException("There has been an inconsistency while updating the Action Number " + m_id
                + ". Please try again.");
    }

    public boolean equals(Object o) {
        if (m_id == null || o == null || !o.getClass().equals(getClass())) {
            return false;
        }
        return m_id.equals(((ActionLog) o).m_id);
    }

    public int hashCode() {
        return m_id.hashCode();
    }

    /**
     * Plain string order of the ids.
     */
    public int compareTo(ActionLog o) {
        return m_id.compareTo(o.m_id);
    }

    /**
     * True when the log has no component yet, the placeholder "new", or the same component.
     */
    public boolean isOKToAddComponent(String name) {
        if (m_component == null || m_component.length() < 1 || m_component.equals("new") || m_component.equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * The rewritten document is saved under the TFix or VFix path, checked to exist, and only then
     * is the HFix file deleted. A failed delete is only logged. m_logPath is not changed here.
     */
    public void promoteFromHFix() throws MAKException {
        try {
            Document document = m_xmlLog.load();
            NodeList components = XPathAPI.selectNodeList(document, XPATH_COMPONENT.toString());
            for (int i = 0; i < components.getLength(); i++) {
                promoteComponent(components.item(i));
            }
            File original = m_xmlLog.toFile();
            File promotionPath = getPromotedFile(original);
            m_xmlLog.saveAs(promotionPath, true);

            if (!promotionPath.exists()) {
                throw new MAKException("Could not find " + promotionPath);
            }

            if (!original.delete()) {
                LOGGER.warn("Failed to remove promoted action log " + m_id + " from HFix");
            }
        } catch (TransformerException e) {
            throw new MAKException("Failed to promote " + m_id + " from HFix", e);
        } catch (XMLLog.SaveConflictException e) {
            throw new MAKException("Failed to promote " + m_id + " from HFix", e);
        } catch (MAKException e) {
            throw new MAKException("Failed to promote " + m_id + " from HFix", e);
        } catch (MAKUtilException e) {
            throw new MAKException("Failed to promote " + m_id + " from HFix", e);
        }
    }

    private File getPromotedFile(File original) {
        IPath path = new Path(original.getAbsolutePath());
        IPath prefix = path.removeLastSegments(4);
        // The suffix holds fix folder, component, status and file, so segment(1) is the component.
        // base/HFix/MVX/development/ID1.xml becomes base/TFix/MVX/development/ID1.xml, and any
        // other component becomes VFix.
        IPath suffix = path.removeFirstSegments(path.segmentCount() - 4);
        if (suffix.segment(1).equals("MVX") || MAKUtil.isMarketComponent(suffix.segment(1))
                || MAKUtil.isIndustryComponent(suffix.segment(1))) {
            return prefix.append("TFix").append(suffix.removeFirstSegments(1)).toFile();
        }
        return prefix.append("VFix").append(suffix.removeFirstSegments(1)).toFile();
    }

    private void promoteComponent(Node componentNode) throws ActionLogException {
        promote(componentNode, getFix((Element) componentNode));
    }

    /**
     * Decides per component element from its name rather than from the folder: "HFix_ID1_MVX"
     * gives TFix, while a name that does not start with HFix or has fewer than three tokens
     * throws.
     */
    private String getFix(Element componentNode) throws ActionLogException {
        String text = getElementTextValueFromParent(componentNode, "name");
        String[] tokens = text.split("_");
        if (tokens.length > 2 && tokens[0].equals("HFix")) {
            if (tokens[tokens.length - 1].equals("MVX")
                    || MAKUtil.isMarketComponent(tokens[tokens.length - 1])
                    || MAKUtil.isIndustryComponent(tokens[tokens.length - 1])) {
                return "TFix";
            } else {
                return "VFix";
            }
        } else {
            throw new ActionLogException("Failed to identify fix (HFix/TFix/VFix) in action log " + m_id);
        }
    }

    private void promote(Node node, String fix) {
        // Only element and text nodes are handled; comments, attributes and other node types stay
        // as they are.
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE: {
            promoteElement((Element) node, fix);
            break;
        }
        case Node.TEXT_NODE: {
            promoteText((Text) node, fix);
            break;
        }
        default: {
            break;
        }
        }
    }

    private void promoteText(Text text, String fix) {
        String value = text.getNodeValue();
        // Each pass replaces the first letter of the first case-insensitive "hfix" with the fix's
        // first letter in matching case. "HFix_ID1" becomes "TFix_ID1", and "hfix" becomes "tfix".
        // The loop ends because the replaced letter is never h.
        int index = value.toLowerCase().indexOf("hfix");
        if (index < 0) {
            return;
        }
        while (index >= 0) {
            char[] chars = value.toCharArray();
            if (Character.isUpperCase(chars[index])) {
                chars[index] = Character.toUpperCase(fix.charAt(0));
            } else {
                chars[index] = Character.toLowerCase(fix.charAt(0));
            }
            value = new String(chars);
            index = value.toLowerCase().indexOf("hfix");
        }
        // The node is replaced rather than edited, so the caller's child list now holds the new
        // node at the same position.
        text.getParentNode().replaceChild(text.getOwnerDocument().createTextNode(value), text);
    }

    private void promoteElement(Element element, String fix) {
        // Descends only through these five element types, so description, status, timestamp and
        // type texts keep any HFix wording.
        if (element.getNodeName().equals("component") || element.getNodeName().equals("name") || element.getNodeName().equals("file")
                || element.getNodeName().equals("targetpath") || element.getNodeName().equals("filename")) {
            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                promote(nodes.item(i), fix);
            }
        }
    }

    /**
     * Reflects the last load and does not trigger one, so it is empty until some loading call has
     * run.
     */
    public String[] getFixTypes() {
        return m_internalFixTypes.toArray(new String[m_internalFixTypes.size()]);
    }

    public String toString() {
        return m_id;
    }

    public String[] listComponents() {
        init();
        return m_components.toArray(new String[m_components.size()]);
    }

}
