/*
 * Streams a language XML file with StAX, building one record per "row" element from its column
 * child elements, and queues the records that pass the status, ID, message and TOD filters for
 * display through the file holder. Subclasses supply the file to read and the queue-processing
 * hooks, and start a search with initialLoad, which resets state, parses, then clears storage.
 * Rows with reserved IDs are merged into one synthesized parent record per parent ID, while other
 * rows go to the single queue. The pool maps upper-cased IDs to records until they are displayed,
 * edits are kept as deltas keyed by ID for doSave, and lock state comes from lock file names. The
 * stopped flag is guarded by m_lock so a search can be stopped from another thread.
 */
package com.galtarel.mak.core.model.language.reader;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.model.EntityCst;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.core.model.language.status.LanguageStatusProperties;
import com.galtarel.mak.core.model.language.util.LanguageLockObserver;
import com.galtarel.mak.core.model.language.writer.LanguageModifiedDeltaWriter;
import com.galtarel.mak.core.movex.AbstractMovexSystem;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.language.AAMessage;
import com.galtarel.mak.core.util.language.StdMsgFormat;
import com.galtarel.mak.core.util.language.StdMsgFormatFactory;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Parser for the language xml files.
 * Stores and displays corresponding LanguageModifiedRecord instances.
 * Recalculates the decimals of the type AA information.
 * 
 * Note that the counter is bigger than the actual amount of displayed records because of the reserved 
 * message IDs (AA, AB, etc.).
 *  
 * Deleted LanguageModifiedRecords are not displayed.
 */
public abstract class AbstractLanguageXMLReader {
	
	protected static final Logger LOGGER = Logger.getLogger(AbstractLanguageXMLReader.class);
	/**
	 * Record being filled while parsing; replaced on each "row" start tag and passed to
	 * insertToQueue on the matching end tag.
	 */
	protected LanguageModifiedRecord m_record;
	protected LanguageFileHolder m_fileHolder;
	/**
	 * Records awaiting display, keyed by upper-cased ID; a new Hashtable is created on every init.
	 */
	protected Map<String,LanguageModifiedRecord> m_pool;
	/**
	 * IDs of live records (not deleted in the record or its delta); values stay null until
	 * updateReference stores a record whose lock status displayRemove copies onto displayed rows.
	 */
	protected Map<String,LanguageModifiedRecord> m_references;
	protected List<String> m_queueSingle;
	protected List<String> m_queueStd;
	protected List<String> m_queueNew;
	/**
	 * Filters are regular expressions applied with String.matches, so they must match the whole ID
	 * or message; m_filterId and m_filterMsg must be non-null before parsing.
	 */
	protected String m_filterSts;
	protected String m_filterId;
	protected String m_filterMsg;
	protected int m_filterLimit;
	/**
	 * Counts every accepted row, including reserved ones merged into a parent, so it can exceed
	 * the number of displayed records.
	 */
	protected int m_counter;
	/**
	 * Queue entries added: one per accepted single record and one per newly created parent,
	 * decremented when a parent fails the filters.
	 */
	protected int m_queued;
	/**
	 * Rows currently shown in the file holder; never grows past a positive filter limit.
	 */
	protected int m_displayed; 
	protected boolean m_stopped;
	protected boolean m_showDelta;
	/**
	 * When non-null, only IDs contained in this list pass matchesFilters.
	 */
	protected List<String> m_todIds;
	/**
	 * Set once the limit is reached; later records then replace the last shown row only if they
	 * sort before it.
	 */
	protected boolean m_limitExpired;
	protected boolean m_isDeltaReader;
	protected IFile m_masterXML;
	protected IFile m_deltaXML;
	/**
	 * Edited records keyed by ID; they override master records when displayed and are what doSave
	 * writes.
	 */
	protected Map<String,LanguageModifiedRecord> m_deltas;
	/**
	 * IDs found in lock file names; the value stays null until checkLocks stores the non-deleted
	 * record for that ID.
	 */
	protected Map<String,LanguageModifiedRecord> m_initLocks;
	protected String m_lngCode; 
	protected LanguageEntity m_entity;
	protected String m_envFolder;
	protected Object m_lock = new Object();
	/**
	 * When true, addReference(String) leaves the references map unchanged.
	 */
	private boolean m_refCached;
	private String m_name;
	private LanguageLockObserver m_lockObserver;
//=== constructors =====================================================================================================
	public AbstractLanguageXMLReader(LanguageFileHolder fileHolder) {
		m_fileHolder = fileHolder;
		m_deltas     = new Hashtable<String,LanguageModifiedRecord>();
		m_queueNew   = new Vector<String>();
		m_initLocks  = new HashMap<String,LanguageModifiedRecord>();
		m_references = new HashMap<String,LanguageModifiedRecord>();
		
		// Must run before the observer is built, because the observer receives m_deltaXML, which
		// is null unless getFilePatches assigned it.
		getFilePatches();
		this.m_lockObserver = new LanguageLockObserver(m_fileHolder, m_deltaXML);
		init();
	}

//=== xml reader methods ===============================================================================================
	/**
	 * Resets the queues and counters for a new search.
	 */
	protected final void init() {
		m_limitExpired = false;
		m_stopped      = false;
		// Pool and queues are replaced rather than cleared, so collections obtained earlier
		// through the getters keep their old contents.
		m_pool         = new Hashtable<String,LanguageModifiedRecord>();
		m_queueSingle  = new Vector<String>();
		m_queueStd     = new Vector<String>();
		m_counter      = 0;
		m_queued       = 0;
		m_displayed    = 0;
	}
	protected abstract void getFilePatches();
	/**
	 * Characters 6 and 7 of the master file name become the language code, e.g. "abcdefDE.xml"
	 * yields "DE"; a name shorter than eight characters throws StringIndexOutOfBoundsException.
	 * The delta file has the same name under src/lng of the master's project.
	 */
	protected final void initialPatches() {
		m_masterXML = m_fileHolder.getMasterFile();
		if(m_masterXML != null) {
			String name = m_masterXML.getName();
			m_lngCode   = name.substring(6,8);
			m_deltaXML  = m_masterXML.getProject().getFolder("src").getFolder("lng").getFile(name);
		}
	}
	public final void setDeltas(Map<String,LanguageModifiedRecord> deltas) {
		// Shares the caller's map by reference, so later addDeltaRecord calls write into it.
		m_deltas = deltas;
	}
	public final void setQueues(List<String> single, List<String> std) {
		// The caller's single list becomes the new-delta queue itself and gets the std entries
		// appended to it.
		m_queueNew = single;
		m_queueNew.addAll(std);
	}
	/**
	 * Reloads the records using the given filters and limit.
	 */
	protected abstract void reload(String sts, String id, String msg, int limit);
	protected final void initialLoad(String sts, String id, String msg, int limit) {
		init();
		// Filters are stored before loading because matchesFilters reads them for every row during
		// the parse.
		m_filterSts = sts;
		m_filterId = id;
		m_filterMsg = msg;
		m_filterLimit = limit;

		doGarbageCollection();
		loadXMLStAX();
		clearStorages();
		doGarbageCollection();
	}
	/**
	 * Requests a garbage collection on a separate thread.
	 */
	protected final void doGarbageCollection() {
		// Only a request on a new thread; the call returns at once without waiting for a
		// collection.
		new Thread(new Runnable() {
			@Override
			public void run() {
				System.gc();
			}
		}).start();
	}
	protected final void loadXMLStAX() {
    FileInputStream fin = null;
    try {
      fin = new FileInputStream(getBaseFile());
      XMLInputFactory factory = XMLInputFactory.newInstance();
      // External entities are disabled so the parser does not resolve references to outside
      // resources.
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      XMLStreamReader xmlReader = null;
      try {
        xmlReader = factory.createXMLStreamReader(fin);
        parseXML(xmlReader);
      } catch (XMLStreamException e) {
        // A parse error is logged and parsing ends, but records already queued before the error
        // stay queued.
        LOGGER.error(getBaseFile().getName() + " - " + e.getMessage());
      } finally {
        closeXMLReader(xmlReader);
      }
    }
    catch(FileNotFoundException e) {
			// A missing file is logged only for master readers, so a delta reader without a delta
			// file just yields no records.
			if(!m_isDeltaReader) {
				LOGGER.error(e);
			}
			return;
    }
		finally {
			IOUtils.closeQuietly(fin);
		}
	}
	/**
	 * Null-tolerant; a failure while closing is logged, not thrown.
	 */
	public static void closeXMLReader(XMLStreamReader reader) {
		try {
			if(reader != null) {
				reader.close();
			}
		} catch (XMLStreamException e) {
			LOGGER.error(e);
		}
	}

	public abstract File getBaseFile();
	
	protected final void parseXML(XMLStreamReader reader) throws XMLStreamException {
		int iEvent;
		while(reader.hasNext()) {
			iEvent = reader.next();
			// Column elements never arrive here as END_ELEMENT, because getElementText in
			// parseElements consumes them up to their end tags.
			if(iEvent == XMLStreamConstants.END_ELEMENT) {
				if("row".equalsIgnoreCase(reader.getName().getLocalPart().trim())) {
					// A stop only skips draining the single queue; the loop still reads to the end
					// of the document.
					if(insertToQueue(m_record) && !isStopped()) {
						processSingleRecords();
					}
				}
			}
			else if(iEvent == XMLStreamConstants.START_ELEMENT) {
				parseElements(reader);
			}	
		}
		// Parent records are processed only after the whole file, once every reserved row has been
		// merged into them, followed by new deltas and then locks.
		processStdRecords();
		processNewDeltas();

		displayLocks();
	}
	/**
	 * Maps column element names, compared case-insensitively, to record setters. Blank text
	 * becomes the default given to empty: null for most columns, the reader's language code for
	 * COLANC and "0" for COLEVL.
	 */
	private void parseElements(XMLStreamReader reader) {
		String sName = reader.getName().getLocalPart().trim();
	//=== record tags ====
		try {
			if("row".equalsIgnoreCase(sName)) {
				m_record = new LanguageModifiedRecord();
			}
			else if("COMSID".equalsIgnoreCase(sName)) {
				m_record.setID(empty(reader.getElementText().trim(), null));
			}
			else if("COLANC".equalsIgnoreCase(sName)) {
				m_record.setLanguageCode(empty(reader.getElementText().trim(), getLanguageCode()));
			}
			else if("COLEVL".equalsIgnoreCase(sName)) {
				m_record.setLevel(empty(reader.getElementText().trim(), "0"));
			}
			else if("COFTT1".equalsIgnoreCase(sName)) {
				// Asterisks are turned into spaces before trimming, e.g. "A**" becomes "A" and
				// "***" becomes null.
				m_record.setType1(empty(reader.getElementText().replace('*', ' ').trim(), null));
			}
			else if("COFTL1".equalsIgnoreCase(sName)) {
				m_record.setLength1(empty(reader.getElementText().trim(), null));
			}
			else if("COFTD1".equalsIgnoreCase(sName)) {
				m_record.setDecimal1(empty(reader.getElementText().trim(), null));
			}
			else if("COFTT2".equalsIgnoreCase(sName)) {
	        	m_record.setType2(empty(reader.getElementText().replace('*', ' ').trim(), null));
			}
			else if("COFTL2".equalsIgnoreCase(sName)) {
				m_record.setLength2(empty(reader.getElementText().trim(), null));
			}
			else if("COFTD2".equalsIgnoreCase(sName)) {
				m_record.setDecimal2(empty(reader.getElementText().trim(), null));
			}
			else if("COFTT3".equalsIgnoreCase(sName)) {
	        	m_record.setType3(empty(reader.getElementText().replace('*', ' ').trim(), null));
			}
			else if("COFTL3".equalsIgnoreCase(sName)) {
				m_record.setLength3(empty(reader.getElementText().trim(), null));
			}
			else if("COFTD3".equalsIgnoreCase(sName)) {
				m_record.setDecimal3(empty(reader.getElementText().trim(), null));
			}
			else if("COFTT4".equalsIgnoreCase(sName)) {
	        	m_record.setType4(empty(reader.getElementText().replace('*', ' ').trim(), null));
			}
			else if("COFTL4".equalsIgnoreCase(sName)) {
				m_record.setLength4(empty(reader.getElementText().trim(), null));
			}
			else if("COFTD4".equalsIgnoreCase(sName)) {
				m_record.setDecimal4(empty(reader.getElementText().trim(), null));
			}
			else if("COMSG".equalsIgnoreCase(sName)) {
				m_record.setMessage(empty(reader.getElementText().trim(), null));
			}
		//=== first "db" prefixed tag names the reader ====
			else if("db".equals(reader.getName().getPrefix()) && getName() == null) {
				setName(sName);
			}
		}
		catch (XMLStreamException e) {
			LOGGER.error(e);
		}
	}
	/**
	 * Treats null and "" alike as blank and returns the fallback; unlike nvl, which only replaces
	 * null.
	 */
	private String empty(String ref, String value) {
		if(ref == null || "".equals(ref)) {
			return value;
		}
		else {
			return ref;
		}
	}
	protected abstract void processSingleRecords();
	protected abstract void processStdRecords();
	protected abstract void processNewDeltas();
	protected abstract void clearStorages();
	public final void clearDirtyRecords() {
		LanguageModifiedRecord record;
		// Every delta's dirty flag is cleared, for example after the deltas have been saved.
		Iterator<String> iter = m_deltas.keySet().iterator();
		while(iter.hasNext()) {
			record = m_deltas.get(iter.next());
			if(record.isDirty()) {
				record.setDirty(false);
			}
		}
	}
	/**
	 * Shows one delta by ID unless it is deleted, already shown or filtered out. Once the limit is
	 * reached, each add is followed by removing the row at index m_displayed, e.g. with limit 50
	 * and 50 shown, the count stays at 50.
	 */
	public final void displayNewDelta(String id) {
		LanguageModifiedRecord record = m_deltas.get(id);
		checkLocks(record);
		if(record.isDeleted() || record.isDisplayed()) {
			return;
		}
		if(!matchesFilters(record)) {
			return;
		}
		record.setDisplayed(true);
		m_fileHolder.addRecord(record);
		if(m_displayed >= m_filterLimit && m_filterLimit > 0) {
			m_fileHolder.removeRecord(m_displayed);
		}
		else {
			m_displayed++;
		}
	}
	/**
	 * Displays the record at the head of the queue, preferring its delta version, then drops the
	 * head and its pool entry.
	 */
	public final void displayRemove(List<String> queue) {
		String sId = queue.get(0);
		LanguageModifiedRecord record = m_pool.get(sId);
		if(record == null) {
			return;
		}
		if(m_deltas.containsKey(record.getID())) {
			record = m_deltas.get(record.getID());
	      }
		checkLocks(record);
		
		if(!record.isDeleted() && matchesFilters(record)) {
			record.setDisplayed(true);
			// Lock status cached in the references map is copied onto the record before it is
			// shown.
			LanguageModifiedRecord status = (LanguageModifiedRecord) getReferences().get(record.getID());
			if(status != null) {
				record.setLockStatus(status.getLockStatus(), status.getUserLock());
			}
			
			validateDisplay(record);
	           	
			// Reaching a positive limit switches later records to the replace path in
			// validateDisplay.
			if(m_displayed >= m_filterLimit && m_filterLimit > 0) {
				m_limitExpired = true;
				m_showDelta    = true;
			}  	
		}
		// The pool is keyed by upper-cased ID, so the lookup key is upper-cased here as well.
		m_pool.remove(record.getID().toUpperCase());
		queue.remove(0);
	}
	private void validateDisplay(LanguageModifiedRecord record) {
		// With the limit reached, a record is added only if the last shown row (index m_displayed
		// - 1) compares greater than it; the row at index m_displayed is then removed so the count
		// stays at the limit, otherwise the record is dropped.
		if(m_limitExpired) {
			LanguageModifiedRecord lastRecord = m_fileHolder.getRecord(m_displayed - 1);
			if(m_fileHolder.compare(lastRecord, record)>0) {
				m_fileHolder.addRecord(record);
				m_fileHolder.removeRecord(m_displayed);
			}
		}
		else {
			m_fileHolder.addRecord(record);
			m_displayed++;
		}
	}
	private void checkLocks(LanguageModifiedRecord record) {
		// Only IDs already registered from lock files get a record; a deleted record leaves the
		// previous value in place.
		if(m_initLocks != null && record != null && m_initLocks.containsKey(record.getID())) {
			if(!record.isDeleted()) {
				m_initLocks.put(record.getID(), record);
			}
		}
	}
	protected abstract void displayLocks();
	protected abstract boolean insertToQueue(LanguageModifiedRecord record);
	/**
	 * A true result tells parseXML to run processSingleRecords. The suffix is characters 5 and 6
	 * of the upper-cased ID, e.g. "ABCDEAA" gives "AA"; IDs shorter than seven characters throw.
	 */
	protected final boolean initialInsertToQueue(LanguageModifiedRecord record) {
		String sId;
		String sSuffix;
		if(m_record == null || m_record.getID() == null) {
			return false;
		}
		else {
			sId = record.getID().toUpperCase();
			sSuffix = sId.substring(5,7);
			checkDeleted(record);
			// Reserved rows are merged into their parent instead of being queued on their own.
			if(LanguageConstants.isIdReserved(sId)) {
				return insertToQueueReserved(sSuffix, sId, record);
			}
			else if(matchesFilters(record)) {
				addReference(record);
				m_queueSingle.add(sId);
				m_pool.put(sId, record);
				m_queued++;
				m_counter++;
				return true;
			}
			else {
				return false;
			}
		}
	}
	private void checkDeleted(LanguageModifiedRecord record) {
		// A row with this marker message counts as deleted.
		if("*****DELETED*****".equals(record.getMessage())) {
			record.setDeleted(true);
		}
	}
	protected abstract boolean isCon();
	/**
	 * Returns "" unchanged; only null is replaced.
	 */
	public static String nvl(String ref, String value) {
		if(ref == null) {
			return value;
		}
		else {
			return ref;
		}
	}
	/**
	 * Accepts only suffixes in the set for this reader's kind (isCon chooses between the two
	 * sets); other reserved rows are rejected.
	 */
	private boolean insertToQueueReserved(String sSuffix, String sId, LanguageModifiedRecord record) {
		LanguageModifiedRecord parent;
		String sParentId;
		if((isCon() && LanguageConstants.getSuffixesCon().contains(sSuffix))
				|| (!isCon() && LanguageConstants.getSuffixesMsg().contains(sSuffix))) {
			sParentId = LanguageConstants.getParentId(sId);
			parent = getStandardParent(sParentId);
			// For AA rows the message is parsed to keep only its text, and when type1 equals
			// COMBO_TYPES[1] a blank decimal becomes "0". A parse failure whose message starts
			// with "Unable to parse" is ignored, leaving the raw message.
			if("AA".equals(sSuffix)) { // to assign the text and decimals when there is an AA type
				try {
					AAMessage msgAA = new AAMessage(nvl(record.getMessage(), ""));
					record.setMessage(msgAA.getText()); //set the real text
					if(LanguageConstants.COMBO_TYPES[1].equals(record.getType1())) {
						record.setDecimal1(empty(record.getDecimal1(), "0"));
					}
				}
				catch (MAKException e) {
					if(!e.getMessage().startsWith("Unable to parse")) {
						LOGGER.error(e);
					}
				}
			}
			// The parent stores this row's message under its suffix and takes its type, length and
			// decimal when they are non-blank; it is deleted if either record is.
			parent.setOtherMessages(sSuffix, record.getMessage());
			parent.setType1   (empty(record.getType1   (), parent.getType1   ()));
			parent.setLength1 (empty(record.getLength1 (), parent.getLength1 ()));
			parent.setDecimal1(empty(record.getDecimal1(), parent.getDecimal1()));
			parent.setDeleted(parent.isDeleted() || record.isDeleted());
			m_pool.put(sParentId, parent);
			addReference(parent);

			// A row whose ID differs from its parent's is always counted. When the row is the
			// parent itself and the merged parent fails the filters, the parent is taken off the
			// std queue and the queue count is reduced.
			if(!sParentId.equals(sId) || matchesFilters(parent)) {
				m_counter++;
				return true;
			}
			else {
				m_queueStd.remove(sParentId);
				m_queued--;
				return false;
			}	
		}
		else {
			return false;
		}
	}
	private void addReference(LanguageModifiedRecord record) {
		LanguageModifiedRecord delta = getDeltas().get(record.getID());
		// Registered only when neither the record nor its delta is marked deleted.
		if (((delta == null) || !delta.isDeleted()) && !record.isDeleted()) {
			addReference(record.getID());
		}
	}
	private LanguageModifiedRecord getStandardParent(String sParentId) {
		LanguageModifiedRecord parent;
		// Reusing the pooled parent lets every reserved row of one parent merge into a single
		// record, which is queued only once, on creation.
		parent = m_pool.get(sParentId);
		if(parent == null) {
			parent = new LanguageModifiedRecord(sParentId);
			parent.setLanguageCode(getLanguageCode());
			parent.setLevel("0");
			m_queueStd.add(sParentId);
			m_queued++;
		}
		return parent;
	}
	protected final boolean matchesFilters(LanguageModifiedRecord record) {
		String sId  = record.getID();
		String sMsg = record.getMessage();

		// Reserved IDs are filtered on their AA message, because their own message field holds no
		// text.
		if (LanguageConstants.isIdReserved(sId)) {
			sMsg = record.getOtherMessages("AA");
		}       

		if (sMsg == null) { 
			sMsg = ""; // assigned because sMsg maybe be null
		}
		

		// The status filter is applied only when LPD is enabled.
		if (LPD.isEnabled() && !statusFilterIsOK(sId)) {
			return false;
		}

		// The ID match is case-sensitive; the message match upper-cases both the pattern and the
		// text, e.g. ".*error.*" matches "Disk ERROR".
		if (sId.matches(m_filterId) && sMsg.toUpperCase().matches(m_filterMsg.toUpperCase()) && isWithinTOD(sId)) {
			return true;
		} else {
			return false;
		}
	}
	private boolean statusFilterIsOK(String sId) {
        try {
			// A filter that matches the empty string, such as "" or ".*", counts as no filter.
			if (m_filterSts == null || "".matches(m_filterSts) ) { // if no status filter
			     return true;
			}
			LanguageStatusProperties lsp = m_fileHolder.getEntity().getStatusProperties(sId); 
			// When a status filter is set, records without a status fail it.
			if(lsp == null || lsp.getStatus() == null) {
				return false;
			}
			return lsp.getStatus().symbol().matches(m_filterSts) ;
		} catch (MAKException e) {
			LOGGER.error("Failed to apply status filter for " + sId, e);
			return false;
		} 		
	}

	private boolean isWithinTOD(String msg) {
		// The caller passes the record ID; a null list means no restriction.
		if (m_todIds != null) { // if TOD enabled
			return (m_todIds.contains(msg));
		}
		else 
	     { 
			return true;
		}
	}
	public final void stopSearch() {
		// Only the flag write is synchronized, pairing with the read in isStopped.
		synchronized(m_lock) {
			m_stopped = true;
		}
		// Also clears the show-delta flag and notifies the file holder that the search has ended.
		m_showDelta = false;
		if(m_fileHolder != null) {
			m_fileHolder.searchStopped();
		}
	}
	public final boolean isStopped() {
		synchronized(m_lock) {
			return m_stopped;
		}
	}
	
	public final LanguageFileHolder getFileHolder() {
		return m_fileHolder;
	}
	public abstract void dispose();
	public final void initialDispose() {
		// Stops the search first so that a running parse does not start draining the single queue
		// again after these fields are cleared.
		stopSearch();
		m_record		= null;
		m_pool 			= null;
		m_references	= null;
		m_queueSingle	= null;
		m_queueStd		= null;
		m_queueNew		= null;
		m_filterSts		= null;
		m_filterId		= null;
		m_filterMsg		= null;
		m_masterXML		= null;
		m_deltaXML		= null;
		m_deltas		= null;
		m_lngCode		= null;
		m_entity		= null;
		m_envFolder		= null;
		m_lockObserver	= null;
	}
	public final StdMsgFormat getMessageTemplate() {
		return StdMsgFormatFactory.getFormat(null, m_lngCode);
	}
	public final String getLanguageCode() {
		return m_lngCode;
	}
	public final long getStoredTimestamp() {
		try {
			// The stored value is the server file's modification time in milliseconds as text;
			// absent or unreadable gives 0, and non-numeric text throws NumberFormatException.
			String time = m_masterXML.getPersistentProperty(EntityCst.PROPERTY_SERVER_XML_TIMESTAMP);
			if(time == null) {
				return 0;
			}
			else {
				return Long.parseLong(time);
			}
		}
		catch (CoreException e) {
			LOGGER.error(e);
			return 0;
		}
	}
	public final void setStoredTimestamp() {
		try {
			// Stores the server master's modification time, which isMasterXMLTimestampOk later
			// compares against.
			m_masterXML.setPersistentProperty(EntityCst.PROPERTY_SERVER_XML_TIMESTAMP, String.valueOf(getServerMasterXMLTimestamp()));
		}
		catch (CoreException e) {
			LOGGER.error(e);
		}
	}

//=== load & save methods ==============================================================================================
	public final void delete(Object lngRecord) {
		// Objects that are not records are ignored. A record is removed from view, its reference
		// dropped and it is added as a delta so that doSave writes it.
		if(lngRecord instanceof LanguageModifiedRecord) {
			LanguageModifiedRecord record = (LanguageModifiedRecord) lngRecord;
			m_fileHolder.deleteRecord(record);
			deleteReference(record.getID());
			addDeltaRecord(record);
		}
	}
	public final IFile getMasterXML() {
		return m_masterXML;
	}
	public final IFile getDeltaXML() {
		return m_deltaXML;
	}
	public final void doSave() throws FileNotFoundException, CoreException {
		// Writes every delta to the local file system location of the delta file.
		LanguageModifiedDeltaWriter writer = new LanguageModifiedDeltaWriter(m_deltaXML.getLocation().toFile(), m_deltas);
		writer.doSave();
	}
	public final void addDeltaRecord(LanguageModifiedRecord record) {
		// put replaces an earlier delta with the same ID, while the queue can receive that ID
		// again.
		m_queueNew.add(record.getID());
		m_deltas.put(record.getID(), record);
	}
	public final void removeDeltaRecord(LanguageModifiedRecord record) {
		m_queueNew.remove(record.getID());
		m_deltas.remove(record.getID());
	}
	public final Map<String,LanguageModifiedRecord> getDeltas() {
		if(m_deltas == null) {
			// Returns a new empty map once the deltas are cleared, so entries added to that map
			// are not kept.
			return new Hashtable<String,LanguageModifiedRecord>();
		}
		else {
			return m_deltas;
		}
	}
	public final void addReference(String id) {
		if(!m_refCached) {
			// Stores a null placeholder; updateReference later supplies the record.
			m_references.put(id, null);
		}
	}
	public final void updateReference(String id, LanguageModifiedRecord obj) {
		m_references.put(id, obj);
	}
	public final void deleteReference(String id) {
		m_references.remove(id);
	}
	public final Map<String,LanguageModifiedRecord> getReferences() {
		return m_references;
	}
	public final void setSourceEntity() {
		// Must run before createLock and cacheLockProperties, which both use m_entity.
		m_entity = m_fileHolder.getEntity();
		cacheLockProperties();
	}
	public final LanguageEntity getSourceEntity() {
		return m_entity;
	}
	public final Lock createLock(LanguageModifiedRecord record) {
		try {
			Lock lock = m_entity.getLock(record.getID(),null);
			// Existing observers are removed so the lock reports only to this reader's observer;
			// null is returned if the lock cannot be obtained.
			lock.removeObservers();
			lock.addLockStateChangeObserver(m_lockObserver);
			return lock;
		}
		catch (MAKException e) {
			LOGGER.error(e);
			return null;
		}
	}
	public final void cacheLockProperties() {
		String[] tokens;
		m_initLocks.clear();
		File directory = this.m_entity.getMovexSystem().getFileLocksPath().toFile();
        if(directory.isDirectory()) {
            String[] members = directory.list(); //list of file of directory
            for(int i=0; i<members.length; i++) {
                // Lock file names are split on dots, e.g. "Language.x.ABCDEFGH.ID1.lck" registers
                // ID1 when the first eight characters of the master name equal "ABCDEFGH",
                // ignoring case.
                tokens = members[i].split("\\.");
                if("Language".equals(tokens[0])  && m_masterXML.getName().substring(0,8).equalsIgnoreCase(tokens[2])) {
                    updateInitLocks(tokens[3]);
                }
            }
        }
	}
	public final void updateInitLocks(String id) {
		m_initLocks.put(id, null);
	}
	public final IPath getServerMasterXML() {
		IPath master = null;
		MovexSystem movex = m_fileHolder.getSourceEntity().getMovexSystem();
		// Also records the environment name in m_envFolder as a side effect.
		m_envFolder = movex.getEnvironmentName();
		master = ((AbstractMovexSystem)movex).getMAKLanguagesPath(m_envFolder).append(m_masterXML.getName());
		return master;
	}
	public final long getServerMasterXMLTimestamp() {
		// File.lastModified returns 0 for a missing file.
		return getServerMasterXML().toFile().lastModified(); 	
	}	
	public final Map<String, LanguageModifiedRecord> getPool() {
		return m_pool;
	}
	public final boolean isMasterXMLTimestampOk() {
		long timeMaster = getServerMasterXMLTimestamp();  
		long timeLocal = getStoredTimestamp();
		if(timeMaster == timeLocal) {
			return true;
		}
		return false;
	}
	public final boolean isRecordSynchronized(LanguageModifiedRecord record) {
		long timeMaster = getServerMasterXMLTimestamp();  
		// Each record's timestamp is a persistent property qualified "timestamp" and named by the
		// record ID; it matches only when equal to the server master's time.
		QualifiedName id = new QualifiedName("timestamp", record.getID());  
		try {
			String timeRecord = m_masterXML.getPersistentProperty(id);
			if(timeRecord == null) {
				return false;
			}
			if(Long.parseLong(timeRecord) == timeMaster) {
				return true;
			}
			return false;
		}
		catch (CoreException e) {
			LOGGER.error(e);
			return false;
		}
	}
	public final void setRecordTimestamp(LanguageModifiedRecord record) {
		long timeMaster = getServerMasterXMLTimestamp();  
		QualifiedName id = new QualifiedName("timestamp", record.getID());  
		try {
			// Stores the current server master time, so isRecordSynchronized returns true until
			// the server file changes.
			m_masterXML.setPersistentProperty(id, timeMaster+"");
		}
		catch (CoreException e) {
			LOGGER.error(e);
		}
	}
	public final String getName() {
		return m_name;
	}
	public final void setName(String name) {
		m_name = name;
	}
	public final LanguageLockObserver getLockObserver() {
		return m_lockObserver;
	}
	public final void setRefCached(boolean refCached) {
		m_refCached = refCached;
	}
	public final void setShowDelta(boolean showDelta) {
		m_showDelta = showDelta;
	}
	public final boolean isShowDelta() {
		return m_showDelta;
	}
	public final List<String> getQueueStd() {
		// Returns the live list, which init replaces on each new search.
		return m_queueStd;
	}
	public final List<String> getQueueSingle() {
		return m_queueSingle;
	}
	public final List<String> getQueueNew() {
		return m_queueNew;
	}
	public final Map<String,LanguageModifiedRecord> getInitLocks() {
		return m_initLocks;
	}
		/**
		 * Null-tolerant; a failure while closing is logged, not thrown.
		 */
		public static void closeXMLWriter(XMLEventWriter writer) {
		try {
			if(writer != null) {
				writer.close();
			}
		} 
		catch (XMLStreamException e) {
			LOGGER.error(e);
		}
	}
}
